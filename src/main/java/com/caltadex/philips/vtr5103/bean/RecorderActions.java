/*
 * Lists the commands and replies used for recording, live transcription and audio-file
 * transcription. RecTranEvent carries one of these values as its status so that receivers can tell
 * events apart.
 */
package com.caltadex.philips.vtr5103.bean;

public enum RecorderActions {
    START_RECORD_TRANING,
    PAUSE_RECORD_TRANING,
    RESUME_RECORD_TRANING,
    STOP_RECORD_TRANING,
    START_RECORD_FEED_DATA,
    //开始录音：16000
    START_RECORD_16K,
    //开始录音：96000
    START_RECORD_96K,
    //开始实时录音：16000
    START_RECORD_REALTIME_16K,
    //结束录音：16
    STOP_RECORD_16K,
    //反馈录音开始：16
    BACK_REC_START_FEED,
    //反馈录音错误信息
    BACK_REC_ERROR,
    //返回录音实时翻译结果：16
    BACK_REC_TEMPRESULT,
    //返回录音最终翻译结果：16
    BACK_REC_LASTRESULT,

    //开始音频翻译
    START_AUDIO_TXT,
    //返回音频翻译结果
    BACK_AUDIO_LASTRESULT,
    //返回开始音频翻译进度
    BACK_START_AUDIO_TXT_PROGRESS,
    //返回上传音频文件进度
    BACK_UPLOAD_AUDIO_FILE_PROGRESS,
    //返回音频错误信息
    BACK_AUDIO_ERROR,
    //保存音频文字
    SAVE_AUDIO_TXT
}
