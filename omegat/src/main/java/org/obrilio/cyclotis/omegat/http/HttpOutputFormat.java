package org.obrilio.cyclotis.omegat.http;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.omegat.core.data.PrepareTMXEntry;
import org.omegat.core.glossaries.GlossaryEntryStore;
import org.omegat.core.glossaries.IGlossary;
import org.omegat.core.matching.external.IEntryCursor;
import org.omegat.gui.glossary.GlossaryEntry;
import org.obrilio.cyclotis.omegat.HttpCyclotis;
import org.obrilio.cyclotis.omegat.tm.HttpMemory;

/**
 * Interface that is used to retrieve OmegaT-relevant data from a Cyclotis output of a specific MIME format.
 *
 * One response format of the HTTP backend. MIME() names the content type it handles, and the
 * readers receive the stream with the charset of the server's response.
 */
public interface HttpOutputFormat {
	/**
	 * MIME type of the Cyclotis output this format reads.
	 */
	public String MIME();

	public <T> List<T> readFromGet(HttpCyclotis<T> cl, InputStream is, String charset) throws Exception;

	public <T> Iterator<T> iterator(HttpCyclotis<T> base, InputStream inpStream, String charset);
	
	/**
	 * Declared to throw, unlike iterator, so parsing failures can surface when the cursor is
	 * built.
	 */
	public IEntryCursor cursor(HttpCyclotis<?> base, InputStream inpStream, String charset) throws Exception;
	
	/**
	 * Entry is passed untyped, as produced by this format's readers.
	 */
	public PrepareTMXEntry buildTmxEntry(HttpMemory httpTMXBase, Object args);
	
	public GlossaryEntryStore buildGlossaryEntry(Object args, IGlossary glossary);

	GlossaryEntry buildGlossaryEntry(Object e, boolean forcePriorityValue);
}
