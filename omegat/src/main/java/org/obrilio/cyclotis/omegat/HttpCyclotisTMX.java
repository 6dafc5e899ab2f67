/*
 * Sends TMX entries to the HTTP backend as form fields and prints them for the logs in the shared
 * TMX layout. encodeArgs turns one entry into an ordered map of source, translation, author, note
 * and one "props." field per extra property, leaving out any null value.
 */
package org.obrilio.cyclotis.omegat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.omegat.core.data.PrepareTMXEntry;
import org.omegat.util.TMXProp;

/**
 * HTTP memory of TMX entries: posts source, translation, author, note and properties.
 */
public abstract class HttpCyclotisTMX<T extends PrepareTMXEntry> extends HttpCyclotis<T> {

	protected PropertiesStore store;

	public HttpCyclotisTMX(Properties propList) {
		super(propList);
		store = new PropertiesStore(propList);
	}

	/**
	 * The form fields of the entry; null values are left out.
	 */
	@Override
	protected Map<String, String> encodeArgs(T entry) {
		// A LinkedHashMap keeps the fields in the order they are put.
		Map<String, String> args = new LinkedHashMap<String, String>();
		putArg(args, "src", entry.source);
		putArg(args, "tra", entry.translation);
		putArg(args, "author", entry.creator);
		putArg(args, "note", entry.note);
		if (entry.otherProperties != null) {
			for (TMXProp prop : entry.otherProperties) {
				// A property of type "domain" becomes the field "props.domain". For two properties
				// of the same type, the later value replaces the earlier one.
				putArg(args, "props." + prop.getType(), prop.getValue());
			}
		}
		return args;
	}

	private static void putArg(Map<String, String> args, String key, String value) {
		if (value != null) {
			args.put(key, value);
		}
	}

	@Override
	public StringBuffer entryToLogString(T entry, boolean detailed, boolean digest) {
		return tmxEntryToLogString(this, entry, detailed, digest);
	}
}
