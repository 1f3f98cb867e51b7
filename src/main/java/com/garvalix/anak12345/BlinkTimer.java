/*
 * Repeats a caller-supplied Runnable on the main looper at a fixed half-second period. start()
 * posts a runnable that reposts itself after each tick, and stop() removes it. The chain therefore
 * lives only between those two calls, and the tick always runs on the main thread.
 */
package com.garvalix.anak12345;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screens use it
 * to blink the current-time view while playback is paused.
 */
public class BlinkTimer {

    /** Time between two ticks, in milliseconds. */
    static final long INTERVAL_MS = 500;

    /**
     * Bound to the main looper, so the tick runs on the main thread whichever thread calls start()
     * or stop().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposts itself after each tick; only removeCallbacks in start() or stop() breaks
            // this chain.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking, the first tick one interval from now. A running timer starts over, so it
     * never ticks twice per interval.
     */
    public void start() {
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MS);
    }

    /**
     * Stops ticking; the view is left as the last tick set it.
     */
    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
