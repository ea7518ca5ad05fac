/*
 * Wraps Android's log with class-name tags; messages pass through String.valueOf, so a null
 * message is logged as "null".
 */
package util;

import android.util.Log;

/**
 * The app's log.
 */
public class Logger {

    public static String tagFor(Class<?> type) {
        return type.getSimpleName();
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, String.valueOf(message), t);
    }

    /**
     * Uses a fixed tag and the throwable's toString as the message, with its stack trace attached.
     */
    public static void logException(Throwable t) {
        error("CashBoss", String.valueOf(t), t);
    }
}
