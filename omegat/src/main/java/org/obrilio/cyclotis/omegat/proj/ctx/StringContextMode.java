/*
 * Base for modes whose context column holds text, read with getString and written with setString,
 * with an abstract convert step that turns text into the stored form. Wrappers store default
 * translations as SQL NULL or as a constant and delegate the rest to the wrapped mode.
 * forProperties picks a mode from properties, falls back to a digest chosen by column type, and
 * wraps integer modes.
 */
package org.obrilio.cyclotis.omegat.proj.ctx;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.omegat.core.data.EntryKey;
import org.omegat.core.data.SourceTextEntry;
import org.obrilio.cyclotis.omegat.Cyclotis;
import org.obrilio.cyclotis.omegat.proj.ContextTMXEntry;

public abstract class StringContextMode extends ContextMode<String> {

	@Override
	public final void fillEntry(Cyclotis origin, ContextTMXEntry entry,
			ResultSet data) throws SQLException {
		// getString keeps SQL NULL as null, which each shown string mode and wrapper reads as
		// default.
		fillEntry(origin, entry, data.getString("CONTEXT"));
	}

	@Override
	public void setStatementValue(PreparedStatement stmt, int pos,
			SourceTextEntry key, boolean isDefault) throws SQLException {
		stmt.setString(pos, toDatabase(key, isDefault));
	}

	@Override
	public String getValue(ResultSet rs) throws SQLException {
		return rs.getString("CONTEXT");
	}

	/**
	 * sqlType is the JDBC type given to setNull for default translations; only null reads as
	 * default.
	 */
	public StringContextMode nullWrapper(final int sqlType) {
		return new StringContextMode() {
			@Override
			protected String convert(String val) {
				return StringContextMode.this.convert(val);
			}

			@Override
			public String defaultValueForSource(String sourceText) {
				return null;
			}

			@Override
			public String nonDefaultValueForEntry(SourceTextEntry key) {
				return StringContextMode.this.nonDefaultValueForEntry(key);
			}

			@Override
			public boolean isDefault(String srcText, String value) {
				return value == null;
			}

			@Override
			public boolean isCorrectKey(SourceTextEntry key, String value) {
				return StringContextMode.this.isCorrectKey(key, value);
			}

			@Override
			public EntryKey findEntryKey(String value) throws Exception {
				return StringContextMode.this.findEntryKey(value);
			}

			@Override
			public void setStatementValue(PreparedStatement stmt, int pos,
					SourceTextEntry entry, boolean isDefault)
					throws SQLException {
				if (isDefault)
					stmt.setNull(pos, sqlType);
				else
					super.setStatementValue(stmt, pos, entry, false);
			}

			public String toString() {
				return "null or "+StringContextMode.this.toString();
			}

		};
	}

	protected abstract String convert(String val);

	/**
	 * constConverted is computed once, when the wrapper is built. With convert true it is constVal
	 * passed through the wrapped mode's convert, e.g. a digest in DigestStringContextMode;
	 * otherwise it is constVal as given. It is the value written for default translations and the
	 * only non-null value read as default.
	 */
	public StringContextMode constWrapper(final String constVal, boolean convert) {
		return new StringContextMode() {
		    private String constConverted = convert ? convert(constVal) : constVal;

			@Override
			protected String convert(String val) {
				return StringContextMode.this.convert(val);
			}

			@Override
			public String defaultValueForSource(String sourceText) {
				return constConverted;
			}

			@Override
			public String nonDefaultValueForEntry(SourceTextEntry key) {
				return StringContextMode.this.nonDefaultValueForEntry(key);
			}

			@Override
			public boolean isDefault(String srcText, String value) {
				return (value == null) || value.equals(constConverted);
			}

			@Override
			public boolean isCorrectKey(SourceTextEntry entry, String value) {
				return StringContextMode.this.isCorrectKey(entry, value);
			}

			@Override
			public EntryKey findEntryKey(String value) throws Exception {
				return StringContextMode.this.findEntryKey(value);
			}

			@Override
			public void setStatementValue(PreparedStatement stmt, int pos,
					SourceTextEntry entry, boolean isDefault)
					throws SQLException {
				if (isDefault) {
					stmt.setString(pos, constConverted);
				} else {
					stmt.setString(pos, nonDefaultValueForEntry(entry));
				}
			}

			public String toString() {
				return "default("+constVal+") or "+StringContextMode.this.toString();
			}

		};
	}

	/**
	 * Fallback when properties give no usable mode; it wraps a HashContextMode.
	 */
	public static final StringContextMode DEFAULT = new StringWrapperContextMode(
			new HashContextMode());

	public static StringContextMode forProperties(Properties propList, int col_context_type) {
		ContextMode<?> mode = null;
		try {
			mode = ContextMode.forProperties(propList);
		} catch (Exception e1) {
			mode = DEFAULT;
		}
		// Only an unrecognised context.store, which yields null, lets the column type choose the
		// mode.
		if (mode==null) {
		    try {
		        // column length in hex digits selects the digest; negative means fixed width
		        switch(col_context_type) {
		        case -40:
		        case 40:
		            mode = new DigestStringContextMode("SHA1");
		            break;
		        case -32:
		        case 32:
		            mode = new DigestStringContextMode("MD5");
		            break;
		        default:
		            mode = DEFAULT;
		        }
		    } catch (Exception eTyp) {
			    mode = DEFAULT;
		    }
		}
		try {
			StringContextMode sMode = (StringContextMode) mode;
			// Settings are checked in order, ignoring case: "null", "const", "convert", "empty";
			// any other value returns DEFAULT.
			String contextDefault = propList.getProperty("context.default");
			if (contextDefault == null) {
				return sMode;
			}
			if (contextDefault.equalsIgnoreCase("null")) {
				// A positive column type gets VARCHAR nulls; zero or negative gets CHAR.
				return sMode.nullWrapper(col_context_type > 0 ? Types.VARCHAR
						: Types.CHAR);
			}
			if (contextDefault.toLowerCase().startsWith("const")) {
				// The constant starts at index 6 and is stored unconverted. For a fixed-width
				// column it is padded with spaces or cut to the width, e.g. "const:ab" with type
				// -5 gives "ab" plus three spaces.
				contextDefault = contextDefault.substring(6);
				if (col_context_type<0) {
				    while (contextDefault.length()<-col_context_type) {
				        contextDefault=contextDefault+" ";
				    }
				    contextDefault=contextDefault.substring(0,-col_context_type);
				}
				return sMode.constWrapper(contextDefault, false);
			}
            if (contextDefault.toLowerCase().startsWith("convert")) {
                // Text from index 8 goes through convert, e.g. "convert:abc" converts "abc".
                return sMode.constWrapper(contextDefault.substring(8), true);
            }
            if (contextDefault.toLowerCase().startsWith("empty")) {
                // The empty string is converted only when the setting also contains "conv".
                return sMode.constWrapper("", contextDefault.toLowerCase().contains("conv"));
            }
		} catch (Exception sNo) {
			// Reached for integer modes, or when a setting too short for its substring throws; in
			// that case a string mode fails this cast and DEFAULT is returned.
			try {
				IntContextMode iMode = (IntContextMode) mode;
				return new StringWrapperContextMode(iMode);
			} catch (Exception e) {
				return DEFAULT;
			}
		}
		return DEFAULT;
	}
}
