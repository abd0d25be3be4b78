package com.ralnevan.android.shellappsdk.session;

/**
 * Told when the tracking cookie is first set or changes (RalnevanSession#setTrackingCookie).
 */
public interface TrackingEventListener {
	/**
	 * Not called again while the tracking cookie stays the same.
	 */
	void onTrackingCookieEstablished();
}
