/*
 * Stores project translations on a Cyclotis HTTP server and reads back the ones changed since a
 * given time. The constructor derives three things from one property set: the EntryKeyStore and
 * StringContextMode that encode a segment's key as properties and as a context string, and a
 * server-minus-client clock offset. registerTranslation sends a translation with its properties,
 * or deletes it when there is no translation; encodeArgs adds the context and key properties to
 * the request arguments. findChanges wraps the server cursor, shifting the time into server time
 * and rebuilding each entry's key properties.
 */
package org.obrilio.cyclotis.omegat.proj;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.omegat.core.data.EntryKey;
import org.omegat.core.data.SourceTextEntry;
import org.omegat.core.data.TMXEntry;
import org.omegat.core.matching.external.IEntryCursor;
import org.omegat.core.matching.external.ProjectMemory;
import org.omegat.util.TMXProp;
import org.obrilio.cyclotis.omegat.HttpCyclotisTMX;
import org.obrilio.cyclotis.omegat.http.HttpOutputFormat;
import org.obrilio.cyclotis.omegat.proj.ctx.StringContextMode;

public class HttpProjectMemory extends HttpCyclotisTMX<ContextTMXEntry> implements ProjectMemory.IExternalProjectMemory {

    /**
     * Column number of the context
     */
    public final static int COL_CONTEXT = 8;

	public final EntryKeyStore keyStore;
	public final StringContextMode contextMode;

	/**
	 * Server clock minus client clock in milliseconds, added to client times before querying; it
	 * stays 0 when server-time is missing or unparsable, since the exception is only logged.
	 */
	private long timeStampDiff;
	
	public HttpProjectMemory(Properties propList)  {
		super(propList);
		keyStore = new EntryKeyStore(propList);
		logMessage("struct", "Storing properties as " + keyStore);
		contextMode = StringContextMode.forProperties(propList, 1);
		logMessage("struct", "Context mode  is " + contextMode);
		try {
			String s = propList.getProperty("server-time");
			// Only the part before the first ';' is the time: with a server time of 10500 and a
			// client time of 10000, the difference is 500.
			if (s.contains(";")) s = s.substring(0, s.indexOf(';'));
			timeStampDiff = Long.parseLong(s) - System.currentTimeMillis();
			logMessage("", "Server to client timestamp difference: " + timeStampDiff);
		} catch (Exception e) {
			logMessage("", "Cannot find server timestamp : " + e.getMessage());
		}
	}

	@Override
	public ContextTMXEntry analyzeLine(HttpOutputFormat format, Object input) {
		return null;
	}

