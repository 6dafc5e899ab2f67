/*
 * Keeps a memory in one PostgreSQL table. The constructor connects, picks the memory id and reads
 * the table's columns through registerColumn. Subclasses then supply the row reader, the select
 * condition and the insert column list. The select and insert statements are prepared on first use
 * and then reused. Entries come back as a list, as a lazy Iterable or through the
 * ResultSetToCursor cursor. The copy constructor shares the connection and the column facts but
 * prepares its own statements.
 */
package org.obrilio.cyclotis.omegat;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omegat.core.matching.external.IEntryCursor;
import org.omegat.util.TMXProp;

/**
 * Memory kept in a PostgreSQL table. Reads the table's columns from information_schema and
 * prepares the select and insert statements once.
 */
public abstract class PostgresqlCyclotis<T> extends Cyclotis<T> {

	protected Connection connection;
	protected String tableRead;
	protected String tableWrite;
	protected boolean hasNote;
	protected PropsColumn col_props;
	/** Integer (MEM_ID), Long (MEM_CODE) or String (MEM_PATH), bound last in every insert. */
	protected Object mem_id;
	protected PreparedStatement pInsert;
	private PreparedStatement pSelect;

	public PostgresqlCyclotis(Properties propList) throws SQLException, ClassNotFoundException {
		super(propList);
		Class.forName("org.postgresql.Driver");
		connection = DriverManager.getConnection(propList.getProperty("url"), propList.getProperty("user"), propList.getProperty("password"));
		// The same table is used for reading and writing, "MEM" when none is given.
		tableRead = tableWrite = propList.getProperty("table", "MEM");
		// mem_id wins over mem_code, which wins over mem_path. A non-numeric mem_id or mem_code
		// throws NumberFormatException. With none of the three set, mem_id stays null and nothing
		// is bound for it.
		if (propList.getProperty("mem_id") != null) {
			mem_id = Integer.valueOf(propList.getProperty("mem_id"));
		} else if (propList.getProperty("mem_code") != null) {
			mem_id = Long.valueOf(propList.getProperty("mem_code"));
		} else {
			mem_id = propList.getProperty("mem_path");
		}
		String schema = "public";
		String table = tableRead;
		// "tm.Mem" is split into schema "tm" and table "Mem", then both are lowercased for the
		// lookup, as PostgreSQL stores unquoted names in lower case.
		if (table.contains(".")) {
			schema = table.substring(0, table.indexOf('.'));
			table = table.substring(table.indexOf('.') + 1);
		}
		PreparedStatement cols = connection.prepareStatement(
				"select column_name, data_type, character_maximum_length from information_schema.columns where table_schema = ? and table_name = ?");
		try {
			cols.setString(1, schema.toLowerCase());
			cols.setString(2, table.toLowerCase());
			ResultSet set = cols.executeQuery();
			while (set.next()) {
				// This runs inside the constructor, so overrides run before a subclass's own field
				// initializers and constructor body. Any field they set must have no initializer,
				// or the initializer would overwrite it.
				registerColumn(set, propList);
			}
		} finally {
			// Closed in finally, so a failing registerColumn does not leave the statement open.
			cols.close();
		}
	}

	/**
	 * pSelect and pInsert are not copied, so the copy prepares its own statements on first use.
	 */
	public PostgresqlCyclotis(PostgresqlCyclotis<?> ori) {
		super(ori);
		connection = ori.connection;
		tableRead = ori.tableRead;
		tableWrite = ori.tableWrite;
		hasNote = ori.hasNote;
		col_props = ori.col_props;
		mem_id = ori.mem_id;
	}

	/**
	 * Called for each row of information_schema.columns of the table.
	 */
	protected void registerColumn(ResultSet set, Properties propList) throws SQLException {
		String column = set.getString("column_name");
		logMessage("struct", "Column " + column + " : " + set.getString("data_type"));
		// Column names are matched ignoring case; the NOTE and PROPS columns are optional, and
		// col_props stays null without PROPS.
		if (column.equalsIgnoreCase("note")) {
			hasNote = true;
		}
		if (column.equalsIgnoreCase("props")) {
			col_props = new PropsColumn();
		}
	}

	protected abstract T buildEntry(ResultSet set) throws SQLException;

	protected abstract String selectCondition();

	protected abstract List<String> insertFields();

	protected String getSelectFrom() {
		return "select * from " + tableRead;
	}

	protected PreparedStatement getSelectStatement() throws SQLException {
		if (pSelect == null) {
			// Prepared once; selectCondition is read only on this first call.
			pSelect = connection.prepareStatement(getSelectFrom() + " where " + selectCondition());
		}
		return pSelect;
	}

	protected PreparedStatement getInsertStatement() throws SQLException {
		if (pInsert == null) {
			List<String> fields = insertFields();
			// For fields [SRC, TRA, MEM_ID] this gives "insert into MEM (SRC, TRA, MEM_ID) values
			// (?, ?, ?)".
			String sql = "insert into " + tableWrite + " (" + String.join(", ", fields) + ") values ("
					+ String.join(", ", Collections.nCopies(fields.size(), "?")) + ")";
			logMessage("sql", "Insert statement = " + sql);
			pInsert = connection.prepareStatement(sql);
			if (mem_id != null) {
				// Bound once here, and JDBC keeps a bound parameter across executions. So
				// insertFields must put the memory column last, and callers must not clear the
				// parameters.
				pInsert.setObject(fields.size(), mem_id);
			}
		}
		return pInsert;
	}

