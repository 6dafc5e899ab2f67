/*
 * Builds an HTTP-backed memory from properties, then queries and updates it over HTTP. The
 * constructor collects request headers (Basic auth, optionally typed in a dialog) and proxy
 * settings. It fetches the "url" as plain text and merges its "key: value" lines back into the
 * properties. It then derives the Accept header and the find and save URLs from the default
 * format. The three httpGet methods open a GET through httpOpenConnection and hand the body to a
 * format chosen from the response Content-Type, while registerTranslation POSTs encodeArgs output
 * to the save URL. Copies share one headers map.
 */
package org.obrilio.cyclotis.omegat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.omegat.core.matching.external.IEntryCursor;
import org.omegat.util.WikiGet;
import org.obrilio.cyclotis.omegat.http.FormatFactory;
import org.obrilio.cyclotis.omegat.http.HttpOutputFormat;

/**
 * 
 *         Reads remote entries from an HTTP server. Parses meta info.
 */
public abstract class HttpCyclotis<T> extends Cyclotis<T> {

	/**
	 * Matches an optional "; " prefix, a key of word characters, hyphens and dots, a colon and the
	 * value, ignoring a trailing \r; "; url.find: /tu/:cmd" gives key "url.find" and value
	 * "/tu/:cmd".
	 */
	private static final Pattern PATTERN_KEY_VAL = Pattern.compile("^(?:\\;\\s+)?([\\w\\-.]+):\\s+(.+)\\r?$");
	
	public static final int COL_SRC = 0;
	public static final int COL_TRA = 1;
	
	/**
	 * Both URLs are templates fixed at construction; urlFind may still hold ":cmd", which
	 * httpOpenConnection fills per request.
	 */
	protected String urlFind;
	protected String urlSave;
	
	/**
	 * Created lazily and sent with every GET and POST; after the constructor it is never null.
	 */
	private Map<String, String> headers = null;
	/**
	 * When set, it is appended to the response content type so the chosen format receives the date
	 * pattern.
	 */
	private String dateFormatSpec = null;

	/**
	 * Creates HTTP memory. Reads the URL from the properties and parses its contents. 
	 */	
	public HttpCyclotis(Properties propList) {
		super(propList);
		
		if (propList.getProperty("dateFormat") != null) {
			dateFormatSpec = propList.getProperty("dateFormat");
		}
		
		for (String propName: propList.stringPropertyNames()) {
			if (propName.startsWith("header.")) {
				if (headers == null) {
					headers = new HashMap<String, String>();
				}
	
				// Strips the seven-character "header." prefix, so "header.X-Key" becomes the
				// header "X-Key".
				headers.put(propName.substring(7), propList.getProperty(propName));
			}
			else if (propName.equals("http.auth.user")) {
				try {
					if (headers == null) {
						headers = new HashMap<String, String>();
					}
					
					String code = propList.getProperty("http.auth.user") + ":" + propList.getProperty("http.auth.password");
					// "#ask" anywhere in user or password opens the dialog; the user field starts
					// empty when the user itself begins with "#ask", otherwise it holds the text
					// before the first colon.
					if (code.toLowerCase().contains("#ask")) {
						// ask the user for the real login
						
						JPanel panel = new JPanel();
						panel.add(new JLabel("User:"));
						JTextField userField = new JTextField(code.toLowerCase().startsWith("#ask")?"":code.substring(0, code.indexOf(":")), 20); 
						panel.add(userField);
						JPasswordField pass = new JPasswordField(20);
			            panel.add(new JLabel("Password:"));
			            panel.add(pass);
			            
			            int option = JOptionPane.showOptionDialog(
		            		null,  
		            		panel, 
		            		"Credentials for " + getMemoryName(), JOptionPane.YES_NO_CANCEL_OPTION,
			                JOptionPane.PLAIN_MESSAGE, null, new String[]{"OK", "Cancel"}, "Cancel");
			            // OK is the first option (index 0, equal to OK_OPTION); on Cancel or close
			            // the configured string, "#ask" included, is encoded unchanged.
			            if(option == JOptionPane.OK_OPTION) {
			            	code = userField.getText() + ":" +new String(pass.getPassword());
			            }
					}
					
					// Basic credentials are the Base64 of the UTF-8 bytes of "user:password"; any
					// exception above is swallowed, leaving the header unset.
					headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(code.getBytes("UTF-8")));
				} 
				catch (Exception e) { }
			}
			else if (propName.startsWith("http.proxy")) {
				// Proxy properties become JVM-wide system properties, so they affect every
				// connection in the process.
				System.setProperty(propName, propList.getProperty(propName));
			}
		}
		
