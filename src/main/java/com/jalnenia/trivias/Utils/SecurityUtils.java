package com.jalnenia.trivias.Utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes for the server: MD5 for the security tokens, SHA-256 for the password (the server stores
 * and compares the hash it is sent, never the plain password).
 */
public class SecurityUtils {

	public static String getMD5(String text) {
		return hexDigest("MD5", text);
	}

	public static String encrypt(String password) {
		return hexDigest("SHA-256", password);
	}

	// Lowercase hex of the digest of the UTF-8 bytes, zero-padded to the digest length.
	private static String hexDigest(String algorithm, String text) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%0" + (digest.length * 2) + "x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
