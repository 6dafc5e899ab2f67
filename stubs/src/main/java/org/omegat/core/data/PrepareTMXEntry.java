/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.core.data;

import java.util.List;

import org.omegat.util.TMXProp;

public class PrepareTMXEntry {
	public String source;
	public String translation;
	public String changer;
	public long changeDate;
	public String creator;
	public long creationDate;
	public String note;
	public List<TMXProp> otherProperties;

	public PrepareTMXEntry() {
	}

	public PrepareTMXEntry(TMXEntry e) {
		source = e.source;
		translation = e.translation;
		changer = e.changer;
		changeDate = e.changeDate;
		creator = e.creator;
		creationDate = e.creationDate;
		note = e.note;
		otherProperties = e.otherProperties;
	}
}
