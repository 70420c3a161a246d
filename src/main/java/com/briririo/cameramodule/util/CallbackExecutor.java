package com.briririo.cameramodule.util;

import android.os.Handler;
import android.os.Looper;

/**
 * execute runs command callbacks one after another on the main thread, off the thread that
 * receives them: the screens' callbacks touch their views and open dialogs. The delayed posts run
 * there too, and cancelAll drops those not yet run.
 */
public class CallbackExecutor {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void execute(Runnable task) {
        mainHandler.post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        mainHandler.postDelayed(task, delayMillis);
    }

    public static void runDelayed(Runnable task, long delayMillis) {
        postDelayed(task, delayMillis);
    }

    public static void cancelAll() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
