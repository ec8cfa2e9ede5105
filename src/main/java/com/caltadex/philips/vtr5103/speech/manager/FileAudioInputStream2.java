/*
 * Feeds audio to a reader from a thread-safe queue of input streams that other code fills through
 * setInput. Each read call takes one queued stream and copies at most 640 bytes from it into the
 * caller's buffer. An empty queue or an exhausted stream yields 0 rather than end of stream, so
 * the reader keeps polling. setSpeechStop(true) makes read report end of stream. close clears the
 * queue, resets the stop flag and clears RealTranFragment2.speechStart.
 */
package com.caltadex.philips.vtr5103.speech.manager;

import android.util.Log;

import com.caltadex.philips.vtr5103.ui.fragment.RealTranFragment2;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedDeque;

public class FileAudioInputStream2 extends InputStream {

    private static final String TAG = "FileAudioInputStream2";
    private InputStream in;

    /**
     * A concurrent deque, so setInput may add streams from a different thread than the one calling
     * read.
     */
    private ConcurrentLinkedDeque<InputStream> chunkQueue = new ConcurrentLinkedDeque<>();
    private long nextSleepTime = -1;
    private long totalSleepMs = 0;
    private boolean stop = false;

    public FileAudioInputStream2() {
        this.stop = false;
        this.chunkQueue = new ConcurrentLinkedDeque<>();
    }

    public void setInput(InputStream in) {
        chunkQueue.add(in);
    }

    public void setSpeechStop(boolean stop) {
        this.stop = stop;
    }

    @Override
    public int read() throws IOException {
        // Only the array form of read is supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int readLen;
        int read = 0;
        // Caps each call at 640 bytes, so len 1000 reads 640 and len 300 reads 300.
        if (len >= 640) {
            readLen = 640;
        } else {
            readLen = len;
        }
        if (chunkQueue.size() > 0) {
            in = chunkQueue.poll();
            if (in != null) {
                try {
                    read = in.read(b, off, readLen);
                } catch (Exception e) {
                    e.getLocalizedMessage();
                    Log.e(TAG, "read: 异常"+e.getLocalizedMessage() );
                    // A failing stream ends the whole stream with -1.
                    return -1;
                }
            }
            Log.e(TAG, "read: " + read + "==" + chunkQueue.size());
        }
        //根据读取到的长度，来记录当前的sleep时间。
        long currentTime = System.currentTimeMillis();
        // For example, 640 bytes read gives the current time plus 20 ms.
        nextSleepTime = currentTime + read / 32;
        // Stop is checked after reading, so bytes already copied this call are reported as -1.
        if (stop) {
            Log.e(TAG,"read: 结束");
            return -1;
        } else if (read == -1) {
            //当前流读取完毕，返回0等待后续数据
            nextSleepTime = System.currentTimeMillis();
            return 0;
        } else {
            return read;
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        Log.e(TAG, "time sleeped ");
        chunkQueue.clear();
        this.stop = false;
        // Clears the fragment's static flag.
        RealTranFragment2.speechStart = false;
    }
}
