/*
 * Repeats a given task on the main thread every 500 ms, from start() until stop().
 */
package velsazo.insurance.faqoflam.net;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second between start() and stop(), to make a view
 * blink.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing a pending repeat first keeps a second start() from doubling the rate; the first
        // tick comes 500 ms later, not at once.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
