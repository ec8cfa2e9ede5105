package com.surlen.opusdemo.opusjni;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Replacement for the Opus demo library's file helper: wraps a raw PCM file (16 kHz, mono,
 * 16-bit little-endian) into a WAV file with the 44-byte RIFF header. The PCM file is kept.
 */
public class FTools {

    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BITS = 16;
    private static FTools instance;

    public static synchronized FTools getInstance() {
        if (instance == null) {
            instance = new FTools();
        }
        return instance;
    }

    public void pcmToWav(String pcmPath, String wavPath) {
        File pcm = new File(pcmPath);
        long dataLen = pcm.exists() ? pcm.length() : 0;
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(wavPath);
            out.write(header(dataLen));
            if (dataLen > 0) {
                in = new FileInputStream(pcm);
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static byte[] header(long dataLen) {
        long byteRate = SAMPLE_RATE * CHANNELS * BITS / 8;
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        le(h, 4, 36 + dataLen, 4);
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        le(h, 16, 16, 4);
        le(h, 20, 1, 2);
        le(h, 22, CHANNELS, 2);
        le(h, 24, SAMPLE_RATE, 4);
        le(h, 28, byteRate, 4);
        le(h, 32, CHANNELS * BITS / 8, 2);
        le(h, 34, BITS, 2);
        put(h, 36, "data");
        le(h, 40, dataLen, 4);
        return h;
    }

    private static void put(byte[] h, int at, String s) {
        for (int i = 0; i < 4; i++) {
            h[at + i] = (byte) s.charAt(i);
        }
    }

    private static void le(byte[] h, int at, long v, int n) {
        for (int i = 0; i < n; i++) {
            h[at + i] = (byte) ((v >> (8 * i)) & 0xff);
        }
    }
}
