/*
 * Looks up and adds glossary terms in a PostgreSQL table through full-text search. The constructor
 * fixes the text search configuration, either from a srcLang property or later from each search's
 * source language, with dict.<lang> properties overriding the built-in language list. search turns
 * the segment's letter runs into an OR query, binds it into the three placeholders of
 * selectCondition and passes the statement to the inherited retrieveQuery; buildEntry turns a row
 * into an entry and reads a NULL note as empty. addEntry binds its parameters in the column order
 * given by insertFields.
 */
package org.obrilio.cyclotis.omegat.glos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omegat.core.glossaries.GlossaryEntryStore;
import org.omegat.core.glossaries.IGlossary;
import org.omegat.core.glossaries.IWritableGlossary;
import org.omegat.util.Language;
import org.obrilio.cyclotis.omegat.PostgresqlCyclotis;

public class PostgresqlGlossary extends PostgresqlCyclotis<GlossaryEntryStore> implements IGlossary,IWritableGlossary {
	
	private String srcLang;

	/**
	 * Language code to text search configuration, filled from properties named dict.<lang>; for
	 * example dict.xx=simple maps the code xx to simple. It is checked before the built-in list,
	 * so it can also override that list.
	 */
	private Map<String, String> indexTypes = new HashMap<String, String>();

	public PostgresqlGlossary(Properties propList) throws SQLException, ClassNotFoundException {
		super(propList);
		for (String propName: propList.stringPropertyNames()) {
			if (propName.startsWith("dict.")) {
				indexTypes.put(propName.substring(5), propList.getProperty(propName));
			}
		}
		// A configured srcLang is converted once here and is then used for every search instead of
		// the source language passed to search.
		srcLang = propList.getProperty("srcLang");
		if (srcLang != null) {
			srcLang = postgresIndexType(srcLang);
		}
	}
	
	@Override
	protected GlossaryEntryStore buildEntry(ResultSet set) throws SQLException {
		String note = set.getString("NOTE");
		if (note==null) note = "";
		// Text is reformatted with true when it is read from the database; addEntry uses false
		// when writing.
		return new GlossaryEntryStore(reformatText(set.getString("SRC"),true), reformatText(set.getString("TRA"),true), note, this);
	}

	@Override
	protected String selectCondition() {
		logMessage("sql", "Select statement = select * from "+tableRead+" where to_tsvector(? :: regconfig,src) @@ to_tsquery(? :: regconfig, ?)");
		// Three placeholders: the configuration for to_tsvector, the same configuration for
		// to_tsquery, then the query text; search binds them in that order.
		return " to_tsvector(? :: regconfig,src) @@ to_tsquery(? :: regconfig, ?)";
	}

	@Override
	protected List<String> insertFields() {
		// The column order fixes the insert parameter positions: SRC is 1, TRA is 2 and NOTE, when
		// present, is 3, as addEntry binds them. The memory column is chosen by the runtime type
		// of mem_id: Integer, Long or String.
		List<String> res = new ArrayList<String>(4);
		res.add("SRC");
		res.add("TRA");
		if (hasNote) {
			res.add("NOTE");
		}
		if (mem_id != null) {
			if (mem_id instanceof Integer) {
				res.add("MEM_ID");
			} else if (mem_id instanceof Long) {
				res.add("MEM_CODE");
			} else if (mem_id instanceof String) {
				res.add("MEM_PATH");
			}
		}
		return res;
	}

