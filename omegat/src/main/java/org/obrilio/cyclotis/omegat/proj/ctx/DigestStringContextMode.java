/*
 * Stores context as the lowercase hex digest of text under a chosen MessageDigest algorithm: the
 * source text's digest for default translations, the EntryKey's string form otherwise. Turning a
 * stored digest back into an entry goes through an EntryCache.
 */
package org.obrilio.cyclotis.omegat.proj.ctx;

import java.security.MessageDigest;

import org.omegat.core.data.EntryKey;
import org.omegat.core.data.SourceTextEntry;
import org.obrilio.cyclotis.omegat.Cyclotis;

public class DigestStringContextMode extends StringContextMode implements
		Cyclotis.DigestAlgorithm {
	private MessageDigest md;
	private String CONV_DEFAULT;

	public DigestStringContextMode(String algo) throws Exception {
		md = MessageDigest.getInstance(algo);
		// Digest of the literal "default", which isDefault accepts alongside null and the source's
		// own digest.
		CONV_DEFAULT = convert("default");
	}

	@Override
	protected String convert(String orig) {
		try {
			byte[] hash = md.digest(orig.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(2 * hash.length);
			for (byte b : hash) {
				// The mask makes each byte unsigned so %02x gives two digits, e.g. byte -1 becomes
				// "ff"; MD5 yields 32 hex characters, SHA1 40.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the undigested text is returned.
			return orig;
		}
	}

	@Override
	public String defaultValueForSource(String sourceText) {
		return convert(sourceText);
	}

	@Override
	public String nonDefaultValueForEntry(SourceTextEntry key) {
		return convert(key.getKey().toString());
	}

	@Override
	public boolean isDefault(String srcText, String value) {
		return value == null || value.equals(CONV_DEFAULT)
				|| value.equals(convert(srcText));
	}

	@Override
	public boolean isCorrectKey(SourceTextEntry key, String value) {
		return value != null && value.equals(convert(key.getKey().toString()));
	}

	public String toString() {
		return "digest(" + md.getAlgorithm() + ")";
	}

	@Override
	public boolean isUnique() {
		return true;
	}

	private EntryCache<String> cache = new EntryCache<String>(this);

	@Override
	public EntryKey findEntryKey(String value) throws Exception {
		return cache.findEntryKey(value);
	}

	@Override
	public String digest(String text) {
		return convert(text);
	}
}
