/*
 * Repeats a tick every INTERVAL_MILLIS on the main looper until stopped. start() posts the
 * self-reposting loop only when running is false, and stop() clears the flag and removes the
 * pending post. The first tick comes one interval after start(), not at once.
 */
package com.mivorio.dev653868.app656727;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick repeatedly on the main thread, so the tick may touch views. start() and stop() may
 * be called any number of times; at most one chain of ticks runs.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after the tick means the next tick is timed from when this one ends, so a
            // slow tick stretches the period.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
