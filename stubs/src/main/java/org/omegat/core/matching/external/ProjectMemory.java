/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.core.matching.external;

import org.omegat.core.data.SourceTextEntry;
import org.omegat.core.data.TMXEntry;

public class ProjectMemory {
	/** A memory shared by the translators of a project. */
	public interface IExternalProjectMemory {
		/** The entries created or changed since the time stamp (ms). */
		IEntryCursor findChanges(long timeStamp) throws Exception;

		/** Stores the translation of the entry, or removes it when te or its translation is null. */
		void registerTranslation(SourceTextEntry ste, TMXEntry te, boolean isDefault) throws Exception;
	}
}
