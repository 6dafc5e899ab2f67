/*
 * Serves a PostgreSQL table as an OmegaT external translation memory: it finds fuzzy matches with
 * the `%` similarity operator, turns result rows into PrepareTMXEntry objects, and can also write
 * new translations and run Search-window queries. The constructor picks one of three modes from
 * the properties: writable with save conditions, read-only but excluding one memory's rows, or
 * plain read-only. The insert statement's parameter positions are shared by the constructor,
 * insertFields and registerTranslation, so all three must list columns in the same order.
 */
package org.obrilio.cyclotis.omegat.tm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.omegat.core.data.PrepareTMXEntry;
import org.omegat.core.data.SourceTextEntry;
import org.omegat.core.matching.external.IBrowsableMemory;
import org.omegat.core.matching.external.IWritableExternalMemory;
import org.omegat.core.search.SearchExpression;
import org.omegat.util.Language;
import org.omegat.util.Preferences;
import org.omegat.util.TMXProp;
import org.obrilio.cyclotis.omegat.PostgresqlCyclotisTMX;

public class PostgresqlMemory extends PostgresqlCyclotisTMX<PrepareTMXEntry> implements IWritableExternalMemory, IBrowsableMemory
{
	/**
	 * Null means read-only: isWriteMode returns false.
	 */
	private SaveConditions conditions;
	/**
	 * SQL fragment appended to the similarity condition; it stays empty unless "table.exclude" is
	 * set.
	 */
	private String exclude = "";
	
    public PostgresqlMemory(Properties propList) throws SQLException, ClassNotFoundException 
    {
		super(propList);
		
		// Any "update" value other than "false" (case-insensitive) makes the memory writable;
		// "table.exclude" is only looked at when "update" is absent.
		if (propList.getProperty("update")!=null) 
		{
			String updateString = propList.getProperty("update");
			if (!updateString.equalsIgnoreCase("false")) 
			{
				conditions = SaveConditions.forProperty(updateString);
				String author = propList.getProperty("author");
				// The author comes from the "author" property, then the team_Author preference,
				// whose default is the user.name system property.
				if (author==null) author = Preferences.getPreferenceDefault("team_Author", System.getProperty("user.name"));
				pInsert = getInsertStatement();
				// The author goes into parameter 3 once, so every row this instance inserts
				// carries the same author, matching the third column in insertFields.
				pInsert.setString(3, author);
			} 
			else 
				conditions = null;
		}
		else if (propList.getProperty("table.exclude")!=null)
		{
			// The first column of the first info row becomes the excluded value, and the mem_id
			// type picks the column. For example, with an Integer mem_id and a stored value of 7,
			// exclude becomes " and MEM_ID != 7".
			tableWrite = propList.getProperty("table.exclude");
			conditions =null;
			if (mem_id instanceof Integer) {
				ResultSet set = getInfoResultSet("MEM_ID");
				if (set.next())
					exclude = " and MEM_ID != "+set.getInt(1);
				set.close();
			}
			if (mem_id instanceof Long) {
				ResultSet set = getInfoResultSet("MEM_CODE");
				if (set.next())
					exclude = " and MEM_CODE != "+set.getLong(1);
				set.close();
			}
			if (mem_id instanceof String) {
				ResultSet set = getInfoResultSet("MEM_PATH");
				if (set.next())
					exclude = " and MEM_PATH != '"+set.getString(1)+ "'";
				set.close();
			}
		}
		else 
		{
			conditions = null;
		}
		
		System.out.println(getMemoryName()+(conditions==null?" update = false":" update condition = "+conditions));
	}
	
	/**
	 * Copies the connection setup but not conditions or exclude, so the copy is read-only and
	 * excludes nothing.
	 */
	public PostgresqlMemory(PostgresqlCyclotisTMX ori) 
	{
		super(ori);
	}
	
	protected String selectCondition()
	{
		// Has exactly one placeholder, which findMatchingTranslations binds. For example, it gives
		// "src % ? and MEM_ID != 7" in exclude mode.
		return "src % ?" + exclude;
	}
	
	protected final PreparedStatement selectStatement(String table) throws SQLException
	{
		logMessage("sql", "Select statement = select * from "+table+" where "+selectCondition());
	    return connection.prepareStatement("select * from "+table+" where "+selectCondition());	
	}
	

	public List<PrepareTMXEntry> findMatchingTranslations(Language sLang, Language tLang, String text, int minScore, int maxCount) throws Exception 
	{
		logMessage("search", "Searching for <" + digest(text) + "> '" + text + "'");
		// The reduced form of the text, not the raw segment, is compared against SRC.
		getSelectStatement().setString(1, reduceWords(text));
        return retrieveQuery(getSelectStatement());
	}
	
