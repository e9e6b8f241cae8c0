/*
 * Thin static wrappers over android.util.Log that send debug and error messages under the caller's
 * tag.
 */
package com.renratia;

import android.util.Log;

/**
 * The project's log calls, handed on to android.util.Log.
 */
public class Logging {
    private static final String TAG = "RenraTia";

    /**
     * Tests only the fixed project tag; log does not call this check and always passes the message
     * on to Log.d.
     */
    public static boolean isDebuggingEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    public static void logErrorWithException(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
