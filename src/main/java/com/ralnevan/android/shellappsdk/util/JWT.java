/*
 * Builds, signs, parses and verifies compact JSON Web Tokens, using only HMAC-SHA256 (alg HS256).
 * A token is a header and a claims set; sign serializes both, Base64url-encodes them, joins them
 * with a dot and appends the encoded HMAC of those bytes. parse splits a received token back into
 * its JSON parts and keeps the exact signed bytes and the decoded signature. verify recomputes the
 * HMAC with a shared secret and compares it. sign also stores its bytes and signature on the
 * object, so verify works after sign as well.
 */
package com.ralnevan.android.shellappsdk.util;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates JSON Web Token.
 * 
 */
public class JWT {
	
	/**
	 * The exception type that is raised when bad data occurs.
	 */
	public static class FormatException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public FormatException(String message) {
			super(message);
		}
		
		public FormatException(String message, Throwable cause) {
			super(message, cause);
		}
	}
	
	private JSONObject header;
	private JSONObject claimsSet;
	/**
	 * Null on a publicly built token until sign runs, and on a parsed token whose third segment is
	 * empty.
	 */
	private byte[] signature;
	/**
	 * The exact bytes of the encoded header, a dot and the encoded claims that the HMAC covers.
	 * parse keeps the received text rather than re-serializing the JSON, whose key order could
	 * differ.
	 */
	private byte[] signedContent;
	
	/**
	 * Both parts are required here. The signature and the signed content start null and are filled
	 * in by sign.
	 */
	public JWT(JSONObject header, JSONObject claimsSet) {
		if (header == null) {
			throw new NullPointerException("header must be specified");
		}
		if (claimsSet == null) {
			throw new NullPointerException("claimsSet must be specified");
		}
		this.header = header;
		this.claimsSet = claimsSet;
	}
	
	/**
	 * Used only by parse, which always supplies the signed content.
	 */
	private JWT(JSONObject header, JSONObject claimsSet, byte[] signature, byte[] signedContent) {
		this(header, claimsSet);
		assert(signedContent != null);
		this.signature = signature;
		this.signedContent = signedContent;
	}
	
	public JSONObject getHeader() {
		return this.header;
	}
	
	public JSONObject getClaimsSet() {
		return this.claimsSet;
	}
	
	public byte[] getSignature() {
		return this.signature;
	}
	
	public byte[] getSignedContent() {
		return this.signedContent;
	}
	
	private void setSignature(byte[] signature) {
		this.signature = signature;
	}
	
	private void setSignedContent(byte[] signedContent) {
		this.signedContent = signedContent;
	}
	
	/**
	 * Only HS256 headers are accepted: a missing alg or any other value raises FormatException
	 * before anything is computed. For example, a header {"alg":"HS256"} and claims {"sub":"x"}
	 * give base64url(header JSON), then '.', then base64url(claims JSON), then '.', then
	 * base64url(HMAC of the first two parts).
	 */
	public String sign(byte[] secret) throws FormatException {
		if (secret == null) {
			throw new NullPointerException("secrect must be specified");
		}
		final String alg = getHeader().optString("alg", null);
		if (alg == null) {
			throw new FormatException("Algorithm field is missing");
		}
		else if ("HS256".equals(alg)) {
			// ok we can handle it
		}
		else {
			throw new FormatException("Unknown algorithm");
		}
		
		final String rawHeader = getHeader().toString();
		final String rawClaimsSet = getClaimsSet().toString();

		final String encHeader = Hashing.base64UrlEncode(rawHeader.getBytes(RalnevanUtils.UTF8));
		final String encClaimsSet = Hashing.base64UrlEncode(rawClaimsSet.getBytes(RalnevanUtils.UTF8));
		
		final String prefix = encHeader + "." + encClaimsSet;
		final byte[] content = prefix.getBytes(RalnevanUtils.UTF8);
		
		setSignedContent(content);	// for use in verify method
		
		final byte[] rawSignature = Hashing.hmacSha256(secret, content);
		
		setSignature(rawSignature);	// for use in verify method
		
		final String encSignature = Hashing.base64UrlEncode(rawSignature);
		
		return prefix + "." + encSignature;
	}
	
	/**
	 * A missing or unknown algorithm makes the token fail verification here rather than raising an
	 * error.
	 */
	public boolean verify(byte[] secret) {
		final String alg = getHeader().optString("alg", null);
		if ("HS256".equals(alg)) {
			// ok we can handle it
		}
		else {
			return false;
		}
		
		byte[] newSignature = Hashing.hmacSha256(secret, getSignedContent());
		
		// Returns false when the token had no signature, since a null array never equals a
		// computed HMAC. The comparison takes the same time wherever the arrays differ.
		return MessageDigest.isEqual(newSignature, getSignature());
	}

	/**
	 * Splits on literal dots and requires exactly three segments. Base64 and JSON failures become
	 * FormatException with the cause attached.
	 */
	public static JWT parse(String s) throws FormatException {
		
		final String[] parts = s.split("\\.");
		
		if (parts.length != 3) {
			throw new FormatException("Bad number of segments");
		}
		
		String encHeader = parts[0];
		String encClaimsSet = parts[1];
		String encSignature = parts[2];
		
		String prefix = encHeader + "." + encClaimsSet;
		final byte[] signedContent = prefix.getBytes(RalnevanUtils.UTF8);
		
		byte[] rawHeader;
		byte[] rawClaimsSet;
		try {
			rawHeader = Hashing.base64UrlDecode(encHeader);
			rawClaimsSet = Hashing.base64UrlDecode(encClaimsSet);
		}
		catch (IllegalArgumentException ex) {
			throw new FormatException("Bad Base64 string", ex);
		}
		
		JSONObject header;
		JSONObject claimsSet;
		try {
			header = new JSONObject(new String(rawHeader, RalnevanUtils.UTF8));
			claimsSet = new JSONObject(new String(rawClaimsSet, RalnevanUtils.UTF8));
		}
		catch (JSONException ex) {
			throw new FormatException("Failed to parse JSON", ex);
		}
		
		// check algorithm
		{
			// A missing alg is rejected, but an unknown one is accepted so its claims can still be
			// read; verify then returns false for it.
			final String alg = header.optString("alg", null);
			if (alg == null) {
				throw new FormatException("Algorithm field is missing");
			}
			else if ("HS256".equals(alg)) {
				// ok, recognized algorithm
			}
			else {
				// ok, unknown algorithm. can't handle but no worries
			}
		}
		
		byte[] signature = null;
		if (encSignature.length() > 0) {
			try {
				signature = Hashing.base64UrlDecode(encSignature);
			}
			catch (IllegalArgumentException ex) {
				throw new FormatException("Bad Base64 string", ex);
			}
		}
		
		return new JWT(header, claimsSet, signature, signedContent);
	}
}
