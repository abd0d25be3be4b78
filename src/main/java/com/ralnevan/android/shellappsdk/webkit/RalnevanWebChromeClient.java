package com.ralnevan.android.shellappsdk.webkit;

import android.webkit.WebChromeClient;

/**
 * The chrome client a JSBridgingWebView expects.
 */
public class RalnevanWebChromeClient extends WebChromeClient {
}
