/*
 * Lets an integer context mode serve where string values are stored. Values going out are the
 * wrapped mode's integers as decimal text, and values read back are parsed to integers before the
 * wrapped mode compares them.
 */
package org.obrilio.cyclotis.omegat.proj.ctx;

import org.omegat.core.data.EntryKey;
import org.omegat.core.data.SourceTextEntry;

/**
 * A string mode whose values are those of an integer mode, written in decimal; a null or empty
 * value reads as 0, as an integer column's NULL does.
 */
public class StringWrapperContextMode extends StringContextMode {

	private final IntContextMode wrapped;

	public StringWrapperContextMode(IntContextMode wrapped) {
		this.wrapped = wrapped;
	}

	private static String toDecimal(Integer value) {
		// A null integer stays null rather than becoming "null".
		return value == null ? null : value.toString();
	}

	private static Integer toInt(String value) {
		// " 12 " reads as 12, while null or "" read as 0. Blanks alone such as "  " pass the empty
		// check, become "" after trim and throw NumberFormatException.
		return value == null || value.isEmpty() ? 0 : Integer.valueOf(value.trim());
	}

	@Override
	protected String convert(String val) {
		return val;
	}

	@Override
	public String defaultValueForSource(String sourceText) {
		return toDecimal(wrapped.defaultValueForSource(sourceText));
	}

	@Override
	public String nonDefaultValueForEntry(SourceTextEntry key) {
		return toDecimal(wrapped.nonDefaultValueForEntry(key));
	}

	@Override
	public boolean isDefault(String srcText, String dbValue) {
		return wrapped.isDefault(srcText, toInt(dbValue));
	}

	@Override
	public boolean isCorrectKey(SourceTextEntry entry, String dbValue) {
		return wrapped.isCorrectKey(entry, toInt(dbValue));
	}

	@Override
	public EntryKey findEntryKey(String key) throws Exception {
		return wrapped.findEntryKey(toInt(key));
	}

	@Override
	public boolean isUnique() {
		return wrapped.isUnique();
	}

	public String toString() {
		return "string(" + wrapped + ")";
	}
}
