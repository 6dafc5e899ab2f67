/*
 * Stores project translations in a PostgreSQL table and reads back the rows created or changed
 * since a given time. registerTranslation fills the shared insert statement by position, following
 * the column order from insertFields, before passing the entry to the inherited
 * registerTranslation; a null translation goes to removeTranslation instead. Removal either
 * deletes rows or sets their translation to null, chosen by the remove.setNull property or, when
 * that is absent, by whether the table has an ON DELETE rule. findChanges shifts the client time
 * into server time and returns a cursor that rebuilds each segment's key from the props column or
 * the context.
 */
package org.obrilio.cyclotis.omegat.proj;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.omegat.core.data.EntryKey;
import org.omegat.core.data.SourceTextEntry;
import org.omegat.core.data.TMXEntry;
import org.omegat.core.matching.external.IEntryCursor;
import org.omegat.core.matching.external.ProjectMemory;
import org.omegat.util.Preferences;
import org.omegat.util.TMXProp;
import org.obrilio.cyclotis.omegat.PostgresqlCyclotisTMX;

public class PostgresqlProjectMemory extends PostgresqlCyclotisTMX<ContextTMXEntry> implements ProjectMemory.IExternalProjectMemory {
	
	private PreparedStatement pRemove;
	private EntryKeyStore keyStore;

	/**
	 * Server time minus client time in milliseconds, taken from select NOW(); it stays 0 if that
	 * query fails.
	 */
	private long timeStampDiff = 0;
	
	public PostgresqlProjectMemory(Properties propList) throws SQLException, ClassNotFoundException {
		super(propList);
		try {
			PreparedStatement sNow = connection.prepareStatement("select NOW()");
			ResultSet rs = sNow.executeQuery();
			rs.next();
			timeStampDiff = rs.getTimestamp(1).getTime() - System.currentTimeMillis();
			sNow.close();
			logMessage("", "Server to client timestamp difference: " + timeStampDiff);
		} catch (Exception e) {
			logMessage("", "Cannot find server timestamp : " + e.getMessage());
		}
		// "true" makes removal set the translation to null and any other value deletes the row;
		// without the property, the choice is made at the first removal by asking the server.
		if (propList.getProperty("remove.setNull") != null) {
			pRemove = createRemoveRule("true".equals(propList.getProperty("remove.setNull")));
		}
		// Key properties can only be stored when the table has a props column, so keyStore stays
		// null otherwise.
		if (col_props != null) {
			keyStore = new EntryKeyStore(propList);
			logMessage("struct", "Storing properties as " + keyStore);
		} else {
			logMessage("struct", "Table has no properties, do not store key");
		}
	}

	@Override
	protected List<String> insertFields() {
		// This order fixes the insert parameter numbers used by registerTranslation: SRC 1, TRA 2,
		// AUTHOR 3, CONTEXT 4, then NOTE and PROPS if present, so PROPS is 6 with a note column
		// and 5 without one.
		List<String> res = new ArrayList<String>(4);
		res.add("SRC");
		res.add("TRA");
		res.add("AUTHOR");
		res.add("CONTEXT");
		if (hasNote) {
			res.add("NOTE");
		}
		if (col_props != null) {
			res.add("PROPS");
		}
		if (mem_id != null) {
			if (mem_id instanceof Integer) {
				res.add("MEM_ID");
			}
		}
		if (mem_id instanceof Long) {
			res.add("MEM_CODE");
		} else if (mem_id instanceof String) {
			res.add("MEM_PATH");
		}
		return res;
	}

	@Override
	protected String selectCondition() {
		// findChanges binds the same timestamp to both placeholders, so a row matches if either
		// its creation date or its change date is at or after that time.
		return "date >= ? or changedate >= ?";
	}

	@Override
	protected ContextTMXEntry buildEntry(ResultSet set) throws SQLException {
		ContextTMXEntry entry = new ContextTMXEntry();
		entry.source = reformatText(set.getString("SRC"), true);
		entry.translation = reformatText(set.getString("TRA"), true);
		// If a metadata column is missing or a date is null, the rest of this block is skipped
		// silently. A null DATE, for instance, leaves changer and changeDate unset. The note is
		// read on its own.
		try {
			entry.creator = set.getString("AUTHOR"); 
			entry.creationDate = set.getTimestamp("DATE").getTime();
			entry.changer = set.getString("CHANGER"); 
			entry.changeDate = set.getTimestamp("CHANGEDATE").getTime();
		} catch (Exception e) {}
		if (hasNote)
			entry.note = set.getString("NOTE");
		// The stored properties are read first so that the key store can fill the entry's key from
		// them, before the context mode adds its own values from the row.
		if (col_props != null)
			entry.otherProperties = col_props.read(set.getObject("PROPS")); 
		if (keyStore != null) {
			keyStore.fillEntry(entry); 
		}
		contextMode.fillEntry(this, entry, set);
		return entry;
	}

