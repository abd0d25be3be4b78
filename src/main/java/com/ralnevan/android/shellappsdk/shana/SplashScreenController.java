/*
 * Overlays a splash layout over the whole Activity content and later removes it. mSplashView holds
 * the shown view, so hide does nothing if called before show or a second time.
 */
package com.ralnevan.android.shellappsdk.shana;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class SplashScreenController {

	private View mSplashView;

	@SuppressLint("InflateParams")
	public void showSplashScreen(Activity activity) {
		// Inflated with a null parent, so the full-size layout params come from addContentView.
		mSplashView = activity.getLayoutInflater().inflate(Res.layout("splash"), null);
		activity.addContentView(mSplashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void hideSplashScreen(Activity activity) {
		if (mSplashView != null) {
			mSplashView.setVisibility(View.INVISIBLE);
			ViewGroup rootView = (ViewGroup)activity.findViewById(android.R.id.content);
			rootView.removeView(mSplashView);
			mSplashView = null;
		}
		return;
	}
}
