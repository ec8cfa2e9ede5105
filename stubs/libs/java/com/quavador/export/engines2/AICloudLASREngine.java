package com.quavador.export.engines2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import asrstandin.EnergyRecogniser;

import com.quavador.AIError;
import com.quavador.export.config.AICloudLASRConfig;
import com.quavador.export.listeners.AILASRListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Replacement for the speech SDK's file transcription engine (the SDK and its cloud service can't
 * be had). An upload reads the file into the engine with progress; a task runs the plain stand-in
 * recogniser over its audio on a worker, so progress queries report how far it got; the result is
 * {"request":{"speaker_number":n},"result":[{"bg":ms,"ed":ms,"speaker":s,"onebest":text}..]}, the
 * speakers told apart by loudness when n > 1. Callbacks arrive on the main thread.
 */
public class AICloudLASREngine {

    /** The error id of a failed or cancelled upload. */
    private static final int UPLOAD_ERROR = 70911;
    /** Time a progress query takes to come back. */
    private static final long QUERY_MS = 50;

    private static AICloudLASREngine instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService server = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "lasr-standin");
            t.setDaemon(true);
            return t;
        }
    });
    private final Map<String, byte[]> audios = new ConcurrentHashMap<>();
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private volatile AILASRListener listener;
    private volatile boolean uploadCancelled;
    private int ids;

    private static class Task {
        volatile int progress;
        volatile String result;
    }

    public static synchronized AICloudLASREngine getInstance() {
        if (instance == null) {
            instance = new AICloudLASREngine();
        }
        return instance;
    }

    public void init(Context context, String baseUrl, AILASRListener listener) {
        this.listener = listener;
        post(new Runnable() {
            @Override
            public void run() {
                AICloudLASREngine.this.listener.onInit(0, null);
            }
        });
    }

    public void uploadAudioFile(final String path, AICloudLASRConfig.AudioParam audioParam) {
        uploadCancelled = false;
        server.execute(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    File file = new File(path);
                    long total = Math.max(1, file.length());
                    FileInputStream in = new FileInputStream(file);
                    try {
                        byte[] buf = new byte[Math.max(4096, (int) (total / 10) + 1)];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            if (uploadCancelled) {
                                fail(path, "Canceled");
                                return;
                            }
                            out.write(buf, 0, n);
                            final int pct = (int) (out.size() * 100L / total);
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onUploadFileProcess(path, pct);
                                }
                            });
                        }
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    fail(path, e.getMessage());
                    return;
                }
                final String audioId = "audio" + nextId();
                audios.put(audioId, out.toByteArray());
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUploadFileResult(path, audioId, null);
                    }
                });
            }
        });
    }

    public void cancelUploadFile() {
        uploadCancelled = true;
    }

    public void createTaskWithAudioId(final String audioId, final AICloudLASRConfig.TaskParam taskParam) {
        server.execute(new Runnable() {
            @Override
            public void run() {
                final String taskId = "task" + nextId();
                final Task task = new Task();
                tasks.put(taskId, task);
                final byte[] audio = audios.remove(audioId);
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        transcribe(task, audio, taskParam.getSpeakerNumber());
                    }
                }, "lasr-task");
                worker.setDaemon(true);
                worker.start();
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTaskCreate(audioId, taskId, null);
                    }
                });
            }
        });
    }

    public void queryTaskProcess(final String taskId) {
        server.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(QUERY_MS);
                } catch (InterruptedException e) {
                    return;
                }
                final int progress = tasks.get(taskId).progress;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTaskProcess(taskId, progress, null);
                    }
                });
            }
        });
    }

    public void queryTaskResult(final String taskId) {
        server.execute(new Runnable() {
            @Override
            public void run() {
                final String result = tasks.remove(taskId).result;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTaskResult(taskId, result, null);
                    }
                });
            }
        });
    }

    public void destroy() {
        uploadCancelled = true;
        audios.clear();
        tasks.clear();
    }

    private synchronized int nextId() {
        return ++ids;
    }

    private void fail(final String path, String reason) {
        final AIError error = new AIError(UPLOAD_ERROR, reason);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onUploadFileResult(path, null, error);
            }
        });
    }

    private void post(final Runnable r) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    r.run();
                }
            }
        });
    }

    /** Runs the recogniser over the audio a second's worth at a time, keeping the progress. */
    private static void transcribe(Task task, byte[] audio, int speakers) {
        int offset = EnergyRecogniser.pcmOffset(audio);
        final List<EnergyRecogniser.Segment> segments = new java.util.ArrayList<>();
        EnergyRecogniser recogniser = new EnergyRecogniser(new EnergyRecogniser.Listener() {
            @Override
            public void onBegin(EnergyRecogniser.Segment segment) {
            }

            @Override
            public void onPartial(EnergyRecogniser.Segment segment) {
            }

            @Override
            public void onFinal(EnergyRecogniser.Segment segment) {
                segments.add(segment);
            }
        });
        int step = 32000;
        for (int p = offset; p < audio.length; p += step) {
            recogniser.feed(audio, p, Math.min(step, audio.length - p));
            task.progress = (int) ((p - offset) * 99L / Math.max(1, audio.length - offset));
        }
        recogniser.finish();
        if (speakers > 1) {
            EnergyRecogniser.assignSpeakers(segments, speakers);
        }
        JSONObject json = new JSONObject();
        try {
            JSONObject request = new JSONObject();
            request.put("speaker_number", speakers);
            JSONArray result = new JSONArray();
            for (EnergyRecogniser.Segment s : segments) {
                JSONObject item = new JSONObject();
                item.put("bg", s.startMs);
                item.put("ed", s.endMs);
                item.put("speaker", s.speaker);
                item.put("onebest", s.text);
                result.put(item);
            }
            json.put("request", request);
            json.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        task.result = json.toString();
        task.progress = 100;
    }
}
