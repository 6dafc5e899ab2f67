/*
 * Resolves a stored context value to an EntryKey for one ContextMode, first from a weak map,
 * otherwise by scanning all project entries with the mode's isCorrectKey. A project listener
 * empties the map when a project is closed, created or loaded.
 */
package org.obrilio.cyclotis.omegat.proj.ctx;

import java.util.WeakHashMap;

import org.omegat.core.Core;
import org.omegat.core.CoreEvents;
import org.omegat.core.data.EntryKey;
import org.omegat.core.data.SourceTextEntry;
import org.omegat.core.events.IProjectEventListener;

/** some lookup methods (typically digest and hash) requires to scan thru all of entries -> caching */
class EntryCache<T> {
    private WeakHashMap<T,EntryKey> cache = new WeakHashMap<T,EntryKey>();
    private ContextMode<T> mode;
    
    public EntryCache(ContextMode<T> mode) {
        this.mode = mode;
		CoreEvents.registerProjectChangeListener(new IProjectEventListener() {
			@Override
			public void onProjectChanged(PROJECT_CHANGE_TYPE eventType) {
				switch (eventType) {
				case CLOSE:
				case CREATE:
				case LOAD:
					cache.clear();
				}
			}
		});
    }
    
	public EntryKey findEntryKey(T value) throws Exception {
	    EntryKey key = cache.get(value);
	    if (key!=null) {
	        return key;
	    }
		// The first matching entry in project order wins, so colliding hash values resolve to the
		// earliest entry.
		for (SourceTextEntry ste : Core.getProject().getAllEntries()) {
			if (mode.isCorrectKey(ste, value)) {
			    return ste.getKey();
			}
		}
		throw new Exception("Entry not found");
	}
}
