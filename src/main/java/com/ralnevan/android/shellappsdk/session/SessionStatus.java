/*
 * Plain holder for the logged-in and connected flags. Both start false, and set changes them
 * together, so a caller can write a matching pair in one call.
 */
package com.ralnevan.android.shellappsdk.session;

/**
 * The login and connected flags of the session; SessionStorage persists them.
 */
public class SessionStatus {

	private boolean loggedIn;
	private boolean connected;

	public boolean isLoggedIn() {
		return this.loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public boolean isConnected() {
		return this.connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void set(boolean loggedIn, boolean connected) {
		this.loggedIn = loggedIn;
		this.connected = connected;
	}
}
