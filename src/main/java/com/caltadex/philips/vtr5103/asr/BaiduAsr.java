/*
 * Keeps the realtime or file-transcription callback passed to each start call in public fields,
 * one per kind, replacing any earlier one; the constructor runs initBaidu.
 */
package com.caltadex.philips.vtr5103.asr;

public class BaiduAsr {
    public RecognitionCallback recognitionCallback;
    public AudioRecognitionCallback audioRecognitionCallback;

    public BaiduAsr() {
        initBaidu();
    }


    public void initBaidu() {

    }
    public void startBaiduRealAsr(String lng, RecognitionCallback recognitionCallback){
        this.recognitionCallback=recognitionCallback;

    }
    public void startBaiduAudioAsr(String filePath,String lng,  AudioRecognitionCallback recognitionCallback){
        this.audioRecognitionCallback=recognitionCallback;
    }




    public void stopBaidu() {

    }

    public void closeBaidu() {

    }
}
