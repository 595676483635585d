/*
 * Repeats a supplied action every 500 ms on the main looper until stop, because the posted
 * runnable reposts itself after each run.
 */
package com.ixlerel.dev6716.app121229;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every tick while started.
 */
public class BlinkTimer {
    private static final long TICK_MS = 500;

    /**
     * Bound to the main looper, so the action runs on the UI thread whichever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            // The runnable reposts itself each time, and only stop's removeCallbacks breaks the
            // chain.
            handler.postDelayed(this, TICK_MS);
        }
    };

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    /**
     * A timer already started keeps its rhythm.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first run comes one tick, 500 ms, after start, not at once.
            handler.postDelayed(tick, TICK_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
