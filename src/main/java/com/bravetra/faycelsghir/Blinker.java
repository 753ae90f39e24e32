package com.bravetra.faycelsghir;

import android.os.Handler;

/**
 * Runs a tick on the thread that made the Blinker, at once on {@code start()} and then every half
 * second until {@code stop()}.
 */
final class Blinker {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable loop;

    Blinker(final Runnable tick) {
        loop = new Runnable() {

            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
