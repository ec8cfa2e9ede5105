/*
 * Turns text into speech by fetching audio from a remote service on a worker thread and playing it
 * with MediaPlayer from one fixed MP3 file. speak sends text of up to 200 characters in one
 * request. Longer text is split into pieces at the last punctuation mark in each 200-character
 * window, and the pieces are requested one after another while their decoded bytes are collected.
 * Worker threads report back through a Handler tied to the thread that built this object, and that
 * handler starts the next request or playback. init must run before speak, because speak reads
 * string resources from the stored Context. Callers hear about progress through onStart, onPlaying
 * and onStop.
 */
package com.caltadex.philips.vtr5103.google;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.manage.OkHttpManager;
import com.caltadex.philips.vtr5103.utils.Base64;
import com.caltadex.philips.vtr5103.utils.Tool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSpeak {

    private MediaPlayer mediaPlayer;
    private List<byte[]> bytesList;
    private List<String> msgList;
    /**
     * Every clip is written to the same play.mp3 in this directory, so one instance can only
     * handle one text at a time.
     */
    private String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VTR8062/audio";
    private String mp3FilePath = basePath + "/play.mp3";
    private Context mContext;
    private SpeakManager.SpeakCallBack mCallBack;
    /**
     * Index of the piece whose reply is awaited; each long speak call resets it to 0.
     */
    private int curPosition = 0;
    private String message;
    /**
     * Picks the handler path. True collects the pieces in bytesList and joins them after the last
     * reply; false means the reply has already written the file.
     */
    private boolean isLongTts = false;
    private boolean isStop = false;

    public GoogleSpeak() {
        if (mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
        };
        if (!new File(basePath).exists()){
            new File(basePath).mkdirs();
       }
    }

    /**
     * what 1 is a successful reply, 2 is a synthesis or parse failure and 3 is a transport
     * failure; GetTTSVoiceThread sends these codes.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1://有返回
                    // Each reply starts the next request, so pieces arrive one at a time in
                    // msgList order. After the last one, the collected bytes are joined and
                    // played. A reply that arrives after stop neither fetches nor plays.
                    if (isStop) break;
                    if (isLongTts) {
                        curPosition++;
                        Log.e(TAG, "curPosition = " + curPosition);
                        if (curPosition < msgList.size()) {
                            new GetTTSVoiceThread(handler, isLongTts, msgList.get(curPosition), lan).start();
                        } else {
                            Log.e(TAG, "开始播报数组文件");
                            playTTS(bytesList);
                        }
                    }else {
                        playTTS();
                    }
                    break;
                case 2:
                    // Nothing further is requested after this, so a long text stops at the first
                    // piece that fails.
                    if (mCallBack != null) mCallBack.onStop("tts is null");
                    Tool.showToast(mContext, "播放失败！");
                    break;
                case 3:

                    if (mCallBack != null) mCallBack.onStop("");
                    Tool.showToast(mContext, "网络不可用，请检查网络！");
                    break;
            }
        }
    };

    /**
     * Also recreates the player if release dropped it.
     */
    public void init(Context context){
        if (mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
        }
        mContext = context;
    }

    private String lan;
    private final String TAG = "GoogleSpeak";
    /**
     * 文字转语音播报
     * @param text 文字
     * @param lanId  语言id
     */
    public void speak(String text, int lanId, SpeakManager.SpeakCallBack callBack){
        mCallBack = callBack;
        message = text;
        isStop = false;
        // lanId indexes tran_lang_value directly, so it must be within that array's length.
        String[] lanArr = mContext.getResources().getStringArray(R.array.tran_lang_value);
        lan = lanArr[lanId];
        if (mCallBack != null) mCallBack.onStart();
        Log.e(TAG, "==============" + text.length());
        if (text.length() > 200){
            bytesList = new ArrayList<>();
            msgList = new ArrayList<>();
            // The long path appends pieces to play.mp3, so an existing file is emptied first. If
            // no file exists, the later append creates it.
            File file = new File(mp3FilePath);
            if (file.exists()){
                file.delete();
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Each pass takes the first 200 characters and cuts before the last of these marks: ，
            // 。 , . ？ ?. Example: with 450 characters and a full stop at index 150 of the window,
            // characters 0 to 149 become a piece and the stop itself is dropped. The remaining 299
            // characters go round again, and once 200 or fewer are left they become the final
            // piece.
            while (true){
                String text1 = message.substring(0, 200);
                // Starting from 0 instead of -1 means that finding no mark leaves index1 at 0. A
                // mark at position 0 also counts as none, so both cases take the hard cut below.
                int index1 = text1.lastIndexOf("，");if (index1 == -1 )index1 = 0;
                int index2 = text1.lastIndexOf("。");
                int index3 = text1.lastIndexOf(",");
                int index4 = text1.lastIndexOf(".");
                int index5 = text1.lastIndexOf("？");
                int index6 = text1.lastIndexOf("?");
                if (index1 < index2) index1 = index2;
                if (index1 < index3) index1 = index3;
                if (index1 < index4) index1 = index4;
                if (index1 < index5) index1 = index5;
                if (index1 < index6) index1 = index6;
                if (index1 > 0){
                    String str = text1.substring(0, index1);
                    msgList.add(str);
                    Log.e(TAG, "speak: 分段1====="+str);
                    message = message.substring(index1+1);
                    if (message.length() > 200) continue;
                    Log.e(TAG, "speak: 分段结束1===="+message);
                    msgList.add(message);
                }else {
                    // With no usable mark the window is cut at exactly 200 characters, so a word
                    // can be split across two pieces.
                    msgList.add(text1);
                    Log.e(TAG, "speak: 分段2==="+text1);
                    message = message.substring(200);
                    if (message.length() > 200) continue;
                    Log.e(TAG, "speak: 分段结束2===" + message);
                    msgList.add(message);
                }
                break;
            }
            // Only the first request starts here; the handler starts each later one when the
            // previous reply arrives.
            curPosition = 0;
            isLongTts = true;
            new GetTTSVoiceThread(handler, isLongTts, msgList.get(0), lan).start();
        }else {
            isLongTts = false;
            new GetTTSVoiceThread(handler, isLongTts, message, lan).start();
        }
    }

    /**
     * 停止播放语音
     */
    public void stop(){
        // Requests already sent keep running. The flag only makes the handler ignore their
        // replies.
        isStop = true;
        if (mCallBack != null) mCallBack.onStop("");
        if (mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }
    }

    /**
     * 释放对象
     */
    public void release(){
        // speak still works after this, because playTTS recreates the player when it is null.
        if (mediaPlayer != null){
            if (mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void playTTS(){
        try {
            if (mediaPlayer == null){
                mediaPlayer = new MediaPlayer();
            }
            // reset returns the player to idle so that a new data source can be set, whether it
            // last played, stopped or failed.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(mp3FilePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mCallBack != null){
                        mCallBack.onStop("end");
                    }
                }
            });
            if (mCallBack != null) mCallBack.onPlaying();
        } catch (IOException e) {
            e.printStackTrace();
            if (mCallBack != null) mCallBack.onStop("error");
        }
    }

    private void playTTS(List<byte[]> list){
        FileOutputStream fos = null;
        try {
            // Opens in append mode, so the pieces land after whatever the file holds; speak
            // empties an existing file when a long text begins.
            fos = new FileOutputStream(mp3FilePath, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (mCallBack != null) mCallBack.onStop("error");
            return;
        }
        // Pieces are written in list order, which matches the text order because each request
        // waits for the previous reply. A failed write is logged and the remaining pieces are
        // still written.
        for (byte[] bs : list) {
            try {
                fos.write(bs);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "playTTS: 长语音合成完成" );
        playTTS();
    }

    private class GetTTSVoiceThread extends Thread{

        private String text;
        private Handler mHandler;
        private boolean isLongVoice;
        private String lang;

        public GetTTSVoiceThread(Handler handler, boolean isLong, String text, String lang) {
            mHandler = handler;
            this.text = text;
            this.lang = lang;
            this.isLongVoice = isLong;
        }

        @Override
        public void run() {
            // Results go back through the outer handler, so the player and callback are touched
            // only on the handler's thread.
            GoogleVoiceControl.googleTtsControl(lang, text, new OkHttpManager.HttpCallBack() {

                @Override
                public void onSuccess(Response response) {
                    FileOutputStream fos = null;
                    try {
                        String body = response.body().string();
                        JSONObject object = new JSONObject(body);
                        // Code 0 means Msg holds Base64 audio, and optInt also returns 0 when the
                        // field is missing. Any other code, or a body that fails to parse, sends
                        // message 2.
                        int code = object.optInt("Code");
                        switch (code){
                            case 0:
                                String data64 = object.optString("Msg");
                                byte[] b = Base64.decode(data64);
                                // Long mode only collects the bytes, and the handler writes them
                                // all after the last piece. Short mode writes the file now and
                                // replaces any earlier content.
                                if (isLongVoice) {
                                    bytesList.add(b);
                                }else {
                                    fos = new FileOutputStream(mp3FilePath);
                                    fos.write(b);
                                    fos.close();
                                }
                                handler.sendEmptyMessage(1);
                                break;
                            default:
                                Log.e(TAG, "onSuccess: 合成出错" + code);
                                handler.sendEmptyMessage(2);
                                break;
                        }
                    } catch (JSONException | IOException e) {
                        Log.e(TAG, "onSuccess: 合成异常" + e.getLocalizedMessage());
                        e.printStackTrace();
                        handler.sendEmptyMessage(2);
                    }finally {
                        try {
                            if (fos != null) fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "onFailure: 合成异常" + e.getLocalizedMessage());
                    // Message 3 makes the handler report that the network is unavailable.
                    handler.sendEmptyMessage(3);
                }
            });
        }
    }

}
