package com.torvevio.mayada.elhanawi.zrikaphone;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeats an action on the main thread every interval milliseconds while running is true. The
 * owner starts it by posting runnable on handler and setting running, and stops it by removing
 * runnable from handler and clearing running.
 */
public class DelayedBlinker {
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable runnable;
    public long interval = 500;
    public boolean running;

    public DelayedBlinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (action != null) {
                    action.run();
                }
                // Checked after the action, so a stop during the action ends the cycle here.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