	public IEntryCursor findChanges(long timeStamp) throws Exception {
		Timestamp date = new Timestamp(timeStamp + timeStampDiff);
		logMessage("search", "Searching for segments after " + LONG_LOG_DATE_FORMAT.format(date));
		PreparedStatement pSelect = getSelectStatement();
		pSelect.setTimestamp(1, date);
		pSelect.setTimestamp(2, date);
		final ResultSet set = pSelect.executeQuery();
		return new ResultSetToCursor(set) {
			
			@Override
			protected Iterator<TMXProp> buildIterator() throws Exception {
				// A default translation carries no segment key, so it reports no properties.
				if (contextMode.isDefault(getEntrySource(), contextMode.getValue(set))) {
					return new ArrayList<TMXProp>().iterator();
				} 
				// Any failure here, including a table without props where col_props and keyStore
				// are null, falls back to decoding the key from the context column.
				try {
					List<TMXProp> read = col_props.read(set.getObject("PROPS"));
					return keyStore.findKey(read, false).iterator();
				} catch (Exception e) {
					EntryKey key = contextMode.findEntryKey(contextMode.getValue(set));
					List<TMXProp> props = new ArrayList<TMXProp>(5);
					props.add(new TMXProp("id", key.id));
					props.add(new TMXProp("prev", key.prev));
					props.add(new TMXProp("next", key.next));
					props.add(new TMXProp("path", key.path));
					props.add(new TMXProp("file", key.file));
					return props.iterator();
				}
			}
		}; 
	}

	public void registerTranslation(SourceTextEntry ste, TMXEntry te, boolean isDefault) throws Exception {
		if (te != null && te.translation!=null) {
			logMessage("update", "Writing entry '"+te.source+"'");
			// The insert statement is obtained once, and the author is bound at that time from the
			// team_Author preference or else the system user name; later calls reuse both.
			if (pInsert == null) {
				pInsert = getInsertStatement();
				pInsert.setString(3, Preferences.getPreferenceDefault("team_Author", System.getProperty("user.name")));
			}
			// The context is bound at position 4, matching insertFields.
			contextMode.setStatementValue(pInsert, 4, ste, isDefault);
			if (hasNote) {
				getInsertStatement().setString(5, te.note);
			}
			ContextTMXEntry entry = new ContextTMXEntry(te,ste);
			if (col_props != null) {
				List<TMXProp> list = store.storesSomeProperties()?store.toDatabase(entry, ste):new ArrayList<TMXProp>();
				if (keyStore != null) {
					list.addAll(keyStore.buildProperties(ste, te));
				}
				// The properties kept by the store, plus the segment key, are written at position
				// 6 after a note column or at 5 without one.
				pInsert.setObject( (hasNote?6:5), col_props.write(list) );
			}
			super.registerTranslation(entry);
		} else {
			removeTranslation(ste, isDefault);
		}
	}

	private PreparedStatement createRemoveRule(Boolean forced) throws SQLException {
		// With no explicit choice, the server's rules for the write table are inspected:
		// "proj.mem" is looked up as schema proj and table mem, and a name without a dot is looked
		// up in schema public.
		if (forced == null) {
			try {
				logMessage("struct", "Trying to ask the server whenever it has a deletion rule or not");
				PreparedStatement pFindDelRule = connection.prepareStatement("select definition from pg_rules where schemaname=? and tablename=?");
				if (tableWrite.contains(".")) {
					pFindDelRule.setString(1, tableWrite.substring(0, tableWrite.indexOf('.')));
					pFindDelRule.setString(2, tableWrite.substring(1 + tableWrite.indexOf('.')));
				} else {
					pFindDelRule.setString(1, "public");
					pFindDelRule.setString(2, tableWrite);
				}
				ResultSet RS = pFindDelRule.executeQuery();
				boolean hasDelRule = false;
				while(RS.next()) {
					if (RS.getString("definition").toUpperCase().contains(" ON DELETE ")) hasDelRule = true;
				}
				pFindDelRule.close();
				// If an ON DELETE rule exists, a real delete is issued and the rule decides its
				// effect; otherwise, and whenever the lookup fails, rows are kept with tra set to
				// null.
				forced = (!hasDelRule);
				logMessage("struct", "Detected that the server " + (hasDelRule?" has ":" does not have ") + " a deletion rule");
			} catch (Exception e) {
				logMessage("struct", "Could not ask the server for deletion rule: we do as if it does not have it");
				forced = true;
			}
		}
		if (!forced) {
			// The src condition appears exactly when the context mode is not unique, matching the
			// second parameter bound by removeTranslation.
			return connection.prepareStatement("delete from " + tableWrite + " where context=?"+(contextMode.isUnique()?"":" and src=?"));
		} else {
			return connection.prepareStatement("update " + tableWrite + " set tra=null where context=?"+(contextMode.isUnique()?"":" and src=?"));
		}
	}
	
	public void removeTranslation(SourceTextEntry ste, boolean isDefault) throws Exception {
		logMessage("update","Removing entry '"+ste.getSrcText()+"', id = "+ste.entryNum());
		try {
			// Created lazily when the constructor had no remove.setNull property; errors are
			// logged and rethrown.
			if (pRemove == null) {
				pRemove = createRemoveRule(null);
			}
			contextMode.setStatementValue(pRemove, 1, ste, isDefault);
			if (!contextMode.isUnique()) {
				pRemove.setString(2, ste.getSrcText());
			}
			pRemove.executeUpdate();
		} catch (Exception e) {
			logException(e);
			throw e;
		}
	}

}
