package com.quavador.auth;

/**
 * Stand-in for the cloud licence server that authorises the speech SDK. The real server can't be
 * had here, so this one refuses every key: the app's licence gate stays closed.
 */
public final class LicenceServer {

    private LicenceServer() {
    }

    /** Returns whether the server grants a licence for the key; this stand-in never does. */
    public static boolean authorise(String key) {
        return false;
    }
}
