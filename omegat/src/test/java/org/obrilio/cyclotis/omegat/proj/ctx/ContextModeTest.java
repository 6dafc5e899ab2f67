/*
 * Checks the context modes that map a project entry to and from the value in a memory's context
 * column. assertRoundTrips drives every mode through the same cycle: it encodes each entry,
 * recognises it, recovers its key and fills an entry. It also checks that the encoded default is
 * recognised as a default. The other tests cover full-string key parsing and how StringContextMode
 * and IntContextMode choose a mode and default from properties and column width.
 */
package org.obrilio.cyclotis.omegat.proj.ctx;

import static org.junit.Assert.*;
import static org.obrilio.cyclotis.omegat.Db.project;

import java.sql.Types;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.obrilio.cyclotis.omegat.Cyclotis;
import org.obrilio.cyclotis.omegat.proj.ContextTMXEntry;
import org.omegat.core.data.EntryKey;
import org.omegat.core.data.SourceTextEntry;

public class ContextModeTest {
	/**
	 * Entries 1 and 3 share a source, so each mode must tell them apart by key, not by text.
	 */
	private final List<SourceTextEntry> entries = project("The cat sleeps.", "Open the file.", "The cat sleeps.").getAllEntries();

	/**
	 * fillEntry needs a Cyclotis; this one logs nothing and writes nothing.
	 */
	private static final Cyclotis<Object> ORIGIN = new Cyclotis<Object>(new Properties()) {
		public StringBuffer entryToLogString(Object entry, boolean detailed, boolean digest) {
			return new StringBuffer();
		}

		public void registerTranslation(Object entry) {
		}
	};

	private static Properties props(String... pairs) {
		Properties props = new Properties();
		for (int i = 0; i < pairs.length; i += 2) {
			props.setProperty(pairs[i], pairs[i + 1]);
		}
		return props;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void assertRoundTrips(ContextMode mode) throws Exception {
		for (SourceTextEntry ste : entries) {
			Object value = mode.toDatabase(ste, false);
			assertTrue(mode + " " + value, mode.isCorrectKey(ste, value));
			assertFalse(mode + " " + value, mode.isDefault(ste.getSrcText(), value));
			assertEquals(mode.toString(), ste.getKey(), mode.findEntryKey(value));
			ContextTMXEntry entry = new ContextTMXEntry();
			entry.source = ste.getSrcText();
			mode.fillEntry(ORIGIN, entry, value);
			assertEquals(mode.toString(), ste.entryNum(), entry.entryNum);
			assertFalse(entry.isDefault);
			assertTrue(mode.toString(), mode.isDefault(ste.getSrcText(), mode.toDatabase(ste, true)));
		}
	}

	@Test
	public void everyModeFindsItsEntryBack() throws Exception {
		assertRoundTrips(new EntryNumContextMode());
		assertRoundTrips(new HashContextMode());
		assertRoundTrips(new FullStringContextMode());
		assertRoundTrips(new DigestStringContextMode("MD5"));
		assertRoundTrips(new StringWrapperContextMode(new EntryNumContextMode()));
		assertRoundTrips(new StringWrapperContextMode(new HashContextMode()));
		// The null wrapper stands for a default stored as NULL in a VARCHAR column; 490 uses a
		// constant -1 instead.
		assertRoundTrips(new FullStringContextMode().nullWrapper(Types.VARCHAR));
		assertRoundTrips(new EntryNumContextMode().constWrapper(-1));
	}

	@Test
	public void fullStringParsesAKeysOwnText() {
		// Quotes, a comma and slashes check that the key's own toString text parses back exactly.
		EntryKey key = new EntryKey("dir/a.txt", "It's a \"test\"", "id7", "before, here", "after", "p/q");
		assertEquals(key, new FullStringContextMode().findEntryKey(key.toString()));
		// The "key:" prefix, as stored in a string context column, is accepted too.
		assertEquals(key, new FullStringContextMode().findEntryKey("key:" + key));
	}

	@Test
	public void stringColumnsGetTheConfiguredModeAndDefault() {
		assertEquals("string(entryNum)", StringContextMode.forProperties(props("context.store", "entry num"), 20).toString());
		assertEquals("entryKey.toString", StringContextMode.forProperties(props("context.store", "full string"), 0).toString());
		// With an unknown store value the digest follows the width: -32 gives MD5 and 40 gives
		// SHA1.
		assertEquals("digest(MD5)", StringContextMode.forProperties(props("context.store", "other"), -32).toString());
		assertEquals("digest(SHA1)", StringContextMode.forProperties(props("context.store", "other"), 40).toString());
		assertSame(StringContextMode.DEFAULT, StringContextMode.forProperties(props(), 40));

		Properties full = props("context.store", "full string", "context.default", "null");
		assertNull(StringContextMode.forProperties(full, 10).defaultValueForSource("x"));
		full.setProperty("context.default", "const:abc");
		// A width of -5 pads the constant "abc" with spaces to five characters.
		assertEquals("abc  ", StringContextMode.forProperties(full, -5).defaultValueForSource("x"));
		full.setProperty("context.store", "digest");
		full.setProperty("context.default", "convert:abc");
		// "convert:" passes "abc" through the digest mode instead of storing it as is; the source
		// "x" plays no part.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", StringContextMode.forProperties(full, 32).defaultValueForSource("x"));
		full.setProperty("context.default", "empty");
		assertEquals("", StringContextMode.forProperties(full, 32).defaultValueForSource("x"));
		full.setProperty("context.default", "unknown");
		// An unknown default drops the whole configuration and returns the shared DEFAULT.
		assertSame(StringContextMode.DEFAULT, StringContextMode.forProperties(full, 32));
	}

	@Test
	public void integerColumnsGetTheConfiguredModeAndDefault() {
		assertEquals("entryNum", IntContextMode.forProperties(props("context.store", "entry num")).toString());
		// setNull wraps the mode, and its name shows the wrapping.
		assertEquals("null or entryNum", IntContextMode.forProperties(props("context.store", "entry num", "context.default", "setNull")).toString());
		assertEquals(7, (int) IntContextMode.forProperties(props("context.store", "entry num", "context.default", "const:7")).defaultValueForSource("x"));
		// On an integer column, the full string is reduced to the hash of the key's text.
		assertEquals("hashCode(entryKey.toString)", IntContextMode.forProperties(props("context.store", "full string")).toString());
		assertSame(IntContextMode.DEFAULT, IntContextMode.forProperties(props()));
	}
}
