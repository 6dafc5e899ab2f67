/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.core.matching.external;

/** Walks entries one at a time; each entry's properties are walked with nextProperty(). */
public interface IEntryCursor {
	boolean next() throws Exception;

	String getEntrySource() throws Exception;

	String getEntryTranslation() throws Exception;

	String getEntryAuthor() throws Exception;

	String getEntryLastModifier() throws Exception;

	long getEntryCreationDate() throws Exception;

	long getEntryLastModificationDate() throws Exception;

	String getEntryNote() throws Exception;

	boolean nextProperty() throws Exception;

	String getCurrentPropertyName();

	String getCurrentPropertyValue();
}
