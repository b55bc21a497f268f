/*
 * Repeats a task on the main looper every 500 ms by having the tick runnable post itself again
 * after each run. The running flag only keeps start() from posting a second chain.
 */
package com.mivorio.dev130378.app146353;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at every tick between start() and stop(); the screens blink their
 * time label with it while playback is paused. Calling start() while running changes nothing.
 */
final class BlinkTimer {
    private static final long TICK_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        if (!running) {
            running = true;
            // The first tick comes one full interval after start(), not at once.
            handler.postDelayed(tick, TICK_MILLIS);
        }
    }

    void stop() {
        running = false;
        // Removing the pending tick ends the chain, because each tick is what posts the next one.
        handler.removeCallbacks(tick);
    }
}
