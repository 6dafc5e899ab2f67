package org.obrilio.cyclotis.omegat;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.omegat.core.Core;
import org.omegat.core.data.PrepareTMXEntry;
import org.omegat.core.data.TMXEntry;
import org.omegat.core.matching.external.IEntryCursor;

import standin.Launcher.TextProject;

/** The PostgreSQL cluster that .ci/postgres starts (port PGPORT, default 55432), and a project for the tests. */
public class Db {
	public static final String URL = "jdbc:postgresql://localhost:" + System.getenv().getOrDefault("PGPORT", "55432") + "/cyclotis";

	/** Properties of a memory on the table, with the given name/value pairs. */
	public static Properties props(String table, String... pairs) {
		Properties props = new Properties();
		props.setProperty("url", URL);
		props.setProperty("user", "postgres");
		props.setProperty("table", table);
		for (int i = 0; i < pairs.length; i += 2) {
			props.setProperty(pairs[i], pairs[i + 1]);
		}
		return props;
	}

	public static void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "postgres", null); Statement st = c.createStatement()) {
			for (String sql : statements) {
				st.execute(sql);
			}
		}
	}

	/** The first column of each row of the query. */
	public static List<String> column(String query) throws Exception {
		List<String> res = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(URL, "postgres", null); ResultSet rs = c.createStatement().executeQuery(query)) {
			while (rs.next()) {
				res.add(rs.getString(1));
			}
		}
		return res;
	}

	/** A new empty table with the columns of the schema's table. */
	public static void freshTable(String name, String like) throws Exception {
		sql("drop table if exists " + name + " cascade", "create table " + name + " (like " + like + " including defaults)");
	}

	/** Loads a project of these segments, as the launcher does; the translator is Ann. */
	public static TextProject project(String... segments) {
		System.setProperty("team_Author", "Ann");
		TextProject project = new TextProject("f.txt", Arrays.asList(segments));
		Core.setProject(project);
		return project;
	}

	/** A translation of the source, as the editor hands it to a project memory. */
	public static TMXEntry translation(String src, String tra, String note, boolean isDefault) {
		PrepareTMXEntry e = new PrepareTMXEntry();
		e.source = src;
		e.translation = tra;
		e.note = note;
		e.creator = "Ann";
		return new TMXEntry(e, isDefault, null);
	}

	/** Each entry of the cursor as "source|translation|author|changer|note|properties". */
	public static List<String> changes(IEntryCursor cursor) throws Exception {
		List<String> res = new ArrayList<>();
		while (cursor.next()) {
			StringBuilder line = new StringBuilder(cursor.getEntrySource() + "|" + cursor.getEntryTranslation() + "|"
					+ cursor.getEntryAuthor() + "|" + cursor.getEntryLastModifier() + "|" + cursor.getEntryNote() + "|");
			assertTrue(cursor.getEntryCreationDate() > 0);
			while (cursor.nextProperty()) {
				line.append(cursor.getCurrentPropertyName()).append('=').append(cursor.getCurrentPropertyValue()).append(';');
			}
			res.add(line.toString());
		}
		return res;
	}
}
