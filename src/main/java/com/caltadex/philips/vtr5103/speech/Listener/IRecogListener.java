package com.caltadex.philips.vtr5103.speech.Listener;

import com.caltadex.philips.vtr5103.speech.bean.RecogResult;

/**
 * 语音识别结果回调
 */

public interface IRecogListener {
    /**
     * 引擎准备完毕。
     */
    void onAsrReady();

    /**
     * 检测到用户的已经开始说话
     */
    void onAsrBegin();

    /**
     * 检测到用户的已经停止说话
     */
    void onAsrEnd();


    /**
     * 临时识别结果
     *
     * @param results 识别结果
     * @param recogResult json格式的识别结果，里面含有一些额外数据
     */
    void onAsrPartialResult(String results, RecogResult recogResult);

    /**
     * 识别错误
     *
     * @param errorCode    错误码
     * @param subErrorCode 子错误码
     * @param descMessage  错误消息
     * @param resultJson   识别结果，json格式，可以为空
     */
    void onAsrFinishError(int errorCode, int subErrorCode, String descMessage, String resultJson, RecogResult recogResult);

    /**
     * 语音识别结束，最终结果
     */
    void onAsrFinalResult(String results, RecogResult recogResult);

    /**
     * 语音识别结束，最终结果
     */
    void onAsrFinish(RecogResult recogResult);

    /**
     * 长语音识别结束
     */
    void onAsrLongFinish();

    /**
     * 当有音频数据发回
     */
    void onAsrAudio(byte[] data, int offset, int length);

    /**
     * 可以disable/enable按钮
     */
    void onAsrExit();

    /**
     * These four have no description. Implementers must still supply them because the interface
     * has no default bodies.
     */
    void onAsrOnlineNluResult(String results);

    void onOfflineLoaded();

    void onOfflineUnLoaded();

    /**
     * Two volume figures are passed. Only the parameter names hint at their scale.
     */
    void onAsrVolume(int volumePercent, int volume);
}
