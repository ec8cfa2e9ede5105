/*
 * Finishes a recording in three steps: FTools turns a PCM file into a WAV file, the current city
 * is stored against the WAV name, and WRITE_FILE_END is broadcast. The live path takes explicit
 * paths and writes to audioInfo.txt. The sync path derives both paths from AudioFileFunc, so
 * AUDIO_NAME must already be set, and writes to syncInfo.txt. In both, the broadcast is sent only
 * after pcmToWav returns.
 */
package com.caltadex.philips.vtr5103.utils.audio;

import android.content.Intent;
import android.text.TextUtils;

import com.caltadex.philips.vtr5103.MyApplication;
import com.caltadex.philips.vtr5103.utils.FileUtils;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.surlen.opusdemo.opusjni.FTools;

import java.io.File;

/**
 * PCM 转 WAV（16kHz 单声道 16 位，由 FTools 加文件头），PCM 文件保留。
 * 写完后记下录音地点，并发送 WRITE_FILE_END 广播通知文件列表刷新。
 */
public class AudioRecordFunc {

    private static AudioRecordFunc mInstance;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized AudioRecordFunc getInstance() {
        if (mInstance == null) {
            mInstance = new AudioRecordFunc();
        }
        return mInstance;
    }

    /**
     * 实时录音结束：本地录音的 PCM 转 WAV
     */
    public void pcmAudioToWav(String pcmPath, String wavPath) {
        FTools.getInstance().pcmToWav(pcmPath, wavPath);
        writeCity(PlusConstant.LOCAL_OTG_PATH + "/audioInfo.txt", wavPath);
        sendWriteEnd();
    }

    /**
     * 同步结束：同步文件的 PCM 转 WAV
     */
    public void pcmToWav() {
        String wavPath = AudioFileFunc.getSyncWavFilePath();
        FTools.getInstance().pcmToWav(AudioFileFunc.getSyncRawFilePath(), wavPath);
        writeCity(PlusConstant.LOCAL_OTG_PATH + "/syncInfo.txt", wavPath);
        sendWriteEnd();
    }

    /**
     * 文件名=定位城市，文件列表从这里读录音地点
     */
    private void writeCity(String infoPath, String wavPath) {
        // When no city is known, nothing is written and the file gets no location entry.
        if (!TextUtils.isEmpty(PlusConstant.city)) {
            FileUtils.writeCityInfo(infoPath, new File(wavPath).getName(), PlusConstant.city);
        }
    }

    private void sendWriteEnd() {
        // Only receivers registered for this exact action string get the refresh signal.
        MyApplication.getInstance().sendBroadcast(new Intent("com.caltadex.philips.vtr5103.WRITE_FILE_END"));
    }
}
