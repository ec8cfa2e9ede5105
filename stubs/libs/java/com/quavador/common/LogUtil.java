package com.quavador.common;

/**
 * Replacement for the speech SDK's error log helper (the SDK is not served): hands on to
 * android.util.Log.
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
