package org.obrilio.cyclotis.omegat.http;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gives the format for a name ("line") or for a content type, which may carry a
 * ";dateFormat=...;" parameter.
 */
public class FormatFactory {

	private static final Pattern PTN_DATE_FORMAT = Pattern.compile(";\\s*dateFormat=([^;]*)");

	public HttpOutputFormat createFormat(String nameOrContentType) throws Exception {
		if ("line".equals(nameOrContentType)) {
			return new LineFormat(null);
		}
		if (nameOrContentType != null && nameOrContentType.startsWith(LineFormat.CONTENT_TYPE)) {
			Matcher matcher = PTN_DATE_FORMAT.matcher(nameOrContentType);
			return new LineFormat(matcher.find() ? new SimpleDateFormat(matcher.group(1), Locale.ENGLISH) : null);
		}
		throw new IllegalArgumentException("Unknown format: " + nameOrContentType);
	}
}
