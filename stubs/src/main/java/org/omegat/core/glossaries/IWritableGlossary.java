/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.core.glossaries;

import org.omegat.util.Language;

public interface IWritableGlossary {
	void addEntry(Language sLang, Language tLang, GlossaryEntryStore entry) throws Exception;
}
