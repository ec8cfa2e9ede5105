package com.quavador.lite;

/**
 * Replacement for the speech SDK's log settings (the SDK is not served): where logs go and whether
 * debug output is on.
 */
public final class LogSettings {

    public static String logOutput;

    public static boolean debugEnabled;

    private LogSettings() {
    }
}