	protected PrepareTMXEntry buildEntry(ResultSet set) throws SQLException
	{
		 PrepareTMXEntry entry = new  PrepareTMXEntry();
         entry.source = reformatText(set.getString("SRC"),true);
         entry.translation = reformatText(set.getString("TRA"),true);
         // Each field is read in order. If a column is missing or a date is null, the fields after
         // it keep their defaults. The note is read on its own.
         try {
        	 entry.creator = set.getString("AUTHOR");
             entry.creationDate = set.getTimestamp("DATE").getTime();
             entry.changer = set.getString("CHANGER");
             entry.changeDate = set.getTimestamp("CHANGEDATE").getTime();
         } catch (Exception e) {}
         if (hasNote)
             entry.note = set.getString("NOTE");
         if (col_props!=null) 
         {
        	 // The source table name is added as a "db.table.name" property; if reading MEM_NAME
        	 // throws (for example, when the column is absent), tableRead is used instead.
        	 List<TMXProp> read = col_props.read(set.getObject("PROPS"));
        	 try {
        		 read.add(new TMXProp("db.table.name", set.getString("MEM_NAME")));
        	 } catch (Exception e) {
        		 read.add(new TMXProp("db.table.name", tableRead));
        	 }
        	 entry.otherProperties = store.fromDatabase(read, entry);
         }
         else
        	 entry.otherProperties = store.fromDatabase(null, entry);
         
     	logEntry("search-results", entry, true);
         
         return entry;
	}
	
	public boolean isWriteMode() {
		return conditions!=null;
	}
	
	/**
	 * The order here sets the parameter numbers: SRC=1, TRA=2, AUTHOR=3, then PROPS, NOTE and
	 * CONTEXT take the next numbers only when enabled, followed by the memory id column.
	 */
	protected List<String> insertFields() {
		List<String> res = new ArrayList<String>(4);
		res.add("SRC");
		res.add("TRA");
		res.add("AUTHOR");
		if (col_props!=null) 
			res.add("PROPS");
		if (hasNote)
			res.add("NOTE");
		if (contextMode!=null)
			res.add("CONTEXT");
		if (mem_id!=null) {
			if (mem_id instanceof Integer) {
				res.add("MEM_ID");
			}
			else if (mem_id instanceof Long) {
				res.add("MEM_CODE");
			}
			else if (mem_id instanceof String) {
				res.add("MEM_PATH");
			}
		}
		return res;
	}
	
	@Override
	public boolean mustWrite(PrepareTMXEntry entryContents,SourceTextEntry entrySource) 
	{
		// Delegates the decision to the save conditions parsed from the "update" property.
		return conditions.mustWrite(this,entryContents, entrySource);
	}

	public void registerTranslation(Language sLang, Language tLang, PrepareTMXEntry entryContents, SourceTextEntry entrySource)
												throws Exception
	{
		if (col_props!=null) {
			getInsertStatement().setObject(4,col_props.write(store.toDatabase(entryContents, entrySource)));
		}
		if (hasNote) 
		{
			// The note follows PROPS when PROPS is present. For example, with col_props null and
			// hasNote true, the note goes to parameter 4.
			int idx = col_props==null?4:5;
			if (entryContents.note==null)
				getInsertStatement().setNull(idx, Types.VARCHAR);
			else
				getInsertStatement().setString(idx, entryContents.note);
		}
		if (contextMode!=null) 
		{
			// The context comes after whichever of PROPS and NOTE are enabled. For example, with
			// both enabled it is parameter 6, and with neither it is 4.
			int idx = 4;
			if (col_props!=null)
				idx++;
			if (hasNote)
				idx++;
			contextMode.setStatementValue(getInsertStatement(), idx, entrySource, false);
		}
		registerTranslation(entryContents);
	}
	
	// Set by registerColumn during the super constructor, so no initializer may reset them.
	private boolean hasDate; 
	private boolean hasChangeDate;
	
