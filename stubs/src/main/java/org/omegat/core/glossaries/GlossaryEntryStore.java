/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.core.glossaries;

import org.omegat.gui.glossary.GlossaryEntry;

/** A glossary entry read from a glossary. */
public class GlossaryEntryStore extends GlossaryEntry {
	public GlossaryEntryStore(String src, String loc, String comment, IGlossary origin) {
		super(src, loc, comment, false);
	}
}
