/*
 * Wraps one "asr" EventManager. The constructor registers a single listener that maps each event
 * name to an IRecogListener method. start sends ASR_START with the parameter map as JSON, stop
 * sends ASR_STOP, and release cancels the run and unregisters the listener. Recognised text
 * arrives in the partial event, which carries both partial and final results. The finish event is
 * parsed for an error code and goes to either onAsrFinishError or onAsrFinish. After release this
 * instance gets no more events, and nothing here registers the listener again.
 */
package com.caltadex.philips.vtr5103.speech.manager;

import android.content.Context;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.asr.SpeechConstant;
import com.caltadex.philips.vtr5103.speech.Listener.IRecogListener;
import com.caltadex.philips.vtr5103.speech.bean.RecogResult;
import com.caltadex.philips.vtr5103.utils.Logger;

import org.json.JSONObject;

import java.util.Map;

/**
 * 百度识别封装：starts, stops and releases the recogniser with the parameters the screens pass, and
 * turns its events into IRecogListener calls.
 */
public class MyRecognizer {

    private static final String TAG = "MyRecognizer";
    private EventManager asr;
    private EventListener eventListener;

    public MyRecognizer(Context context, final IRecogListener listener) {
        asr = EventManagerFactory.create(context, "asr");
        eventListener = new EventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                // Events with other names fall through every branch and are ignored.
                if (SpeechConstant.CALLBACK_EVENT_ASR_READY.equals(name)) {
                    listener.onAsrReady();
                } else if (SpeechConstant.CALLBACK_EVENT_ASR_BEGIN.equals(name)) {
                    listener.onAsrBegin();
                } else if (SpeechConstant.CALLBACK_EVENT_ASR_END.equals(name)) {
                    listener.onAsrEnd();
                } else if (SpeechConstant.CALLBACK_EVENT_ASR_PARTIAL.equals(name)) {
                    // Partial and final texts both come in this one event, and result_type tells
                    // them apart.
                    RecogResult recogResult = RecogResult.parseJson(params);
                    String[] results = recogResult.getResultsRecognition();
                    // Events without any candidate text are dropped, so neither result callback
                    // fires for them.
                    if (results == null || results.length == 0) {
                        return;
                    }
                    if (recogResult.isFinalResult()) {
                        // Only the first candidate is passed as the text, and the parsed result
                        // goes along with it for callers that need the rest.
                        listener.onAsrFinalResult(results[0], recogResult);
                    } else if (recogResult.isPartialResult()) {
                        listener.onAsrPartialResult(results[0], recogResult);
                    }
                } else if (SpeechConstant.CALLBACK_EVENT_ASR_FINISH.equals(name)) {
                    RecogResult recogResult = RecogResult.parseJson(params);
                    // Any code other than 0, including a missing code that parses as -1, goes to
                    // onAsrFinishError together with the raw params string.
                    if (recogResult.hasError()) {
                        listener.onAsrFinishError(recogResult.getError(), recogResult.getSubError(),
                                recogResult.getDesc(), params, recogResult);
                    } else {
                        listener.onAsrFinish(recogResult);
                    }
                } else if (SpeechConstant.CALLBACK_EVENT_ASR_LONG_SPEECH.equals(name)) {
                    listener.onAsrLongFinish();
                } else if (SpeechConstant.CALLBACK_EVENT_ASR_EXIT.equals(name)) {
                    listener.onAsrExit();
                }
            }
        };
        asr.registerListener(eventListener);
    }

    /**
     * 开始识别
     */
    public void start(Map<String, Object> params) {
        // The map becomes the JSON parameter string the SDK reads when the start command is sent,
        // so its values must be types JSONObject can serialise.
        String json = new JSONObject(params).toString();
        Logger.info(TAG, "识别参数：" + json);
        asr.send(SpeechConstant.ASR_START, json, null, 0, 0);
    }

    /**
     * 停止录音，已识别的音频给出最终结果
     */
    public void stop() {
        Logger.info(TAG, "停止识别");
        asr.send(SpeechConstant.ASR_STOP, null, null, 0, 0);
    }

    /**
     * 停止识别（旧的转写页面使用）
     */
    public void stop2() {
        // Behaves exactly like stop.
        stop();
    }

    /**
     * 取消识别并释放
     */
    public void release() {
        // Unlike stop, this cancels the run instead of asking for a final result. The listener is
        // removed afterwards, so events that arrive later are not delivered.
        asr.send(SpeechConstant.ASR_CANCEL, null, null, 0, 0);
        asr.unregisterListener(eventListener);
    }
}
