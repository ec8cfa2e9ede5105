/*
 * Holds one shared SpeakManager that forwards speech requests to a GoogleSpeak instance. init
 * passes the context to that instance, and speak, stopSpeak and releaseSpeak each delegate to it.
 */
package com.caltadex.philips.vtr5103.google;

import android.content.Context;
import android.util.Log;

/**
 * TTS播放管理类
 */

public class SpeakManager {

    private static SpeakManager instance = null;

    private Context mContext;
    /**
     * Created along with the manager, so it exists before init passes it a context.
     */
    GoogleSpeak mTTS = new GoogleSpeak();

    /**
     * The first call creates the instance; later calls return that same one.
     */
    public static SpeakManager getInstance() {
        if (instance == null) {
            instance = new SpeakManager();
        }
        return instance;
    }

    public void init(Context context) {
        Log.e("TTS", "init:初始化播放 ");
        this.mContext = context;
        mTTS.init(context);
    }


    /**
     * 开始播放
     */
    public void speak(String text, int lanId, SpeakCallBack callBack) {

        Log.e("TTSManager", "speak: " + text + "====" + lanId);
        // callBack is passed on unchanged; GoogleSpeak decides when its methods fire.
        mTTS.speak(text, lanId, callBack);
    }

    public void stopSpeak() {
        mTTS.stop();

    }

    public void releaseSpeak() {
        mTTS.release();
    }

    public interface SpeakCallBack {
        void onStart();

        void onPlaying();

        void onStop(String errorMsg);
    }
}
