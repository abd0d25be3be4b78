/*
 * Stateless helpers over the JDK: URL-safe base64 in both directions, HMAC-SHA256 and hex SHA-256.
 * Checked crypto exceptions are wrapped in RuntimeException, so callers have none to catch.
 */
package com.ralnevan.android.shellappsdk.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Hashing {

	/**
	 * URL-safe alphabet, without padding or line breaks.
	 */
	public static String base64UrlEncode(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	/**
	 * Throws IllegalArgumentException when s is not URL-safe base64.
	 */
	public static byte[] base64UrlDecode(String s) {
		return Base64.getUrlDecoder().decode(s);
	}

	public static byte[] hmacSha256(byte[] key, byte[] data) {
		try {
			final Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(data);
		} catch (GeneralSecurityException ex) {
			// Reached when HmacSHA256 is unavailable or init rejects the key.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * SHA-256 of the UTF-8 bytes, as lower-case hex.
	 */
	public static String hash(String s) {
		try {
			final byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(RalnevanUtils.UTF8));
			final StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte gives exactly two digits, negatives included (byte -1 gives "ff"), so
				// the result is always 64 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (GeneralSecurityException ex) {
			throw new RuntimeException(ex);
		}
	}
}
