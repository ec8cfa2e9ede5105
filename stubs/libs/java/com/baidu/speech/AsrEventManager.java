package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import asrstandin.EnergyRecogniser;

import com.baidu.speech.asr.SpeechConstant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Replacement for the Baidu speech SDK's recogniser (the SDK and its cloud service can't be had). A
 * start reads 16 kHz 16-bit mono PCM from the "infile" parameter (a file path, a WAV header skipped,
 * or "#pkg.Class.method()" naming the static method that returns the stream), hands it to the plain
 * stand-in recogniser and reports ready, begin, partial and final results, end, then finish,
 * long-speech finish and exit when the audio ends or stop is sent. One session at a time; a new
 * start cancels the old one. Events arrive on the main thread.
 */
class AsrEventManager implements EventManager {

    private static final String TAG = "AsrEventManager";
    /** An audio source that can't be opened. */
    private static final int ERROR_AUDIO = 3;
    private static final int SUB_ERROR_OPEN = 3001;
    /** A file is read ten times faster than real time: 2 ms per 20 ms frame. */
    private static final long FILE_FRAME_MS = 2;
    /** Wait when a live stream has no audio yet. */
    private static final long EMPTY_WAIT_MS = 20;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "asr-standin");
            t.setDaemon(true);
            return t;
        }
    });
    private Session current;

    AsrEventManager(Context context) {
        this.context = context;
    }

    @Override
    public void registerListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void send(String name, String params, byte[] data, int offset, int length) {
        // Only infile is read from params, and data, offset and length are ignored. Names other
        // than start, stop and cancel do nothing, whereas the real SDK acts on many more start
        // parameters and commands.
        if (SpeechConstant.ASR_START.equals(name)) {
            if (current != null) {
                current.cancelled = true;
            }
            current = new Session(params);
            worker.execute(current);
        } else if (SpeechConstant.ASR_STOP.equals(name)) {
            if (current != null) {
                current.stopped = true;
            }
        } else if (SpeechConstant.ASR_CANCEL.equals(name)) {
            if (current != null) {
                current.cancelled = true;
            }
        }
    }

    private void emit(final String name, final String params) {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    l.onEvent(name, params, null, 0, 0);
                }
            }
        });
    }

    private void emitResult(String type, String text) {
        JSONObject json = new JSONObject();
        try {
            json.put("results_recognition", new JSONArray().put(text));
            json.put("result_type", type);
            json.put("best_result", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        emit(SpeechConstant.CALLBACK_EVENT_ASR_PARTIAL, json.toString());
    }

    private void emitFinish(int error, int subError, String desc) {
        JSONObject json = new JSONObject();
        try {
            json.put("error", error);
            json.put("sub_error", subError);
            json.put("desc", desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        emit(SpeechConstant.CALLBACK_EVENT_ASR_FINISH, json.toString());
    }

    private class Session implements Runnable {
        private final String params;
        volatile boolean stopped;
        volatile boolean cancelled;

        Session(String params) {
            this.params = params;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            String infile = null;
            InputStream in;
            boolean file;
            try {
                // Without an infile parameter, the real SDK records from the microphone. Here
                // getString throws instead, so the start ends at once with error 3, sub-error 3001
                // and exit.
                infile = new JSONObject(params).getString(SpeechConstant.IN_FILE);
                file = !infile.startsWith("#");
                in = file ? openFile(infile) : openMethod(infile);
                if (in == null) {
                    throw new IOException("no stream from " + infile);
                }
            } catch (Exception e) {
                Log.e(TAG, "open " + infile + ": " + e);
                emitFinish(ERROR_AUDIO, SUB_ERROR_OPEN, "audio source can't be opened: " + infile);
                emit(SpeechConstant.CALLBACK_EVENT_ASR_EXIT, null);
                return;
            }
            emit(SpeechConstant.CALLBACK_EVENT_ASR_READY, null);
            EnergyRecogniser recogniser = new EnergyRecogniser(new EnergyRecogniser.Listener() {
                @Override
                public void onBegin(EnergyRecogniser.Segment segment) {
                    emit(SpeechConstant.CALLBACK_EVENT_ASR_BEGIN, null);
                }

                @Override
                public void onPartial(EnergyRecogniser.Segment segment) {
                    emitResult("partial_result", segment.text);
                }

                @Override
                public void onFinal(EnergyRecogniser.Segment segment) {
                    emitResult("final_result", segment.text);
                    emit(SpeechConstant.CALLBACK_EVENT_ASR_END, null);
                }
            });
            byte[] buf = new byte[EnergyRecogniser.FRAME_BYTES];
            try {
                while (!stopped && !cancelled) {
                    int n = in.read(buf, 0, buf.length);
                    if (n < 0) {
                        break;
                    }
                    if (n == 0) {
                        Thread.sleep(EMPTY_WAIT_MS);
                        continue;
                    }
                    recogniser.feed(buf, 0, n);
                    if (file) {
                        Thread.sleep(FILE_FRAME_MS);
                    }
                }
            } catch (IOException | InterruptedException e) {
                Log.e(TAG, "read: " + e);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "close: " + e);
                }
            }
            if (cancelled) {
                return;
            }
            recogniser.finish();
            emitFinish(0, 0, "");
            // Long-speech finish is sent after every session that is not cancelled. The real SDK
            // sends it only when long-speech mode was asked for in the start parameters.
            emit(SpeechConstant.CALLBACK_EVENT_ASR_LONG_SPEECH, null);
            emit(SpeechConstant.CALLBACK_EVENT_ASR_EXIT, null);
        }

        private InputStream openFile(String path) throws IOException {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(path), 8192);
            in.mark(8192);
            byte[] head = new byte[4096];
            int n = 0;
            int r;
            while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) {
                n += r;
            }
            in.reset();
            byte[] got = new byte[n];
            System.arraycopy(head, 0, got, 0, n);
            long skip = EnergyRecogniser.pcmOffset(got);
            while (skip > 0) {
                long s = in.skip(skip);
                if (s <= 0) {
                    break;
                }
                skip -= s;
            }
            return in;
        }

        private InputStream openMethod(String call) throws Exception {
            String name = call.substring(1);
            if (name.endsWith("()")) {
                name = name.substring(0, name.length() - 2);
            }
            int dot = name.lastIndexOf('.');
            Class<?> cls = Class.forName(name.substring(0, dot), true, context.getClassLoader());
            return (InputStream) cls.getMethod(name.substring(dot + 1)).invoke(null);
        }
    }
}
