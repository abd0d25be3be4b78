package com.ralnevan.android.shellappsdk.session;

/**
 * Told on RalnevanSession#load: onInitialize on the first load only, then onLoad on every load.
 */
public interface LifecycleEventListener {
	/**
	 * Runs before onLoad, and only on the first load.
	 */
	void onInitialize();

	void onLoad();
}
