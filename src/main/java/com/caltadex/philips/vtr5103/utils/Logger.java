package com.caltadex.philips.vtr5103.utils;

import android.util.Log;

/**
 * Log output that stays off until setEnable(true) (the hidden switch on the about page).
 */
public class Logger {

    private static volatile boolean isEnable = false;

    public static void setEnable(boolean enable) {
        isEnable = enable;
    }

    public static void error(String tag, String msg) {
        if (isEnable) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        if (isEnable) {
            Log.i(tag, String.valueOf(msg));
        }
    }
}
