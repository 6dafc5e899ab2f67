/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class WikiGet {
	/** A status other than 200. */
	public static class ResponseError extends IOException {
		public final int code;

		public ResponseError(HttpURLConnection conn) throws IOException {
			super("HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage() + " from " + conn.getURL());
			code = conn.getResponseCode();
		}
	}

	/** HTTP GET of the url with the given headers (may be null); returns the body. The plug-in passes no query parameters. */
	public static String get(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				conn.setRequestProperty(h.getKey(), h.getValue());
			}
		}
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new ResponseError(conn);
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			conn.disconnect();
		}
	}
}
