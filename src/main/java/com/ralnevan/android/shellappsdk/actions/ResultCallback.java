package com.ralnevan.android.shellappsdk.actions;

import org.json.JSONObject;

/**
 * The callback for a JavaScript bridge result.
 */
public interface ResultCallback {
  /**
   * Receives the result of the action performed by the handler.
   */
  void onResult(JSONObject payload);
}
