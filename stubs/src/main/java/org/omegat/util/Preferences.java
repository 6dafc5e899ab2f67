/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.util;

public class Preferences {
	/** The preferences of this stand-in are the JVM's system properties, e.g. -Dteam_Author=Ann. */
	public static String getPreferenceDefault(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}
}
