package com.valdador.lagurhomaterbaik;

import android.os.Handler;

/**
 * Runs an action on the main thread every {@link #delayMillis} while {@link #scheduled} is set.
 * The owner posts {@link #task} on {@link #handler} and clears {@link #scheduled} to stop it.
 */
public class DelayedRunner {
    public final Handler handler = new Handler();
    public long delayMillis = 500;
    public boolean scheduled;
    public final Runnable task;

    public DelayedRunner(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Checked after the action runs, so clearing scheduled, even inside the action,
                // ends the repetition without another post.
                if (scheduled) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
