/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.core.data;

import java.util.List;

public interface IProject {
	List<SourceTextEntry> getAllEntries();

	TMXEntry getTranslationInfo(SourceTextEntry ste);
}
