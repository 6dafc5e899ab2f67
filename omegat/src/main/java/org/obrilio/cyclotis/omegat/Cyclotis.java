package org.obrilio.cyclotis.omegat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.omegat.core.data.PrepareTMXEntry;
import org.obrilio.cyclotis.omegat.proj.ctx.DigestStringContextMode;
import org.obrilio.cyclotis.omegat.proj.ctx.HashContextMode;

/**
 * Base of every external memory: its name, logging and digests.
 */
public abstract class Cyclotis<T> {

	/**
	 * Turns a text into a short digest for the logs.
	 */
	public interface DigestAlgorithm {
		Object digest(String text);
	}

	public static final DateFormat LONG_LOG_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.ENGLISH);

	protected String name;

	/** Log categories to print; null prints all of them. */
	private Set<String> logCategories;
	private boolean logDigest;
	private DigestAlgorithm digestAlgorithm;

	public Cyclotis(Properties propList) {
		name = propList.getProperty("name");
		if (name == null) name = propList.getProperty("table");
		if (name == null) name = propList.getProperty("url");
		String log = propList.getProperty("log", "");
		logCategories = log.equalsIgnoreCase("all") ? null : new HashSet<String>(Arrays.asList(log.split("\\s*,\\s*")));
		String algo = propList.getProperty("log.digest");
		logDigest = algo != null;
		digestAlgorithm = new HashContextMode();
		if (logDigest) {
			try {
				digestAlgorithm = new DigestStringContextMode(algo.toUpperCase());
			} catch (Exception e) {
				logException(e);
			}
		}
	}

	public Cyclotis(Cyclotis<?> ori) {
		name = ori.name;
		logCategories = ori.logCategories;
		logDigest = ori.logDigest;
		digestAlgorithm = ori.digestAlgorithm;
	}

	public String getMemoryName() {
		return name;
	}

	public String getProviderName() {
		return "Cyclotis";
	}

	/**
	 * Prints "name [category] text". The empty category is always printed, the others when the
	 * "log" property lists them or is "all".
	 */
	public void logMessage(String category, String text) {
		if (isLogged(category)) {
			System.err.println(name + " [" + category + "] " + text);
		}
	}

	public void logException(Exception e) {
		System.err.println(name + " [exception] " + e);
	}

	public void logEntry(String category, T entry, boolean detailed) {
		if (isLogged(category)) {
			logMessage(category, entryToLogString(entry, detailed, logDigest).toString());
		}
	}

	private boolean isLogged(String category) {
		return category.isEmpty() || logCategories == null || logCategories.contains(category);
	}

	public String digest(String text) {
		return text == null ? null : String.valueOf(digestAlgorithm.digest(text));
	}

	public abstract StringBuffer entryToLogString(T entry, boolean detailed, boolean digest);

	public abstract void registerTranslation(T entry) throws Exception;

	/**
	 * One TMX entry as a log text; the digests of source and translation are added in digest mode.
	 */
	protected static StringBuffer tmxEntryToLogString(Cyclotis<?> origin, PrepareTMXEntry entry, boolean detailed, boolean digest) {
		StringBuffer buf = new StringBuffer("\t<tu>\n");
		buf.append("\t\t<source" + (digest ? " digest='" + origin.digest(entry.source) + "'" : "") + ">" + entry.source + "</source>\n");
		buf.append("\t\t<target" + (digest ? " digest='" + origin.digest(entry.translation) + "'" : "") + ">" + entry.translation + "</target>\n");
		if (detailed) {
			buf.append("\t\t<author>" + entry.creator + "</author>\n");
			buf.append("\t\t<note>" + entry.note + "</note>\n");
		}
		buf.append("\t</tu>");
		return buf;
	}
}
