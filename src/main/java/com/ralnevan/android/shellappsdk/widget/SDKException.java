package com.ralnevan.android.shellappsdk.widget;

/**
 * Thrown by the ngcore:// command handlers of the widget dialogs.
 */
public class SDKException extends Exception {
}
