/*
 * Wraps a self-reposting runnable on a main-thread Handler; start and stop only add and remove
 * that one callback.
 */
package cloud.torviria.AhmadAlNufais;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every 500 ms on the main thread between start() and stop(), for instance to
 * blink the current time while playback is paused.
 */
public class BlinkHelper {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkHelper(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Each run schedules the next, so the ticks repeat until stop() removes the
                // pending one.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Removing first keeps a second start() from doubling the rate.
        handler.removeCallbacks(tick);
        // The first run comes one interval after start, not at once.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
