/*
 * Checks the PostgreSQL glossary against a fresh copy of the GLOSSARY table. The first test adds
 * terms and checks that a segment finds them by any of its words. The second checks that the
 * text-search configuration follows the searched language unless "srcLang" or a "dict.<lang>"
 * property overrides it.
 */
package org.obrilio.cyclotis.omegat.glos;

import static org.junit.Assert.*;
import static org.obrilio.cyclotis.omegat.Db.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.omegat.core.glossaries.GlossaryEntryStore;
import org.omegat.util.Language;

public class PostgresqlGlossaryTest {
	private static final Language EN = new Language("en"), FR = new Language("fr"), PT = new Language("pt-BR");

	@Before
	public void setUp() throws Exception {
		// LIKE copies only the columns and defaults, so every test starts from an empty table.
		freshTable("t_glos", "GLOSSARY");
	}

	private static List<String> terms(PostgresqlGlossary glossary, Language lang, String text) throws Exception {
		List<String> res = new ArrayList<>();
		// The text's language is the source and EN the target; a null comment reads back as empty,
		// as in "red car=voiture rouge/".
		for (GlossaryEntryStore e : glossary.search(lang, EN, text)) {
			res.add(e.getSrcText() + "=" + e.getLocText() + "/" + e.getCommentText());
		}
		return res;
	}

	@Test
	public void addedTermsAreFoundByAnyWordOfTheSegment() throws Exception {
		PostgresqlGlossary glossary = new PostgresqlGlossary(props("t_glos"));
		glossary.addEntry(EN, FR, new GlossaryEntryStore("running shoes", "chaussures de course", "sport", glossary));
		glossary.addEntry(EN, FR, new GlossaryEntryStore("red car", "voiture rouge", null, glossary));
		// "runs" matches "running" through stemming, and "red car" shares no word with this
		// segment.
		assertEquals(List.of("running shoes=chaussures de course/sport"), terms(glossary, EN, "He runs in new shoes, 2 pairs."));
		assertEquals(List.of("red car=voiture rouge/"), terms(glossary, EN, "The cars are red"));
		// Numbers and punctuation alone give no searchable words.
		assertEquals(List.of(), terms(glossary, EN, "12 + 3!"));
	}

	@Test
	public void textSearchConfigurationFollowsLanguageDictAndSrcLang() throws Exception {
		PostgresqlGlossary french = new PostgresqlGlossary(props("t_glos"));
		french.addEntry(FR, EN, new GlossaryEntryStore("les chevaux", "the horses", "", french));
		french.addEntry(PT, EN, new GlossaryEntryStore("os cavalos", "the horses", "", french));
		// french stems "chevaux" to "cheval"; "simple" does not stem
		assertEquals(1, terms(french, FR, "Un cheval").size());
		assertEquals(0, terms(new PostgresqlGlossary(props("t_glos", "dict.fr", "simple")), FR, "Un cheval").size());
		// srcLang replaces the EN passed to search, so dict.fr applies; 268 shows French stemming
		// then matches.
		assertEquals(0, terms(new PostgresqlGlossary(props("t_glos", "srcLang", "fr", "dict.fr", "simple")), EN, "Un cheval").size());
		assertEquals(1, terms(new PostgresqlGlossary(props("t_glos", "srcLang", "fr")), EN, "Un cheval").size());
		// Only the PT entry comes back: entries are kept apart by source language.
		assertEquals(List.of("os cavalos=the horses/"), terms(french, PT, "Um cavalo"));
	}
}
