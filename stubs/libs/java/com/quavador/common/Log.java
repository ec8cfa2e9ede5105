package com.quavador.common;

/**
 * Replacement for the speech SDK's log helper (the SDK is not served): hands on to android.util.Log.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
