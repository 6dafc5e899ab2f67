/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.core.data;

import java.util.Objects;

public class EntryKey {
	public final String file;
	public final String sourceText;
	public final String id;
	public final String prev;
	public final String next;
	public final String path;

	public EntryKey(String file, String sourceText, String id, String prev, String next, String path) {
		this.file = file;
		this.sourceText = sourceText;
		this.id = id;
		this.prev = prev;
		this.next = next;
		this.path = path;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof EntryKey)) {
			return false;
		}
		EntryKey k = (EntryKey) o;
		return Objects.equals(file, k.file) && Objects.equals(sourceText, k.sourceText) && Objects.equals(id, k.id)
				&& Objects.equals(prev, k.prev) && Objects.equals(next, k.next) && Objects.equals(path, k.path);
	}

	@Override
	public int hashCode() {
		return Objects.hash(file, sourceText, id, prev, next, path);
	}

	@Override
	public String toString() {
		return "[file:" + file + ", id=" + id + ", path=" + path + ", source='" + sourceText + "', prev='" + prev
				+ "', next='" + next + "']";
	}
}
