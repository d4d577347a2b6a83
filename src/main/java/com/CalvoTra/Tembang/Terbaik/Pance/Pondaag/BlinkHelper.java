package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle every 500 ms on the main thread between start() and stop(), e.g. to blink the
 * time label while playback is paused.
 */
public class BlinkHelper {
    private static final long INTERVAL_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable toggle) {
        this.toggle = toggle;
    }

    /**
     * Starts blinking; a second start restarts the cycle instead of adding another one.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
