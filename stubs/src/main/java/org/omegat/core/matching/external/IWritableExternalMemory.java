/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.core.matching.external;

import java.util.List;

import org.omegat.core.data.PrepareTMXEntry;
import org.omegat.core.data.SourceTextEntry;
import org.omegat.util.Language;

public interface IWritableExternalMemory {
	List<PrepareTMXEntry> findMatchingTranslations(Language sLang, Language tLang, String text, int minScore,
			int maxCount) throws Exception;

	boolean isWriteMode();

	boolean mustWrite(PrepareTMXEntry entryContents, SourceTextEntry entrySource);

	void registerTranslation(Language sLang, Language tLang, PrepareTMXEntry entryContents,
			SourceTextEntry entrySource) throws Exception;
}
