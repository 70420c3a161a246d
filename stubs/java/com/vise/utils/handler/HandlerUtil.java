// Replacement for ViseUtils' HandlerUtil (com.vise.utils.handler): runs tasks on the main thread
// through one Handler on the main Looper.
package com.vise.utils.handler;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtil {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Runs at once when called on the main thread, otherwise posts to it.
     */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            HANDLER.post(task);
        }
    }

    public static void runOnUiThreadDelay(Runnable task, long delayMillis) {
        HANDLER.postDelayed(task, delayMillis);
    }

    public static void removeRunnable(Runnable task) {
        HANDLER.removeCallbacks(task);
    }
}
