package com.ralnevan.android.shellappsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a persistent random UUID stored in the shared preferences.
 */
public final class PersistentUuid {
    /**
     * Created eagerly; the cached UUID then lives as long as the process.
     */
    private static PersistentUuid instance = new PersistentUuid();
    public static PersistentUuid getInstance() {
        return instance;
    }
    private PersistentUuid() {
    }
    
    private UUID uuid;
    
    /**
     * Get a persistent, pseudorandom UUID stored in the shared preferences.
     * @param context The Android context
     * @return UUID
     */
    public UUID getUuid(Context context) {
        // After the first call the cached value is returned and context is ignored. A null context
        // on that first call yields a random UUID that is never stored, but it is still cached.
        if (uuid == null) {
            uuid = readOrCreateUuid(context);
        }
        return uuid;
    }
    
    /**
     * Read the UUID from storage, or create one if none is found.
     * @param context The Android context
     * @return UUID for this device
     */
    private UUID readOrCreateUuid(Context context) {
        // Any failure to read or parse falls through to generating a new UUID, so bad stored data
        // never makes this method throw.
        UUID newUuid = null;
        // try to read UUID from shared prefeference first
        try {
            JSONObject json = readStoredJson(context);
            if (json != null) {
                // With a null fallback, a missing "uuid" key gives null instead of throwing.
                String uuid = json.optString("uuid", null);
                if (uuid != null) {
                    // UUID.fromString throws IllegalArgumentException on malformed text, which is
                    // caught below.
                    newUuid = UUID.fromString(uuid);
                }
            }
    
        } catch (JSONException e) {
            Logger.warn("PersistentUUID", "Could not read valid data.");
            Logger.verbose("PersistentUUID", "The exceptios is:" , e);
            newUuid = null;
        } catch (IllegalArgumentException e) {
            Logger.verbose("PersistentUUID", "Loaded JSON data is not valid format.", e);
            newUuid = null;
        } catch (NullPointerException e) {
            Logger.verbose("PersistentUUID", "Unexpected error.", e);
            newUuid = null;
        } catch (Exception e) {
            Logger.verbose("PersistentUUID", "Unexpected error.", e);
            newUuid = null;
        }
                    
        // no one has stored.
        if (newUuid == null) {
            // The new UUID is returned even if saving fails. It then stays stable only through the
            // in-memory cache.
            newUuid = UUID.randomUUID();
            JSONObject json = new JSONObject();
            try {
                json.put("uuid", newUuid.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                saveToPreferences(context, json);
            } catch (Exception e) {
                Logger.warn("PersistentUUID", "Could not write UUID to the shared preference.", e);
            }
        }
        
        return newUuid;
    }
    

    
    /**
     * Read the JSON from persistent user settings
     * @param context The Android context
     * @return JSON object if found, null otherwise
     * @throws JSONException if the stored value is not valid JSON
     */
    private JSONObject readStoredJson(Context context)
            throws JSONException {
        String value = null;
        JSONObject ret = null;
        if(context == null) {
            Logger.debug("PersistentUUID", "Could not read uuid to SharedPreference, the context is null");
        } else {
            // The preferences name and key must stay unchanged, or UUIDs stored earlier are not
            // found and a new one is generated.
            SharedPreferences mPref = 
                    context.getSharedPreferences("com.ralnevan.android.utils.persistentuuid", Context.MODE_PRIVATE);
            try {
                // A non-string value under this key makes getString throw ClassCastException,
                // which is handled as nothing stored.
                value = mPref.getString("com.ralnevan.android.utils.persistentuuid.uuid", null);
                if (value != null) {
                    // The stored text is a JSON object of the form {"uuid": "..."}, not the bare
                    // UUID.
                    ret = new JSONObject(value);
                }
            } catch (ClassCastException e) {
                Logger.debug("PersistentUUID", "Could not read UUID from SharedPreference.", e);
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Write value to a persistent storage.
     *
     * @param context The Android context
     * @param value JSON to write
     */
    private void saveToPreferences(Context context, JSONObject value) {
        if(context == null) {
            Logger.debug("PersistentUUID", "Could not write uuid to SharedPreference, the context is null");
        } else {
            SharedPreferences mPref = 
                    context.getSharedPreferences("com.ralnevan.android.utils.persistentuuid", Context.MODE_PRIVATE);        
            SharedPreferences.Editor ed = mPref.edit();
            ed.putString("com.ralnevan.android.utils.persistentuuid.uuid", value.toString());
            // apply() writes to disk in the background and reports no failure. The in-memory
            // preferences see the value at once.
            ed.apply(); // asynchronous worker
        }
    }
}
