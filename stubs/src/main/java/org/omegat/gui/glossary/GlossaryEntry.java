/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.gui.glossary;

public class GlossaryEntry {
	private final String src;
	private final String loc;
	private final String comment;

	public GlossaryEntry(String src, String loc, String comment, boolean priority) {
		this.src = src;
		this.loc = loc;
		this.comment = comment;
	}

	public String getSrcText() {
		return src;
	}

	public String getLocText() {
		return loc;
	}

	public String getCommentText() {
		return comment;
	}
}
