package com.ralnevan.android.shellappsdk.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * Converts the given object to a boolean according to JSON rules.
     *
     * @param obj the value to be converted
     * @return if the object should be interpreted as null, this will be null,
     *     else TRUE or FALSE to be converted to a boolean primitive.
     * @throws JSONException if the value is not convertible to a boolean
     */
    
    private static Boolean asBoolean(Object obj) throws JSONException {
        // JSONObject.NULL is treated like a missing key, so callers fall back to their default or
        // report no value.
        if (obj == null || obj == JSONObject.NULL) {
            return null;
        } else if (obj instanceof Boolean) {
            return (Boolean) obj;
        } else if (obj instanceof String) {
            String str = (String) obj;
            // Strings match ignoring case, so "TRUE" and "False" convert, but "1" or "yes" fall
            // through to the exception.
            if ("true".equalsIgnoreCase(str)) {
                return true;
            } else if ("false".equalsIgnoreCase(str)) {
                return false;
            }
        } else if (obj instanceof Byte || obj instanceof Short
                || obj instanceof Integer || obj instanceof Long) {
            // Only integral types are accepted; any nonzero value is true, e.g. 2 gives true and 0
            // gives false. Float and Double throw.
            return ((Number) obj).longValue() != 0L;
        }
        throw new JSONException("Not convertible to boolean: " + obj);
    }
    
    /**
     * Gets the specified boolean from a JSON object, or a default if a value is not
     * present or is null. This is needed so users don't need to explicitly
     * check for null.
     *
     * @param obj the JSON object
     * @param key the key to look up
     * @param def value that will be substituted if the value is null
     * @return the boolean value
     */
    public static boolean getBooleanOrDefault(JSONObject obj, String key, boolean def) throws JSONException {
        // A present but unconvertible value still throws; only a missing or null value yields def.
        Boolean b = asBoolean(obj.opt(key));
        return b != null ? b.booleanValue() : def;
    }
    
    /**
     * Gets the specified boolean from a JSON object, or throws if no such value is
     * present.
     *
     * @param obj the JSON object
     * @param key the key to look up
     * @return the boolean value
     * @throws JSONException if the object has no value for key
     */
    public static boolean getBoolean(JSONObject obj, String key) throws JSONException {
        Boolean b = asBoolean(obj.opt(key));
        if (b == null) {
            throw new JSONException("No value for " + key);
        } else {
            return b;
        }
    }
    
    /**
     * Copies top-level keys only; nested objects and arrays are not recursed into.
     */
    public static JSONObject copyJson(JSONObject src) {
        try {
            JSONObject ret = new JSONObject();
            @SuppressWarnings("unchecked")
            Iterator<String> keys = src.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                ret.put(key, src.get(key));
            }
            return ret;
        } catch (JSONException e) {
            // get() on a key just taken from keys() is not expected to fail, so the checked
            // exception is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
