/*
 * Adapts a translation memory served over HTTP to the external-memory interfaces. Fuzzy lookup,
 * search and full browsing each send a command word ("fuzzy", "search", "all"), the COLUMNS list
 * and a text to the parent's HTTP helpers. Those helpers turn each response item back into an
 * entry through analyzeLine. Writing is enabled only when the constructor finds an "update"
 * property other than "false". mustWrite then defers to the chosen SaveConditions, and
 * registerTranslation builds a fresh entry before handing it to the parent's one-argument write.
 */
package org.obrilio.cyclotis.omegat.tm;

import java.util.List;
import java.util.Properties;

import org.omegat.core.data.PrepareTMXEntry;
import org.omegat.core.data.SourceTextEntry;
import org.omegat.core.matching.external.IBrowsableMemory;
import org.omegat.core.matching.external.IWritableExternalMemory;
import org.omegat.core.search.SearchExpression;
import org.omegat.util.Language;
import org.obrilio.cyclotis.omegat.HttpCyclotisTMX;
import org.obrilio.cyclotis.omegat.http.HttpOutputFormat;

/**
 * Translation memory kept on an HTTP server: fuzzy matches, browsing, search and writing.
 */
public class HttpMemory extends HttpCyclotisTMX<PrepareTMXEntry> implements IWritableExternalMemory, IBrowsableMemory {

	/** Source, translation, author, date, changer, change date, properties, note. */
	private static final String COLUMNS = "otadcupn";

	/**
	 * Null means read-only; isWriteMode tests it, and mustWrite dereferences it, so mustWrite is
	 * meaningful only in write mode.
	 */
	private SaveConditions conditions;

	public HttpMemory(Properties propList) {
		super(propList);
		// As for PostgresqlMemory: any "update" value other than "false" is the save condition.
		String updateString = propList.getProperty("update");
		// A missing value or "false" in any case leaves the memory read-only; "new" selects
		// SaveConditions.NEW and any other value, such as "true", selects ALWAYS.
		if (updateString != null && !updateString.equalsIgnoreCase("false")) {
			conditions = SaveConditions.forProperty(updateString);
		}
		System.out.println(getMemoryName() + (conditions == null ? " update = false" : " update condition = " + conditions));
	}

	@Override
	public PrepareTMXEntry analyzeLine(HttpOutputFormat format, Object input) {
		// The response format parses each item; this override makes the parent's httpGet helpers
		// yield PrepareTMXEntry values.
		return format.buildTmxEntry(this, input);
	}

	/**
	 * Only the text reaches the request; languages, minScore and maxCount are unused. This is why
	 * SaveConditions.NEW can pass null languages here.
	 */
	public List<PrepareTMXEntry> findMatchingTranslations(Language sLang, Language tLang, String text, int minScore, int maxCount) throws Exception {
		logMessage("search", "Searching for <" + digest(text) + "> '" + text + "'");
		return httpGetAll("fuzzy", COLUMNS, text);
	}

	public Iterable<PrepareTMXEntry> getEntries() throws Exception {
		logMessage("search", "Searching for all entries");
		return httpGetIterable("all", COLUMNS, "");
	}

	/**
	 * Only exp.text is sent, so case, type, notes, author and date settings of the expression have
	 * no effect.
	 */
	public List<PrepareTMXEntry> search(SearchExpression exp) throws Exception {
		logMessage("search", "Searching for '" + exp.text + "'");
		return httpGetAll("search", COLUMNS, exp.text);
	}

	public boolean isWriteMode() {
		return conditions != null;
	}

	public boolean mustWrite(PrepareTMXEntry entryContents, SourceTextEntry entrySource) {
		return conditions.mustWrite(this, entryContents, entrySource);
	}

	/**
	 * A new entry is built so the caller's object is left untouched. Only source, translation,
	 * creator and note are copied, and the properties are recomputed by the inherited store from
	 * both arguments; entrySource may be null, as the tests pass.
	 */
	public void registerTranslation(Language sLang, Language tLang, PrepareTMXEntry entryContents, SourceTextEntry entrySource) throws Exception {
		PrepareTMXEntry entry = new PrepareTMXEntry();
		entry.source = entryContents.source;
		entry.translation = entryContents.translation;
		entry.creator = entryContents.creator;
		entry.note = entryContents.note;
		entry.otherProperties = store.toDatabase(entryContents, entrySource);
		registerTranslation(entry);
	}
}
