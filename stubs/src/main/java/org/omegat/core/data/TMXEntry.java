/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.core.data;

import java.util.List;

import org.omegat.util.TMXProp;

public class TMXEntry {
	/** How an entry is linked to an external memory; the plug-in only passes it on. */
	public enum ExternalLinked {
	}

	public final String source;
	public final String translation;
	public final String changer;
	public final long changeDate;
	public final String creator;
	public final long creationDate;
	public final String note;
	public final List<TMXProp> otherProperties;
	public final boolean defaultTranslation;
	public final ExternalLinked linked;

	public TMXEntry(PrepareTMXEntry from, boolean defaultTranslation, ExternalLinked linked) {
		source = from.source;
		translation = from.translation;
		changer = from.changer;
		changeDate = from.changeDate;
		creator = from.creator;
		creationDate = from.creationDate;
		note = from.note;
		otherProperties = from.otherProperties;
		this.defaultTranslation = defaultTranslation;
		this.linked = linked;
	}
}