		// Parse metainfo
		
		try {
			String url = propList.getProperty("url");
			logMessage("http", "Parsing Contents from " + url);
			
			// Accept is forced to text/plain only for the metainfo fetch, then restored to its
			// configured value or removed.
			if (headers == null) headers = new HashMap<String, String>();
			String tempHeaderFmt = headers.get("Accept");
			headers.put("Accept", "text/plain");
			
			String response = WikiGet.get(url, null, headers);
			
			if (tempHeaderFmt == null) headers.remove("Accept");
			else headers.put("Accept", tempHeaderFmt);
			
			// Get root of url. Assume there is a "/" after the double //
			url = url.substring(0, url.indexOf("/", url.indexOf("//") + 2));
			
			// Parse key-value pairs
			StringTokenizer tokLines = new StringTokenizer(response, "\n");
			while(tokLines.hasMoreTokens()) {
				String line = tokLines.nextToken();
				
				logMessage("http-response", "HTTP: " + line);
				Matcher match = PATTERN_KEY_VAL.matcher(line);
				if (match.find()) {
					if (match.group(1).contains("url") && match.group(2).startsWith("/")) {
						propList.setProperty(match.group(1), url + match.group(2));
					}
					else {
						propList.setProperty(match.group(1), match.group(2));
					}
					
					logMessage("config-details", "Read property '" + match.group(1) + "' as '" + match.group(2) + "'");
				}
			}
	
			logMessage("", "Parsing of " + name + " as " + url + " OK.");
		}
		catch (Exception e) {
			logException(e);
		}
		
		String defaultFormat = 
				propList.getProperty("default-format") == null ?
						"line" :
						propList.getProperty("default-format");
		
		// "http.default-format" overrides "default-format", which itself falls back to "line".
		if (propList.getProperty("http.default-format") != null) {
			defaultFormat = propList.getProperty("http.default-format");
		}
		
		// Prepare headers
		try {
			if (headers == null) headers = new HashMap<String, String>();
			// Replaces the text/plain Accept and any configured Accept with the MIME of the
			// default format.
			headers.put("Accept", new FormatFactory().createFormat(defaultFormat).MIME());
		}
		catch (Exception ex) {
			ex.printStackTrace();
			logException(ex);
		}
		
		// Now prepare urls
		urlFind = propList.getProperty("url.find"); 
		urlSave = propList.getProperty("url.save");
		
		if (urlFind == null) {
			urlFind = propList.getProperty("find-url");
		}
		if (urlFind == null) {
			// Fallback when no find URL is configured: ".../meta/info" becomes ".../tu/:cmd";
			// replace changes every "info", not only the last segment.
			urlFind = 
				propList.getProperty("url")
					.replace("/meta",  "/tu")
					.replace("info", ":cmd");
		}
		// Fills the format and drops the optional-group brackets: "/tu/:cmd(.:fmt)?" becomes
		// "/tu/:cmd(.line)?", then "/tu/:cmd.line)?", then "/tu/:cmd.line".
		urlFind = 
			urlFind
				.replace(":fmt", defaultFormat)
				.replace("(", "")
				.replace(")?", "");

		if (urlSave == null) {
			urlSave = propList.getProperty("save-url");
		}
		if (urlSave == null) {
			// Fallback save URL: ".../meta/info" becomes ".../tu".
			urlSave = 
				propList.getProperty("url")
					.replace("/meta",  "/tu")
					.replace("/info", "");
		}
		urlSave = 
			urlSave
				.replace(":fmt", defaultFormat)
				.replace("(", "")
				.replace(")?", "");
		
