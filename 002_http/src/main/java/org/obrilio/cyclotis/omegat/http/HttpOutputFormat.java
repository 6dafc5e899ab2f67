package org.obrilio.cyclotis.omegat.http;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.omegat.core.data.PrepareTMXEntry;
import org.omegat.core.matching.external.IEntryCursor;
import org.omegat.gui.glossary.GlossaryEntry;
import org.obrilio.cyclotis.omegat.HttpCyclotis;
import org.obrilio.cyclotis.omegat.tm.HttpMemory;

/**
 * Interface that is used to retrieve OmegaT-relevant data from a Cyclotis output of a specific MIME format.
 */
public interface HttpOutputFormat {
	/**
	 * MIME type of the Cyclotis output this format reads.
	 */
	String MIME();
	<T> List<T> readFromGet(HttpCyclotis<T> cyclotis, InputStream inputStream, String originalInput) throws Exception;
	<T> Iterator<T> iterator(HttpCyclotis<T> cyclotis, InputStream inputStream, String originalInput);
	/**
	 * Declared to throw, unlike iterator, so parsing failures can surface when the cursor is
	 * built.
	 */
	IEntryCursor cursor(HttpCyclotis<?> cyclotis, InputStream inputStream, String originalInput) throws Exception;
	/**
	 * Entry is passed untyped, as produced by this format's readers.
	 */
	PrepareTMXEntry buildTmxEntry(HttpMemory tm, Object e);
	GlossaryEntry buildGlossaryEntry(Object e, boolean forcePriorityValue);
}
