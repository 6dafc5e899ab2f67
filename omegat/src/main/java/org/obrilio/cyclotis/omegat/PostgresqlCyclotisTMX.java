/*
 * Extends the PostgreSQL memory for TMX entries. While columns are read, the type of the CONTEXT
 * column chooses how context values are written and compared. registerTranslation binds source and
 * translation to the first two parameters of the shared insert statement before the base class
 * runs it. Log texts use the shared TMX layout.
 */
package org.obrilio.cyclotis.omegat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.omegat.core.data.PrepareTMXEntry;
import org.obrilio.cyclotis.omegat.proj.ctx.ContextMode;
import org.obrilio.cyclotis.omegat.proj.ctx.IntContextMode;
import org.obrilio.cyclotis.omegat.proj.ctx.StringContextMode;

/**
 * PostgreSQL memory of TMX entries, with the properties store and the context mode that the
 * CONTEXT column's type selects.
 */
public abstract class PostgresqlCyclotisTMX<T extends PrepareTMXEntry> extends PostgresqlCyclotis<T> {

	/** Set by registerColumn during the super constructor, so it has no initializer. */
	protected ContextMode contextMode;
	protected PropertiesStore store;

	public PostgresqlCyclotisTMX(Properties propList) throws SQLException, ClassNotFoundException {
		super(propList);
		store = new PropertiesStore(propList);
	}

	public PostgresqlCyclotisTMX(PostgresqlCyclotisTMX<?> ori) {
		super(ori);
		contextMode = ori.contextMode;
		store = ori.store;
	}

	@Override
	protected void registerColumn(ResultSet set, Properties propList) throws SQLException {
		super.registerColumn(set, propList);
		// Maps the type of CONTEXT to a mode: "integer" gives an integer mode, and varchar(32)
		// gives a string mode with 32. Fixed character(32) gives -32, and "text" gives 0. Any
		// other type leaves contextMode unchanged, and it stays null when there is no CONTEXT
		// column.
		if (set.getString("column_name").equalsIgnoreCase("context")) {
			String type = set.getString("data_type");
			int length = set.getInt("character_maximum_length");
			if (type.equals("integer")) {
				contextMode = IntContextMode.forProperties(propList);
			} else if (type.equals("character varying")) {
				contextMode = StringContextMode.forProperties(propList, length);
			} else if (type.equals("character")) {
				contextMode = StringContextMode.forProperties(propList, -length);
			} else if (type.equals("text")) {
				contextMode = StringContextMode.forProperties(propList, 0);
			}
			logMessage("struct", "Context mode is " + contextMode);
		}
	}

	/**
	 * Binds SRC (1) and TRA (2), then runs the insert.
	 */
	@Override
	public void registerTranslation(T entry) throws Exception {
		PreparedStatement insert = getInsertStatement();
		// Parameters 1 and 2 are source and translation, so insertFields must list those columns
		// first. Text is written unchanged, as reformatText returns it as is when writing.
		insert.setString(1, reformatText(entry.source, false));
		insert.setString(2, reformatText(entry.translation, false));
		super.registerTranslation(entry);
	}

	@Override
	public StringBuffer entryToLogString(T entry, boolean detailed, boolean digest) {
		return tmxEntryToLogString(this, entry, detailed, digest);
	}
}
