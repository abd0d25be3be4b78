package com.ralnevan.android.shellappsdk.widget;

import com.ralnevan.android.shellappsdk.webkit.RalnevanWebChromeClient;

/**
 * The chrome client of the widget dialog's web view.
 */
public class WidgetChromeClient extends RalnevanWebChromeClient {
}
