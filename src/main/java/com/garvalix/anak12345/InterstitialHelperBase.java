/*
 * Runs a caller's action around an interstitial ad, at a time that getState picks. show stores the
 * action and runs it before or after canShowFor, and onActivityStarted and onActivityPaused run it
 * for the start and pause timings. AdLoader's interstitial is reset whenever one of these paths
 * runs, even when no action was pending. A static broadcast receiver, registered at most once,
 * listens for playback state changes and takes a one-time snapshot of the current item.
 */
package com.garvalix.anak12345;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    protected abstract boolean isAvailableFor(Activity activity);
    protected abstract boolean isReady();
    protected abstract boolean canShowFor(Activity activity);
    protected abstract int getState();
    protected abstract void onAdLoaded();

    /**
     * For example, with BEFORE_SHOW the action runs and the interstitial is reset before
     * canShowFor; with AFTER_SHOW it runs after. With any other state the action waits for the
     * lifecycle hooks. The result is always true.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        if (getState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            AdLoader.resetInterstitial();
        }
        canShowFor(activity);
        if (getState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            AdLoader.resetInterstitial();
        }
        return true;
    }

    /**
     * Clears the action after running it, so a second trigger cannot run it twice.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    boolean enabled = true;

    protected final void onActivityStarted() {
        // ON_PAUSE actions run here as well, so such an action runs at the next start if no pause
        // has run it yet.
        if (getState() == ActionTiming.ON_START || getState() == ActionTiming.ON_PAUSE) {
            runPendingAction();
        }
        AdLoader.resetInterstitial();
    }

    protected final void onActivityPaused() {
        if (getState() == ActionTiming.ON_PAUSE) runPendingAction();
        AdLoader.resetInterstitial();
    }

    protected void onShowStart(Activity activity) { }
    protected void onShowEnd(Activity activity) { }
    protected void onDismissed() { }

    private Runnable pendingAction;

    /**
     * A one-shot capture: while capturePending is true, the next Paused broadcast stores its
     * current item in pendingItem and clears the flag.
     */
    static AudioItem pendingItem;
    static boolean capturePending;

    static boolean unusedFlag;
    static Context appContext;
    private static AudioServiceReceiver stateReceiver;

    /**
     * Registers at most one receiver; repeat calls do nothing until unregisterStateReceiver. It gets
     * only this app's broadcasts.
     */
    static void registerStateReceiver(Context ctx) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.anak12345.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            AudioCacheService.registerAppReceiver(ctx, stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context ctx) {
        if (stateReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the field is cleared anyway, so a later register call can add a new
                // one.
                ctx.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException iae) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(iae.getMessage());
                iae.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.garvalix.anak12345.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateCode = intent.getStringExtra("com.garvalix.anak12345.extra.STATE");
                // The state extra must name a PlaybackState constant; a missing or unknown value
                // throws. Only AudioService's broadcasts reach here, and they always name one.
                switch (AudioService.PlaybackState.valueOf(stateCode)) {
                    case Paused:
                        if (capturePending) {
                            pendingItem = intent.getParcelableExtra("com.garvalix.anak12345.extra.CURRENT_ITEM");
                            capturePending = false;
                        }
                        break;
                }
            }
        }
    }

}
