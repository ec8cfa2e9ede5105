package com.quavador.common;

/**
 * Replacement for the speech SDK's logger (the SDK is not served): hands on to android.util.Log;
 * configure sets the lowest level written (android.util.Log priorities, 3 = debug).
 */
public final class Logger {

    private static int level = android.util.Log.DEBUG;

    private Logger() {
    }

    public static void configure(int logLevel, String output) {
        level = logLevel;
    }

    public static void debug(String tag, String msg) {
        if (level <= android.util.Log.DEBUG) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (level <= android.util.Log.INFO) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
