/*
 * Every ad layout passed to loadAd is hidden, and showInterstitial hands its action to an
 * InterstitialHelperBase whose checks all return false.
 */
package com.garvalix.anak12345;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which does not exist here. It shows no ads: a screen's ad layout
 * stays empty and is hidden, and no interstitial ad ever shows, so the action waiting on one (such
 * as the launch of an episode screen) runs at once through InterstitialHelperBase.
 */
public class AdLoader {

	/**
	 * Where on a screen an ad goes.
	 */
	enum AdPlacement {
		CONTENT
	}

	private static final InterstitialHelperBase interstitial = new InterstitialHelperBase() {
		@Override
		protected boolean isAvailableFor(Activity activity) {
			return false;
		}

		@Override
		protected boolean isReady() {
			return false;
		}

		@Override
		protected boolean canShowFor(Activity activity) {
			// No ad to show.
			return false;
		}

		@Override
		protected int getState() {
			return ActionTiming.AFTER_SHOW;
		}

		@Override
		protected void onAdLoaded() {
		}
	};

	static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	static void loadAd(Activity activity, LinearLayout adLayout, AdPlacement placement) {
		loadAd(activity, adLayout);
	}

	/**
	 * Shows an interstitial ad, if one is ready, and runs action after it.
	 */
	static void showInterstitial(Activity activity, Runnable action) {
		interstitial.show(activity, action);
	}

	/**
	 * Gets a new interstitial ready after one was used; here there is none to get.
	 */
	static void resetInterstitial() {
	}
}
