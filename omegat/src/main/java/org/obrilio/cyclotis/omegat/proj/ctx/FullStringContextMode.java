package org.obrilio.cyclotis.omegat.proj.ctx;

import org.omegat.core.data.EntryKey;
import org.omegat.core.data.SourceTextEntry;

public class FullStringContextMode extends StringContextMode {
	@Override
	public boolean isDefault(String srcText, String value) {
		// Accepts the "default:"-prefixed value written by defaultValueForSource, as well as an
		// empty or null column.
		return (value == null) || value.equals("") || value.startsWith("default");
	}

	@Override
	public boolean isCorrectKey(SourceTextEntry key, String value) {
		return nonDefaultValueForEntry(key).equals(value);
	}

	@Override
	public String nonDefaultValueForEntry(SourceTextEntry key) {
		return "key:" + key.getKey().toString();
	}

	@Override
	public String defaultValueForSource(String sourceText) {
		return "default:" + sourceText;
	}

	@Override
	protected String convert(String val) {
		return val;
	}

	@Override
	public EntryKey findEntryKey(String value) {
 		// Fields are cut from EntryKey.toString() in the order file, id, path, source, prev, next,
 		// each after its marker; the last one ends at "']". The EntryKey constructor takes them as
 		// file, source, id, prev, next, path. A value without the markers is cut wrongly or throws.
 		String file = value.substring(value.indexOf("file:")+5);
 		file = file.substring(0, file.indexOf(','));
 		value = value.substring(value.indexOf(',')+1);
 		String id = value.substring(value.indexOf("id=")+3);
 		id = id.substring(0, id.indexOf(','));
 		value = value.substring(value.indexOf(',')+1);
 		String path = value.substring(value.indexOf("path=")+5);
 		path = path.substring(0, path.indexOf(','));
 		value = value.substring(value.indexOf(',')+1);
 		String src = value.substring(value.indexOf("source='")+8);
 		src = src.substring(0, src.indexOf("',"));
 		value = value.substring(value.indexOf("',")+2);
 		String prev = value.substring(value.indexOf("prev='")+6);
 		prev = prev.substring(0, prev.indexOf("',"));
 		value = value.substring(value.indexOf("',")+2);
 		String next = value.substring(value.indexOf("next='")+6);
 		next = next.substring(0, next.lastIndexOf("']"));
 		return new EntryKey(file, src, id, prev, next, path);
	}

	public String toString() {
		return "entryKey.toString";
	}

	public boolean isUnique() {
		return true;
	}
}
