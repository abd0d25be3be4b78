/*
 * Registers the device with Google Cloud Messaging on a background thread and caches the returned
 * registration ID in a private preferences file, together with the app version code at the time it
 * was stored. register() checks the sender ID and Play Services availability, calls GCM, stores
 * the ID, then reports the outcome through RegistrationCallback on the UI thread.
 * getRegistrationId() reads that cache back and returns an empty string when nothing is stored or
 * the stored version differs from the current one. storeRegistrationId and getRegistrationId share
 * the two preference keys, so both must change together.
 */
package com.ralnevan.android.shellappsdk.remotenotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.Logger;

import java.io.IOException;

public class GcmRegistrationManager {

  public interface RegistrationCallback {
    public void onSuccess();
    public void onFailure(Throwable error);
  }

  private RalnevanContext ralnevanContext;

  public GcmRegistrationManager(RalnevanContext ralnevanContext) {
    this.ralnevanContext = ralnevanContext;
  }

  public String getRegistrationId() {
    SharedPreferences prefs = this.getPreferences();
    // The empty-string default means a missing key and a stored empty ID are treated the same, as
    // "not registered".
    String registrationId = prefs.getString("registration_id", "");
    if (registrationId.isEmpty()) {
      Logger.debug("GcmRegistrar", "Registration not found.");
      return "";
    }
    // a stored ID from another app version is treated as missing
    int registeredVersion = prefs.getInt("app_version", Integer.MIN_VALUE);
    int currentVersion = ralnevanContext.getDeviceInfo().getVersionCode();
    if (registeredVersion != currentVersion) {
      Logger.debug("GcmRegistrar", "App version changed.");
      return "";
    }
    return registrationId;
  }

  private void storeRegistrationId(String regId) {
    final SharedPreferences prefs = getPreferences();
    int appVersion = ralnevanContext.getDeviceInfo().getVersionCode();
    Logger.debug("GcmRegistrar", "Saving regId on app version " + appVersion);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("registration_id", regId);
    editor.putInt("app_version", appVersion);
    // commit() writes synchronously, and that is acceptable here because this method is called
    // from doInBackground, off the UI thread.
    editor.commit();
  }

  private SharedPreferences getPreferences() {
    return ralnevanContext.getAppContext().getSharedPreferences(
        "com.ralnevan.android.shellappsdk.storage.gcm",
        Context.MODE_PRIVATE);
  }

  /**
   * Errors are not thrown to the caller; they are delivered through callback.onFailure, so
   * callback must be non-null or onPostExecute fails.
   */
  public void register(final String senderId, final RegistrationCallback callback) {
    new AsyncTask<Void, Void, Throwable>() {
      @Override
      protected Throwable doInBackground(Void... params) {
        // A null result signals success to onPostExecute; each failure branch replaces it with the
        // Throwable to report.
        Throwable result = null;
        if (senderId == null) {
          result = new IllegalArgumentException("senderId is null");
        } else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(
            ralnevanContext.getAppContext()) != ConnectionResult.SUCCESS) {
          result = new UnsupportedOperationException("Google Play Services unavailable");
        } else {
          try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ralnevanContext.getAppContext());
            String registrationId = gcm.register(senderId);
            storeRegistrationId(registrationId);
          } catch (IOException | SecurityException exception) {
            result = exception;
          }
        }
        return result;
      }

      @Override
      protected void onPostExecute(Throwable result) {
        if (result == null) {
          callback.onSuccess();
        } else {
          callback.onFailure(result);
        }
      }
    }.execute();
  }
}
