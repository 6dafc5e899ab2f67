/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.core.glossaries;

import java.util.List;

import org.omegat.util.Language;

public interface IGlossary {
	List<GlossaryEntryStore> search(Language sLang, Language tLang, String srcText) throws Exception;
}
