/*
 * Encodes bytes three at a time into four characters of the standard alphabet, padding with '=',
 * and decodes by collecting 6 bits per character and emitting a byte whenever 8 have built up.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64 (RFC 4648) encoding and decoding.
 */
public final class Base64 {
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static byte[] encode(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			encode(data, 0, data.length, out);
		} catch (IOException e) {
		}
		return out.toByteArray();
	}

	public static void encode(byte[] data, int offset, int length, OutputStream out) throws IOException {
		// For a single byte 0xFF: n is 0xFF0000, the first two characters are '/' (63) and 'w'
		// (48), and the missing bytes give "==", so the output is "/w==".
		for (int i = offset; i < offset + length; i += 3) {
			int n = (data[i] & 0xff) << 16;
			if (i + 1 < offset + length) n |= (data[i + 1] & 0xff) << 8;
			if (i + 2 < offset + length) n |= data[i + 2] & 0xff;
			out.write(ALPHABET.charAt(n >> 18 & 63));
			out.write(ALPHABET.charAt(n >> 12 & 63));
			out.write(i + 1 < offset + length ? ALPHABET.charAt(n >> 6 & 63) : '=');
			out.write(i + 2 < offset + length ? ALPHABET.charAt(n & 63) : '=');
		}
	}

	/**
	 * Characters outside the alphabet (white space, padding) are skipped.
	 */
	public static byte[] decode(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = 0;
		int bits = 0;
		for (int i = 0; i < text.length(); i++) {
			int v = ALPHABET.indexOf(text.charAt(i));
			if (v < 0) {
				continue;
			}
			// Only the low bits of n are ever read, so high bits shifted out of the int do no
			// harm. Decoding "/w==": '/' makes n 63 and bits 6; 'w' makes n 4080 and bits 12,
			// which drops to 4 and writes 4080 >> 4 = 255; the '=' signs are skipped.
			n = n << 6 | v;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write(n >> bits & 0xff);
			}
		}
		return out.toByteArray();
	}
}
