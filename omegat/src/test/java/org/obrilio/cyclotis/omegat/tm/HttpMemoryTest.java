package org.obrilio.cyclotis.omegat.tm;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.obrilio.cyclotis.omegat.http.FormatFactory;
import org.obrilio.cyclotis.omegat.http.LineFormat;
import org.omegat.core.data.PrepareTMXEntry;
import org.omegat.core.search.SearchExpression;
import org.omegat.util.Language;
import org.omegat.util.TMXProp;
import org.omegat.util.WikiGet;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import standin.MemoryServer;

public class HttpMemoryTest {
	private static final Language EN = new Language("en");
	/**
	 * Shared by every test; each test uses its own path (/tm1, /tm2), so their data stay apart.
	 */
	private static MemoryServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new MemoryServer(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static Properties props(String path, String... pairs) {
		Properties props = new Properties();
		props.setProperty("url", "http://localhost:" + server.getPort() + path);
		for (int i = 0; i < pairs.length; i += 2) {
			props.setProperty(pairs[i], pairs[i + 1]);
		}
		return props;
	}

	private static PrepareTMXEntry entry(String src, String tra, String note) {
		PrepareTMXEntry e = new PrepareTMXEntry();
		e.source = src;
		e.translation = tra;
		e.note = note;
		e.creator = "Ann";
		// The & and = in the value check that the property survives encoding on both trips.
		e.otherProperties = List.of(new TMXProp("origin", "a&b=c"));
		return e;
	}

	private static List<String> sources(Iterable<PrepareTMXEntry> entries) {
		List<String> res = new ArrayList<>();
		entries.forEach(e -> res.add(e.source));
		return res;
	}

	@Test
	public void writesThenFindsBrowsesAndSearches() throws Exception {
		Properties props = props("/tm1/meta/info", "update", "true", "props.store", "origin");
		HttpMemory mem = new HttpMemory(props);
		// Construction writes url.find into the caller's Properties, derived from the meta path.
		assertEquals("http://localhost:" + server.getPort() + "/tm1/tu/:cmd", props.getProperty("url.find"));
		assertTrue(mem.isWriteMode());
		// One second earlier absorbs rounding of the stored creation date.
		long before = System.currentTimeMillis() - 1000;
		// A tab, a newline and a backslash check the line format's escaping; the null source entry
		// is accepted.
		mem.registerTranslation(EN, EN, entry("The red car\tis fast.", "La voiture\nrouge \\ rapide.", "a note"), null);
		mem.registerTranslation(EN, EN, entry("Open the file", "Ouvrez le fichier", null), null);
		// The same source with another translation becomes a separate entry, so browsing lists
		// three.
		mem.registerTranslation(EN, EN, entry("Open the file", "Ouvre le fichier", null), null);

		// Of the three entries, only the one sharing words with the query comes back.
		List<PrepareTMXEntry> found = mem.findMatchingTranslations(EN, EN, "the red car is slow", 0, 10);
		assertEquals(List.of("The red car\tis fast."), sources(found));
		PrepareTMXEntry e = found.get(0);
		assertEquals("La voiture\nrouge \\ rapide.", e.translation);
		assertEquals("Ann", e.creator);
		assertEquals("a note", e.note);
		assertTrue(e.creationDate > before && e.creationDate <= System.currentTimeMillis());
		assertEquals("origin", e.otherProperties.get(0).getType());
		assertEquals("a&b=c", e.otherProperties.get(0).getValue());

		assertEquals(List.of("The red car\tis fast.", "Open the file", "Open the file"), sources(mem.getEntries()));
		SearchExpression exp = new SearchExpression();
		// Upper case finds the lower-case translations, and search covers translations, not only
		// sources.
		exp.text = "FICHIER";
		List<String> searched = new ArrayList<>();
		mem.search(exp).forEach(f -> searched.add(f.translation + "|" + f.note));
		assertEquals(List.of("Ouvrez le fichier|null", "Ouvre le fichier|null"), searched);

		// No update property makes this memory read-only. With a day-only date format, creation
		// dates read back at midnight.
		HttpMemory daily = new HttpMemory(props("/tm1/meta/info", "dateFormat", "yyyy-MM-dd"));
		// Midnight in the default time zone, got by formatting the date to the day and parsing it
		// back.
		long midnight = new SimpleDateFormat("yyyy-MM-dd").parse(new SimpleDateFormat("yyyy-MM-dd").format(e.creationDate)).getTime();
		assertEquals(midnight, daily.findMatchingTranslations(EN, EN, "the red car", 0, 10).get(0).creationDate);
		assertFalse(daily.isWriteMode());
	}

	@Test
	public void serverErrorsBecomeExceptions() throws Exception {
		HttpMemory mem = new HttpMemory(props("/tm2/meta/info", "update", "true"));
		try {
			// A missing source is refused by the server, and its message ends the exception's
			// message.
			mem.registerTranslation(EN, EN, entry(null, "sans source", null), null);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith(": no src given"));
		}
		try {
			// A path naming no memory makes the server answer 404, surfaced as a ResponseError
			// carrying the code.
			new HttpMemory(props("/meta/info")).findMatchingTranslations(EN, EN, "text", 0, 10);
			fail();
		} catch (WikiGet.ResponseError e) {
			assertEquals(404, e.code);
		}
	}

	@Test
	public void formatFactoryKnowsOnlyTheLineFormat() throws Exception {
		// Only "line" is known; any other name throws IllegalArgumentException.
		assertTrue(new FormatFactory().createFormat("line") instanceof LineFormat);
		try {
			new FormatFactory().createFormat("application/json");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void sendsConfiguredHeadersAndBasicAuthorization() throws Exception {
		List<Headers> seen = new ArrayList<>();
		// A loopback server on a free port records the request headers of every call and answers
		// with an empty 200.
		HttpServer meta = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		meta.createContext("/", ex -> {
			seen.add(ex.getRequestHeaders());
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		meta.start();
		try {
			// header.* properties become request headers, and http.auth.* properties become Basic
			// credentials. The url is then replaced to point at the recording server.
			Properties props = props("", "header.X-Key", "k1", "http.auth.user", "ann", "http.auth.password", "secret");
			props.setProperty("url", "http://localhost:" + meta.getAddress().getPort() + "/m/meta/info");
			// Building the memory alone sends a request, which is what gets recorded.
			new HttpMemory(props);
		} finally {
			meta.stop(0);
		}
		assertEquals("k1", seen.get(0).getFirst("X-Key"));
		// Basic authorization is the Base64 of "user:password" in UTF-8.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes(StandardCharsets.UTF_8)),
				seen.get(0).getFirst("Authorization"));
	}
}
