/*
 * Repeats a task on the main thread every half second between start and stop. Each tick reposts
 * itself while running is set, and stop both clears the flag and removes the pending tick.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start until stop, as the screens use it
 * to blink the current time while playback is paused.
 */
final class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    /**
     * The running check drops a tick that was already due when stop ran; otherwise the task runs
     * and the next tick is queued.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    BlinkTimer(final Runnable task) {
        this.task = task;
    }

    /** Starts blinking; a timer already running keeps its pace. */
    void start() {
        if (!running) {
            running = true;
            // The first run comes after one interval, not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
