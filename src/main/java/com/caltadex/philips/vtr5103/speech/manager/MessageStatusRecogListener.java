/*
 * Turns speech-recognition callbacks into Handler messages, using delayed messages as timeouts
 * that the handler's owner reacts to. The isTran flag picks between two modes. When it is false,
 * codes 5 (60 s) and 1 (5 s) are scheduled messages that speech events cancel and reschedule. When
 * it is true, code 1005 is scheduled 5 s after speech begins and cancelled by results. Text
 * results travel as a String obj under 1001 (partial) and 1002 (final). Errors use code 4 with the
 * sub error code, and raw audio uses 1006 with a Bundle.
 */
package com.caltadex.philips.vtr5103.speech.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.caltadex.philips.vtr5103.speech.Listener.IRecogListener;
import com.caltadex.philips.vtr5103.speech.bean.RecogResult;
import com.caltadex.philips.vtr5103.utils.Logger;

/**
 * 识别回调，把识别状态转成Handler消息。
 */

public class MessageStatusRecogListener  implements IRecogListener {

    private static final String TAG = "SpeechManager";
    private Handler handler;
    /**
     * Fixed at construction; decides which message codes every callback schedules or cancels.
     */
    private boolean isTran;

    public MessageStatusRecogListener(Handler handler, boolean isTran) {
        this.handler = handler;
        this.isTran = isTran;
    }

    /**
     * 引擎就绪，可以开始说话
     */
    @Override
    public void onAsrReady() {
        Logger.error(TAG, "引擎就绪");
        // Removing 1, 4 and 5 before scheduling 5 leaves only one pending 60 s message, even if
        // the engine becomes ready repeatedly.
        if (!isTran) {
            handler.removeMessages(1);
            handler.removeMessages(4);
            handler.removeMessages(5);
            handler.sendEmptyMessageDelayed(5, 60000L);
        } else {
            // Posts 1007 at once with no timeout.
            handler.sendEmptyMessage(1007);
        }
    }

    /**
     * 检测到用户说话
     */
    @Override
    public void onAsrBegin() {
        Logger.error(TAG, "检测到用户说话");
        // Cancels in both modes the 5 s message left by onAsrFinish or onAsrExit, since speech has
        // started again.
        handler.removeMessages(1);
        if (!isTran) {
            handler.removeMessages(5);
            handler.sendEmptyMessageDelayed(5, 60000L);
        } else {
            handler.removeMessages(1005);
            // 1005 fires 5000 ms later unless a partial or final result removes it first.
            handler.sendEmptyMessageDelayed(1005, 5000);
        }
    }

    /**
     * 检测到用户说话结束
     */
    @Override
    public void onAsrEnd() {
        Logger.error(TAG, "检测到用户说话结束");
    }

    @Override
    public void onAsrPartialResult(String partResult, RecogResult recogResult) {
        Logger.error(TAG, "onAsrPartialResult: " + partResult);
        // Results only cancel pending timeouts; scheduling them again is left to onAsrReady,
        // onAsrBegin and onAsrFinish.
        if (!isTran) {
            handler.removeMessages(5);
            handler.removeMessages(1);
        } else {
            handler.removeMessages(1005);
        }
        sendMessage(partResult, 1001);
    }

    @Override
    public void onAsrFinalResult(String result, RecogResult recogResult) {
        Logger.error(TAG, "onAsrFinalResult:最终 " + result);
        if (!isTran) {
            handler.removeMessages(5);
            handler.removeMessages(1);
        } else {
            handler.removeMessages(1005);
        }
        // Drops any final result still queued and unhandled, so the handler sees only the newest.
        handler.removeMessages(1002);
        // Calls equals on result, so a null result throws; the literal "I." is never forwarded.
        if (!result.equals("I.")) {
            sendMessage(result, 1002);
        }
    }

    @Override
    public void onAsrOnlineNluResult(String nlu) {
        Logger.error(TAG, "onAsrOnlineNluResult");
    }

    @Override
    public void onAsrFinish(RecogResult recogResult) {
        Logger.error(TAG, "onAsrFinish==" + isTran);
        if (!isTran) {
            handler.removeMessages(1);
            // When isTran is false, 1 fires 5 s after recognition finishes unless onAsrBegin or a
            // result cancels it.
            handler.sendEmptyMessageDelayed(1, 5000);
        } else {
            handler.removeMessages(1005);
        }
    }

    @Override
    public void onAsrFinishError(int errorCode, int subErrorCode, String descMessage, String finalResult, RecogResult recogResult) {
        Logger.error(TAG, "识别错误, 错误码：" + errorCode + " ," + subErrorCode + "，"
                + descMessage + " ; " + finalResult);
        Message msg = new Message();
        // The sub error code goes in as an Integer, so the handler must cast obj accordingly.
        msg.obj = subErrorCode;
        msg.what = 4;
        // Pending timeouts of both modes are cleared so none fires after an error.
        handler.removeMessages(5);
        handler.removeMessages(1005);
        handler.removeMessages(1);
        handler.sendMessage(msg);
    }

    @Override
    public void onAsrLongFinish() {
        Logger.error(TAG, "onAsrLongFinish");
        // Posts 1005 immediately in either mode.
        handler.sendEmptyMessage(1005);
    }

    @Override
    public void onAsrVolume(int volumePercent, int volume) {
    }

    @Override
    public void onAsrAudio(byte[] data, int offset, int length) {
        // The logged array length may differ from length; receivers must use the Bundle's offset
        // and length.
        Logger.info(TAG, "onAsrAudio" + data.length);
        Message message = new Message();
        message.what = 1006;
        Bundle b = new Bundle();
        b.putInt("offset", offset);
        b.putInt("length", length);
        b.putByteArray("data", data);
        message.setData(b);
        handler.sendMessage(message);
    }

    @Override
    public void onAsrExit() {
        Logger.error(TAG, "onAsrExit");
        // Unlike onAsrFinish, schedules 1 after 5 s regardless of isTran.
        handler.removeMessages(5);
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 5000);
    }

    @Override
    public void onOfflineLoaded() {
        Logger.error(TAG, "onOfflineLoaded");
    }

    @Override
    public void onOfflineUnLoaded() {
        Logger.error(TAG, "onOfflineUnLoaded");
    }

    private void sendMessage(String str, int what) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = str;
        handler.sendMessage(msg);
    }
}
