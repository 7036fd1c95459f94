package com.synerex.libs.sys.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtil {

	/**
	 * The digest of the UTF-8 bytes as lower-case hex, or "" when the algorithm is unknown.
	 */
	public static String getMd5(String input, String algorithm) {
		try {
			// A null input throws. Only an unknown algorithm name becomes "".
			byte[] digest = MessageDigest.getInstance(algorithm).digest(input.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps each byte at two digits and prints negative bytes as 80..ff, so MD5
				// gives 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}
}
