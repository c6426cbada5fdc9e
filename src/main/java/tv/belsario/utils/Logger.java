/*
 * Gates each log call on one process-wide level before passing it to Android's Log; v and d need
 * VERBOSE, while i, w and e need INFO.
 */
package tv.belsario.utils;

import android.util.Log;

/**
 * The SDK's log facade. Nothing is logged at NONE; INFO shows info, warnings and errors; VERBOSE
 * shows everything.
 */
public class Logger {

    public enum TYPE {
        NONE,
        INFO,
        VERBOSE
    }

    /**
     * Volatile, so a level set on one thread reaches logging on others; starting at NONE means
     * nothing is logged before setLogLevel.
     */
    private static volatile TYPE logLevel = TYPE.NONE;

    public static void setLogLevel(TYPE level) {
        logLevel = level;
    }

    private static boolean shows(TYPE needed) {
        // Depends on the enum order NONE, INFO, VERBOSE: at INFO, ordinal 1 ≥ 1 lets i through
        // while 1 ≥ 2 blocks d, so reordering TYPE changes every check.
        return logLevel.ordinal() >= needed.ordinal();
    }

    private static String text(String msg) {
        // A null message is printed as the word null instead of being handed to Log.
        return msg == null ? "null" : msg;
    }

    public static void v(String tag, String msg) {
        if (shows(TYPE.VERBOSE)) Log.v(tag, text(msg));
    }

    public static void d(String tag, String msg) {
        if (shows(TYPE.VERBOSE)) Log.d(tag, text(msg));
    }

    public static void i(String tag, String msg) {
        if (shows(TYPE.INFO)) Log.i(tag, text(msg));
    }

    public static void w(String tag, String msg) {
        if (shows(TYPE.INFO)) Log.w(tag, text(msg));
    }

    public static void e(String tag, String msg) {
        if (shows(TYPE.INFO)) Log.e(tag, text(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        if (shows(TYPE.INFO)) Log.e(tag, text(msg), t);
    }
}
