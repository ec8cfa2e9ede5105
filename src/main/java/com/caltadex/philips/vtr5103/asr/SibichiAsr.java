/*
 * Runs speech recognition through two cloud engines: a realtime engine that streams audio and
 * reports interim and final text, and a file engine that transcribes a recorded file into timed
 * rows. Realtime use is startRealSibichi, then upFeedData when feeding is on, then
 * stopRealSibichi. A file transcription is a chain of listener callbacks: upload, create task,
 * poll progress until 100, then fetch and parse the result. Both paths report through the callback
 * stored by the last matching start call, and closeSibichi destroys both engines.
 */
package com.caltadex.philips.vtr5103.asr;

import android.text.TextUtils;
import android.util.Log;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.export.config.AICloudLASRConfig;
import com.quavador.export.engines2.AICloudLASREngine;
import com.quavador.export.engines2.AICloudLASRRealtimeEngine;
import com.quavador.export.intent.AICloudLASRRealtimeIntent;
import com.quavador.export.listeners.AILASRListener;
import com.quavador.export.listeners.AILASRRealtimeListener;
import com.caltadex.philips.vtr5103.MyApplication;
import com.caltadex.philips.vtr5103.bean.Lyrics;
import com.caltadex.philips.vtr5103.utils.Logger;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SibichiAsr {
    public String TAG = SibichiAsr.class.getSimpleName();
    private AICloudLASREngine mAICloudLASREngine;
    private AICloudLASRRealtimeEngine mEngine;
    private RealRecognitionCallback realRecognitionCallback;
    private AudioRecognitionCallback audioRecognitionCallback;
    private AICloudLASRConfig.AudioParam audioParam;
    private String audioId;
    private String taskId;
    /**
     * Set by startAudioTrans; onUploadFileResult turns 0 or 1 into 0 before sending it as the
     * task's speaker count.
     */
    private int speaker=1;//人数(音频转写有效)
    /**
     * Kept across results and not reset per task, starting at -1 so no speaker number matches it
     * on the first labelled segment.
     */
    private int lastSpeaker=-1;//上一句的讲话人(音频转写有效)
    /**
     * Receives realtime engine events; results of type 0 are JSON text dispatched on their errno,
     * other types are only logged.
     */
    private AILASRRealtimeListener ailasrRealtimeListener = new AILASRRealtimeListener() {
        @Override
        public void onInit(int i) {
            String ret = "";
            // A non-zero init code triggers an auth call with the stored value when one is stored;
            // the listener does not retry init itself.
            if (i == 0) {
                ret = "初始化成功";
            } else {
                ret = "初始化失败!code:" + i;
                String authMac =SharedPreferencesUtils.getAuthMac();
                if (!TextUtils.isEmpty(authMac)){
                    MyApplication.getInstance().auth(authMac);
                }
            }
            Logger.error(TAG, "onInit--> " + ret);
        }

        @Override
        public void onError(AIError aiError) {
            Logger.error(TAG, "onError: " + aiError.toString());
            if (realRecognitionCallback!=null){
                realRecognitionCallback.recognitionError(aiError);
            }
        }

        @Override
        public void onResults(AIResult aiResult) {
            if (aiResult.getResultType() == 0) {
                String resultObject = (String) aiResult.getResultObject();
                try {
                    JSONObject result = new JSONObject(resultObject);
                    // getInt throws when errno is missing, which lands in the catch and is
                    // reported through the no-argument recognitionError.
                    int errno = result.getInt("errno");
                    if (errno == 7) { //开始说话
                        if (realRecognitionCallback!=null) {
                            realRecognitionCallback.recognitionStart();
                        }
                    } else if (errno == 8) { //实时结果
                        JSONObject data = result.getJSONObject("data");
                        String tempText = data.getString("var");
                        // Empty interim or final text is dropped rather than forwarded.
                        if (!TextUtils.isEmpty(tempText)){
                            realRecognitionCallback.recognitionTemResult(tempText);
                        }
                    } else if (errno == 0) { //最终结果
                        Log.i(TAG, "onResults--> 0000:" + resultObject);
                        JSONObject data = result.getJSONObject("data");
                        String allText = data.getString("onebest");
                        if (!TextUtils.isEmpty(allText)) {
                            realRecognitionCallback.recognitionAllResult(allText);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error(TAG, "onResults: 解析异常" + e.getLocalizedMessage());
                    realRecognitionCallback.recognitionError();
                }
            } else {
                Logger.error(TAG, "onResults: 识别结果出错" + aiResult.getResultType());
            }
        }

        @Override
        public void onResultDataReceived(byte[] bytes, int i) {

        }

        @Override
        public void onReadyForSpeech() {

        }

        @Override
        public void onRawDataReceived(byte[] bytes, int i) {
            Logger.error(TAG, "onRawDataReceived--> ");
        }
    };
    /**
     * Each callback here starts the next engine request, so one uploadAudioFile call drives
     * upload, task creation, progress polling and result fetching in turn.
     */
    private AILASRListener ailasrListener = new AILASRListener() {
        @Override
        public void onInit(int errorCode, String recordId) {
            if (errorCode == 0) {
                Logger.error(TAG, "onInit--> 音频转写初始化成功");
            } else {
                Logger.error(TAG, "onInit--> 音频转写初始化失败");
                String authMac =SharedPreferencesUtils.getAuthMac();
                if (!TextUtils.isEmpty(authMac)){
                    MyApplication.getInstance().auth(authMac);
                }
            }
        }

        @Override
        public void onUploadFileProcess(String audioFilePath, int process) {
            if (audioRecognitionCallback != null) {
                audioRecognitionCallback.uploadFileProcess(process);
            }
        }

        @Override
        public void onUploadFileResult(String audioFilePath, String audioId, AIError aiError) {
            // An error with a stored callback ends the chain here, so no task is created.
            if (aiError != null && audioRecognitionCallback != null) {
                audioRecognitionCallback.recognitionError(aiError);
                return;
            }
            SibichiAsr.this.audioId = audioId;
            Logger.error(TAG, "onUploadFileResult--> audioFilePath:" + audioFilePath + ";audioId:" + audioId + ";error:" + aiError);
            // The task is described by the wav audio parameter and the file's size in bytes, read
            // from the path the engine reports.
            AICloudLASRConfig.TaskParam taskParam = new AICloudLASRConfig.TaskParam(audioParam, (int) new File(audioFilePath).length());
            // 0 and 1 both become 0, e.g. peopleNumber 1 sends speaker count 0 while 2 sends 2; a
            // result whose request reports 0 is later parsed without speaker labels.
            if (speaker <=1){
                speaker = 0;
            }
            taskParam.setSpeakerNumber(speaker);
            // The task is created only while a callback is stored to receive its outcome.
            if (audioRecognitionCallback != null) {
                mAICloudLASREngine.createTaskWithAudioId(audioId, taskParam);
            }

        }

        @Override
        public void onTaskCreate(String audioId, String taskId, AIError aiError) {
            if (aiError != null && audioRecognitionCallback != null) {
                audioRecognitionCallback.recognitionError(aiError);
                return;
            }
            SibichiAsr.this.taskId = taskId;
            Logger.error(TAG, "onTaskCreate--> audioId:" + audioId + ";taskId:" + taskId + ";error:" + aiError);
            if (audioRecognitionCallback != null) {
                mAICloudLASREngine.queryTaskProcess(taskId);
            }

        }

        @Override
        public void onTaskProcess(String taskId, int process, AIError aiError) {
            if (aiError != null && audioRecognitionCallback != null) {
                audioRecognitionCallback.recognitionError(aiError);
                return;
            }
            Logger.info(TAG, "onTaskProcess--> process:" + process);
            audioRecognitionCallback.recognitionProcess(process);
            // Each progress below 100 queries again, so updates arrive one per round trip until
            // 100, when the finished result is fetched instead.
            if (process != 100) {
                mAICloudLASREngine.queryTaskProcess(taskId);
            } else {
                mAICloudLASREngine.queryTaskResult(taskId);
            }
        }

        @Override
        public void onTaskResult(String taskId, String results, AIError aiError) {
            if (aiError != null) {
                audioRecognitionCallback.recognitionError(aiError);
                return;
            }
            Logger.error(TAG, "onTaskResult--> results:" + results);
            // strBuf collects every segment's text run together with no separator as the full
            // transcript; entryBuf holds the text of the row currently being built.
            StringBuffer strBuf = new StringBuffer();
            StringBuffer entryBuf = new StringBuffer();
            try {
                // Starting lastEd at -3000 makes the first gap at least 3000 ms for any bg of 0 or
                // more, e.g. bg 0 gives 0 - (-3000) = 3000, so the first segment opens a new row.
                long lastEd=-3000;
                double lastStartTime=.0;
                JSONObject json = new JSONObject(results);
                ArrayList<Lyrics> lyricsList = new ArrayList<>();
                JSONArray result = json.optJSONArray("result");
                JSONObject request = json.getJSONObject("request");
                // This local shadows the speaker field: the labelling mode comes from
                // request.speaker_number in the result, not from the value sent.
                int speaker = request.getInt("speaker_number");
                // A result without speech may carry no "result" array: it gives no rows.
                for (int i = 0; result != null && i < result.length(); i++) {
                    JSONObject segment = result.getJSONObject(i);
                    // bg and ed are offsets in milliseconds; optLong gives 0 when a key is
                    // missing.
                    long bgMs = segment.optLong("bg");
                    long edMs = segment.optLong("ed");
                    int speakerIndex = segment.optInt("speaker");
                    // Adding 1 makes speaker index 0 appear as 讲话人1.
                    int speakerNo =speakerIndex+1;
                    double bgTime  = segment.optLong("bg")/1000.0;
                    double endTime  = segment.optLong("ed")/1000.0;
                    // A fixed '.' separator, so Double.valueOf reads the text in any device locale.
                    DecimalFormat df = new DecimalFormat(".0", new DecimalFormatSymbols(Locale.US));
                    String oneBest = segment.optString("onebest");
                    // Seconds are rounded to one decimal through text, e.g. bg 12340 gives 12.34,
                    // formatted "12.3", read back as 12.3; below one second the pattern has no
                    // integer digit, so 400 gives ".4", which Double.valueOf still reads as 0.4.
                    double startTime = Double.valueOf(df.format(bgTime));
                    double endSec = Double.valueOf(df.format(endTime));

                    if (speaker==0){
                        // 与上一句间隔不足3秒时合并为一句
                        if(bgMs-lastEd>=3000){
                            entryBuf=new StringBuffer();
                            entryBuf.append(oneBest);
                            lyricsList.add(new Lyrics(entryBuf.toString(),startTime,endSec,""));

                        }else{
                            entryBuf.append(oneBest);
                            // A merged row keeps the start of the row it extends and takes the new
                            // end, e.g. segments 0–2000 and 4000–6000 ms (gap 2000) become one row
                            // from 0.0 to 6.0 s.
                            Lyrics mlyrics= new Lyrics(entryBuf.toString(),lastStartTime,endSec,"");
                            lyricsList.set(lyricsList.size()-1,mlyrics);
                            // Carrying the old start forward keeps a chain of merges anchored to
                            // the first merged segment's start.
                            startTime=lastStartTime;
                        }
                        strBuf.append(oneBest);
                    }else{
                        // With labels, a segment by the same speaker extends the last row; this
                        // first test covers gaps under 3000 ms.
                        if(bgMs-lastEd<3000&&lastSpeaker==speakerNo){
                            entryBuf.append(oneBest);
                            Lyrics lyrics = new Lyrics(entryBuf.toString(), lastStartTime,endSec,"讲话人"+speakerNo);
                            lyricsList.set(lyricsList.size() - 1, lyrics);
                            startTime=lastStartTime;
                        } else if(lastSpeaker==speakerNo&&lyricsList.size()>0){
                            entryBuf.append(oneBest);
                            Lyrics lyrics = new Lyrics(entryBuf.toString(), lastStartTime,endSec,"讲话人"+speakerNo);
                            lyricsList.set(lyricsList.size() - 1, lyrics);
                            startTime=lastStartTime;
                        } else {
                            entryBuf=new StringBuffer();
                            entryBuf.append(oneBest);
                            lyricsList.add(new Lyrics(entryBuf.toString(), startTime,endSec,"讲话人"+speakerNo));
                        }

                        strBuf.append(oneBest);
                        lastSpeaker=speakerNo;
                    }

                    // These carry the previous segment's end and row start into the next
                    // iteration's gap test and merge.
                    lastEd=edMs;
                    lastStartTime=startTime;

                }

                // The whole text and the rows are delivered together once every segment is
                // processed.
                audioRecognitionCallback.recognitionResult(strBuf.toString(), lyricsList);
            } catch (JSONException e) {
                // A result that cannot be parsed is reported as an error, so the caller stops
                // waiting.
                e.printStackTrace();
                audioRecognitionCallback.recognitionError(new AIError(-1, e.getMessage()));
            }

        }
    };
    /**
     * Construction initialises both engines, so a new instance is ready to start either path.
     */
    public SibichiAsr() {
        initSibichi();
    }

    public void initSibichi() {
        // Each call creates a new realtime engine and re-initialises the file engine with the same
        // listener, also rebuilding the wav audio parameter.
        mEngine = AICloudLASRRealtimeEngine.createInstance();
        mEngine.init(ailasrRealtimeListener);

        // The file engine is fetched with getInstance rather than created, unlike the realtime
        // engine; its init outcome arrives in AILASRListener.onInit.
        mAICloudLASREngine = AICloudLASREngine.getInstance();
        mAICloudLASREngine.init(MyApplication.getInstance(), "https://lasr.duiopen.com", ailasrListener);
        audioParam = new AICloudLASRConfig.AudioParam("wav");

    }

    /**
     * The callback is stored before starting, since the listener reads it for every realtime
     * event.
     */
    public void startRealSibichi(boolean feed, RealRecognitionCallback recognitionCallback) {
        this.realRecognitionCallback=recognitionCallback;
        Logger.error(TAG, "开始思必驰实时识别");
        AICloudLASRRealtimeIntent realtimeIntent = new AICloudLASRRealtimeIntent();
        realtimeIntent.setUseTxtSmooth(false);//输出结果是否需要去顺滑
        realtimeIntent.setUseTProcess(true);//输出结果是否文本后处理
        realtimeIntent.setUseSensitiveWdsNorm(false);
        realtimeIntent.setRes("lasr-cn-en");
        realtimeIntent.setForwardAddresses(null);
        realtimeIntent.setAudioType(AICloudLASRRealtimeIntent.PCM_ENCODE_TYPE.WAV);
        // When feed is true, the engine expects audio pushed through upFeedData.
        realtimeIntent.setUseCustomFeed(feed);
        realtimeIntent.setServer("wss://lasr.duiopen.com/live/ws2");
        // A missing engine is created and initialised before the session starts.
        if (mEngine!=null) {
            mEngine.start(realtimeIntent);
        }else{
            mEngine=AICloudLASRRealtimeEngine.createInstance();
            mEngine.init(ailasrRealtimeListener);
            mEngine.start(realtimeIntent);
        }


    }

    /**
     * Passes len bytes of buff to the running realtime session; without an engine the data is
     * dropped after a log line.
     */
    public void upFeedData(byte[] buff, int len) {
        if (mEngine!=null) {
            mEngine.feedData(buff, len);
        }else{
            Logger.error(TAG, "upFeedData: 未初始化" );
        }

    }

    public void stopRealSibichi() {
        if (mEngine!=null){
            // The session is cancelled before it is stopped; the engine object is kept, so a later
            // start reuses it.
            mEngine.cancel();
            mEngine.stop();
            Logger.error(TAG, "stopRealSibichi--> ");
        }
    }

    /**
     * Destroys both engines but leaves the fields set; AsrManager drops its whole instance
     * afterwards, so a later manager builds a new SibichiAsr.
     */
    public void closeSibichi() {
        mEngine.destroy();
        mAICloudLASREngine.destroy();
    }

    public void startAudioTrans(int peopleNumber, String filePath, AudioRecognitionCallback recognitionCallback) {
        Logger.error(TAG, "开始思必驰音频转写");
        // Speaker count and callback are stored before the upload because the upload, task and
        // result callbacks read them.
        this.speaker = peopleNumber;
        this.audioRecognitionCallback = recognitionCallback;
        if (mAICloudLASREngine != null) {
            mAICloudLASREngine.uploadAudioFile(filePath, audioParam);
        } else {
            Logger.error(TAG, "startAudioTrans: 重新初始化思必驰引擎"  );
            // initSibichi also replaces the realtime engine, not only the file engine.
            initSibichi();
            mAICloudLASREngine.uploadAudioFile(filePath, audioParam);
        }
    }

    /**
     * Cancels only the upload; nothing here touches a task already created or its polling.
     */
    public void stopAudioTrans() {
        if (mAICloudLASREngine != null) {
            mAICloudLASREngine.cancelUploadFile();
        }
    }


}
