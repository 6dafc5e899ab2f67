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
		project = project("The cat sleeps.", "Open the file.", "The cat sleeps.");
		freshTable("t_pm", "PROJECT_MEM");
		freshTable("t_pm_int", "PROJECT_MEM");
		sql("alter table t_pm_int alter column context type integer using null");
	}

	private SourceTextEntry ste(int num) {
		return project.getAllEntries().get(num - 1);
	}

	private static final String KEY_3 = "id=3;prev=Open the file.;next=;path=;file=f.txt;";

	@Test
	public void savesReadsChangesAndRemovesWithStringContexts() throws Exception {
		PostgresqlProjectMemory mem = new PostgresqlProjectMemory(props("t_pm", "context.store", "full string"));
		long since = System.currentTimeMillis() - 60000;
		mem.registerTranslation(ste(1), translation("The cat sleeps.", "Le chat dort.", "n1", true), true);
		mem.registerTranslation(ste(3), translation("The cat sleeps.", "Le chat dort encore.", null, false), false);
		mem.registerTranslation(ste(2), translation("Open the file.", "Ouvrez le fichier.", null, true), true);
		assertEquals(List.of("The cat sleeps.|Le chat dort.|Ann|n1|", "The cat sleeps.|Le chat dort encore.|Ann|null|" + KEY_3,
				"Open the file.|Ouvrez le fichier.|Ann|null|"), changes(mem.findChanges(since)));
		assertEquals(List.of("default:The cat sleeps.", "key:" + ste(3).getKey(), "default:Open the file."), column("select context from t_pm"));
		assertEquals(0, changes(mem.findChanges(System.currentTimeMillis() + 60000)).size());

		// no remove.setNull and no deletion rule on the table: the translation is set to null
		mem.registerTranslation(ste(2), null, true);
		assertEquals(List.of("The cat sleeps.=Le chat dort.", "The cat sleeps.=Le chat dort encore.", "Open the file.=null"),
				column("select src || '=' || coalesce(tra, 'null') from t_pm"));
	}

	@Test
	public void integerContextsGiveTheKeyWhenThePropertiesHoldNone() throws Exception {
		PostgresqlProjectMemory mem = new PostgresqlProjectMemory(
				props("t_pm_int", "context.store", "entry num", "key.store", "none", "remove.setNull", "false"));
		mem.registerTranslation(ste(1), translation("The cat sleeps.", "Le chat dort.", null, true), true);
		mem.registerTranslation(ste(3), translation("The cat sleeps.", "Le chat dort encore.", null, false), false);
		mem.registerTranslation(ste(2), translation("Open the file.", "Ouvrez.", null, false), false);
		assertEquals(List.of("0", "3", "2"), column("select context from t_pm_int"));
		assertEquals(List.of("The cat sleeps.|Le chat dort.|Ann|null|", "The cat sleeps.|Le chat dort encore.|Ann|null|" + KEY_3,
				"Open the file.|Ouvrez.|Ann|null|id=2;prev=The cat sleeps.;next=The cat sleeps.;path=;file=f.txt;"),
				changes(mem.findChanges(0)));
		mem.registerTranslation(ste(3), null, false);
		assertEquals(List.of("0", "2"), column("select context from t_pm_int"));
	}
}
