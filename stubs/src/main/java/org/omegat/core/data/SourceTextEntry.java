/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.core.data;

public class SourceTextEntry {
	private final EntryKey key;
	private final int entryNum;

	public SourceTextEntry(EntryKey key, int entryNum) {
		this.key = key;
		this.entryNum = entryNum;
	}

	public EntryKey getKey() {
		return key;
	}

	/** Entry number, from 1. */
	public int entryNum() {
		return entryNum;
	}

	public String getSrcText() {
		return key.sourceText;
	}
}
