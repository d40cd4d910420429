package com.selririx.lagunatal2018;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop(). stop() ends on an even
 * number of ticks, so a view that the tick toggles is shown again as it was at start().
 */
class BlinkTimer {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private boolean oddTicks;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                oddTicks = !oddTicks;
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing while already ticking. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    void stop() {
        if (oddTicks) {
            tick.run();
            oddTicks = false;
        }
        running = false;
        handler.removeCallbacks(loop);
    }
}
