/*
 * Stores context as Java hash codes: the source text's hash for default translations, the
 * EntryKey's hash otherwise, with 0 also read as default. A hash is resolved back to its entry by
 * an EntryCache scan.
 */
package org.obrilio.cyclotis.omegat.proj.ctx;

import org.omegat.core.data.EntryKey;
import org.omegat.core.data.SourceTextEntry;
import org.obrilio.cyclotis.omegat.Cyclotis;

public class HashContextMode extends IntContextMode implements Cyclotis.DigestAlgorithm {
	@Override
	public Integer defaultValueForSource(String sourceText) {
		return sourceText.hashCode();
	}

	@Override
	public Integer nonDefaultValueForEntry(SourceTextEntry key) {
		return key.getKey().hashCode();
	}

	@Override
	public boolean isDefault(String srcText, Integer value) {
		// Both comparisons unbox value, so it must not be null.
		return (value == 0) || (value == srcText.hashCode());
	}

	@Override
	public boolean isCorrectKey(SourceTextEntry key, Integer value) {
		return key.getKey().hashCode() == value;
	}

	public String toString() {
		return "entryKey.hashCode";
	}

	@Override
	public boolean isUnique() {
		return true;
	}
    private EntryCache<Integer> cache = new EntryCache<Integer>(this);
	@Override
	public EntryKey findEntryKey(Integer value) throws Exception {
		return cache.findEntryKey(value);
	}

	@Override
	public Integer digest(String text) {
		return text.hashCode();
	}
}
