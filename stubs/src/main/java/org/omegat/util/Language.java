/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.util;

public class Language {
	private final String code;

	/** A code such as "en", "fr-FR" or "pt_BR". */
	public Language(String code) {
		this.code = code;
	}

	/** The language part of the code, lower case: "fr-FR" gives "fr". */
	public String getLanguageCode() {
		return code.split("[-_]")[0].toLowerCase();
	}
}
