/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.core.search;

public class SearchExpression {
	public enum SearchExpressionType {
		EXACT, KEYWORD, REGEXP
	}

	public String text;
	public SearchExpressionType searchExpressionType = SearchExpressionType.EXACT;
	public boolean caseSensitive;
	public boolean searchSource = true;
	public boolean searchTarget = true;
	public boolean searchNotes;
	public boolean searchAuthor;
	public String author;
	public boolean searchDateAfter;
	public long dateAfter;
	public boolean searchDateBefore;
	public long dateBefore;
}