	protected ResultSet getInfoResultSet(String col) throws SQLException {
		// At most one row of the given column from the write table.
		return connection.prepareStatement("select " + col + " from " + tableWrite + " limit 1").executeQuery();
	}

	/**
	 * Runs the insert statement, whose values the caller has bound.
	 */
	@Override
	public void registerTranslation(T entry) throws Exception {
		// Logging happens only after the update succeeds; a failing update throws before anything
		// is logged.
		getInsertStatement().executeUpdate();
		logEntry("update-contents", entry, false);
	}

	/**
	 * Reads every row at once. The result set is closed even when buildEntry throws, while the
	 * statement stays open for reuse.
	 */
	protected List<T> retrieveQuery(PreparedStatement stmt) throws SQLException {
		List<T> res = new ArrayList<T>();
		ResultSet set = stmt.executeQuery();
		try {
			while (set.next()) {
				res.add(buildEntry(set));
			}
		} finally {
			set.close();
		}
		logMessage("search", "returned " + res.size() + " entries");
		return res;
	}

	/**
	 * Runs the query when iterated and builds the entries one row at a time.
	 */
	protected Iterable<T> iterateQuery(final PreparedStatement stmt) {
		// Each call to iterator() runs the query again, so the Iterable can be walked more than
		// once.
		return () -> {
			try {
				final ResultSet set = stmt.executeQuery();
				return new Iterator<T>() {
					private Boolean hasRow;

					public boolean hasNext() {
						try {
							// hasRow is null until the cursor is moved. Repeated hasNext calls
							// move it only once, so no row is skipped.
							if (hasRow == null) {
								hasRow = set.next();
							}
							return hasRow;
						} catch (SQLException e) {
							// Iterator methods cannot throw SQLException, so it is wrapped
							// unchecked.
							throw new IllegalStateException(e);
						}
					}

					public T next() {
						if (!hasNext()) {
							throw new NoSuchElementException();
						}
						// Reset before building, so the next hasNext moves to the following row.
						hasRow = null;
						try {
							return buildEntry(set);
						} catch (SQLException e) {
							throw new IllegalStateException(e);
						}
					}
				};
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		};
	}

	/**
	 * Text read from the database gets "\n" line breaks; text written goes as it is.
	 */
	protected String reformatText(String text, boolean fromDatabase) {
		if (text == null || !fromDatabase) {
			return text;
		}
		// Only "\r\n" pairs change: "a\r\nb" becomes "a\nb", while a lone "\r" stays.
		return text.replace("\r\n", "\n");
	}

	private static final Pattern PTN_TAG = Pattern.compile("<[^>]*>");
	private static final Pattern PTN_WORD = Pattern.compile("[\\p{L}\\p{N}]+");

	/**
	 * The words of the text, without tags or punctuation, separated by spaces.
	 */
	protected String reduceWords(String text) {
		// Tags become spaces so that words on either side stay apart. "<b>Hello</b>, world 42!"
		// gives "Hello world 42"; letters and digits of any script count, and a text without any
		// gives "".
		Matcher matcher = PTN_WORD.matcher(PTN_TAG.matcher(text).replaceAll(" "));
		StringBuilder res = new StringBuilder();
		while (matcher.find()) {
			res.append(res.length() > 0 ? " " : "").append(matcher.group());
		}
		return res.toString();
	}

	/**
	 * Cursor over the rows of a result set; the properties of each row come from buildIterator().
	 */
	public abstract class ResultSetToCursor implements IEntryCursor {
		private final ResultSet set;
		private Iterator<TMXProp> propIter;
		private TMXProp currentProp;

		public ResultSetToCursor(ResultSet set) {
			this.set = set;
		}

		protected abstract Iterator<TMXProp> buildIterator() throws Exception;

		public boolean next() throws Exception {
			// Clearing propIter makes nextProperty build the properties of the new row.
			propIter = null;
			return set.next();
		}

		public String getEntrySource() throws Exception {
			return reformatText(set.getString("SRC"), true);
		}

		public String getEntryTranslation() throws Exception {
			return reformatText(set.getString("TRA"), true);
		}

		public String getEntryAuthor() throws Exception {
			return set.getString("AUTHOR");
		}

		public String getEntryLastModifier() throws Exception {
			return set.getString("CHANGER");
		}

		public long getEntryCreationDate() throws Exception {
			Timestamp date = set.getTimestamp("DATE");
			// A NULL date is read as 0.
			return date == null ? 0 : date.getTime();
		}

		public long getEntryLastModificationDate() throws Exception {
			Timestamp date = set.getTimestamp("CHANGEDATE");
			return date == null ? 0 : date.getTime();
		}

		public String getEntryNote() throws Exception {
			// NOTE is read only when the table has that column, so a table without it does not
			// fail.
			return hasNote ? set.getString("NOTE") : null;
		}

		public boolean nextProperty() throws Exception {
			if (propIter == null) {
				// Built lazily, once per row, on the first nextProperty call.
				propIter = buildIterator();
			}
			if (propIter.hasNext()) {
				currentProp = propIter.next();
				return true;
			}
			return false;
		}

		public String getCurrentPropertyName() {
			// Valid only after nextProperty has returned true.
			return currentProp.getType();
		}

		public String getCurrentPropertyValue() {
			return currentProp.getValue();
		}
	}
}
