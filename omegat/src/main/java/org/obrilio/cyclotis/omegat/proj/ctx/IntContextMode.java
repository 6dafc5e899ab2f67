/*
 * Base for modes whose context column is an integer, read with getInt and written with setInt. Two
 * wrappers change only how default translations are stored, as SQL NULL or as a fixed number, and
 * delegate non-default values and lookups to the wrapped mode. forProperties builds the mode from
 * properties, hashing a string mode's values when the configured store is text-based.
 */
package org.obrilio.cyclotis.omegat.proj.ctx;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.omegat.core.data.EntryKey;
import org.omegat.core.data.SourceTextEntry;
import org.obrilio.cyclotis.omegat.Cyclotis;
import org.obrilio.cyclotis.omegat.proj.ContextTMXEntry;

public abstract class IntContextMode extends ContextMode<Integer> {
	@Override
	public final void fillEntry(Cyclotis origin, ContextTMXEntry entry,
			ResultSet data) throws SQLException {
		// getInt returns 0 for SQL NULL, so integer modes read 0 as default to recognise stored
		// nulls.
		fillEntry(origin, entry, data.getInt("CONTEXT"));
	}

	@Override
	public void setStatementValue(PreparedStatement stmt, int pos,
			SourceTextEntry key, boolean isDefault) throws SQLException {
		// toDatabase's result is unboxed, so a mode whose default value is null must override
		// this, as nullWrapper does.
		stmt.setInt(pos, toDatabase(key, isDefault));
	}

	@Override
	public Integer getValue(ResultSet rs) throws SQLException {
		return rs.getInt("CONTEXT");
	}

	public static final IntContextMode DEFAULT = new HashContextMode();
	
	/**
	 * Wraps this mode so default translations are written as SQL NULL; non-default values and
	 * lookups are delegated.
	 */
	public IntContextMode nullWrapper() {
		return new IntContextMode() {

			@Override
			public Integer defaultValueForSource(String sourceText) {
				return null;
			}

			@Override
			public Integer nonDefaultValueForEntry(SourceTextEntry key) {
				return IntContextMode.this.nonDefaultValueForEntry(key);
			}

			@Override
			public boolean isDefault(String srcText, Integer value) {
				// getInt reads the stored NULL as 0
				return value == null || value == 0;
			}

			@Override
			public boolean isCorrectKey(SourceTextEntry entry, Integer value) {
				return IntContextMode.this.isCorrectKey(entry, value);
			}

			@Override
			public EntryKey findEntryKey(Integer key) throws Exception {
				return IntContextMode.this.findEntryKey(key);
			}

			@Override
			public void setStatementValue(PreparedStatement stmt, int pos,
					SourceTextEntry entry, boolean isDefault)
					throws SQLException {
				if (isDefault) {
					stmt.setNull(pos, java.sql.Types.INTEGER);
				} else {
					// Passing false makes toDatabase call the delegating nonDefaultValueForEntry,
					// so the null default value is never unboxed.
					super.setStatementValue(stmt, pos, entry, false);
				}
			}

			public String toString() {
				return "null or "+IntContextMode.this.toString();
			}

		};
	}

	/**
	 * Wraps this mode so default translations are written as constVal, and only that value or null
	 * reads as default, whatever the source text.
	 */
	public IntContextMode constWrapper(final int constVal) {
		return new IntContextMode() {

			@Override
			public Integer defaultValueForSource(String sourceText) {
				return constVal;
			}

			@Override
			public Integer nonDefaultValueForEntry(SourceTextEntry entry) {
				return IntContextMode.this.nonDefaultValueForEntry(entry);
			}

			@Override
			public boolean isDefault(String srcText, Integer value) {
				return (value == null) || value.equals(constVal);
			}

			@Override
			public boolean isCorrectKey(SourceTextEntry entry, Integer value) {
				return IntContextMode.this.isCorrectKey(entry, value);
			}

			@Override
			public EntryKey findEntryKey(Integer key) throws Exception {
				return IntContextMode.this.findEntryKey(key);
			}

			@Override
			public void setStatementValue(PreparedStatement stmt, int pos,
					SourceTextEntry entry, boolean isDefault)
					throws SQLException {
				if (isDefault) {
					stmt.setInt(pos, constVal);
				} else {
					stmt.setInt(pos, nonDefaultValueForEntry(entry));
				}
			}

			public String toString() {
				return "default("+constVal+") or "+IntContextMode.this.toString();
			}

		};
	}

	public static IntContextMode forProperties(Properties propList) {
		ContextMode<?> mode = null;
		try {
			mode = ContextMode.forProperties(propList);
		} catch (Exception e1) {
			mode = DEFAULT;
		}
		try {
			IntContextMode iMode = (IntContextMode) mode;
			// "setNull" in any case selects the null wrapper. A value starting with "const" takes
			// its number from index 6, e.g. "const:7" gives 7. A number that does not parse, or a
			// value too short to hold one, gives 0, and any other value returns DEFAULT.
			String contextDefault = propList.getProperty("context.default");
			if (contextDefault == null) {
				return iMode;
			}
			if (contextDefault.equalsIgnoreCase("setNull")) {
				return iMode.nullWrapper();
			}
			if (contextDefault.toLowerCase().startsWith("const")) {
				try {
					int val = Integer.parseInt(contextDefault.substring(6));
					return iMode.constWrapper(val);
				} catch (Exception valEx) {
					return iMode.constWrapper(0);
				}
			}
		} catch (Exception iNo) {
			try {
				// Reached when the mode is text-based: string values are stored as their hashCode,
				// and any exception while comparing, such as unboxing a null value, counts as no
				// match.
				final StringContextMode sMode = (StringContextMode) mode;
				return new IntContextMode() {

					@Override
					public Integer defaultValueForSource(String sourceText) {
						return sMode.defaultValueForSource(sourceText)
								.hashCode();
					}

					@Override
					public Integer nonDefaultValueForEntry(SourceTextEntry key) {
						return sMode.nonDefaultValueForEntry(key).hashCode();
					}

					@Override
					public boolean isDefault(String srcText, Integer value) {
						try {
							return sMode.defaultValueForSource(srcText)
									.hashCode() == value;
						} catch (Exception e) {
							return false;
						}
					}

					@Override
					public boolean isCorrectKey(SourceTextEntry key,
							Integer value) {
						try {
							return sMode.nonDefaultValueForEntry(key)
									.hashCode() == value;
						} catch (Exception e) {
							return false;
						}
					}

					public String toString() {
						return "hashCode(" + sMode + ")";
					}

					public boolean isUnique() {
						return sMode.isUnique();
					}

				    // A hash cannot be turned back into its string, so lookups scan the project
				    // through an EntryCache.
				    private EntryCache<Integer> cache = new EntryCache<Integer>(this);

					@Override
					public EntryKey findEntryKey(Integer value) throws Exception {
						return cache.findEntryKey(value);
					}

				};
			} catch (Exception iModeEx) {
				return DEFAULT;
			}
		}
		return DEFAULT;
	}
}
