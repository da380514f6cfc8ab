package id.norlavan.lagubalioffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second while started.
 */
final class Blinker {
    /**
     * Half a second between the end of one tick's action and the start of the next, since each
     * tick reposts only after running the action.
     */
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checked on every tick, so once stop() clears the flag, a tick that still runs
            // neither calls the action nor reposts.
            if (running) {
                action.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    Blinker(Runnable action) {
        this.action = action;
    }

    /** Starts ticking at once; does nothing when already started. */
    void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        // Drops the tick already queued, so the action does not run again after stop().
        handler.removeCallbacks(tick);
    }
}
