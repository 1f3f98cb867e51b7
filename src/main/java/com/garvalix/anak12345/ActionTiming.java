/*
 * Defines four package-private int codes, 0 through 3, one for each moment named in the class
 * comment for running a pending ad action.
 */
package com.garvalix.anak12345;

/**
 * When InterstitialHelperBase runs the action waiting on an interstitial ad: before or after the
 * ad is shown, or when the screen next starts or pauses.
 */
public class ActionTiming {
	static final int BEFORE_SHOW = 0;
	static final int AFTER_SHOW = 1;
	static final int ON_START = 2;
	static final int ON_PAUSE = 3;
}
