/*
 * Besides tokens and IDs, the session hands out sequential request IDs, checks the user agent
 * before accepting it, and tells a TrackingEventListener when a new tracking cookie appears. It
 * also drives a LifecycleEventListener through a one-time onInitialize followed by onLoad on every
 * load() call.
 */
package com.ralnevan.android.shellappsdk.session;

import android.content.Context;

import com.ralnevan.android.shellappsdk.ServerConfig;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.storage.SessionStorage;
import com.ralnevan.android.shellappsdk.util.Logger;

/**
 * Process-wide singleton whose state is restored from SessionStorage on creation and written back
 * by save().
 */
public class RalnevanSession {

	private static RalnevanSession instance = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance; the context given on
	 * later calls is ignored.
	 */
	public static synchronized RalnevanSession getInstance(Context context) {
		if (instance == null) {
			instance = new RalnevanSession(context);
		}
		return instance;
	}

	private SessionStorage storage;

	private ServerConfig serverConfig;

	private SessionStatus status;

	private String accessToken;
	private String sessionState;
	private long requestCounter;
	private String userAgent;
	private String deviceId;
	private String userId;
	private String sessionToken;

	private TrackingEventListener trackingEventListener;
	private String trackingCookie;

	private LifecycleEventListener lifecycleEventListener;

	private boolean initialized;

	/**
	 * Defaults are assigned before restore so that values restored from storage overwrite them;
	 * reversing the order would discard the persisted state.
	 */
	private RalnevanSession(Context context) {
		this.serverConfig = new ServerConfig();
		this.status = new SessionStatus();
		this.accessToken = null;
		this.sessionState = null;
		this.requestCounter = 0;

		this.storage = new SessionStorage(context);
		// restore receives the object before the constructor finishes, so it sees only the fields
		// assigned above.
		this.storage.restore(this);
	}

	public void save() {
		this.storage.save(this);
	}

	public ServerConfig getServerConfig() {
		return this.serverConfig;
	}

	public SessionStatus getStatus() {
		return this.status;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void clearAccessToken() {
		this.accessToken = null;
	}

	public String getAccessToken() {
		return this.accessToken;
	}

	public void setSessionState(String sessionState) {
		this.sessionState = sessionState;
	}

	public void clearSessionState() {
		this.sessionState = null;
	}

	public String getSessionState() {
		return this.sessionState;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return this.userId;
	}

	public void setSessionToken(String token) {
		this.sessionToken = token;
	}

	public String getSessionToken() {
		return this.sessionToken;
	}

	// *** API request management

	public String nextRequestId() {
		// The counter is incremented before it is formatted, so from a counter of 0 the first ID
		// is "1" and the next is "2".
		this.requestCounter++;
		return String.valueOf(this.requestCounter);
	}

	// *** User-Agent management

	public void setUserAgent(String userAgent) {
		UserAgentConfig config = UserAgentConfig.getInstance();
		// If validateUserAgent throws, the assignment below is skipped and the previous user agent
		// is kept.
		config.validateUserAgent(userAgent);
		this.userAgent = userAgent;
	}

	public String getUserAgent() {
		if (this.userAgent == null) {
			// Only logs; callers still receive null and must handle it.
			Logger.error("RalnevanSession", "User-Agent is not set!");
		}
		return this.userAgent;
	}

	// *** Device management

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	// *** Tracking cookie management

	public void setTrackingEventListener(TrackingEventListener listener) {
		this.trackingEventListener = listener;
		// A listener registered after the cookie already exists is notified immediately, so it
		// does not wait for the next change.
		if (this.trackingCookie != null) {
			if (this.trackingEventListener != null) {
				this.trackingEventListener.onTrackingCookieEstablished();
			}
		}
	}

	public void setTrackingCookie(String trackingCookie) {
		String prevTrackingCookie = this.trackingCookie;
		this.trackingCookie = trackingCookie;

		// Fires only for a non-null value that differs from the previous one: setting "a" twice
		// fires once, null never fires, and null followed by "a" fires again.
		if (this.trackingCookie != null
				&& !this.trackingCookie.equals(prevTrackingCookie)) {
			if (this.trackingEventListener != null) {
				this.trackingEventListener.onTrackingCookieEstablished();
			}
		}
	}

	public String getTrackingCookie() {
		return this.trackingCookie;
	}

	// *** Lifecycle management

	public void setLifecycleEventListener(LifecycleEventListener listener) {
		this.lifecycleEventListener = listener;
	}

	/**
	 * onInitialize is delivered at most once per instance, before the first onLoad; if no listener
	 * is set on that first call, initialized still becomes true and onInitialize is never sent
	 * later.
	 */
	public void load() {
		if (!this.initialized) {
			this.initialized = true;
			if (this.lifecycleEventListener != null) {
				this.lifecycleEventListener.onInitialize();
			}
		}

		if (this.lifecycleEventListener != null) {
			this.lifecycleEventListener.onLoad();
		}
	}

	public boolean isInitialized() {
		return this.initialized;
	}

}
