/*
 * Persists the login flag, connection flag, access token, session state and user id of a
 * RalnevanSession in a private SharedPreferences file. save writes all five fields and restore
 * reads them back into a given session under the same keys, so a save followed by restore
 * reproduces the stored values.
 */
package com.ralnevan.android.shellappsdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.shellappsdk.session.RalnevanSession;

public class SessionStorage {
    private SharedPreferences prefs;

    public SessionStorage(Context context) {
        prefs = context.getSharedPreferences("com.ralnevan.android.shellappsdk.storage.session", Context.MODE_PRIVATE);
    }

    /**
     * Restore existing status of session stored in SharedPreferences to RalnevanSession.
     * @param session
     */
    public void restore(RalnevanSession session) {
        // Missing keys fall back to false or null, so restoring before any save leaves the session
        // logged out, disconnected and without a token or user id.
        boolean tracker_login = prefs.getBoolean("login", false);
        boolean tracker_connected = prefs.getBoolean("connected", false);
        String tracker_access_token = prefs.getString("access_token", null);
        String tracker_session_state = prefs.getString("session_state", null);
        String tracker_user_id = prefs.getString("user_id", null);

        session.getStatus().setLoggedIn(tracker_login);
        session.getStatus().setConnected(tracker_connected);
        session.setAccessToken(tracker_access_token);
        session.setSessionState(tracker_session_state);
        session.setUserId(tracker_user_id);
    }

    /**
     * Save the status of session to SharedPreferences.
     * @param session
     */
    public void save(RalnevanSession session) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("login", session.getStatus().isLoggedIn());
        editor.putBoolean("connected", session.getStatus().isConnected());
        // A null value passed to putString removes the key, which restore reads back as null.
        editor.putString("access_token", session.getAccessToken());
        editor.putString("session_state", session.getSessionState());
        editor.putString("user_id", session.getUserId());
        // apply updates the in-memory preferences at once and writes to disk in the background
        // without reporting failure, so a restore in the same process sees the new values.
        editor.apply();
    }
}
