package org.obrilio.cyclotis.omegat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.omegat.util.TMXProp;

/**
 * The PROPS column, an hstore: a map from property name to value.
 */
public class PropsColumn {

	/**
	 * The hstore map read by the driver, as a new list of properties (empty for null).
	 */
	public List<TMXProp> read(Object value) {
		List<TMXProp> res = new ArrayList<TMXProp>();
		if (value != null) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				res.add(new TMXProp(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString()));
			}
		}
		return res;
	}

	/**
	 * The properties as a map for setObject; of two with the same name, the last wins.
	 */
	public Map<String, String> write(List<TMXProp> props) {
		Map<String, String> res = new LinkedHashMap<String, String>();
		for (TMXProp prop : props) {
			res.put(prop.getType(), prop.getValue());
		}
		return res;
	}
}
