package org.obrilio.cyclotis.omegat.proj;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.omegat.core.Core;
import org.omegat.core.data.EntryKey;
import org.omegat.core.data.SourceTextEntry;
import org.omegat.core.data.TMXEntry;
import org.omegat.util.TMXProp;

/**
 * Stores the entry key (id, prev, next, path, file) as properties. Property "key.store":
 * "alternative" (default) for the keys of non-default translations only, "all" or "none".
 */
public class EntryKeyStore {

	private static final String[] KEY_PROPERTIES = { "id", "prev", "next", "path", "file" };

	private final String mode;

	public EntryKeyStore(Properties propList) {
		mode = propList.getProperty("key.store", "alternative").toLowerCase();
	}

	public boolean shouldWrite(ContextTMXEntry entry) {
		return shouldWrite(entry.isDefault);
	}

	private boolean shouldWrite(boolean isDefault) {
		return mode.equals("all") || (mode.equals("alternative") && !isDefault);
	}

	/**
	 * The key properties of the entry, or an empty list when its key is not stored.
	 */
	public List<TMXProp> buildProperties(SourceTextEntry ste, TMXEntry te) {
		return shouldWrite(te.defaultTranslation) ? keyProperties(ste.getKey()) : new ArrayList<TMXProp>();
	}

	/**
	 * The key properties of the project's entry that the entry number names.
	 */
	public List<TMXProp> buildProperties(ContextTMXEntry entry) {
		return keyProperties(Core.getProject().getAllEntries().get(entry.entryNum - 1).getKey());
	}

	private static List<TMXProp> keyProperties(EntryKey key) {
		List<TMXProp> res = new ArrayList<TMXProp>(5);
		res.add(new TMXProp("id", key.id));
		res.add(new TMXProp("prev", key.prev));
		res.add(new TMXProp("next", key.next));
		res.add(new TMXProp("path", key.path));
		res.add(new TMXProp("file", key.file));
		return res;
	}

	/**
	 * The five key properties among props, in the order id, prev, next, path, file. A missing one
	 * throws, unless allowMissing, which gives it a null value.
	 */
	public List<TMXProp> findKey(List<TMXProp> props, boolean allowMissing) throws Exception {
		List<TMXProp> res = new ArrayList<TMXProp>(5);
		for (String name : KEY_PROPERTIES) {
			TMXProp found = null;
			for (TMXProp prop : props) {
				if (prop.getType().equals(name)) {
					found = prop;
				}
			}
			if (found == null && !allowMissing) {
				throw new Exception("No key property '" + name + "'");
			}
			res.add(found != null ? found : new TMXProp(name, null));
		}
		return res;
	}

	/**
	 * Sets the entry number from the key stored in the entry's properties, when the project has
	 * an entry with that key.
	 */
	public void fillEntry(ContextTMXEntry entry) {
		try {
			List<TMXProp> key = findKey(entry.otherProperties, false);
			EntryKey entryKey = new EntryKey(key.get(4).getValue(), entry.source, key.get(0).getValue(), key.get(1).getValue(),
					key.get(2).getValue(), key.get(3).getValue());
			for (SourceTextEntry ste : Core.getProject().getAllEntries()) {
				if (ste.getKey().equals(entryKey)) {
					entry.entryNum = ste.entryNum();
				}
			}
		} catch (Exception noKey) {
			// no stored key: the context finds the entry
		}
	}

	public String toString() {
		return "key.store=" + mode;
	}
}
