package org.obrilio.cyclotis.omegat.tm;

import org.omegat.core.data.PrepareTMXEntry;
import org.omegat.core.data.SourceTextEntry;
import org.omegat.core.matching.external.IWritableExternalMemory;

/**
 * When a writable memory stores an entry: "true" writes every entry, "new" only the entries that
 * the memory does not hold yet with the same source and translation.
 */
public abstract class SaveConditions {

	public static final SaveConditions ALWAYS = new SaveConditions() {
		public boolean mustWrite(IWritableExternalMemory memory, PrepareTMXEntry entry, SourceTextEntry ste) {
			return true;
		}

		public String toString() {
			return "true";
		}
	};

	public static final SaveConditions NEW = new SaveConditions() {
		public boolean mustWrite(IWritableExternalMemory memory, PrepareTMXEntry entry, SourceTextEntry ste) {
			try {
				for (PrepareTMXEntry held : memory.findMatchingTranslations(null, null, entry.source, 100, Integer.MAX_VALUE)) {
					if (entry.source.equals(held.source) && entry.translation.equals(held.translation)) {
						return false;
					}
				}
				return true;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public String toString() {
			return "new";
		}
	};

	/**
	 * "new" (any case) gives NEW; any other value, ALWAYS.
	 */
	public static SaveConditions forProperty(String value) {
		return value.equalsIgnoreCase("new") ? NEW : ALWAYS;
	}

	public abstract boolean mustWrite(IWritableExternalMemory memory, PrepareTMXEntry entry, SourceTextEntry ste);
}
