package com.sogou.speech.opus;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Replacement for the vendor's native Opus decoder: hands each frame to concentus (pure-Java
 * Opus). The recorder sends 20 ms frames of 16 kHz mono, 80 bytes each, which decode into 320
 * samples.
 */
public class OpusUtil {

    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static OpusUtil instance;
    private OpusDecoder decoder;

    public static synchronized OpusUtil getInstance() {
        if (instance == null) {
            instance = new OpusUtil();
        }
        return instance;
    }

    /**
     * Decodes one Opus frame into out and returns the number of samples written, 0 when the frame
     * cannot be decoded.
     */
    public synchronized int decodeByteArray(byte[] in, short[] out) {
        try {
            if (decoder == null) {
                decoder = new OpusDecoder(SAMPLE_RATE, CHANNELS);
            }
            return decoder.decode(in, 0, in.length, out, 0, out.length / CHANNELS, false);
        } catch (OpusException e) {
            return 0;
        }
    }

    /**
     * Frees the decoder; the next decodeByteArray starts a new one.
     */
    public synchronized void destroyDec() {
        decoder = null;
    }
}
