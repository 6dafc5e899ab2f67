package org.obrilio.cyclotis.omegat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.omegat.core.data.PrepareTMXEntry;
import org.omegat.core.data.SourceTextEntry;
import org.omegat.util.TMXProp;

/**
 * Which properties of an entry are kept in the PROPS column: the names listed, comma-separated,
 * in the property "props.store".
 */
public class PropertiesStore {

	private final List<String> names = new ArrayList<String>();

	public PropertiesStore(Properties propList) {
		String list = propList.getProperty("props.store", "").trim();
		if (!list.isEmpty()) {
			names.addAll(Arrays.asList(list.split("\\s*,\\s*")));
		}
	}

	public boolean storesSomeProperties() {
		return !names.isEmpty();
	}

	/**
	 * The entry's properties that are listed, as a new list.
	 */
	public List<TMXProp> toDatabase(PrepareTMXEntry entry, SourceTextEntry ste) {
		List<TMXProp> res = new ArrayList<TMXProp>();
		if (entry.otherProperties != null) {
			for (TMXProp prop : entry.otherProperties) {
				if (names.contains(prop.getType())) {
					res.add(prop);
				}
			}
		}
		return res;
	}

	/**
	 * The properties read for the entry, as a new list (empty for null).
	 */
	public List<TMXProp> fromDatabase(List<TMXProp> read, PrepareTMXEntry entry) {
		return read == null ? new ArrayList<TMXProp>() : new ArrayList<TMXProp>(read);
	}
}
