/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.core.glossaries;

import org.omegat.gui.glossary.GlossaryEntry;

/** A glossary entry that knows the glossary it came from. */
public class GlossaryEntryStore extends GlossaryEntry {
	private final IGlossary origin;

	public GlossaryEntryStore(String src, String loc, String comment, IGlossary origin) {
		super(src, loc, comment, false);
		this.origin = origin;
	}

	public IGlossary getOrigin() {
		return origin;
	}
}