	@Override
	protected void registerColumn(ResultSet set,Properties propList) throws SQLException
	{
		// Called once per column row of the table's metadata; only names matching "date" or
		// "changedate" (ignoring case) set the flags.
		super.registerColumn(set, propList);
		if (set.getString("column_name").equalsIgnoreCase("date"))
			hasDate = true;
		if (set.getString("column_name").equalsIgnoreCase("changedate"))
			hasChangeDate = true;
	}
	
	
	@Override
	public List<PrepareTMXEntry> search(SearchExpression exp) throws Exception 
	{
		logMessage("search", "Searching for '" + exp.text + "'");
		// Starting from "0=1" lets each enabled field append " or …" without special-casing the
		// first; if no field is selected, the condition is false and nothing matches.
		StringBuffer sql = new StringBuffer(getSelectFrom()+" where (0=1");
		List<Object> values = new ArrayList<Object>();
		if (exp.searchSource)
			sql.append(" or ").append(searchExpressionText(exp, "src", exp.text,values));
		if (exp.searchTarget)
			sql.append(" or ").append(searchExpressionText(exp, "tra", exp.text,values));
		if (exp.searchNotes)
			sql.append(" or ").append(searchExpressionText(exp, "note", exp.text,values));
		sql.append(")");
		if (exp.searchAuthor) {
			sql.append(" and author = ? ");
			values.add(exp.author);
		}
		
		if (exp.searchDateAfter) {
			if (hasChangeDate) {
				// This clause has two placeholders, so the same date is added here and again after
				// the if/else; without a CHANGEDATE column only the second add runs, for the
				// single placeholder.
				sql.append(" and (changedate >= ? or (changedate is null and date >= ?))");
				values.add(new java.sql.Date(exp.dateAfter));
			} else {
				sql.append(" and date >= ?");
			}
			values.add(new java.sql.Date(exp.dateAfter));
		}
		
		if (exp.searchDateBefore) {
			if (hasChangeDate) {
				sql.append(" and (changedate <= ? or (changedate is null and date <= ?))");
				values.add(new java.sql.Date(exp.dateBefore));
			} else {
				sql.append(" and date <= ?");
			}
			values.add(new java.sql.Date(exp.dateBefore));
		}
		// Values were collected in the same left-to-right order as the placeholders they fill.
		return executeSearch(sql.toString(), values);
		
	}
	
	private static String searchExpressionText(SearchExpression exp,String var,String txtVal,List<Object> values)
	{
		return searchExpressionText(exp.searchExpressionType, exp, var, txtVal, values);
	}

	/**
	 * Each returned fragment adds to values exactly as many entries as it has placeholders.
	 */
	private static String searchExpressionText(SearchExpression.SearchExpressionType type,SearchExpression exp,String var,String txtVal,List<Object> values)
	{
		switch (type) 
		{
			case EXACT:
				values.add(txtVal);
				if (exp.caseSensitive) 
					return "position(? in "+var+") > 0";
				else 
					return "position(lower(?) in lower("+var+")) > 0";
			case KEYWORD:
				StringBuffer buf = new StringBuffer();
				// Each word gets its own exact clause and its own bound value, added in the order
				// the words appear.
				for (String pattern : txtVal.split("\\s")) {
	               buf.append(" or ").append(searchExpressionText(SearchExpression.SearchExpressionType.EXACT, exp, var, pattern,values));
	           }
				// Drops the leading " or ". For example, "a b" on src yields two position clauses
				// joined by " or " and adds "a" then "b" to values.
				return buf.toString().substring(4);
			case REGEXP:
				values.add(txtVal);
				// Uses PostgreSQL's regular expression operators: `~` is case-sensitive and `~*`
				// ignores case.
				return var + (exp.caseSensitive?" ~ ":" ~* ")+"?";
		default:
			return null;
		}
	}
	
	
	private List<PrepareTMXEntry> executeSearch(String query, List<Object> values) throws SQLException 
	{
		logMessage("sql", "Select statement for search: "+query);
		PreparedStatement searchStmt = connection.prepareStatement(query);
        try
        {
        	for (int i=0;i<values.size();i++) 
        	{
        		// Only String and java.sql.Date values are bound; parameter numbers are 1-based,
        		// hence i+1.
        		if (values.get(i) instanceof String)
        			searchStmt.setString(i+1, values.get(i).toString());
        		else if (values.get(i) instanceof java.sql.Date)
        			searchStmt.setDate(i+1,(java.sql.Date) values.get(i));
        	}

        	return retrieveQuery(searchStmt);
        } finally {
            try {
            	searchStmt.close();
            } catch (Exception e) {}
        }
	}
	
	public Iterable<PrepareTMXEntry> getEntries() throws SQLException 
	{
		logMessage("search", "Searching for all entries");
        // Runs the bare select with no where clause, so the exclude fragment and similarity filter
        // are not applied.
        PreparedStatement st = connection.prepareStatement(getSelectFrom());
        return iterateQuery(st);
	}
}