		logMessage("config", "URL for find : " + urlFind);
		logMessage("config", "URL for save : " + urlSave);
	}
	
	public HttpCyclotis(HttpCyclotis ori) {
		super(ori);
		
		// The headers map is shared by reference, so header changes on either object show in both.
		headers = ori.headers;
		dateFormatSpec = ori.dateFormatSpec;
		urlFind = ori.urlFind;
		urlSave = ori.urlSave;
	}
	
	public abstract T analyzeLine(HttpOutputFormat format, Object input);
	
	/**
	 * @throws Exception 
	 * 			this encompasses all interesting exceptions, like UnknownHostException,
	 * 			FileNotFoundException, and internal ones.
	 */
	protected final HttpURLConnection httpOpenConnection(String command, String lineFormat, String query) throws Exception {
 
		String completeUrl = 
				urlFind.replace(":cmd", command) + (urlFind.contains("?")?'&':'?') + 
				"cols=$" + lineFormat + 
				"&query=" + URLEncoder.encode(query, "UTF-8");
		logMessage("http","GET " + completeUrl);
		
		HttpURLConnection conn = (HttpURLConnection)new URL(completeUrl).openConnection();
		conn.setRequestMethod("GET");
		if (headers != null) {
			for (Map.Entry<String, String> en : headers.entrySet()) {
				conn.setRequestProperty(en.getKey(), en.getValue());
			}
		}
		conn.setDoOutput(true);
		
		// getResponseCode sends the request; any status but 200 is thrown as WikiGet.ResponseError
		// before the body is touched.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new WikiGet.ResponseError(conn);
		}
		
		return conn;		
	}
	
	/**
	 * @throws Exception 
	 * 			this encompasses all interesting exceptions, like UnknownHostException,
	 * 			FileNotFoundException, and internal ones.
	 */
	protected final List<T> httpGetAll(String command, String lineFormat, String query) throws Exception {
		HttpURLConnection conn = null;
		
		try {
			conn = httpOpenConnection(command, lineFormat, query);
			
			String contentType = conn.getHeaderField("Content-Type");
			// Everything after "charset=" is the charset: "text/plain; charset=UTF-8" gives
			// "UTF-8"; without it ISO8859-1 is used.
			int cp = (contentType != null ? contentType.indexOf("charset=") : -1);
			String charset = (cp >= 0 ? contentType.substring(cp + 8) : "ISO8859-1");
			logMessage("http", "Response = " + conn.getResponseCode() + " ; content-type = " + contentType + " ; charset = " + charset);
			
			InputStream in = conn.getInputStream();
			if (dateFormatSpec != null) {
				// A null content type becomes "null;dateFormat=...;" here, as string concatenation
				// writes null as "null".
				contentType += ";dateFormat=" + dateFormatSpec + ";";
			}
			HttpOutputFormat fmt = new FormatFactory().createFormat(contentType);
			// The whole body is read into the list before returning, so the finally block can
			// disconnect.
			List<T> theList = fmt.readFromGet(this,  in, charset);
			logMessage("search", "returned " + theList.size() + " entries");
			return theList; 
			
		} catch (Exception ex) {
			logException(ex);
			throw ex;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * @throws Exception 
	 * 			this encompasses all interesting exceptions, like UnknownHostException,
	 * 			FileNotFoundException, and internal ones.
	 */
	protected final Iterable<T> httpGetIterable(String command, String lineFormat, String query) throws Exception {
		try {
			HttpURLConnection conn = httpOpenConnection(command, lineFormat, query);
			
			String contentType = conn.getHeaderField("Content-Type");
			int cp = (contentType != null ? contentType.indexOf("charset=") : -1);
			String charset = (cp >= 0 ? contentType.substring(cp + 8) : "ISO8859-1");
			logMessage("http", "Response = " + conn.getResponseCode() + " ; content-type = " + contentType + " ; charset = " + charset);
	
			InputStream in = conn.getInputStream();
			if (dateFormatSpec != null) {
				contentType += ";dateFormat=" + dateFormatSpec + ";";
			}
			HttpOutputFormat fmt = new FormatFactory().createFormat(contentType);
			
			// The stream is read lazily and the connection is not disconnected here; every call of
			// iterator() hands the same stream to the format.
			return () -> fmt.iterator(this, in, charset);
		} catch (Exception ex) {
			logException(ex);
			throw ex;
		} 
	}
	
	/**
	 * @throws Exception 
	 * 			this encompasses all interesting exceptions, like UnknownHostException,
	 * 			FileNotFoundException, and internal ones.
	 */
	protected final IEntryCursor httpGetCursor(String command, String lineFormat, String query) throws Exception {
		try {
			HttpURLConnection conn = httpOpenConnection(command, lineFormat, query);
			
			String contentType = conn.getHeaderField("Content-Type");
			int cp = (contentType != null ? contentType.indexOf("charset=") : -1);
			String charset = (cp >= 0 ? contentType.substring(cp + 8) : "ISO8859-1");
			logMessage("http", "Response = " + conn.getResponseCode() + " ; content-type = " + contentType + " ; charset = " + charset);
			InputStream in = conn.getInputStream();
			
			if (dateFormatSpec != null) {
				contentType += ";dateFormat=" + dateFormatSpec + ";";
			}
	
			HttpOutputFormat fmt = new FormatFactory().createFormat(contentType);
			// The cursor receives the open stream; the connection is not disconnected in this
			// method.
			return fmt.cursor(this, in, charset);
		} catch (Exception io) {
			logException(io);
			throw io;
		} 
	}
	
	public DateFormat PSQL_DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSS", Locale.ENGLISH);

	@Override
	public void registerTranslation(T entryContents) throws Exception {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urlSave).openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// Redirect responses are not followed and reach the reply parsing below as they are.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			
			if (headers != null) {
				for (Map.Entry<String, String> en : headers.entrySet()) {
					connection.setRequestProperty(en.getKey(), en.getValue());
				}
			}
			
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("charset", "utf-8");
			// Accept falls back to text/plain only when no Accept header is configured.
			if (headers.get("Accept") == null) {
				connection.setRequestProperty("Accept", "text/plain");
			}
	
			String args = "";
			for (Map.Entry<String, String> e: encodeArgs(entryContents).entrySet()) {
				// Each pair becomes "key=value&" with only the value encoded and a trailing "&"
				// kept; {source: "a b"} gives "source=a+b&".
				args += e.getKey() + "=" + URLEncoder.encode(e.getValue(), "UTF-8") + "&";
			}
			// Length is counted in UTF-8 bytes, matching the writer's encoding below.
			connection.setRequestProperty("Content-Length", "" + args.getBytes("UTF-8").length);
			connection.setUseCaches(false);
			
			logMessage("http", "POST " + urlSave);
			logMessage("http", args);
			
			OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
			wr.write(args);
			wr.flush();
			wr.close();
			
			// Read output
			
			BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			
			String line;
			int index;
			
			while ((line = rd.readLine()) != null) {
				if (line.startsWith(";")) {
					// Status lines start with ";"; for "; ERROR: dup" the index is 2 and the text
					// after "ERROR " (six characters) is " dup", which becomes the exception
					// message; FAIL skips five characters.
					if ((index = line.indexOf("ERROR")) > 0) {
						logMessage("", line.substring(index + 6));
						throw new Exception(getProviderName() + " / " + getMemoryName() + ": " + line.substring(index + 6));
					}
	
					else if ((index = line.indexOf("FAIL")) > 0) {
						logMessage("", line.substring(index + 5));
						throw new Exception(getProviderName() + " / " + getMemoryName() + ": " + line.substring(index + 5));
					}
				}
			}
			// Reached only when no error line was found; the entry is logged as saved only after
			// that.
			connection.disconnect();
	
			logEntry("update-contents", entryContents, false);
		} catch (IOException e) {
			logException(e);
			throw e;
		}
	}

	/**
	 * Subclasses supply the form fields posted by registerTranslation.
	 */
	protected abstract Map<String, String> encodeArgs(T entry); // needed for "registerTranslation"
}
