/*
 * Gives the app static log calls, one per level, each handing the tag and message straight to
 * android.util.Log; only the error level also takes a throwable.
 */
package jp.co.seldevex.printrush.utils;

import android.util.Log;

/**
 * Writes the app's log lines to android.util.Log under the caller's tag.
 */
public class Logger {

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Logs the message together with the stack trace of the throwable.
     */
    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
