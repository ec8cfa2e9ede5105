package com.caltadex.philips.vtr5103.asr;

import android.util.Log;

public class AsrManager {
    public static AsrManager asrManager;
    public SibichiAsr sibichiAsr=new SibichiAsr();
    public BaiduAsr baiduAsr = new BaiduAsr();
    public int people;
    public String lng;

    /**
     * Built on first call. After closeSibichiRealAsr destroys its engines and clears it, the next
     * call builds a new manager, and with it a new SibichiAsr that initialises both engines again.
     */
    public static AsrManager getInstance() {
        if (asrManager == null) {
            asrManager = new AsrManager();
        }
        return asrManager;
    }

    public void initSibichi(){
        sibichiAsr.initSibichi();
    }
    public void startSibichiRealAsr(boolean feed, RealRecognitionCallback recognitionCallback) {
        sibichiAsr.startRealSibichi(feed,recognitionCallback);
    }
    public void upSibichiFeed(byte []data,int len) {
        sibichiAsr.upFeedData(data, len);
    }
    public void stopSibichiRealAsr(){
        sibichiAsr.stopRealSibichi();
    }
    public void closeSibichiRealAsr(){
        Log.e("closeRealAsr", "closeRealAsr: " );
        // The engines of this manager are destroyed before the shared reference is dropped.
        sibichiAsr.closeSibichi();
        asrManager=null;
    }
    /**
     * A peopleNumber of 1 or less is sent to the engine as 0, which gives output without speaker
     * labels.
     */
    public void startSibichiAudioAsr(int peopleNumber, String filePath, AudioRecognitionCallback recognitionCallback) {
        sibichiAsr.startAudioTrans(peopleNumber, filePath, recognitionCallback);
    }
    public void stopSibichiAudioAsr(){
        sibichiAsr.stopAudioTrans();
    }
    public void setPeople(int people) {

    }

    public void startJwdAsr() {

    }


    public void stopJwdAsr() {

    }


    public void startBaiduRealAsr(String lng, RecognitionCallback recognitionCallback) {
        baiduAsr.startBaiduRealAsr(lng, recognitionCallback);
    }

    public void startBaiduAudioAsr(String filePath,String lng, AudioRecognitionCallback recognitionCallback) {
        baiduAsr.startBaiduAudioAsr(filePath,lng, recognitionCallback);
    }

    public void stopBaiduAsr(){

    }



}
