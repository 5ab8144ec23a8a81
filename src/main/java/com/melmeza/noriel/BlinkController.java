/*
 * Repeats an action on the main looper at a fixed beat until stopped. start() posts the tick once
 * with a delay, and each tick runs the action and then posts itself again, so only one tick is
 * ever pending. stop() clears the flag and removes the pending tick.
 */
package com.melmeza.noriel;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every {@link #INTERVAL_MS} milliseconds between start() and
 * stop(). The screens use it to blink the current time while playback is paused.
 */
public class BlinkController {
    /** The beat, in milliseconds. */
    public static final long INTERVAL_MS = 500;

    /**
     * Bound to the main looper, so the action runs on the main thread whichever thread calls
     * start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checked before the action so that a tick already posted does nothing once stop() has
            // cleared the flag.
            if (!running) {
                return;
            }
            action.run();
            // Rescheduled only while still running, since the action may have called stop().
            if (running) {
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkController(Runnable action) {
        this.action = action;
    }

    /**
     * Starts the beat; the first run comes one interval from now. Does nothing when already
     * started.
     */
    public void start() {
        // A null action never starts the beat. Because stop() resets running, start() can be
        // called again after a stop.
        if (running || action == null) {
            return;
        }
        running = true;
        handler.postDelayed(tick, INTERVAL_MS);
    }

    /**
     * Stops the beat; a pending run is dropped.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
