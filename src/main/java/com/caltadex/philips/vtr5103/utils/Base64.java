package com.caltadex.philips.vtr5103.utils;

/**
 * Base64 decoding of the speech clips sent by the TTS server (standard alphabet).
 */
public class Base64 {

    public static byte[] decode(String str) {
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }
}
