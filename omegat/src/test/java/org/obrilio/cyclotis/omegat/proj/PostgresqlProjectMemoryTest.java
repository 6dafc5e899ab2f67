/*
 * Runs the PostgreSQL project memory on the schema's PROJECT_MEM table and on t_pm_int, a copy
 * whose context column is an integer. The tests cover string contexts, integer contexts with a
 * null default, and entry numbers without stored keys. They check the rows written, the values in
 * the context column, re-saving by a second author, and removal either by nulling the translation
 * or by deleting the row.
 */
package org.obrilio.cyclotis.omegat.proj;

import static org.junit.Assert.*;
import static org.obrilio.cyclotis.omegat.Db.*;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.omegat.core.data.SourceTextEntry;

import standin.Launcher.TextProject;

public class PostgresqlProjectMemoryTest {
	private TextProject project;

	@Before
	public void setUp() throws Exception {
		// The project must be set first: it sets the author property and supplies the entries for
		// ste.
		project = project("The cat sleeps.", "Open the file.", "The cat sleeps.");
		// PROJECT_MEM is truncated rather than copied, because its update behaviour, which the
		// first test checks, would not survive a LIKE copy.
		sql("truncate PROJECT_MEM");
		freshTable("t_pm_int", "PROJECT_MEM");
		// The table is empty, so no value is lost by setting the converted column to null.
		sql("alter table t_pm_int alter column context type integer using null");
	}

	private SourceTextEntry ste(int num) {
		return project.getAllEntries().get(num - 1);
	}

	/**
	 * The key properties expected for entry 3, the last segment, which has "Open the file." before
	 * it and nothing after.
	 */
	private static final String KEY_3 = "id=3;prev=Open the file.;next=;path=;file=f.txt;";

	@Test
	public void savesReadsChangesAndRemovesWithStringContexts() throws Exception {
		PostgresqlProjectMemory mem = new PostgresqlProjectMemory(props("PROJECT_MEM", "context.store", "full string"));
		long since = System.currentTimeMillis() - 60000;
		mem.registerTranslation(ste(1), translation("The cat sleeps.", "Le chat dort.", "n1", true), true);
		mem.registerTranslation(ste(3), translation("The cat sleeps.", "Le chat dort encore.", null, false), false);
		mem.registerTranslation(ste(2), translation("Open the file.", "Ouvrez le fichier.", null, true), true);
		assertEquals(List.of("The cat sleeps.|Le chat dort.|Ann|null|n1|", "The cat sleeps.|Le chat dort encore.|Ann|null|null|" + KEY_3,
				"Open the file.|Ouvrez le fichier.|Ann|null|null|"), changes(mem.findChanges(since)));
		// In full-string mode a default row stores "default:" plus its source, and an alternative
		// stores "key:" plus the key's text.
		assertEquals(List.of("default:The cat sleeps.", "key:" + ste(3).getKey(), "default:Open the file."), column("select context from PROJECT_MEM"));
		assertEquals(0, changes(mem.findChanges(System.currentTimeMillis() + 60000)).size());

		// the schema's table updates a re-saved row, with its changer, and stamps the change date of the
		// removal (no remove.setNull and no deletion rule on the table: the translation is set to null)
		Thread.sleep(100);
		// The sleeps on both sides put resaved strictly after the first writes and before the
		// second author's writes.
		long resaved = System.currentTimeMillis();
		Thread.sleep(100);
		// Set before the second memory is built, so its writes record a different changer.
		System.setProperty("team_Author", "Bea");
		PostgresqlProjectMemory bea = new PostgresqlProjectMemory(props("PROJECT_MEM", "context.store", "full string"));
		bea.registerTranslation(ste(1), translation("The cat sleeps.", "Le chat est endormi.", null, true), true);
		bea.registerTranslation(ste(2), null, true);
		// The re-saved row keeps its author and gains the changer; the removed row reads back with
		// a null translation. Entry 3 is absent because it was not touched after resaved.
		assertEquals(List.of("The cat sleeps.|Le chat est endormi.|Ann|Bea|null|", "Open the file.|null|Ann|null|null|"),
				changes(bea.findChanges(resaved)));
		// Still three rows: the re-save updated in place and the removal nulled the translation.
		assertEquals(3, changes(bea.findChanges(since)).size());
	}

	@Test
	public void nullDefaultContextsOfIntegerColumnsReadAsDefault() throws Exception {
		// setNull stores NULL in the integer context of default rows; they must still read back as
		// defaults, with no key properties.
		PostgresqlProjectMemory mem = new PostgresqlProjectMemory(
				props("t_pm_int", "context.store", "hash code", "context.default", "setNull"));
		mem.registerTranslation(ste(1), translation("The cat sleeps.", "Le chat dort.", null, true), true);
		mem.registerTranslation(ste(3), translation("The cat sleeps.", "Le chat dort encore.", null, false), false);
		assertEquals(List.of("The cat sleeps.|Le chat dort.|Ann|null|null|", "The cat sleeps.|Le chat dort encore.|Ann|null|null|" + KEY_3),
				changes(mem.findChanges(0)));
	}

	@Test
	public void integerContextsGiveTheKeyWhenThePropertiesHoldNone() throws Exception {
		PostgresqlProjectMemory mem = new PostgresqlProjectMemory(
				props("t_pm_int", "context.store", "entry num", "key.store", "none", "remove.setNull", "false"));
		mem.registerTranslation(ste(1), translation("The cat sleeps.", "Le chat dort.", null, true), true);
		mem.registerTranslation(ste(3), translation("The cat sleeps.", "Le chat dort encore.", null, false), false);
		mem.registerTranslation(ste(2), translation("Open the file.", "Ouvrez.", null, false), false);
		// The default row stores 0, and the alternatives store their entry numbers 3 and 2.
		assertEquals(List.of("0", "3", "2"), column("select context from t_pm_int"));
		assertEquals(List.of("The cat sleeps.|Le chat dort.|Ann|null|null|", "The cat sleeps.|Le chat dort encore.|Ann|null|null|" + KEY_3,
				"Open the file.|Ouvrez.|Ann|null|null|id=2;prev=The cat sleeps.;next=The cat sleeps.;path=;file=f.txt;"),
				changes(mem.findChanges(0)));
		mem.registerTranslation(ste(3), null, false);
		// With remove.setNull false, removing entry 3 deletes its row, unlike the nulled
		// translation in the first test.
		assertEquals(List.of("0", "2"), column("select context from t_pm_int"));
	}
}
