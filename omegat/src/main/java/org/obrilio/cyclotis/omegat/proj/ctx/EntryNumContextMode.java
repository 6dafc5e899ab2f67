/*
 * Stores context as the 1-based entry number for non-default translations and 0 for default ones,
 * so a stored number maps straight back to its entry by list index.
 */
package org.obrilio.cyclotis.omegat.proj.ctx;

import org.omegat.core.Core;
import org.omegat.core.data.EntryKey;
import org.omegat.core.data.SourceTextEntry;

public class EntryNumContextMode extends IntContextMode {
	@Override
	public Integer defaultValueForSource(String sourceText) {
		return 0;
	}

	@Override
	public Integer nonDefaultValueForEntry(SourceTextEntry key) {
		return key.entryNum();
	}

	@Override
	public boolean isDefault(String srcText, Integer value) {
		return value == null || value == 0;
	}

	@Override
	public boolean isCorrectKey(SourceTextEntry key, Integer value) {
		// value is unboxed here, so it must not be null.
		return key.entryNum() == value;
	}

	@Override
	public EntryKey findEntryKey(Integer value) {
		return Core.getProject().getAllEntries().get(value - 1).getKey();
	}

	public String toString() {
		return "entryNum";
	}

}
