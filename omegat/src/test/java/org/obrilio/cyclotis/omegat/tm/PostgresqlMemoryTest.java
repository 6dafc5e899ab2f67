/*
 * Runs PostgresqlMemory on t_mem, a fresh copy of the MEM table made before each test. The tests
 * write entries and read them back through fuzzy matching. They check how the "update" setting
 * decides what is written, and how search honours type, case, notes, author and the change date.
 * They also check browsing and how rows of an inheriting table are excluded.
 */
package org.obrilio.cyclotis.omegat.tm;

import static org.junit.Assert.*;
import static org.obrilio.cyclotis.omegat.Db.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.omegat.core.data.EntryKey;
import org.omegat.core.data.PrepareTMXEntry;
import org.omegat.core.data.SourceTextEntry;
import org.omegat.core.search.SearchExpression;
import org.omegat.core.search.SearchExpression.SearchExpressionType;
import org.omegat.util.Language;
import org.omegat.util.TMXProp;

public class PostgresqlMemoryTest {
	private static final Language EN = new Language("en");

	@Before
	public void setUp() throws Exception {
		freshTable("t_mem", "MEM");
	}

	private static PrepareTMXEntry entry(String src, String tra, String note) {
		PrepareTMXEntry e = new PrepareTMXEntry();
		e.source = src;
		e.translation = tra;
		e.note = note;
		return e;
	}

	private static SourceTextEntry ste(String src) {
		// The context column is derived from this key: file f.txt, the source, id "1", empty
		// neighbours and path, entry number 1.
		return new SourceTextEntry(new EntryKey("f.txt", src, "1", "", "", ""), 1);
	}

	private static void write(PostgresqlMemory mem, PrepareTMXEntry e) throws Exception {
		// Both languages are EN, and the source entry is rebuilt from the text.
		mem.registerTranslation(EN, EN, e, ste(e.source));
	}

	private static String propertiesOf(PrepareTMXEntry e) {
		List<String> res = new ArrayList<>();
		for (TMXProp p : e.otherProperties) {
			res.add(p.getType() + "=" + p.getValue());
		}
		return res.toString();
	}

	@Test
	public void writesThenFindsFuzzyMatchesWithAllFields() throws Exception {
		// The author property supplies the creator read back, since the entry sets none.
		// props.store keeps only the origin property.
		PostgresqlMemory mem = new PostgresqlMemory(props("t_mem", "update", "true", "author", "Ann", "props.store", "origin"));
		PrepareTMXEntry e = entry("The red car is fast.", "La voiture rouge est rapide.", "a note");
		// "other" is not listed in props.store, so it is not saved.
		e.otherProperties = Arrays.asList(new TMXProp("origin", "manual"), new TMXProp("other", "dropped"));
		write(mem, e);
		write(mem, entry("Something else entirely", "Autre chose", null));

		// Markup and punctuation in the query still let the shared words match, while the
		// unrelated entry stays out.
		List<PrepareTMXEntry> found = mem.findMatchingTranslations(EN, EN, "The <b>red</b> car is slow!", 0, 10);
		assertEquals(1, found.size());
		PrepareTMXEntry f = found.get(0);
		assertEquals("La voiture rouge est rapide.", f.translation);
		assertEquals("Ann", f.creator);
		assertEquals("a note", f.note);
		assertTrue(f.creationDate > 0);
		// Reading adds db.table.name with the table the row came from.
		assertEquals("[origin=manual, db.table.name=t_mem]", propertiesOf(f));
		// the CONTEXT column holds the default (hash) mode's value of the entry's key
		assertEquals(String.valueOf(ste(e.source).getKey().hashCode()), column("select context from t_mem where note = 'a note'").get(0));
	}

	@Test
	public void updateSettingDecidesWhatIsWritten() throws Exception {
		assertFalse(new PostgresqlMemory(props("t_mem")).isWriteMode());
		// "new" makes mustWrite run a fuzzy lookup of the source and refuse a pair whose source
		// and translation are both already held.
		PostgresqlMemory mem = new PostgresqlMemory(props("t_mem", "update", "new"));
		PrepareTMXEntry e = entry("Open the file.", "Ouvrez le fichier.", null);
		assertTrue(mem.mustWrite(e, ste(e.source)));
		write(mem, e);
		assertFalse(mem.mustWrite(e, ste(e.source)));
		// Same source with a different translation counts as new.
		assertTrue(mem.mustWrite(entry("Open the file.", "Ouvre le fichier.", null), ste(e.source)));
	}

	private static SearchExpression exp(String text, SearchExpressionType type, boolean caseSensitive) {
		SearchExpression exp = new SearchExpression();
		exp.text = text;
		exp.searchExpressionType = type;
		exp.caseSensitive = caseSensitive;
		return exp;
	}

