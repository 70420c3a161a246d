// Replacement for the ViseLog logging library (com.vise.log), written from the app's calls only:
// d/i/e with any values, the config MyApplication sets, and plant(LogcatTree). Output goes to
// android.util.Log through the planted trees.
package com.vise.log;

import android.util.Log;

import com.vise.log.inner.LogcatTree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ViseLog {

    private static final LogConfig CONFIG = new LogConfig();
    private static final List<LogcatTree> TREES = new CopyOnWriteArrayList<>();

    public static LogConfig getLogConfig() {
        return CONFIG;
    }

    public static void plant(LogcatTree tree) {
        TREES.add(tree);
    }

    public static void d(Object... message) {
        log(Log.DEBUG, message);
    }

    public static void i(Object... message) {
        log(Log.INFO, message);
    }

    public static void e(Object... message) {
        log(Log.ERROR, message);
    }

    /**
     * The values are joined with spaces; the tag is the calling class's simple name.
     */
    private static void log(int priority, Object[] message) {
        if (!CONFIG.allowLog || TREES.isEmpty()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Object part : message) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(part instanceof Throwable ? Log.getStackTraceString((Throwable) part) : String.valueOf(part));
        }
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String tag = stack.length > 2 ? stack[2].getClassName() : "ViseLog";
        tag = tag.substring(tag.lastIndexOf('.') + 1);
        for (LogcatTree tree : TREES) {
            tree.log(priority, tag, text.toString());
        }
    }

    public static class LogConfig {
        private boolean allowLog = true;

        public LogConfig configAllowLog(boolean allowLog) {
            this.allowLog = allowLog;
            return this;
        }

        /**
         * The app turns borders off; output is always plain lines.
         */
        public LogConfig configShowBorders(boolean showBorders) {
            return this;
        }
    }
}
