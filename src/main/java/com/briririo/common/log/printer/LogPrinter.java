package com.briririo.common.log.printer;

import android.util.Log;

/**
 * Writes AppLogger's lines to logcat.
 */
public class LogPrinter {

    public void print(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