	/**
	 * Maps a language code prefix to a PostgreSQL text search configuration: a "dict.<lang>"
	 * property first, then the built-in list. "nb", "nn" and "no" all map to norwegian, and any
	 * other code, or null, falls back to "simple".
	 */
	private String postgresIndexType(String langName) {
		if (langName != null) {
			// Configured mappings win over the prefixes below, and prefix matching lets region
			// variants through, so "pt-BR" gives portuguese.
			if (indexTypes.containsKey(langName))
				return indexTypes.get(langName);
			if (langName.startsWith("en"))
				return "english";
			if (langName.startsWith("fr"))
				return "french";
			if (langName.startsWith("es"))
				return "spanish";
			if (langName.startsWith("de"))
				return "german";
			if (langName.startsWith("da"))
				return "danish";
			if (langName.startsWith("nl"))
				return "dutch";
			if (langName.startsWith("fi"))
				return "finnish";
			if (langName.startsWith("hu"))
				return "hungarian";
			if (langName.startsWith("it"))
				return "italian";
			if (langName.startsWith("nb"))
				return "norwegian";
			if (langName.startsWith("nn"))
				return "norwegian";
			if (langName.startsWith("no"))
				return "norwegian";
			if (langName.startsWith("pt"))
				return "portuguese";
			if (langName.startsWith("ro"))
				return "romanian";
			if (langName.startsWith("ru"))
				return "russian";
			if (langName.startsWith("sv"))
				return "swedish";
			if (langName.startsWith("tr"))
				return "turkish";
		}
		return "simple";
	}
	
	/**
	 * Runs of one or more Unicode letters; digits, spaces and punctuation only separate terms and
	 * never reach the query.
	 */
	private static final Pattern PTN_WORD = Pattern.compile("\\pL+");

	@Override
	public List<GlossaryEntryStore> search(Language sLang, Language tLang, String srcText) throws Exception {
		logMessage("search", "Searching for '" + srcText + "'");
		Matcher matcher = PTN_WORD.matcher(srcText);
		StringBuffer query = new StringBuffer();
		// Each letter run gets a " | " prefix, so "Save the file!" becomes " | Save | the | file";
		// substring(3) later drops the leading separator, giving "Save | the | file", a tsquery
		// matching entries that contain any of the words.
		while (matcher.find()) {
			query.append(" | ").append(matcher.group());
		}
		// A segment without letters gives no query and finds nothing.
		if (query.length() == 0) {
			return new ArrayList<GlossaryEntryStore>();
		}
		// The fixed srcLang wins; otherwise the configuration is derived on each call from the
		// source language code.
		String indexType = srcLang != null ? srcLang : postgresIndexType(sLang.getLanguageCode());
		PreparedStatement pSelect = getSelectStatement();
		pSelect.setString(1, indexType);
		pSelect.setString(2, indexType);
		pSelect.setString(3, query.toString().substring(3));
		return retrieveQuery(pSelect);
	}

	public String getEngineName() {
		return getProviderName();
	}

	public String getShortName() {
		return getMemoryName();
	}

	public String getLongName() {
		// For example, a memory named glos with provider P gives "glos (P/Direct)".
		return getMemoryName() + " ("+getProviderName()+"/Direct)";
	}

	public boolean isExternal() {
		return true;
	}

	public boolean hasContents() {
		return true;
	}

	/**
	 * Binds source, translation and, if the table has a note column, the comment, in insertFields
	 * order, then executes; any failure is logged and rethrown to the caller.
	 */
	public void addEntry(Language sLang, Language tLang, GlossaryEntryStore entry) throws Exception {
		PreparedStatement pInsert = getInsertStatement();
		try {
			pInsert.setString(1, reformatText(entry.getSrcText(),false) );
			pInsert.setString(2, reformatText(entry.getLocText(),false) );
			if (hasNote) {
				pInsert.setString(3, entry.getCommentText() );
			}
			pInsert.executeUpdate();
			logEntry("update-contents", entry, false);
		} catch(Exception e) {
			logException(e);
			throw e;
		}
	}

	@Override
	public StringBuffer entryToLogString(GlossaryEntryStore entry,boolean detailed, boolean digest) {
		// Builds an XML-like block for the log; in digest mode each text also carries its digest
		// as an attribute. The texts are appended as they are.
		StringBuffer buf = new StringBuffer("\t<Glossary Entry>\n");
		if (!digest) {
			buf.append("\t\t<source>"+entry.getSrcText()+"</source>\n");
			buf.append("\t\t<target>"+entry.getLocText()+"</target>\n");
		} else {
			buf.append("\t\t<source digest='"+digest(entry.getSrcText())+"'>"+entry.getSrcText()+"</source>\n");
			buf.append("\t\t<target digest='"+digest(entry.getLocText())+"'>"+entry.getLocText()+"</target>\n");
		}
		buf.append("\t</Glossary Entry>");
		return buf;
	}
}
