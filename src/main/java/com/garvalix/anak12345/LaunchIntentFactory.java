/*
 * Holds an activity and an intent as a Runnable so that starting a screen can wait until some
 * caller runs it; run starts the intent from the stored activity.
 */
package com.garvalix.anak12345;

import android.app.Activity;
import android.content.Intent;

/**
 * The launch of a screen, held until it is run: a screen hands it to AdLoader.showInterstitial,
 * which runs it once the interstitial ad allows.
 */
public class LaunchIntentFactory implements Runnable {
	private final Activity activity;
	private final Intent intent;

	LaunchIntentFactory(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
