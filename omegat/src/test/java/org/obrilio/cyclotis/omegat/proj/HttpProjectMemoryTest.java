package org.obrilio.cyclotis.omegat.proj;

import static org.junit.Assert.*;
import static org.obrilio.cyclotis.omegat.Db.*;

import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.omegat.core.data.SourceTextEntry;

import standin.Launcher.TextProject;
import standin.MemoryServer;

public class HttpProjectMemoryTest {
	private final MemoryServer server;
	/**
	 * The field initializer loads the project into Core before any test runs; entries 1 and 3
	 * differ only by their keys.
	 */
	private final TextProject project = project("The cat sleeps.", "Open the file.", "The cat sleeps.");

	public HttpProjectMemoryTest() throws Exception {
		// Port 0 lets the system pick a free port, read back through getPort.
		server = new MemoryServer(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private HttpProjectMemory memory(String... pairs) {
		Properties props = new Properties();
		props.setProperty("url", "http://localhost:" + server.getPort() + "/pm/meta/info");
		for (int i = 0; i < pairs.length; i += 2) {
			props.setProperty(pairs[i], pairs[i + 1]);
		}
		return new HttpProjectMemory(props);
	}

	private SourceTextEntry ste(int num) {
		// Entry numbers are 1-based, so ste(1) is index 0.
		return project.getAllEntries().get(num - 1);
	}

	@Test
	public void savesRemovesAndReadsChangesOfSeveralEntries() throws Exception {
		HttpProjectMemory mem = memory("context.store", "full string");
		// A minute earlier absorbs clock differences between client and server.
		long since = System.currentTimeMillis() - 60000;
		mem.registerTranslation(ste(1), translation("The cat sleeps.", "Le chat dort.", "n1", true), true);
		mem.registerTranslation(ste(3), translation("The cat sleeps.", "Le chat dort encore.", null, false), false);
		mem.registerTranslation(ste(2), translation("Open the file.", "Ouvrez.", null, false), false);
		// A default translation carries no key properties. Entry 3's next is empty because it is
		// last, while entry 2 has "The cat sleeps." on both sides. The changer stays null because
		// nothing was re-saved.
		List<String> expected = List.of("The cat sleeps.|Le chat dort.|Ann|null|n1|",
				"The cat sleeps.|Le chat dort encore.|Ann|null|null|id=3;prev=Open the file.;next=;path=;file=f.txt;",
				"Open the file.|Ouvrez.|Ann|null|null|id=2;prev=The cat sleeps.;next=The cat sleeps.;path=;file=f.txt;");
		assertEquals(expected, changes(mem.findChanges(since)));
		// A start a minute in the future must find nothing.
		assertEquals(0, changes(mem.findChanges(System.currentTimeMillis() + 60000)).size());

		// A null translation removes it; the row still appears, with translation null and its key
		// intact.
		mem.registerTranslation(ste(3), null, false);
		assertEquals("The cat sleeps.|null|Ann|null|null|id=3;prev=Open the file.;next=;path=;file=f.txt;", changes(mem.findChanges(since)).get(1));
	}

	@Test
	public void keysComeFromTheContextWhenNoneIsStored() throws Exception {
		// With no key stored, the key properties must be rebuilt from the entry number in the
		// context.
		HttpProjectMemory mem = memory("context.store", "entry num", "key.store", "none");
		mem.registerTranslation(ste(1), translation("The cat sleeps.", "Le chat dort.", null, true), true);
		mem.registerTranslation(ste(3), translation("The cat sleeps.", "Le chat dort encore.", null, false), false);
		mem.registerTranslation(ste(2), translation("Open the file.", "Ouvrez.", null, false), false);
		assertEquals(List.of("The cat sleeps.|Le chat dort.|Ann|null|null|",
				"The cat sleeps.|Le chat dort encore.|Ann|null|null|id=3;prev=Open the file.;next=;path=;file=f.txt;",
				"Open the file.|Ouvrez.|Ann|null|null|id=2;prev=The cat sleeps.;next=The cat sleeps.;path=;file=f.txt;"), changes(mem.findChanges(0)));
		mem.registerTranslation(ste(2), null, false);
		// Index 2 is entry 2's row, now with a null translation.
		assertEquals("Open the file.|null|Ann|null|null|id=2;prev=The cat sleeps.;next=The cat sleeps.;path=;file=f.txt;", changes(mem.findChanges(0)).get(2));
		// an alternative of an entry that the project no longer holds gives no key
		project("The cat sleeps.", "Open the file.");
		assertEquals("The cat sleeps.|Le chat dort encore.|Ann|null|null|", changes(mem.findChanges(0)).get(1));
	}
}