	public IEntryCursor findChanges(final long timeStamp) throws Exception {
		logMessage("search", "Searching for segments after " + LONG_LOG_DATE_FORMAT.format(new Date(timeStamp + timeStampDiff)));
		return new IEntryCursor() {
			
			// The client time is shifted by the offset and sent in Timestamp.toString form,
			// yyyy-mm-dd hh:mm:ss.fffffffff.
			IEntryCursor base = httpGetCursor("all", "otadcupni", new Timestamp(timeStamp + timeStampDiff).toString());

			@Override
			public boolean next() throws Exception {
				// Clearing the iterator makes the next nextProperty call rebuild the properties
				// for the new entry.
				propIter = null;
				return base.next();
			}

			@Override
			public String getEntrySource() throws Exception {
				return base.getEntrySource();
			}

			@Override
			public String getEntryTranslation() throws Exception {
				return base.getEntryTranslation();
			}

			@Override
			public String getEntryAuthor() throws Exception {
				return base.getEntryAuthor();
			}

			@Override
			public String getEntryLastModifier() throws Exception {
				return base.getEntryLastModifier();
			}

			@Override
			public long getEntryCreationDate() throws Exception {
				return base.getEntryCreationDate();
			}

			@Override
			public long getEntryLastModificationDate() throws Exception {
				return base.getEntryLastModificationDate();
			}

			@Override
			public String getEntryNote() throws Exception {
				return base.getEntryNote();
			}

			private Iterator<TMXProp> propIter = null;
			private TMXProp currentProp = null;
			
			@Override
			public boolean nextProperty() throws Exception {
				// On the first call for an entry, the first server property is read as the
				// context. If it is a CONTEXT that the context mode marks as default for this
				// source, the entry reports no properties. Otherwise the remaining properties are
				// collected and given to the key store.
				if (propIter == null) {
					if (!base.nextProperty()) return false;
					String context = base.getCurrentPropertyValue(); 
					if (base.getCurrentPropertyName().equals("CONTEXT") && 
							contextMode.isDefault(base.getEntrySource(), context)) {
						return false;
					}
					List<TMXProp> baseProps = new ArrayList<TMXProp>();
					while (base.nextProperty()) {
						baseProps.add(new TMXProp(base.getCurrentPropertyName(), base.getCurrentPropertyValue()));
					}
					try {
						propIter = keyStore.findKey(baseProps, false).iterator();
					} catch (Exception e1) {
						// When the key store cannot find the key, the key is parsed from the
						// context string into the five fields id, prev, next, path and file; if
						// that also fails, the entry gets no properties and the message is logged.
						try {
							EntryKey key = contextMode.findEntryKey(context);
							List<TMXProp> props = new ArrayList<TMXProp>(5);
							props.add(new TMXProp("id", key.id));
							props.add(new TMXProp("prev", key.prev));
							props.add(new TMXProp("next", key.next));
							props.add(new TMXProp("path", key.path));
							props.add(new TMXProp("file", key.file));
							propIter = props.iterator();
						} catch (Exception e2) {
							logMessage("", e2.getMessage());
							propIter = new ArrayList<TMXProp>().iterator();
						}
					}
				}
				// Later calls only step through the iterator built above.
				if (propIter.hasNext()) {
					currentProp = propIter.next();
					return true;
				}
				return false;
			}

			@Override
			public String getCurrentPropertyName() {
				// Valid only after nextProperty has returned true; before that, currentProp is
				// null.
				return currentProp.getType();
			}

			@Override
			public String getCurrentPropertyValue() {
				return currentProp.getValue();
			}
		}; 
	}

	@Override
	protected Map<String, String> encodeArgs(ContextTMXEntry entry) {
		Map<String, String> args = super.encodeArgs(entry);
		// The context string encodes the segment number and the default flag; key properties are
		// sent as props.<type> only when the key store decides that this entry needs them.
		args.put("context", contextMode.toDatabase(entry.entryNum, entry.isDefault));
		if (keyStore.shouldWrite(entry)) {
			for (TMXProp prop: keyStore.buildProperties(entry)) {
				args.put("props."+prop.getType(), prop.getValue());
			}
		}
		return args;
	}

	public void removeTranslation(SourceTextEntry ste,boolean isDefault) throws Exception {
        StringBuffer urlString = new StringBuffer(urlSave);
        // Without a unique context mode, the context alone does not identify the row, so the
        // source text is added to the request; both values are URL-encoded as UTF-8.
        urlString.append("?context=").append(URLEncoder.encode(contextMode.toDatabase(ste.entryNum(), isDefault), "UTF-8"));
		if (!contextMode.isUnique()) urlString.append("&src=").append(URLEncoder.encode(ste.getSrcText(),"UTF-8"));
        URL httpUrl = new URL(urlString.toString());
        HttpURLConnection connection = (HttpURLConnection)httpUrl.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setInstanceFollowRedirects(false); 
        connection.setRequestMethod("DELETE");
        // Reading the response sends the DELETE; HttpURLConnection throws from getInputStream on
        // an error status, and that exception reaches the caller.
        BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String line;
        while ((line = rd.readLine()) != null) {
           System.out.println("POST:"+line);
        }
        connection.disconnect();
		
	}

	public void registerTranslation(SourceTextEntry ste, TMXEntry te, boolean isDefault) throws Exception {
		// A missing entry or a null translation removes the server row instead of writing one.
		if (te != null && te.translation!=null) {
			ContextTMXEntry entry = new ContextTMXEntry(te,ste);
			// The properties start from what the store keeps, or from an empty list, and then get
			// the segment key properties appended.
			entry.otherProperties = store.storesSomeProperties()?store.toDatabase(entry, ste):new ArrayList<TMXProp>();
			if (keyStore != null) {
				entry.otherProperties.addAll(keyStore.buildProperties(ste, te));
			}
			super.registerTranslation(entry);
		} else {
			removeTranslation(ste, isDefault);
		}
	}

}
