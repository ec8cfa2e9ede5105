package com.caltadex.philips.vtr5103.speech.manager;

import java.io.InputStream;

/**
 * 识别音频输入流。The recogniser reaches these methods by name through the "infile" parameter
 * ("#com.caltadex.philips.vtr5103.speech.manager.InFileStream.create16kStream2()"), so they return
 * the stream that was set just before the start.
 */
public class InFileStream {

    private static InputStream is;

    public static void reset() {
        is = null;
    }

    public static void setInputStream(InputStream inputStream) {
        is = inputStream;
    }

    /**
     * 16k 录音文件流
     */
    public static InputStream create16kStream() {
        return is;
    }

    /**
     * 16k 实时音频流
     */
    public static InputStream create16kStream2() {
        return is;
    }
}
