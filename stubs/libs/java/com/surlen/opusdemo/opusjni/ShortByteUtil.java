package com.surlen.opusdemo.opusjni;

/**
 * Replacement for the Opus demo library's sample helper: 16-bit samples to little-endian PCM
 * bytes, two bytes per sample.
 */
public class ShortByteUtil {

    public static byte[] shortArray2ByteArray(short[] shorts) {
        byte[] bytes = new byte[shorts.length * 2];
        for (int i = 0; i < shorts.length; i++) {
            bytes[i * 2] = (byte) (shorts[i] & 0xff);
            bytes[i * 2 + 1] = (byte) ((shorts[i] >> 8) & 0xff);
        }
        return bytes;
    }
}
