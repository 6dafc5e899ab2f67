/*
 * Converts between an entry of the open OmegaT project and the context value kept in a database
 * column, and back from a stored value to an entry. Subclasses fix the value type and supply the
 * rules for default and non-default values. toDatabase picks between those rules. fillEntry uses
 * them to place a read-back translation among the project's entries and to decide whether it is
 * default. forProperties builds a mode from the context.store setting.
 */
package org.obrilio.cyclotis.omegat.proj.ctx;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.omegat.core.Core;
import org.omegat.core.data.EntryKey;
import org.omegat.core.data.SourceTextEntry;
import org.obrilio.cyclotis.omegat.Cyclotis;
import org.obrilio.cyclotis.omegat.proj.ContextTMXEntry;

/**
 * Handling cycle and conversion between stored value and EntryKey
 */
public abstract class ContextMode<T> {
	abstract public T getValue(ResultSet data) throws SQLException;

	abstract public T defaultValueForSource(String sourceText);

	abstract public T nonDefaultValueForEntry(SourceTextEntry key);

	abstract public boolean isDefault(String srcText, T dbValue);

	abstract public boolean isCorrectKey(SourceTextEntry entry, T dbValue);

	abstract public EntryKey findEntryKey(T key) throws Exception;

	abstract public void setStatementValue(PreparedStatement stmt, int pos,
			SourceTextEntry entry, boolean isDefault) throws SQLException;

	public boolean isUnique() {
		return false;
	}

	/**
	 * Entry numbers are 1-based, so entry 1 is list index 0. The default value depends only on the
	 * source text, so entries with identical sources share it.
	 */
	public final T toDatabase(int entryNum, boolean isDefault) {
		SourceTextEntry entry = Core.getProject().getAllEntries()
				.get(entryNum - 1);
		if (isDefault)
			return defaultValueForSource(entry.getKey().sourceText);
		else
			return nonDefaultValueForEntry(entry);
	}

	public final T toDatabase(SourceTextEntry entry, boolean isDefault) {
		if (isDefault)
			return defaultValueForSource(entry.getKey().sourceText);
		else
			return nonDefaultValueForEntry(entry);
	}

	/**
	 * The cast is unchecked; IntContextMode and StringContextMode replace this method with typed
	 * column reads.
	 */
	public void fillEntry(Cyclotis origin, ContextTMXEntry entry, ResultSet data)
			throws SQLException {
		fillEntry(origin, entry, (T) data.getObject("CONTEXT"));
	}

	public void fillEntry(Cyclotis origin, ContextTMXEntry entry, T contextValue) {
		List<SourceTextEntry> entries = Core.getProject().getAllEntries();

		if (entry.entryNum > 0) {
			// we already know location, check if is same as default
			entry.isDefault = isDefault(
					entries.get(entry.entryNum - 1).getKey().sourceText,
					contextValue);
			origin.logMessage("context", "Entry #" + entry.entryNum
					+ " with context " + contextValue + " is "
					+ (entry.isDefault ? "default" : "non-default"));
		} else if (isDefault(entry.source, contextValue)) { // could be default
															// or not
			// first step, check by shortcut
			origin.logMessage("context", "" + contextValue
					+ " is for default, searching only entry number");
			// Default context: the first entry with the same source text whose translation is the
			// default one is taken. If none matches, the entry number stays -1 and isDefault keeps
			// its earlier value.
			entry.entryNum = -1;
			for (SourceTextEntry se : entries)
				if (entry.source.equals(se.getSrcText())
						&& Core.getProject().getTranslationInfo(se).defaultTranslation) {
					entry.entryNum = se.entryNum();
					entry.isDefault = true;
					break;
				}
		} else {
			origin.logMessage("context", "Searching entry for context "
					+ contextValue);
			// Non-default context: only entries with the same source text are considered, and the
			// scan goes on past key matches that fail the stop rule.
			entry.entryNum = -1;
			// second step - exact match context (common case)
			for (SourceTextEntry se : entries) {
				if (entry.source.equals(se.getSrcText())) {
					if (isCorrectKey(se, contextValue)) {
						// correct entry
						entry.isDefault = isDefault(se.getKey().sourceText,
								contextValue);
						// An exact key match stops the scan: a non-default one at once, a default
						// one when the entry has a default translation. Later default candidates
						// below overwrite earlier ones.
						if (!entry.isDefault
								|| Core.getProject().getTranslationInfo(se).defaultTranslation) {
							entry.entryNum = se.entryNum();
							break;
						}
					} else {
						// default for different entry
						if (isDefault(se.getKey().sourceText, contextValue)) {
							entry.isDefault = true;
							// first candidate...whatever first?
							if (Core.getProject().getTranslationInfo(se).defaultTranslation) {
								entry.entryNum = se.entryNum();
							}
						}
					}
				}
			} // for entries
			origin.logMessage("context", "From scan : " + entry.entryNum);
			// No entry found: the flag then rests on plain equality with this mode's default
			// value, e.g. FullStringContextMode reads a stored "default:Hello" for source "Hello"
			// as true.
			if (entry.entryNum == -1) {
				entry.isDefault = contextValue
						.equals(defaultValueForSource(entry.source));
				origin.logMessage("context-detail", "Default value for '"
						+ entry.source + "' is "
						+ defaultValueForSource(entry.source) + "; match = "
						+ entry.isDefault);
			}
		}
	}

	public static ContextMode<?> forProperties(Properties propList)
			throws Exception {
		// Matching ignores case and reads spaces as underscores, so "full string" selects
		// FULL_STRING. A missing context.store throws on toUpperCase, and both typed forProperties
		// callers turn that into their DEFAULT.
		String name = propList.getProperty("context.store").toUpperCase()
				.replace(' ', '_');
		if (name.equals("ENTRY_NUM")) {
			return new EntryNumContextMode();
		}
		if (name.equals("HASH_CODE")) {
			return new HashContextMode();
		}
		if (name.equals("FULL_STRING")) {
			return new FullStringContextMode();
		}
		if (name.equals("DIGEST")) {
			// Without context.store.algo the digest is MD5; an algorithm name MessageDigest does
			// not know makes the constructor throw.
			String algo = propList.getProperty("context.store.algo");
			if (algo == null) {
				algo = "MD5";
			}
			return new DigestStringContextMode(algo.toUpperCase());
		}
		// An unknown name gives null instead of an exception; StringContextMode.forProperties then
		// chooses by column type.
		return null;
	}

}
