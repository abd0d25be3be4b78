/*
 * Device checks: whether Google Play services is available to the activity, logging the result
 * code when it is not, and a guess from Build strings whether the app runs on an emulator.
 */
package com.ralnevan.android.shellappsdk.shana;

import android.app.Activity;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * 端末まわりのユーティリティ
 */
public class SACUtils {
	private static final String TAG = "SACUtils";

	/**
	 * Google Play services が使えればtrue
	 */
	public static boolean checkPlayServices(Activity activity) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			Logger.Log(Logger.LOG_LEVEL_WARN, TAG, "Google Play services not available: " + resultCode);
			return false;
		}
		return true;
	}

	/**
	 * エミュレータ上で動いていればtrue
	 */
	public static boolean isAndroidEmulator() {
		// Any one match is enough; e.g. a PRODUCT of "sdk_gphone_x86" matches "sdk_".
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.PRODUCT.equals("sdk")
				|| Build.PRODUCT.contains("_sdk")
				|| Build.PRODUCT.contains("sdk_");
	}
}
