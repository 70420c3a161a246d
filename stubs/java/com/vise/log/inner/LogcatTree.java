// Replacement for ViseLog's logcat output (com.vise.log.inner.LogcatTree), which MyApplication
// plants into ViseLog: writes each line to android.util.Log.
package com.vise.log.inner;

import android.util.Log;

public class LogcatTree {

    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
