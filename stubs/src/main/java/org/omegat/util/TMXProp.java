/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.util;

public class TMXProp {
	private final String type;
	private final String value;

	public TMXProp(String type, String value) {
		this.type = type;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
