package util;

import android.util.Log;

/**
 * The app's log. Every name the code uses for logging ends in log(String, String).
 */
public class Logger {

    public static String tag(Class<?> type) {
        return type.getSimpleName();
    }

    public static String getTag(Class<?> type) {
        return tag(type);
    }

    public static String tagFor(Class<?> type) {
        return tag(type);
    }

    public static String makeTag(Class<?> type) {
        return tag(type);
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        log(tag, message);
    }

    public static void logDebug(String tag, String message) {
        log(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, String.valueOf(message), t);
    }

    public static void log(Throwable t) {
        error("CashBoss", String.valueOf(t), t);
    }

    public static void logError(Throwable t) {
        log(t);
    }

    public static void logException(Throwable t) {
        log(t);
    }
}
