package app.ui;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * Hex digests and URL encoding of UTF-8 text.
 */
public final class TextCodec {

	/**
	 * Lower-case hex digest of the UTF-8 text; algorithm as MessageDigest names it ("md5").
	 */
	public static String digest(String text, String algorithm) {
		try {
			byte[] hash = MessageDigest.getInstance(algorithm.toUpperCase()).digest(text.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
				// OR-ing in 0x100 always gives three hex digits, and substring(1) keeps the last
				// two with their leading zero: 0x0a gives "10a", then "0a".
				sb.append(Integer.toHexString((hash[i] & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			// null for an unknown algorithm.
			return null;
		}
	}

	/**
	 * Percent-encodes all but letters, digits and "-_.~".
	 */
	public static String urlEncode(String text) {
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = text.getBytes();
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// The mask maps bytes 0x80 and above to 128..255 instead of negative values; "é" is C3
			// A9 in UTF-8 and becomes "%C3%A9", a space "%20".
			char c = (char) (bytes[i] & 0xff);
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.~".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append('%').append(Integer.toHexString(c | 0x100).substring(1).toUpperCase());
			}
		}
		return sb.toString();
	}
}
