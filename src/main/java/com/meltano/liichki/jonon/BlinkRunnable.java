package com.meltano.liichki.jonon;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every intervalMillis on the main thread until blinkTask is removed from the
 * handler.
 */
public class BlinkRunnable
{
    boolean running;
    Handler handler = new Handler(Looper.getMainLooper());
    long intervalMillis = 500;
    Runnable blinkTask;

    public BlinkRunnable(final Runnable runnable)
    {
        blinkTask = new Runnable() {

            @Override
            public void run()
            {
                runnable.run();
                handler.postDelayed(this, intervalMillis);
            }
        };
    }
}
