package com.quavador.export.engines2;

import android.os.Handler;
import android.os.Looper;

import asrstandin.EnergyRecogniser;

import com.quavador.AIResult;
import com.quavador.export.intent.AICloudLASRRealtimeIntent;
import com.quavador.export.listeners.AILASRRealtimeListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the speech SDK's real-time transcription engine (the SDK and its cloud service
 * can't be had). Audio fed in goes to the plain stand-in recogniser; its segments come back as the
 * JSON results the app parses: {"errno":7} once a session is open and ready for audio,
 * {"errno":8,"data":{"var":..}} while a sentence grows, {"errno":0,"data":{"onebest":..}} when it
 * ends. Callbacks arrive on the main thread.
 */
public class AICloudLASRRealtimeEngine {

    private final Handler main = new Handler(Looper.getMainLooper());
    private AILASRRealtimeListener listener;
    private EnergyRecogniser session;

    public static AICloudLASRRealtimeEngine createInstance() {
        return new AICloudLASRRealtimeEngine();
    }

    public void init(AILASRRealtimeListener listener) {
        this.listener = listener;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (AICloudLASRRealtimeEngine.this.listener != null) {
                    AICloudLASRRealtimeEngine.this.listener.onInit(0);
                }
            }
        });
    }

    public synchronized void start(AICloudLASRRealtimeIntent intent) {
        session = new EnergyRecogniser(new EnergyRecogniser.Listener() {
            @Override
            public void onBegin(EnergyRecogniser.Segment segment) {
            }

            @Override
            public void onPartial(EnergyRecogniser.Segment segment) {
                result(8, "var", segment);
            }

            @Override
            public void onFinal(EnergyRecogniser.Segment segment) {
                result(0, "onebest", segment);
            }
        });
        JSONObject ready = new JSONObject();
        try {
            ready.put("errno", 7);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        deliver(ready.toString());
    }

    public synchronized void feedData(byte[] data, int len) {
        if (session != null) {
            session.feed(data, 0, len);
        }
    }

    /** Ends the session at once: what the recogniser holds is dropped. */
    public synchronized void cancel() {
        session = null;
    }

    /** Ends the session: a sentence still open comes back as final. */
    public synchronized void stop() {
        if (session != null) {
            session.finish();
            session = null;
        }
    }

    public synchronized void destroy() {
        session = null;
        listener = null;
    }

    private void result(int errno, String key, EnergyRecogniser.Segment segment) {
        JSONObject json = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put(key, segment.text);
            data.put("bg", segment.startMs);
            data.put("ed", segment.endMs);
            json.put("errno", errno);
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        deliver(json.toString());
    }

    private void deliver(final String json) {
        final AILASRRealtimeListener l = listener;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    AIResult r = new AIResult();
                    r.setResultType(0);
                    r.setResultObject(json);
                    r.setTimestamp(System.currentTimeMillis());
                    l.onResults(r);
                }
            }
        });
    }
}
