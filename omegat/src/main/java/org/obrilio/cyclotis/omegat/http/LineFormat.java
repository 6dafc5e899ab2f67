/*
 * Reads the HTTP backend's plain-text responses, one tab-separated entry per line. iterator and
 * readFromGet hand each line's raw field array to the memory's analyzeLine. cursor instead exposes
 * the fields through getters for a streaming read. The build methods turn one field array into a
 * TMX or glossary entry. Every field is unescaped on access by field(). Dates use the format from
 * the content type, or the memory's PSQL_DATE format without one.
 */
package org.obrilio.cyclotis.omegat.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.omegat.core.data.PrepareTMXEntry;
import org.omegat.core.glossaries.GlossaryEntryStore;
import org.omegat.core.glossaries.IGlossary;
import org.omegat.core.matching.external.IEntryCursor;
import org.omegat.gui.glossary.GlossaryEntry;
import org.omegat.util.TMXProp;
import org.obrilio.cyclotis.omegat.HttpCyclotis;
import org.obrilio.cyclotis.omegat.proj.HttpProjectMemory;
import org.obrilio.cyclotis.omegat.tm.HttpMemory;

/**
 * One entry per line, tab-separated fields in the order of the columns "otadcupni": source,
 * translation, author, creation date, changer, change date, properties, note, context. Backslash,
 * tab and line breaks are escaped with a backslash; an empty field is null; properties are
 * URL-encoded "name=value" pairs joined by "&". Each entry is read as its array of fields.
 */
public class LineFormat implements HttpOutputFormat {

	/**
	 * The factory matches by prefix, so "text/plain;dateFormat=yyyy-MM-dd" also selects this
	 * format.
	 */
	public static final String CONTENT_TYPE = "text/plain";

	public static final int COL_AUTHOR = 2;
	public static final int COL_DATE = 3;
	public static final int COL_CHANGER = 4;
	public static final int COL_CHANGEDATE = 5;
	public static final int COL_PROPS = 6;
	public static final int COL_NOTE = 7;

	/** Null: the dates are in the memory's PSQL_DATE format. */
	private final DateFormat dateFormat;

	public LineFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String MIME() {
		return CONTENT_TYPE;
	}

	public <T> List<T> readFromGet(HttpCyclotis<T> cl, InputStream is, String charset) throws Exception {
		List<T> res = new ArrayList<T>();
		for (Iterator<T> iter = iterator(cl, is, charset); iter.hasNext();) {
			res.add(iter.next());
		}
		return res;
	}

	public <T> Iterator<T> iterator(final HttpCyclotis<T> base, InputStream inpStream, String charset) {
		// An unknown charset name throws here, before any line is read.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(inpStream, Charset.forName(charset)));
		return new Iterator<T>() {
			private String[] fields;

			public boolean hasNext() {
				try {
					// One line is read ahead and kept until next takes it, so repeated hasNext
					// calls do not skip lines.
					if (fields == null) {
						fields = readFields(reader);
					}
					return fields != null;
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}

			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				String[] current = fields;
				fields = null;
				// analyzeLine gets this format and the still-escaped fields.
				return base.analyzeLine(LineFormat.this, current);
			}
		};
	}

