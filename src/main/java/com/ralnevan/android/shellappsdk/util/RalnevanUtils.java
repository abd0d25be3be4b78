/*
 * Shared helpers for the SDK's HTTP and token plumbing. They build requests with user-agent
 * headers, take URI origins, check client-scheme URIs, convert between JSONObject, maps and query
 * strings, and create the HS256-signed JWT that carries client requests. buildIntentUri and
 * isRalnevanClientUri form a pair: the URI built for a session has the session token as its host,
 * and the checker matches it when given that token as origin.
 */
package com.ralnevan.android.shellappsdk.util;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.ClientCredentials;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.dena.nbpfshellappsdk.http.HttpRequest;
import jp.dena.nbpfshellappsdk.http.RequestOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanUtils {
	
	/**
	 * Used for every string-to-byte conversion in the token code, so the signing side and the
	 * verifying side hash identical bytes.
	 */
	public static final Charset UTF8 = Charset.forName("UTF-8");
	
	public static HttpRequest createRequest(RalnevanSession session, RequestOptions options) {
		final HttpRequest result = new HttpRequest();
		
		result.setHeader("User-Agent", session.getUserAgent());
		result.setHeader("X-Requested-With", UserAgentConfig.getInstance().getXRequestedWithHttpClient());
		
		return result;
	}

	public static String getOrigin(Uri uri) {
		
		return uri.getScheme() + "://" + uri.getAuthority();
	}
	
	public static JSONObject errorJson(String error, String errorDescription) {
		final JSONObject obj = new JSONObject();
		try {
			obj.put("error", error);
			obj.put("error_description", errorDescription);
		}
		catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
		return obj;
	}
	
	/**
	 * Matches either an intent URI whose fragment names scheme=ralnevan-client, or a direct
	 * ralnevan-client URI, and in both cases the host must equal origin.
	 */
	public static boolean isRalnevanClientUri(String origin, Uri uri) {
		return ("intent".equals(uri.getScheme()) && origin.equals(uri.getHost()) && uri.getFragment() != null && uri.getFragment().contains("scheme=ralnevan-client;")) || ("ralnevan-client".equals(uri.getScheme()) && origin.equals(uri.getHost()));
	}
	
	public static Uri buildIntentUri(RalnevanContext context, RalnevanSession session) {
		final String sessionToken = session.getSessionToken();
		final String packageName = context.getDeviceInfo().getPackageName();
		
		return new Uri.Builder().scheme("intent").authority(sessionToken).fragment("Intent;scheme=ralnevan-client;package=" + packageName + ";end").build();
	}
	
	/**
	 * Each value is read with getString, and a JSONException there is rethrown unchecked.
	 */
	public static Map<String, String> toStringMap(JSONObject jsonObject) {
		final Map<String, String> stringMap = new HashMap<String, String>();
		
		final Iterator<?> i = jsonObject.keys();
		
		while (i.hasNext()) {
			final String key = (String)i.next();
			final String value;
			try {
				value = jsonObject.getString(key);
			}
			catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
			stringMap.put(key, value);
		}
		
		return stringMap;
	}
	
	public static JSONObject toJsonObject(Map<String, String> map) {
		return new JSONObject(map);
	}
	
	public static void appendParams(Uri.Builder builder, Map<String, String> params) {
		for (Map.Entry<String, String> e : params.entrySet()) {
			builder.appendQueryParameter(e.getKey(), e.getValue());
		}
	}
	
	/**
	 * A later pair with the same key replaces an earlier one.
	 */
	public static Map<String, String> parseQuery(String query) {
		final Map<String, String> params = new HashMap<String, String>();
		
		for (Pair<String, String> pe : UrlUtils.parseQueryToPairs(query)) {
			params.put(pe.getFirst(), pe.getSecond());
		}
		
		return params;
	}
	
	/**
	 * A null list gives null, but an empty list throws IndexOutOfBoundsException from get(-1).
	 */
	public static String lastOf(List<String> list) {
		if (list == null) {
			return null;
		}
		return list.get(list.size() - 1);
	}
    
	/**
	 * Claims: jti is the session's next request ID, iss the app package, aud from the server
	 * config, sub the session token, iat the context clock in seconds, and request the caller's
	 * parameters. The client secret's UTF-8 bytes key the HMAC, and the client key goes in kid.
	 * Because alg is fixed to HS256, sign's FormatException cannot arise here; it and
	 * JSONException are wrapped unchecked.
	 */
	public static String createSignedJwt(RalnevanContext context, RalnevanSession session, JSONObject clientParams) {
		final ClientCredentials credentials = context.getClientCredentials();
		try {
			final JSONObject header = new JSONObject();
			header.put("alg", "HS256");	// hard-code
			header.put("kid", credentials.getKey());
			
			final JSONObject claimsSet = new JSONObject();
			claimsSet.put("jti", session.nextRequestId());
			claimsSet.put("iss", context.getDeviceInfo().getPackageName());
			claimsSet.put("aud", session.getServerConfig().getAudience());
			claimsSet.put("sub", session.getSessionToken());
			claimsSet.put("iat", context.getCurrentTimeSeconds());
			claimsSet.put("request", clientParams);
			
			final byte[] signatureKey = credentials.getSecret().getBytes(UTF8);
			
			final JWT jwt = new JWT(header, claimsSet);
			
			return jwt.sign(signatureKey);
			
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		} catch (JWT.FormatException ex) {
			throw new RuntimeException(ex);
		}
	}
}
