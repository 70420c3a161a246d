/*
 * Every level method and alias (d, log, logStatus and the rest) ends in print, which checks the
 * shared settings and then hands the message to each added printer under one fixed tag. The
 * aliases only choose debug, info or error. Printers sit in a copy-on-write list, so a printer
 * added while another thread logs does not disturb that thread's loop, which walks a snapshot.
 */
package com.briririo.common.log;

import android.util.Log;

import com.briririo.common.log.printer.LogPrinter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one logger. Nothing is printed until a printer is added (CameraManager.enableLogging
 * adds one); settings() can switch all output or only the verbose level off.
 */
public class AppLogger {
    private static final String TAG = "AppLogger";
    private static final Settings settings = new Settings();
    private static final List<LogPrinter> printers = new CopyOnWriteArrayList<>();

    public static Settings settings() {
        return settings;
    }

    public static void addPrinter(LogPrinter printer) {
        printers.add(printer);
    }

    public static void verbose(Object msg) {
        print(Log.VERBOSE, msg);
    }

    public static void debug(Object msg) {
        print(Log.DEBUG, msg);
    }

    public static void info(Object msg) {
        print(Log.INFO, msg);
    }

    public static void error(Object msg) {
        print(Log.ERROR, msg);
    }

    public static void d(Object msg) {
        debug(msg);
    }

    public static void i(Object msg) {
        info(msg);
    }

    public static void e(Object msg) {
        error(msg);
    }

    public static void log(Object msg) {
        debug(msg);
    }

    public static void logStatus(Object msg) {
        info(msg);
    }

    public static void logMessage(Object msg) {
        info(msg);
    }

    public static void logError(Object msg) {
        error(msg);
    }

    /**
     * Goes out at error level as the whole stack trace text.
     */
    public static void logException(Throwable t) {
        error(Log.getStackTraceString(t));
    }

    public static void logThrowable(Throwable t) {
        logException(t);
    }

    private static void print(int priority, Object msg) {
        // With enabled off nothing goes out at any level; with only verbose off, just verbose
        // lines are dropped.
        if (!settings.enabled || (priority == Log.VERBOSE && !settings.verbose)) {
            return;
        }
        for (LogPrinter printer : printers) {
            // String.valueOf turns a null message into the text null instead of failing.
            printer.print(priority, TAG, String.valueOf(msg));
        }
    }

    public static class Settings {
        /**
         * Volatile, so a switch made on one thread is seen by loggers on other threads.
         */
        private volatile boolean enabled = true;
        private volatile boolean verbose = true;

        public Settings setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Settings setVerbose(boolean verbose) {
            this.verbose = verbose;
            return this;
        }
    }
}
