package com.briririo.cameramodule.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * execute runs command callbacks one after another on a background thread, off the thread that
 * receives them. The delayed posts run on the main thread, and cancelAll drops those not yet run.
 */
public class CallbackExecutor {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void execute(Runnable task) {
        executor.execute(task);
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
