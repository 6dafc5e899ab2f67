/*
 * Translation memory entry extended with the OmegaT segment number, whether the translation is the
 * default one for its source text, and its linked mode.
 */
package org.obrilio.cyclotis.omegat.proj;

import org.omegat.core.data.PrepareTMXEntry;
import org.omegat.core.data.SourceTextEntry;
import org.omegat.core.data.TMXEntry;

public class ContextTMXEntry extends PrepareTMXEntry {

	public ContextTMXEntry() {
		super();
	}
	
	/**
	 * Placeholder for a segment with only its source text set; translation, note and linked mode
	 * are null.
	 */
	public ContextTMXEntry(SourceTextEntry sourceEntry, boolean isDefault) {
		super();
		this.isDefault = isDefault;
		entryNum = sourceEntry.entryNum();
		linked = null;
		source = sourceEntry.getSrcText();
		translation = null;
		note = null;
		
	}
	
	public ContextTMXEntry(TMXEntry tmx, SourceTextEntry sourceEntry) {
		super(tmx);
		isDefault = tmx.defaultTranslation;
		entryNum = sourceEntry.entryNum();
		linked = tmx.linked;
	}

	/**
	 * Corresponding OmegaT source entry number. 
	 */
	public int entryNum = -1;

	/**
	 * Context value is the default one
	 */
	public boolean isDefault;

	/**
	 * Linked mode
	 */
	public TMXEntry.ExternalLinked linked;
	

}
