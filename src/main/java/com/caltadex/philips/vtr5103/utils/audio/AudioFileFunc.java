/*
 * Builds the paths of the current recording's files from the shared static AUDIO_NAME and the
 * folder fields of PlusConstant. AUDIO_NAME must be set before any getter is called; while it is
 * null, every path contains the text "null". The sync PCM and WAV paths share one base name, which
 * lets AudioRecordFunc.pcmToWav pair them.
 */
package com.caltadex.philips.vtr5103.utils.audio;

import com.caltadex.philips.vtr5103.utils.PlusConstant;

/**
 * 当前录音/同步文件的名字和路径。音频格式：16kHz 单声道 16 位 PCM。
 */
public class AudioFileFunc {

    /**
     * 本地文件名（不含扩展名），如 20240102_030405
     */
    public static String AUDIO_NAME;
    /**
     * 录音笔里的文件名，如 20240102030405
     */
    public static String MCU_NAME;

    /**
     * 实时录音解码出的 PCM 文件
     */
    public static String getRawFilePath() {
        return PlusConstant.mLocalAudioPath + "/" + AUDIO_NAME + ".pcm";
    }

    /**
     * 同步文件解码出的 PCM 文件
     */
    public static String getSyncRawFilePath() {
        return PlusConstant.mSyncAudioPath + "/" + AUDIO_NAME + ".pcm";
    }

    /**
     * 同步文件的 WAV 文件
     */
    public static String getSyncWavFilePath() {
        return PlusConstant.mSyncAudioPath + "/" + AUDIO_NAME + ".wav";
    }

    /**
     * 同步时保存的原始 opus 数据
     */
    public static String getOpusFilePath() {
        return PlusConstant.mOpusAudioPath + AUDIO_NAME + ".opus";
    }
}