	public IEntryCursor cursor(final HttpCyclotis<?> base, InputStream inpStream, String charset) throws Exception {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(inpStream, Charset.forName(charset)));
		return new IEntryCursor() {
			private String[] fields;
			private Iterator<TMXProp> propIter;
			private TMXProp currentProp;

			public boolean next() throws Exception {
				// The getters read the fields of the last next call that returned true.
				fields = readFields(reader);
				propIter = null;
				return fields != null;
			}

			public String getEntrySource() {
				return field(fields, HttpCyclotis.COL_SRC);
			}

			public String getEntryTranslation() {
				return field(fields, HttpCyclotis.COL_TRA);
			}

			public String getEntryAuthor() {
				return field(fields, COL_AUTHOR);
			}

			public String getEntryLastModifier() {
				return field(fields, COL_CHANGER);
			}

			public long getEntryCreationDate() throws ParseException {
				return parseDate(base, field(fields, COL_DATE));
			}

			public long getEntryLastModificationDate() throws ParseException {
				return parseDate(base, field(fields, COL_CHANGEDATE));
			}

			public String getEntryNote() {
				return field(fields, COL_NOTE);
			}

			/** CONTEXT first, when the context column was asked for, then each stored property. */
			public boolean nextProperty() {
				if (propIter == null) {
					List<TMXProp> props = new ArrayList<TMXProp>();
					// A line with no context field gets no CONTEXT property, while an empty one
					// gives CONTEXT a null value.
					if (fields.length > HttpProjectMemory.COL_CONTEXT) {
						props.add(new TMXProp("CONTEXT", field(fields, HttpProjectMemory.COL_CONTEXT)));
					}
					props.addAll(parseProperties(field(fields, COL_PROPS)));
					propIter = props.iterator();
				}
				if (propIter.hasNext()) {
					currentProp = propIter.next();
					return true;
				}
				return false;
			}

			public String getCurrentPropertyName() {
				return currentProp.getType();
			}

			public String getCurrentPropertyValue() {
				return currentProp.getValue();
			}
		};
	}

	public PrepareTMXEntry buildTmxEntry(HttpMemory httpTMXBase, Object args) {
		// args must be a String[] from this format's readers, or the cast throws
		// ClassCastException.
		String[] fields = (String[]) args;
		PrepareTMXEntry entry = new PrepareTMXEntry();
		entry.source = field(fields, HttpCyclotis.COL_SRC);
		entry.translation = field(fields, HttpCyclotis.COL_TRA);
		entry.creator = field(fields, COL_AUTHOR);
		entry.changer = field(fields, COL_CHANGER);
		entry.note = field(fields, COL_NOTE);
		entry.otherProperties = parseProperties(field(fields, COL_PROPS));
		try {
			// A bad creation date also skips the change date. The error is logged, and the entry
			// is still returned with the dates left unparsed.
			entry.creationDate = parseDate(httpTMXBase, field(fields, COL_DATE));
			entry.changeDate = parseDate(httpTMXBase, field(fields, COL_CHANGEDATE));
		} catch (ParseException e) {
			httpTMXBase.logException(e);
		}
		return entry;
	}

	public GlossaryEntryStore buildGlossaryEntry(Object args, IGlossary glossary) {
		String[] fields = (String[]) args;
		return new GlossaryEntryStore(field(fields, HttpCyclotis.COL_SRC), field(fields, HttpCyclotis.COL_TRA), field(fields, COL_NOTE), glossary);
	}

	public GlossaryEntry buildGlossaryEntry(Object e, boolean forcePriorityValue) {
		String[] fields = (String[]) e;
		return new GlossaryEntry(field(fields, HttpCyclotis.COL_SRC), field(fields, HttpCyclotis.COL_TRA), field(fields, COL_NOTE), forcePriorityValue);
	}

	/**
	 * The fields of the next non-empty line, or null at the end.
	 */
	private static String[] readFields(BufferedReader reader) throws IOException {
		String line;
		do {
			line = reader.readLine();
		} while (line != null && line.isEmpty());
		// The -1 limit keeps trailing empty fields: "a\tb\t\t" gives four fields, the last two
		// empty and so null.
		return line == null ? null : line.split("\t", -1);
	}

	/**
	 * The unescaped field, null when it is empty or was not asked for.
	 */
	private static String field(String[] fields, int index) {
		// An index past the end means the column was not in the response.
		if (index >= fields.length || fields[index].isEmpty()) {
			return null;
		}
		String text = fields[index];
		StringBuilder res = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A backslash before t, n or r gives a tab, line feed or carriage return, and any
			// other escaped character stands for itself. So "\\\\" gives one backslash, and a
			// backslash at the very end is kept.
			if (c == '\\' && i + 1 < text.length()) {
				c = text.charAt(++i);
				if (c == 't') {
					c = '\t';
				} else if (c == 'n') {
					c = '\n';
				} else if (c == 'r') {
					c = '\r';
				}
			}
			res.append(c);
		}
		return res.toString();
	}

	private long parseDate(HttpCyclotis<?> base, String date) throws ParseException {
		if (date == null) {
			return 0;
		}
		// SimpleDateFormat is not thread-safe, and a shared format is used here by every reader.
		return (dateFormat != null ? dateFormat : base.PSQL_DATE).parse(date).getTime();
	}

	private static List<TMXProp> parseProperties(String props) {
		List<TMXProp> res = new ArrayList<TMXProp>();
		if (props != null) {
			// "a=1&b%3D=2" gives a=1 and "b="=2, with "+" decoded as a space. A pair without "="
			// makes substring throw StringIndexOutOfBoundsException.
			for (String pair : props.split("&")) {
				int eq = pair.indexOf('=');
				res.add(new TMXProp(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)));
			}
		}
		return res;
	}
}
