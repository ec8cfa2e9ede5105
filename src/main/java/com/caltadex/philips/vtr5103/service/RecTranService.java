/*
 * Runs as a foreground service that turns EventBus RecTranEvent commands into calls on the
 * AsrManager singleton, and turns the recognizer's callbacks back into RecTranEvent messages.
 * onCreate registers with EventBus and posts the ongoing notification, and onDestroy cancels it
 * and unregisters, so events are handled only between those two calls. Live transcription is
 * started, fed audio chunks and stopped through three separate statuses. File transcription is a
 * single request that reports upload and recognition progress. Both callback objects are fields
 * handed to AsrManager, so results come back as events with BACK_ statuses rather than as return
 * values.
 */
package com.caltadex.philips.vtr5103.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.quavador.AIError;
import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.asr.AsrManager;
import com.caltadex.philips.vtr5103.asr.AudioRecognitionCallback;
import com.caltadex.philips.vtr5103.asr.RealRecognitionCallback;
import com.caltadex.philips.vtr5103.bean.Event;
import com.caltadex.philips.vtr5103.bean.Lyrics;
import com.caltadex.philips.vtr5103.bean.RecorderActions;
import com.caltadex.philips.vtr5103.utils.Logger;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 实时转写
 */
public class RecTranService extends Service {

    String TAG = "RecTranService";
    private NotificationCompat.Builder mBuilder;
    private Notification notification;
    private NotificationManager nm;
    /**
     * The same id is used for startForeground, notify and cancel, so changing it in one place only
     * would leave a stale notification behind.
     */
    private int notificationId = 5102;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here lets recordStatus receive events as soon as the service exists; it must
        // stay paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        Logger.error(TAG, "onCreate: 转写服务");
        // nm is null on a fresh instance, so this branch runs once per creation and puts the
        // service in the foreground straight away.
        if (nm == null) {
            Logger.error(TAG, "onStartCommand: 通知栏");
            nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            showProgressNotify();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns Service's default start mode; the work is driven by events, not by intent
        // extras.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 通知栏进度
     */
    public void showProgressNotify() {
        Log.i("down", "showProgressNotify:");
        // On API 26 and above a notification needs a channel, and channel id "1" must match the id
        // given to the builder and to setChannelId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //8.0以上需要特殊处理,安卓8.0特性
            NotificationChannel channel = new NotificationChannel(
                    "1",
                    "channelname",
                    NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
        }
        mBuilder = new NotificationCompat.Builder(this, "1");
        mBuilder.setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getString(R.string.app_running))
                .setTicker("")
                .setWhen(System.currentTimeMillis())
                .setPriority(8)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setChannelId("1")
                .setSmallIcon(R.mipmap.icon_app2);
        Notification notification = mBuilder.build();
        // The flags are set on the built notification so that it cannot be cleared and is marked
        // as belonging to a foreground service.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        // startForeground already shows the notification under notificationId, so the later notify
        // with the same id replaces it rather than adding a second one.
        startForeground(notificationId, notification);
        boolean rslt = NotificationManagerCompat.from(this).areNotificationsEnabled();
        Log.e(TAG, "showProgressNotify: ===" + rslt);
        nm.notify(notificationId, notification);
    }

    /**
     * Runs on the main thread, so each AsrManager call below is made from the UI thread whichever
     * thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recordStatus(final Event.RecTranEvent event) {
        Log.i(TAG, "recordStatus--> " + event.status);
        switch (event.status) {
            case START_RECORD_TRANING:
                AsrManager.getInstance().startSibichiRealAsr(true, realRecognitionCallback);
                break;
            case START_RECORD_FEED_DATA:
                // For this status event.data must be non-null; its full length is passed, so each
                // event carries exactly one audio chunk.
                AsrManager.getInstance().upSibichiFeed(event.data, event.data.length);
                break;
            case STOP_RECORD_TRANING:
                AsrManager.getInstance().stopSibichiRealAsr();
                break;
            case START_AUDIO_TXT:
                int pNum = event.pNum;
                String tranFile = event.tranFile;
                // Only lang 0 starts file recognition; any other value returns without a call, so
                // no BACK_ reply follows.
                if (event.lang == 0) {
                    // 选择语言
                    AsrManager.getInstance().startSibichiAudioAsr(pNum, tranFile, audioRecognitionCallback);
                }
                break;
        }
    }

    /**
     * Partial text is sent as BACK_REC_TEMPRESULT and the complete text as BACK_REC_LASTRESULT.
     */
    RealRecognitionCallback realRecognitionCallback = new RealRecognitionCallback() {
        @Override
        public void recognitionTemResult(String tempContent) {
            Event.sendMsg(new Event.RecTranEvent(RecorderActions.BACK_REC_TEMPRESULT, tempContent));
        }

        @Override
        public void recognitionAllResult(String allContent) {
            Event.sendMsg(new Event.RecTranEvent(RecorderActions.BACK_REC_LASTRESULT, allContent));
        }

        @Override
        public void recognitionStart() {
            Log.e(TAG, "recognitionStart--> ");
            Event.sendMsg(new Event.RecTranEvent(RecorderActions.BACK_REC_START_FEED));
        }

        @Override
        public void recognitionEnd() {
            Log.e(TAG, "recognitionEnd--> ");
        }

        @Override
        public void recognitionError(AIError error) {
            // Both error overloads report BACK_REC_ERROR; this one attaches the error's text,
            // while the other sends none.
            Event.sendMsg(new Event.RecTranEvent(RecorderActions.BACK_REC_ERROR, error.toString()));
        }

        @Override
        public void recognitionError() {
            Event.sendMsg(new Event.RecTranEvent(RecorderActions.BACK_REC_ERROR));
        }
    };
    /**
     * Upload and recognition progress go out under separate statuses, and start and end send no
     * event.
     */
    AudioRecognitionCallback audioRecognitionCallback = new AudioRecognitionCallback() {
        @Override
        public void recognitionStart() {
        }

        @Override
        public void recognitionProcess(int process) {
            Event.sendMsg(new Event.RecTranEvent(RecorderActions.BACK_START_AUDIO_TXT_PROGRESS, process));
        }

        @Override
        public void uploadFileProcess(int process) {
            Event.sendMsg(new Event.RecTranEvent(RecorderActions.BACK_UPLOAD_AUDIO_FILE_PROGRESS, process));
        }

        @Override
        public void recognitionEnd() {
        }

        @Override
        public void recognitionResult(String allContent, ArrayList<Lyrics> allData) {
            // Only the Lyrics list is forwarded; the joined allContent string is dropped.
            Event.sendMsg(new Event.RecTranEvent(RecorderActions.BACK_AUDIO_LASTRESULT, allData));
        }

        @Override
        public void recognitionError(AIError error) {
            Event.sendMsg(new Event.RecTranEvent(RecorderActions.BACK_AUDIO_ERROR, error.toString()));
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: recTranService");
        if (nm != null) {
            nm.cancel(notificationId);
        }
        // Without this, EventBus would keep a reference to the destroyed service and keep
        // delivering events to it.
        EventBus.getDefault().unregister(this);
    }
}