	private static List<String> sources(List<PrepareTMXEntry> entries) {
		List<String> res = new ArrayList<>();
		for (PrepareTMXEntry e : entries) {
			res.add(e.source);
		}
		return res;
	}

	@Test
	public void searchesByTypeCaseFieldAndAuthor() throws Exception {
		PostgresqlMemory mem = new PostgresqlMemory(props("t_mem", "update", "true", "author", "Ann"));
		write(mem, entry("Open the File", "Ouvrez le fichier", "menu"));
		write(mem, entry("Close the door", "Fermez la porte", "house"));
		assertEquals(Arrays.asList("Open the File"), sources(mem.search(exp("file", SearchExpressionType.EXACT, false))));
		assertEquals(0, mem.search(exp("file", SearchExpressionType.EXACT, true)).size());
		// KEYWORD matches either word, here one in each translation, so both rows come back.
		assertEquals(2, mem.search(exp("fichier porte", SearchExpressionType.KEYWORD, false)).size());
		// The pattern is tested against the source: "Close the door" starts with C and ends with
		// r; with the letters' case swapped in 790, nothing matches.
		assertEquals(Arrays.asList("Close the door"), sources(mem.search(exp("^C.*r$", SearchExpressionType.REGEXP, true))));
		assertEquals(0, mem.search(exp("^c.*R$", SearchExpressionType.REGEXP, true)).size());
		SearchExpression notes = exp("house", SearchExpressionType.EXACT, false);
		// "house" is only in a note, so it is found only once searchNotes is set.
		assertEquals(0, mem.search(notes).size());
		notes.searchNotes = true;
		assertEquals(Arrays.asList("Close the door"), sources(mem.search(notes)));
		SearchExpression byAuthor = exp("the", SearchExpressionType.EXACT, false);
		byAuthor.searchAuthor = true;
		// The creator is the author property's value, so filtering on another name finds nothing.
		byAuthor.author = "Bob";
		assertEquals(0, mem.search(byAuthor).size());
		byAuthor.author = "Ann";
		assertEquals(2, mem.search(byAuthor).size());
	}

	@Test
	public void dateFiltersUseTheChangeDate() throws Exception {
		// The row is inserted directly with an old creation date but a current change date.
		sql("insert into t_mem (src, tra, date, changedate) values ('Old text', 'Vieux texte', '2001-01-01', now())");
		PostgresqlMemory mem = new PostgresqlMemory(props("t_mem"));
		SearchExpression exp = exp("old", SearchExpressionType.EXACT, false);
		exp.searchDateAfter = true;
		// One day back: the row passes dateAfter only because its change date is recent, since its
		// creation date is far older.
		exp.dateAfter = System.currentTimeMillis() - 86400000L;
		assertEquals(1, mem.search(exp).size());
		exp.searchDateAfter = false;
		exp.searchDateBefore = true;
		exp.dateBefore = exp.dateAfter;
		// The same cutoff as dateBefore excludes it.
		assertEquals(0, mem.search(exp).size());
	}

	@Test
	public void browsesEveryEntry() throws Exception {
		PostgresqlMemory mem = new PostgresqlMemory(props("t_mem", "update", "true"));
		write(mem, entry("One", "Un", null));
		write(mem, entry("Two", "Deux", null));
		List<String> all = new ArrayList<>();
		for (PrepareTMXEntry e : mem.getEntries()) {
			all.add(e.source + "=" + e.translation);
		}
		// Entries come back in the order written.
		assertEquals(Arrays.asList("One=Un", "Two=Deux"), all);
	}

	@Test
	public void excludesTheRowsOfTheExcludedTable() throws Exception {
		// In PostgreSQL, a query on the parent also reads the rows of an inheriting table, so 834
		// finds both translations.
		sql("create table t_mem_other () inherits (t_mem)");
		write(new PostgresqlMemory(props("t_mem", "update", "true", "mem_id", "1")), entry("The red car", "La voiture rouge", null));
		write(new PostgresqlMemory(props("t_mem_other", "update", "true", "mem_id", "2")), entry("The red car", "Le char rouge", null));
		assertEquals(2, new PostgresqlMemory(props("t_mem")).findMatchingTranslations(EN, EN, "The red car", 0, 10).size());
		// table.exclude drops the child table's rows, leaving only the parent's own translation.
		List<PrepareTMXEntry> found = new PostgresqlMemory(props("t_mem", "table.exclude", "t_mem_other", "mem_id", "1"))
				.findMatchingTranslations(EN, EN, "The red car", 0, 10);
		assertEquals(1, found.size());
		assertEquals("La voiture rouge", found.get(0).translation);
	}
}
