/*
 * Plays one recorded audio file, turns it into a list of sentences by speech recognition, and can
 * translate the text and read the translation aloud. onCreate runs initData, initPlay and
 * initValue: they read the SyncBean passed in, restore any saved result, start playback and may
 * start a transcription. Transcription either runs the local recognizer, with recordings over 300
 * s cut into pieces on a background thread and fed one at a time, or sends a start event for a
 * remote run whose progress comes back as Event.RecTranEvent. mHandler steps the recognizer by
 * message code, and playHandler steps speech playback. isConvert is shared by all of them: it is
 * false only while a run is active, and it gates editing, saving, sharing and speech.
 */
package com.caltadex.philips.vtr5103.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.caltadex.philips.vtr5103.MyApplication;
import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.adapter.AudioInfoAdapter;
import com.caltadex.philips.vtr5103.asr.AsrManager;
import com.caltadex.philips.vtr5103.bean.Event;
import com.caltadex.philips.vtr5103.bean.Lyrics;
import com.caltadex.philips.vtr5103.bean.RecorderActions;
import com.caltadex.philips.vtr5103.bean.SyncBean;
import com.caltadex.philips.vtr5103.google.GoogleVoiceControl;
import com.caltadex.philips.vtr5103.manage.OkHttpManager;
import com.caltadex.philips.vtr5103.player.PlayManager;
import com.caltadex.philips.vtr5103.speech.manager.MessageStatusRecogListener;
import com.caltadex.philips.vtr5103.speech.manager.MyRecognizer;
import com.caltadex.philips.vtr5103.utils.Base64;
import com.caltadex.philips.vtr5103.utils.FileUtils;
import com.caltadex.philips.vtr5103.utils.Logger;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;
import com.caltadex.philips.vtr5103.utils.Tool;
import com.caltadex.philips.vtr5103.view.ActionSheetDialog;
import com.caltadex.philips.vtr5103.view.LoadingDialog;
import com.caltadex.philips.vtr5103.view.MessageShowDialog;
import com.caltadex.philips.vtr5103.view.ProLoadingDialog;
import com.caltadex.philips.vtr5103.view.SelectPeopleDialog;
import com.caltadex.philips.vtr5103.view.SheetDialog;
import com.caltadex.philips.vtr5103.view.TranDialog;
import com.caltadex.tranlibrary.net.ApiException;
import com.caltadex.tranlibrary.presenter.TranPresenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录音播放
 */
public class PlayRecordActivity extends BaseActivity implements AudioInfoAdapter.EditCallBack {


    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.recordName)
    TextView recordName;
    @BindView(R.id.img_share)
    ImageView imgShare;
    @BindView(R.id.img_edit)
    ImageView imgEdit;
    @BindView(R.id.img_save)
    ImageView imgSave;
    @BindView(R.id.listview)
    ListView listview;
    @BindView(R.id.sb_program_play)
    SeekBar sbProgramPlay;
    @BindView(R.id.tv_time_play)
    TextView tvTimePlay;
    @BindView(R.id.img_record)
    ImageView imgRecord;
    @BindView(R.id.tv_time_total)
    TextView tvTimeTotal;
    @BindView(R.id.img_again)
    ImageView imgAgain;
    @BindView(R.id.play_layout)
    LinearLayout playLayout;
    @BindView(R.id.rec_text)
    EditText recText;
    @BindView(R.id.tran_text)
    EditText tranText;
    @BindView(R.id.tran_Layout)
    LinearLayout tranLayout;
    @BindView(R.id.resultLog)
    TextView resultLog;
    @BindView(R.id.log_layout)
    LinearLayout logLayout;
    @BindView(R.id.modify_et)
    EditText modifyEt;
    @BindView(R.id.modify_linear)
    LinearLayout modifyLinear;
    @BindView(R.id.listViewLayout)
    LinearLayout listViewLayout;
    @BindView(R.id.img_setting)
    ImageView imgSetting;
    @BindView(R.id.edit_sure)
    Button editSure;
    @BindView(R.id.img_tts)
    ImageView imgTts;
    @BindView(R.id.tv_original)
    TextView tvOriginal;
    @BindView(R.id.tv_translation)
    TextView tvTranslation;
    @BindView(R.id.tv_sync_pro)
    TextView tvSyncPro;


    final String TAG = "PlayRecordActivity";
    private Context mContext;
    /**
     * Recording received under the intent key "syncFileBean". It supplies the audio path, the file
     * name used for both result files, the sync and transcribed flags, and any sentences already
     * recognized.
     */
    private SyncBean mSyncBean;
    /**
     * Translation switch, read from preferences and changed in the settings dialog. When it is
     * false, no translation request is made and the speech button refuses to start.
     */
    private boolean isTran;


    /**
     * Stays null when the recording has no file path, because initPlay returns before creating it.
     */
    private PlayManager mPlayManager;

    private boolean isEdit;//是否是编辑状态

    /**
     * Sentences shown in the list. During local recognition the last element is the sentence still
     * being built and is overwritten in place. A remote result replaces the whole list with the
     * event's list.
     */
    private ArrayList<Lyrics> lyricsArrayList = new ArrayList<>();
    private AudioInfoAdapter audioInfoAdapter;

    /**
     * Set once in initPlay from the player; durationMs is in milliseconds and totalTime in
     * seconds.
     */
    private int durationMs;//时长
    private int totalTime;//秒
    /**
     * Filled from string arrays in initData. recItem indexes recLangs, and the same tranItem
     * indexes both tranLangs and tranLangValue, so those two arrays must list languages in the
     * same order.
     */
    private String[] recLangs, tranLangs, tranLangValue;//转写语言
    private int recItem, tranItem;
    private double endTimeTag = 0;
    /**
     * Speaker count sent with a remote transcription. It is 1 unless the speaker dialog in
     * toSetTranFile supplies another value.
     */
    private int speakNum = 1;
    private boolean isPeopleRec;
    private Intent intent;
    /**
     * True when the recording was already transcribed at open. The settings dialog then no longer
     * offers the recognition-language sheet.
     */
    private boolean saveConvert = false;
    /**
     * True whenever no transcription run is active, whether it finished, failed, was cancelled or
     * was never started. Only startTranFile sets it back to false.
     */
    private boolean isConvert = false;

    private boolean isSync;//是否是同步录音
    private MessageShowDialog messageShowDialog;
    private LoadingDialog loadingDialog;
    private ProLoadingDialog proLoadingDialog;
    private String txtFilePath, lyricsFilePath;
    private TranDialog tranDialog;
    private String audioFilePath = "";
    /**
     * Index of the sentence highlighted for the current playback time; -1 means none.
     * updateTextLight compares against it so the adapter is only told when the row changes.
     */
    private int positionTag = -1;
    /**
     * Text as last loaded or saved. finishActivity compares the current text with it to decide
     * whether to ask about saving.
     */
    private String oriRec = "", oriTran = "";
    /**
     * Player length in milliseconds, passed to every FileUtils.cutAudioFile call.
     */
    private long duration = 0;
    private String fileName;
    /**
     * Counts remote-transcription retries in message 400 and is reset when the retries give up.
     */
    private int errorCount = 0;
    /**
     * Translation text built up and shown in tranText. Callers that translate the whole text reset
     * it first, so the new result replaces the old one instead of being appended.
     */
    private StringBuilder tran_resultStr = new StringBuilder();
    /**
     * Numbered translation pieces. A TreeMap iterates keys in ascending order, so pieces that
     * arrive out of order are still joined in sequence.
     */
    private TreeMap<Integer, String> tranMap = new TreeMap<>();
    /**
     * Paths of the cut pieces, appended in order by the cutFile thread and read by index through
     * cutPosition.
     */
    private ArrayList<String> cutAudioArray = new ArrayList<>();
    private int cutPosition;
    /**
     * Toggles between 0 and 1 on each message 3 so the status line blinks.
     */
    private int converting = 0;
    private MyRecognizer myRecognizer;
    /**
     * Confirmed text of the current sentence, added to by message 1002. Partial text from message
     * 1001 is only shown and never stored here, so the next partial replaces it.
     */
    private StringBuilder stringBuilder = new StringBuilder();
    private String tranTempResult = "";//上一次翻译结果
    private SelectPeopleDialog selectPeopleDialog;
    private SheetDialog sheetDialog;
    private MediaPlayer player;
    private int editPosition;
    private Lyrics modifyLyrics;
    /**
     * Set by message 1004 after 30 s; the next sentence end then forces a new row.
     */
    private boolean newline;

    /**
     * Main-thread state machine for transcription and translation. The handler is also handed to
     * the recognizer listener in initData. Codes 1001, 1002, 4, 5, 11, 12, 14, 13 and 1006 are
     * never posted in this class, though some are removed here.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the activity is finishing, delayed messages are dropped so they cannot touch
            // views or restart the recognizer.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                // Polls until the cutFile thread has added the expected number of paths, then
                // starts recognition on piece 0. A check that finds too few paths posts the same
                // expected count again after 200 ms.
                case -1://处理切割文件
                    int expected = (int) msg.obj;
                    Logger.error(TAG, "handleMessage: 判断切割文件" + cutAudioArray.size() + "===" + expected);
                    if (cutAudioArray.size() == expected) {//文件切开
                        startTranFile();
                    } else {
                        Message message = new Message();
                        message.what = -1;
                        message.obj = expected;
                        mHandler.sendMessageDelayed(message, 200);
                    }
                    break;
                // Partial result. The row shows the confirmed sentence plus the partial text; for
                // example, builder "Hello" and partial " wor" show "Hello wor". The 4 s auto-break
                // timer (1003) restarts on every partial.
                case 1001://接收识别的文字
                    String result = (String) msg.obj;
                    String allTxt = stringBuilder.toString() + result;
                    if (lyricsArrayList.size() == 0) {
                        lyricsArrayList.add(new Lyrics("", 0, 0, ""));
                    }
                    String oldTxt = lyricsArrayList.get(lyricsArrayList.size() - 1).txt;
                    Logger.error(TAG, "handleMessage: ==" + "txt==" + oldTxt + "\n换行" + newline);
                    // If a forced break is pending but the last row is still empty, a new row has
                    // only just begun. The flag is cleared and the 30 s timer restarts instead of
                    // breaking again.
                    if (newline && TextUtils.isEmpty(oldTxt)) {
                        newline = false;
                        Log.e(TAG, "handleMessage: 40秒强制换行");
                        mHandler.removeMessages(1004);
                        mHandler.sendEmptyMessageDelayed(1004, 30 * 1000);
                    }
                    lyricsArrayList.set(lyricsArrayList.size() - 1,
                            new Lyrics(allTxt, 0, 0, ""));
                    audioInfoAdapter.notify(lyricsArrayList);
                    scrollListView();
                    //设置自动断句
                    mHandler.removeMessages(1003);
                    mHandler.sendEmptyMessageDelayed(1003, 4000);

                    break;
                // End of recognition for the file or for one piece. A second end after isConvert
                // is already set is ignored, so the save dialog is not offered twice.
                case 1://识别结束
                    if (isConvert) {
                        Log.e(TAG, "handleMessage: 已经转写结束");
                        return;
                    }
                    Log.e(TAG, "handleMessage: ==" + PlusConstant.isLongAudio);
                    if (PlusConstant.isLongAudio) {
                        //处理长音频转写
                        cutPosition++;
                        if (cutPosition >= cutAudioArray.size()) {
                            isConvert = true;
                            mHandler.removeMessages(3);
                            resultLog.setVisibility(View.VISIBLE);
                            Log.e(TAG, "handleMessage: 转写结束222");
                            // The finished message and the save dialog appear only when the joined
                            // text is not blank; otherwise the no-result message is shown.
                            if (!TextUtils.isEmpty(FileUtils.getShareTxt(lyricsArrayList).trim())) {
                                if (isFinishing()) {
                                    return;
                                }
                                resultLog.setText(getString(R.string.transfer_finished));
                                convertEnd();
                            } else {
                                resultLog.setText(getString(R.string.no_rec_result));
                            }
                        } else {
                            myRecognizer.stop();
                            Logger.error(TAG, "继续转写==position " + cutPosition);
                            if (cutAudioArray.size() > 0) {
                                myRecognizer.start(inFile(cutAudioArray.get(cutPosition)));
                            }
                        }
                    } else {
                        isConvert = true;
                        mHandler.removeMessages(3);
                        resultLog.setVisibility(View.VISIBLE);
                        Log.e(TAG, "handleMessage: 转写结束111");
                        if (!TextUtils.isEmpty(FileUtils.getShareTxt(lyricsArrayList).trim())) {
                            if (isFinishing()) {
                                return;
                            }
                            resultLog.setText(getString(R.string.transfer_finished));
                            convertEnd();
                        } else {
                            resultLog.setText(getString(R.string.no_rec_result));
                        }
                    }
                    break;
                // Recognizer error; the blink is stopped first. Code 2100 shows no network. Any
                // code whose decimal text contains "20", such as 1200 or 2001, shows instability.
                // 8001 restarts the recognizer on the same piece or file without ending the run.
                // Every other code ends with the generic error.
                case 4://识别出错
                    Logger.error(TAG, "错误码" + msg.obj);
                    resultLog.setVisibility(View.VISIBLE);
                    int code = (int) msg.obj;
                    mHandler.removeMessages(3);
                    if (code == 2100) {
                        isConvert = true;
                        resultLog.setText(getString(R.string.no_network));
                    } else {
                        if (String.valueOf(code).contains("20")) {
                            isConvert = true;
                            resultLog.setText(getString(R.string.network_instability));
                        } else {
                            if (code == 8001) {//需要重启识别引擎
                                myRecognizer.stop();
                                if (PlusConstant.isLongAudio) {
                                    if (cutPosition < cutAudioArray.size()) {
                                        myRecognizer.start(inFile(cutAudioArray.get(cutPosition)));
                                    }
                                } else {
                                    myRecognizer.start(inFile(audioFilePath));
                                }
                            } else {
                                isConvert = true;
                                resultLog.setText(getString(R.string.transfer_error));
                            }
                        }
                    }


                    break;
                // Status blink. It shows or hides the line every second and posts itself again. It
                // keeps running until an end, error or timeout branch removes code 3, and each
                // inFile call posts a fresh one.
                case 3://转写中提示闪烁
                    resultLog.setText(getString(R.string.transferring));
                    if (converting == 0) {
                        resultLog.setVisibility(View.VISIBLE);
                        converting = 1;
                    } else {
                        resultLog.setVisibility(View.INVISIBLE);
                        converting = 0;
                    }

                    mHandler.removeMessages(3);
                    mHandler.sendEmptyMessageDelayed(3, 1000);

                    break;
                // Fallback end. With no rows it reports no result directly; otherwise it hands
                // over to code 1 so the usual end handling runs.
                case 5://没有收到转换结果，默认结束
                    Logger.error(TAG, "延迟2分钟没有收到转换结果，默认结束");
                    if (lyricsArrayList.size() == 0) {
                        mHandler.removeMessages(3);
                        resultLog.setVisibility(View.VISIBLE);
                        resultLog.setText(getString(R.string.no_rec_result));
                        isConvert = true;
                    } else {
                        mHandler.sendEmptyMessage(1);
                    }
                    break;
                // This starts a local transcription. Anything longer than 300 s is split into 300
                // s pieces; exactly 300 s is still treated as short. Example: 760 s gives pieceCount = 2
                // and remainder = 160, so three pieces are expected, and the -1 poll waits for three
                // paths.
                case 0:

                    if (mPlayManager != null) {
                        // This local totalTime, in seconds, shadows the field. The player returns
                        // milliseconds, so 299 999 ms becomes 299 s. When mPlayManager is null the
                        // whole case does nothing.
                        long totalTime = mPlayManager.getDuration() / 1000;//总时长
                        //超过5分钟，申请手动切分音频
                        PlusConstant.LONG_AUDIO_TIME = 5 * 60;
                        PlusConstant.CUT_TIME = 5 * 60;
                        if (totalTime > PlusConstant.LONG_AUDIO_TIME) {
                            PlusConstant.isLongAudio = true;
                            // A new list so that paths from an earlier run do not count toward the
                            // expected total.
                            cutAudioArray = new ArrayList<>();
                            int cutTime = PlusConstant.CUT_TIME;
                            int audio_time = (int) totalTime;
                            int pieceCount = audio_time / cutTime;//获取分割个数
                            long remainder = totalTime % cutTime;//获取余数
                            // The cutting thread starts before the first poll is posted, and the
                            // -1 poll then watches the list it fills.
                            new cutFile(pieceCount, audio_time, remainder).start();
                            int expectedCount = 0;//判断是全割掉了

                            // A non-zero remainder adds one more expected piece. Example: 600 s
                            // gives pieceCount = 2 and remainder = 0, so 2 pieces; 601 s gives 3.
                            if (remainder != 0) {
                                expectedCount = pieceCount + 1;
                            } else {
                                expectedCount = pieceCount;
                            }
                            Message cutMsg = new Message();
                            cutMsg.what = -1;
                            cutMsg.obj = expectedCount;
                            mHandler.sendMessageDelayed(cutMsg, 200);

                        } else {
                            PlusConstant.isLongAudio = false;
                            startTranFile();
                        }

                    }
                    break;
                // Intermediate translation. Item -1 is appended to the running text. Any other
                // item is stored in tranMap and the whole text is rebuilt from tranTempResult plus
                // the map in key order. Example: item 2 "C" shows "C", then item 0 "A" shows "AC".
                case 11://翻译中间结果，按序号排序
                    Bundle bundle = msg.getData();
                    String piece = bundle.getString("result");
                    int tranPos = bundle.getInt("item");
                    if (tranPos != -1) {
                        tran_resultStr = new StringBuilder();//避免重复拼接
                        if (!TextUtils.isEmpty(tranTempResult)) {
                            tran_resultStr.append(tranTempResult);
                        }
                        tranMap.put(tranPos, piece);
                        Log.e(TAG, "===============翻译开始排序================");
                        for (int key : tranMap.keySet()) {
                            String tranResult = tranMap.get(key);
                            Log.e(TAG, "key = " + key + "; value =" + tranResult);
                            tran_resultStr.append(tranResult);
                        }
                        Log.e(TAG, "===============翻译结束排序================");

                        tranText.setText(tran_resultStr.toString());
                        tranText.setSelection(tranText.getText().toString().length());
                    } else {
                        tran_resultStr.append(piece);
                        tranText.setText(tran_resultStr.toString());
                        tranText.setSelection(tranText.getText().toString().length());

                    }

                    break;
                // Final translation. It closes the loading dialog and cancels the timeout (13).
                // Numbered pieces are merged as in code 11 only when no run is active, and here
                // without the tranTempResult prefix. Otherwise the text is appended.
                case 12://翻译最终结果
                    Bundle tranMsg = msg.getData();
                    String tranResult = tranMsg.getString("result");
                    int tran_end_pos = tranMsg.getInt("item");
                    loadingDialog.dismissDialog();
                    mHandler.removeMessages(13);

                    if (isConvert) {
                        if (tran_end_pos != -1) {
                            tran_resultStr = new StringBuilder();//避免重复拼接
                            tranMap.put(tran_end_pos, tranResult);
                            Logger.error(TAG, "===============翻译开始排序================");
                            for (int key : tranMap.keySet()) {
                                String tranResultStr = tranMap.get(key);
                                Logger.error(TAG, "key = " + key + "; value =" + tranResultStr);
                                tran_resultStr.append(tranResultStr);
                            }
                            Logger.error(TAG, "===============翻译结束排序================");

                            tranText.setText(tran_resultStr.toString());
                            tranText.setSelection(tranText.getText().toString().length());
                        } else {
                            tran_resultStr.append(tranResult);
                            tranText.setText(tran_resultStr.toString());
                            tranText.setSelection(tranText.getText().toString().length());

                        }
                    } else {
                        tran_resultStr.append(tranResult);
                        tranText.setText(tran_resultStr.toString());
                        tranText.setSelection(tranText.getText().toString().length());
                    }

                    break;
                case 14://翻译出错
                    loadingDialog.dismissDialog();
                    Tool.showToast(getString(R.string.tran_error));

                    break;
                case 13://翻译超时
                    Tool.showToast(mContext, getString(R.string.tran_timeout));
                    Logger.error(TAG, "handleMessage: 翻译超时");
                    loadingDialog.dismissDialog();
                    break;
                // Remote transcription failed. Example: errors 1 to 3 raise errorCount to 1, 2 and
                // 3, and each schedules a retry after 500 ms. The fourth error finds 3 > 2, resets
                // the count, ends the run and shows msg.obj if set, else the generic error.
                case 400://转写出错，重试
                    if (errorCount > 2) {
                        errorCount = 0;
                        isConvert = true;
                        proLoadingDialog.dismissDialog();
                        resultLog.setVisibility(View.VISIBLE);
                        if (msg.obj != null) {
                            resultLog.setText((String) msg.obj);
                        } else {
                            resultLog.setText(getString(R.string.transfer_error));
                        }
                    } else {
                        errorCount++;
                        // The progress dialog and its back-key cancel are set up only when the
                        // dialog is not already showing.
                        if (!proLoadingDialog.isShowing()) {
                            proLoadingDialog.setKeyDown(true);
                            proLoadingDialog.showDialog(getString(R.string.loading_init));
                            proLoadingDialog.setOnKeyDownListener(new ProLoadingDialog.OnKeyDownListener() {
                                @Override
                                public void onKeyDownClick() {
                                    mHandler.removeMessages(500);
                                    AsrManager.getInstance().stopSibichiAudioAsr();
                                }
                            });
                        }
                        mHandler.sendEmptyMessageDelayed(401, 500);
                    }
                    break;
                // Retry: the 80 s timeout (500) is armed again and the start event is sent again
                // for the whole file with the current speaker count.
                case 401://重新开始转写
                    mHandler.sendEmptyMessageDelayed(500, 80 * 1000);
                    Event.sendMsg(new Event.RecTranEvent(RecorderActions.START_AUDIO_TXT, speakNum, mSyncBean.getFilePath(), 0));
                    break;

                // Final text for one stretch of speech. A lone comma or full stop, in either
                // width, is dropped so it does not extend the sentence or restart the timers. With
                // translation on, each stretch is sent for translation at once and its result is
                // appended by onSuccess.
                case 1002://句末结束
                    String endTxt = (String) msg.obj;
                    if (endTxt.equals(",") || endTxt.equals(".") || endTxt.equals("，") || endTxt.equals("。")) {//去除","断句
                        return;
                    }

                    if (isTran) {
                        mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], endTxt);
                    }


                    //拼接字符
                    if (lyricsArrayList.size() == 0) {
                        lyricsArrayList.add(new Lyrics("", 0, 0, ""));
                    }
                    stringBuilder.append(endTxt);

                    //开启自动断句
                    mHandler.removeMessages(1003);
                    mHandler.sendEmptyMessageDelayed(1003, 4 * 1000);

                    lyricsArrayList.set(lyricsArrayList.size() - 1,
                            new Lyrics(stringBuilder.toString(), 0, 0, ""));
                    audioInfoAdapter.notify(lyricsArrayList);
                    scrollListView();
                    // A forced break is pending, so the sentence is closed now. A new empty row
                    // and builder begin, and the 30 s timer restarts.
                    if (newline) {
                        Logger.error(TAG, "handleMessage: 说话结束，强制换行");
                        newline = false;
                        mHandler.removeMessages(1003);
                        mHandler.removeMessages(1004);
                        mHandler.sendEmptyMessageDelayed(1004, 30 * 1000);
                        lyricsArrayList.add(new Lyrics("", 0, 0, ""));
                        stringBuilder = new StringBuilder();
                    }
                    break;
                // Four seconds with no new text close the current sentence. An empty builder
                // leaves the list alone, so blank rows do not pile up.
                case 1003://自动断句
                    Log.e(TAG, "handleMessage: ==1003==" + stringBuilder.toString());
                    //生成新的句子
                    if (!TextUtils.isEmpty(stringBuilder.toString())) {
                        lyricsArrayList.add(new Lyrics("", 0, 0, ""));
                        stringBuilder = new StringBuilder();
                    }
                    break;
                // Only raises the flag; the break itself happens at the next sentence end or
                // partial result.
                case 1004://强制换行
                    newline = true;
                    break;
                // Posting this again pushes the end handling (code 1) a further 10 s away.
                case 1006://10秒后进行转写结束处理
                    mHandler.removeMessages(1);
                    mHandler.sendEmptyMessageDelayed(1, 10 * 1000);
                    break;
                // Remote transcription timeout, armed for 80 s at start and on each retry. Upload
                // progress events remove it, so it only fires if the upload stalls before any
                // progress.
                case 500://转写超时
                    isConvert = true;
                    proLoadingDialog.dismissDialog();
                    Tool.showToast(mContext, getString(R.string.translation_timout));
                    Log.e(TAG, "handleMessage: 转写超时");
                    AsrManager.getInstance().stopSibichiAudioAsr();
                    break;

            }
        }
    };

    /**
     * Views are bound before initData, which writes to them. initPlay runs before initValue
     * because initValue may start a transcription whose message 0 reads the player's duration.
     * EventBus is registered before any remote run can send status events.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //禁止屏幕锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕工作
        setContentView(R.layout.activity_play_record);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        initData();
        initPlay();
        initValue();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Creates the presenter, dialogs and recognizer and reads the intent. Languages and switches
     * come from preferences. For a recording already transcribed, it loads the saved result file
     * and may translate again.
     */
    private void initData() {
        mPresenter = new TranPresenter(this);
        mContext = this;
        messageShowDialog = new MessageShowDialog(mContext);
        loadingDialog = new LoadingDialog(mContext);
        proLoadingDialog = new ProLoadingDialog(mContext);
        tranDialog = new TranDialog(mContext);
        sheetDialog = new SheetDialog(mContext);
        selectPeopleDialog = new SelectPeopleDialog(mContext);
        MessageStatusRecogListener recogListener = new MessageStatusRecogListener(mHandler, false);
        myRecognizer = new MyRecognizer(mContext, recogListener);//初始化百度识别引擎
        intent = getIntent();
        mSyncBean = (SyncBean) intent.getSerializableExtra("syncFileBean");
        isEdit = intent.getBooleanExtra("isEdit", false);

        // Both files take the recording's name plus ".txt"; one goes in the result folder and one
        // in the JSON folder.
        txtFilePath = PlusConstant.mResultPath + mSyncBean.getFileName() + ".txt";
        lyricsFilePath = PlusConstant.mJsonPath + mSyncBean.getFileName() + ".txt";
        isSync = mSyncBean.isSync();
        recordName.setText(mSyncBean.getFileName());
        isConvert = mSyncBean.isTransfer();
        audioFilePath = mSyncBean.getFilePath();
        recLangs = mContext.getResources().getStringArray(R.array.rec_language);
        tranLangs = mContext.getResources().getStringArray(R.array.gen_language);
        tranLangValue = mContext.getResources().getStringArray(R.array.tran_lang_value);
        recItem = SharedPreferencesUtils.getFromLan();
        tranItem = SharedPreferencesUtils.getRecToLan();
        isTran = SharedPreferencesUtils.getRecTran();
        isPeopleRec = SharedPreferencesUtils.getPeopleRec();
        if (isTran) {
            tranLayout.setVisibility(View.VISIBLE);
        } else {
            tranLayout.setVisibility(View.GONE);
        }
        tranDialog.setRecText(recLangs[recItem]);
        tranDialog.setTranText(tranLangs[tranItem]);
        tvOriginal.setText(recLangs[recItem]);
        tvTranslation.setText(tranLangs[tranItem]);

        //初始化之前的转写记录
        if (isConvert) {
            saveConvert = true;
            resultLog.setVisibility(View.VISIBLE);
            List<String> result = FileUtils.readTxtFile(txtFilePath);
            Logger.error(TAG, "initTranFile: " + FileUtils.readTxtContent(txtFilePath));
            // Three lines are taken as recognized text, language line and translation, the order
            // in which saveAllTxt writes them. Other counts fall to the else branch below.
            if (result.size() > 0) {
                if (result.size() == 3) {
                    oriRec = FileUtils.getShareTxt(mSyncBean.getLyricsList()).trim();
                    oriTran = result.get(2).trim();
                    String recTxt = result.get(0).trim();
                    recText.setText(recTxt);
                    tranText.setText(result.get(2).trim());
                    String langText = result.get(1);
                    // saveAllTxt joins recItem, a label and tranItem with "=====". A line with 0
                    // and 3 around the label restores recItem 0 and tranItem 3 and writes them
                    // back to preferences.
                    if (langText.contains("=====")) {
                        String[] langArray = langText.split("=====");
                        if (langArray.length == 3) {
                            if (!TextUtils.isEmpty(langArray[0]) && !TextUtils.isEmpty(langArray[2])) {
                                Logger.error(TAG, "initTranFile: 识别" + langArray[0] + "==翻译" + langArray[2]);
                                recItem = Integer.parseInt(langArray[0]);
                                tranItem = Integer.parseInt(langArray[2]);
                                isTran = SharedPreferencesUtils.getRecTran();
                                SharedPreferencesUtils.fromLan(recItem);
                                SharedPreferencesUtils.recToLan(tranItem);
                                tranDialog.setRecText(recLangs[recItem]);
                                tranDialog.setTranText(tranLangs[tranItem]);
                                tvOriginal.setText(recLangs[recItem]);
                                tvTranslation.setText(tranLangs[tranItem]);
                                // The saved text has no translation but translation is on, so the
                                // recognized text is translated now.
                                if (!TextUtils.isEmpty(recTxt) && TextUtils.isEmpty(oriTran) && isTran) {
                                    loadingDialog.showLoading(getString(R.string.loading));
                                    Logger.error(TAG, "initTranFile: 没有翻译内容，重新翻译");
                                    mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], recTxt);
                                }
                            }

                        }
                    }

                } else {
                    // Any count other than three: with translation on, only the first line is
                    // translated.
                    if (isTran) {
                        loadingDialog.showLoading(getString(R.string.loading));
                        Logger.error(TAG, "initTranFile: 未翻译内容，开始翻译");
                        mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], result.get(0).trim());

                    }
                }
            }
        }
    }

    private void initValue() {

        // The bean's list replaces the empty default, and its joined text becomes the baseline for
        // finishActivity's change check.
        if (mSyncBean.getLyricsList() != null) {
            lyricsArrayList = mSyncBean.getLyricsList();
            oriRec = FileUtils.getShareTxt(lyricsArrayList).trim();
        }

        audioInfoAdapter = new AudioInfoAdapter(this, lyricsArrayList);
        audioInfoAdapter.setEditCallBack(this);
        listview.setAdapter(audioInfoAdapter);
        // Opened straight into edit mode when the intent asks for it.
        if (isEdit) {
            editSure.setVisibility(View.VISIBLE);
            audioInfoAdapter.edit(true);
            tranText.setFocusable(true);
            tranText.requestFocus();
            tranText.setFocusableInTouchMode(true);
        }

        //开启同步的，并且未转写，开启转写
        if (isSync && !isConvert) {
            Logger.error(TAG, "initValue: 未转写，开始转写");
            toSetTranFile();
        }
        // Seek bar values are milliseconds. The elapsed label follows every change; releasing the
        // thumb seeks the player and moves the highlight to the new time.
        sbProgramPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tvTimePlay.setText(Tool.toTime(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mPlayManager != null) {
                    mPlayManager.setSliding(true);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPlayManager != null) {
                    mPlayManager.setSliding(false);//移动控制台继续播放
                    mPlayManager.seekTo(seekBar.getProgress());
                    updateTextLight(seekBar.getProgress());
                }
            }
        });
    }

    /**
     * Returns early when there is no audio path, leaving mPlayManager null. Otherwise playback
     * starts at once and the seek bar and totals are sized from the player.
     */
    private void initPlay() {
        //同步录音播放初始化
        if (TextUtils.isEmpty(mSyncBean.getFilePath())) {
            return;
        }
        mPlayManager = new PlayManager();
        // playProgress wraps its view updates in runOnUiThread, so they run on the main thread
        // whichever thread calls it.
        mPlayManager.init(mSyncBean.getFilePath(), new PlayManager.PlayCallBack() {
            @Override
            public void playError() {
                //播放出错
                Tool.showToast(mContext, "无法播放");
                imgRecord.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_monitor_play));
            }

            @Override
            public void playEnd() {
                Logger.error(TAG, "playEnd: 播放完成");
                imgRecord.setImageResource(R.mipmap.ic_monitor_play);
                // End of playback clears the highlight with index -1.
                positionTag = -1;
                audioInfoAdapter.updatePosition(positionTag);
            }

            @Override
            public void playProgress(int progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sbProgramPlay.setProgress(progress);

                        updateTextLight(progress);
                    }
                });
            }
        });
        duration = mPlayManager.getDuration();
        mPlayManager.startPlay();//开始播放
        imgRecord.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_monitor_pause));
        tvTimeTotal.setText(Tool.toTime(mPlayManager.getDuration()));
        // Seek bar and durationMs are in milliseconds; totalTime is in seconds.
        sbProgramPlay.setMax((int) mPlayManager.getDuration());
        durationMs = (int) mPlayManager.getDuration();
        totalTime = durationMs / 1000;
    }

    /**
     * 开始转写
     */
    private void toSetTranFile() {
        if (Tool.isNetworkConnected(mContext)) {
            if (Tool.isBaiduRec(recItem)) {//百度支持的语种，去本地转写
                mHandler.sendEmptyMessage(0);
            } else {
                if (isPeopleRec) {
                    selectPeopleDialog.showPeopleDialog(new SelectPeopleDialog.OnSelectPeopleCallBack() {
                        @Override
                        public void onSureClick(int people, boolean select) {
                            // The dialog's select value is inverted into isPeopleRec. When it is
                            // true, later runs skip the dialog and take the else branch with one
                            // speaker.
                            isPeopleRec = !select;
                            speakNum = people;
                            Log.e(TAG, "onSureClick: ====" + isPeopleRec + speakNum);
                            startTranFile();
                        }

                        @Override
                        public void onCancelClick() {
                            // Cancelling the dialog starts nothing, so the run is marked as not
                            // active.
                            isConvert = true;
                        }
                    });
                } else {
                    speakNum = 1;
                    startTranFile();
                }
            }
        } else {
            Tool.showToast(mContext,getString(R.string.no_network));
            resultLog.setVisibility(View.VISIBLE);
            resultLog.setText(getString(R.string.no_network));
        }
    }

    /**
     * 开始转写
     */
    private void startTranFile() {
        if (isSpeak) {
            Logger.error(TAG, "onClick: 停止TTS");
            stop();
            playHandler.sendEmptyMessage(4);
        }
        closeSoftInput();
        resultLog.setVisibility(View.GONE);
        tranText.setText("");
        tranText.requestFocus();
        tranText.setFocusable(false);
        tranText.setFocusableInTouchMode(false);

        stringBuilder = new StringBuilder();//进行转写删除上一次数据
        tran_resultStr = new StringBuilder();
        tranTempResult = "";
        lyricsArrayList.clear();
        audioInfoAdapter.notify(lyricsArrayList);

        isConvert = false;

        if (Tool.isBaiduRec(recItem)) {
            // Empty first row that partial and final results overwrite.
            lyricsArrayList.add(new Lyrics("", 0, 0, ""));

            if (PlusConstant.isLongAudio) {
                cutPosition = 0;
                // For cut audio, recognition starts at piece 0. Message 1 then moves through the
                // rest of cutAudioArray.
                if (cutAudioArray.size() > 0) {
                    myRecognizer.start(inFile(cutAudioArray.get(cutPosition)));
                }
            } else {
                myRecognizer.start(inFile(audioFilePath));
            }
        } else {
            if (PlusConstant.haveAuth) {//思必驰转写
                // The progress dialog can be cancelled with the back key while uploading. That
                // cancels the timeout and stops the remote run, whose cancel error is handled in
                // recTranStatus.
                proLoadingDialog.setKeyDown(true);
                proLoadingDialog.showDialog(getString(R.string.loading_init));
                proLoadingDialog.setOnKeyDownListener(new ProLoadingDialog.OnKeyDownListener() {
                    @Override
                    public void onKeyDownClick() {
                        mHandler.removeMessages(500);
                        AsrManager.getInstance().stopSibichiAudioAsr();
                    }
                });
                mHandler.sendEmptyMessageDelayed(500, 80 * 1000);//80秒超时

                Event.sendMsg(new Event.RecTranEvent(RecorderActions.START_AUDIO_TXT, speakNum, mSyncBean.getFilePath(), 0));
            } else {
                // Without authorization only the broadcast is sent and no transcription starts, so
                // no run is in progress.
                isConvert = true;
                sendBroadcast(new Intent("com.caltadex.philips.vtr5103.TO_AUTH"));
            }
        }
    }


    /**
     * 设置识别参数
     */
    private Map<String, Object> inFile(String path) {
        final Map<String, Object> params = new LinkedHashMap<String, Object>();

        params.put("accept-audio-volume", false);//关闭音量监听
        params.put("accept-audio-data", true);
        params.put("vad", "dnn");
        params.put("decoder", 0);
        if (recItem == 0) {
            params.put("pid", 19362);
        } else if (recItem == 1) {
            params.put("pid", 17372);
        } else if (recItem == 2) {
            params.put("pid", 18372);
        } else {
            params.put("pid", 1637);
        }
        params.put("vad.endpoint-timeout", 0); // 长语音
        params.put("disable-punctuation", false);
        params.put("infile", path);
        mHandler.sendEmptyMessage(3);
        return params;
    }

    /**
     * 思必驰转写状态
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recTranStatus(Event.RecTranEvent event) {
        switch (event.status) {
            case BACK_UPLOAD_AUDIO_FILE_PROGRESS://上传文件进度
                proLoadingDialog.setProgress(event.pro);
                mHandler.removeMessages(500);
                if (event.pro == 100) {
                    proLoadingDialog.setKeyDown(false);
                    proLoadingDialog.setLoadText(getString(R.string.transferring));
                }
                break;
            case BACK_START_AUDIO_TXT_PROGRESS://转写进度
                proLoadingDialog.setProgress(event.pro);
                break;
            // The event's list replaces lyricsArrayList. Here the translation request and the save
            // dialog (convertEnd) run only when translation is on and the text is not empty.
            case BACK_AUDIO_LASTRESULT://转写结果
                proLoadingDialog.dismissDialog();
                isConvert = true;
                lyricsArrayList = event.mList;
                for (int i = 0; i < lyricsArrayList.size(); i++) {
                    Logger.error(TAG, "getResult--> " + lyricsArrayList.get(i).toString());
                }
                audioInfoAdapter.notify(lyricsArrayList);
                resultLog.setVisibility(View.VISIBLE);
                Logger.error(TAG, "handleMessage: 思必驰转写结束");
                String finalTxt = FileUtils.getShareTxt(lyricsArrayList);
                if (!TextUtils.isEmpty(finalTxt)) {
                    if (isFinishing()) {
                        return;
                    }
                    resultLog.setText(getString(R.string.transfer_finished));
                } else {
                    resultLog.setText(getString(R.string.no_rec_result));
                }
                if (isTran && !TextUtils.isEmpty(finalTxt)) {
                    loadingDialog.showLoading(getString(R.string.loading));
                    mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], FileUtils.getShareTxt(lyricsArrayList));
                    convertEnd();
                }


                break;
            // The error arrives as JSON with errId and error. Branches that return end the run
            // without a retry. The generic branch puts a text in the message. A JSONException
            // leaves obj null, and message 400 then uses the generic error once retries run out.
            case BACK_AUDIO_ERROR://转写异常
                Logger.error(TAG, "recTranStatus:转写异常 " + event.result);
                mHandler.removeMessages(500);
                Message message = new Message();
                try {
                    JSONObject object = new JSONObject(event.result);
                    String code = object.getString("errId");
                    String error = object.getString("error");
                    if (code.equals("70629")) {
                        isConvert = true;
                        Tool.showToast(mContext, getString(R.string.auth_error));
                        message.obj = getString(R.string.auth_error);
                        proLoadingDialog.dismissDialog();
                        PlusConstant.haveAuth = false;
                        return;
                    }
                    // Authorization is lost: haveAuth is cleared and, if a device address is
                    // stored, the application is asked to authorize again.
                    if (code.equals("72150") || error.equals("401")) {//授权失效，重新授权
                        isConvert = true;
                        Tool.showToast(mContext, getString(R.string.transfer_error2));
                        message.obj = getString(R.string.transfer_error2);
                        String mac = SharedPreferencesUtils.getAuthMac();
                        proLoadingDialog.dismissDialog();
                        PlusConstant.haveAuth = false;
                        if (!TextUtils.isEmpty(mac)) {
                            MyApplication.getInstance().auth(mac);
                        }
                        return;
                    }
                    // With an empty error text, this code skips its branch and drops to the retry
                    // below.
                    if (code.equals("74143")) {
                        if (!TextUtils.isEmpty(error)) {
                            isConvert = true;
                            Tool.showLengthToast(mContext, error);
                            message.obj = error;
                            proLoadingDialog.dismissDialog();
                            AsrManager.getInstance().stopSibichiAudioAsr();
                            return;
                        }
                    } else if (code.equals("70911") && error.equals("Canceled")) {
                        Log.e(TAG, "onKeyDownClick: 取消上传文件");
                        isConvert = true;
                        proLoadingDialog.dismissDialog();
                        resultLog.setVisibility(View.VISIBLE);
                        resultLog.setText(R.string.cancel_transfer);
                        return;
                    } else {
                        Tool.showLengthToast(mContext, getString(R.string.network_instability2) + code);
                        Tool.showLengthToast(mContext, error);
                        message.obj = getString(R.string.network_instability2) + code;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                message.what = 400;
                mHandler.sendMessage(message);
                break;
            default:
                break;
        }
    }


    /**
     * 局部刷新编辑后的条目
     */
    private void updateProgressPartly(String txt, int position) {
        int visiblePosition = listview.getFirstVisiblePosition();
        //计算间距区域item的位置，这一步不可省略。
        int offset = position - visiblePosition;
        if (offset < 0) {
            return;
        }
        View view = listview.getChildAt(offset);
        audioInfoAdapter.updateView(view, txt);
    }


    /**
     * 转写结束弹框
     */
    private void convertEnd() {
        if (isFinishing()) {
            return;
        }
        messageShowDialog.showDialog(getString(R.string.to_save_txt), new MessageShowDialog.ClickCallBack() {
            @Override
            public void doSure() {
                saveAllTxt();
                Tool.showToast(mContext, getString(R.string.save_success));
            }

            @Override
            public void doCancel() {

            }
        });
    }

    /**
     * 滑动ListView到底端
     */
    private void scrollListView() {
        if (lyricsArrayList.size() == 0) {
            return;
        }
        if (listview.getLastVisiblePosition() < lyricsArrayList.size()) {
            listview.setSelection(lyricsArrayList.size() - 1);
        }
    }

    @OnClick({R.id.img_share, R.id.img_edit, R.id.img_save, R.id.img_record, R.id.img_again, R.id.img_setting, R.id.edit_sure, R.id.img_back, R.id.img_tts, R.id.tran_Layout})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_back://返回
                finishActivity();
                break;
            // Editing needs a sync recording, no active run and some recognized text. TTS is
            // stopped first, then the adapter switches to edit mode and the translation box
            // becomes editable.
            case R.id.img_edit://编辑
                if (!isSync) {
                    return;
                }
                if (!isConvert) {
                    Tool.showToast(mContext, getString(R.string.transferring));
                    return;
                }

                if (isSpeak) {
                    Logger.error(TAG, "onClick: 停止TTS");
                    stop();
                    playHandler.sendEmptyMessage(4);
                }
                Logger.error(TAG, "onViewClicked: 编辑");

                String oldText = FileUtils.getShareTxt(lyricsArrayList);
                if (!TextUtils.isEmpty(oldText)) {
                    isEdit = true;
                    editSure.setVisibility(View.VISIBLE);
                    audioInfoAdapter.edit(true);

                    //设置输入框可编辑
                    tranText.setFocusable(true);
                    tranText.requestFocus();
                    tranText.setFocusableInTouchMode(true);
                } else {
                    Tool.showToast(mContext, getString(R.string.no_transfer_content));
                }
                break;
            // The result files are written first so the shared text file matches what is on
            // screen.
            case R.id.img_share://分享
                if (!isConvert) {
                    return;
                }
                if (isEdit) {
                    Tool.showToast(mContext, getString(R.string.is_edit_str));
                    return;
                }
                if (!TextUtils.isEmpty(FileUtils.getShareTxt(lyricsArrayList).trim())) {
                    saveAllTxt();
                    Tool.shareTxtFile(mContext, new File(txtFilePath));
                } else {
                    Tool.showToast(mContext, getString(R.string.no_transfer_content));
                }

                break;
            case R.id.img_save://保存文字内容
                if (!isConvert) {
                    return;
                }
                if (isEdit) {
                    Tool.showToast(mContext, getString(R.string.is_edit_str));
                    return;
                }
                if (!TextUtils.isEmpty(FileUtils.getShareTxt(lyricsArrayList).trim())) {
                    saveAllTxt();
                    Tool.showToast(mContext, getString(R.string.save_success));
                } else {
                    Tool.showToast(mContext, getString(R.string.no_transfer_content));
                }

                break;
            // Toggles playback for sync recordings; starting playback also stops any TTS so the
            // two do not play together.
            case R.id.img_record://播放录音
                if (!isSync) {
                    return;
                }
                if (mPlayManager.isPlaying()) {
                    mPlayManager.pausePlay();
                    imgRecord.setImageResource(R.mipmap.ic_monitor_play);
                } else {
                    if (isSpeak) {
                        Logger.error(TAG, "onClick: 停止TTS");
                        stop();
                        playHandler.sendEmptyMessage(4);
                    }
                    imgRecord.setImageResource(R.mipmap.ic_monitor_pause);
                    mPlayManager.startPlay();
                }
                break;
            case R.id.img_again://再次转写
                if (isEdit) {
                    Tool.showToast(mContext, getString(R.string.is_edit_str));
                    return;
                }
                if (isSync) {
                    toSetTranFile();
                }
                break;
            // Settings dialog. Choice 0 opens the recognition-language sheet only when no run is
            // active and the recording had no earlier transcription. Any other choice opens the
            // translation-language sheet.
            case R.id.img_setting://转写配置
                tranDialog.showDialog(getString(R.string.transfer_setting), true, new TranDialog.LangCallBack() {
                    @Override
                    public void onLangClick(int id) {
                        if (id == 0) {
                            if (isConvert) {
                                if (!saveConvert) {
                                    //识别语言
                                    sheetDialog.show(getString(R.string.rec_lang), recLangs, recListener);
                                }

                            } else {
                                Tool.showToast(mContext, getString(R.string.transferring));
                            }

                        } else {
                            //翻译语言
                            sheetDialog.show(getString(R.string.translation_lang), tranLangs, tranListener);
                        }
                    }


                    // Language names are mapped back to indices. If no run is active, the new
                    // languages apply at once and the full text is translated again. The
                    // translation switch, speaker prompt, labels and stored preferences are
                    // updated in either case.
                    @Override
                    public void onSureClick(String recText, String tranText, boolean peoples, boolean isTranslate) {
                        int from = Tool.getLangValue(recLangs, recText);
                        int to = Tool.getLangValue(tranLangs, tranText);
                        if (isConvert) {
                            if (isSpeak) {
                                Logger.error(TAG, "onClick: 停止TTS");
                                stop();
                                playHandler.sendEmptyMessage(4);
                            }
                            isTran = isTranslate;
                            recItem = from;
                            tranItem = to;
                            String langTxt = FileUtils.getShareTxt(lyricsArrayList).trim();
                            if (!TextUtils.isEmpty(langTxt)) {
                                if (isTran) {
                                    tran_resultStr = new StringBuilder();
                                    loadingDialog.showLoading(getString(R.string.loading));
                                    mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem],
                                            FileUtils.getShareTxt(lyricsArrayList));
                                }
                            }


                        }
                        isPeopleRec = peoples;
                        isTran = isTranslate;
                        if (isTran) {
                            tranLayout.setVisibility(View.VISIBLE);
                        } else {
                            tranLayout.setVisibility(View.GONE);
                        }
                        tvOriginal.setText(recText);
                        tvTranslation.setText(tranText);
                        Logger.error(TAG, "onSureClick: ==============" + tranItem);

                        SharedPreferencesUtils.fromLan(recItem);
                        SharedPreferencesUtils.recToLan(tranItem);
                    }
                });

                break;
            case R.id.edit_sure://编辑完成

                saveEditContent();
                break;
            // The speech button checks edit mode, then empty text, an active run and translation
            // off. Pressing it while speaking only stops speech. Otherwise the recording pauses,
            // the box turns read-only and fetching starts.
            case R.id.img_tts:
                String tranResult = tranText.getText().toString().trim();
                if (isEdit) {
                    Tool.showToast(mContext, getString(R.string.is_edit_str));
                    return;
                }
                if (TextUtils.isEmpty(tranResult)) {
                    Tool.showToast(mContext, getString(R.string.no_tran_content));
                    return;
                }
                if (!isConvert) {
                    Tool.showToast(mContext, getString(R.string.transferring));
                    return;
                }
                if (!isTran) {
                    Tool.showToast(mContext, getString(R.string.plase_open_tran));
                    return;
                }

                if (isSpeak) {
                    Logger.error(TAG, "onClick: 停止TTS");
                    stop();
                    playHandler.sendEmptyMessage(4);
                    return;
                }
                mPlayManager.pausePlay();
                imgRecord.setImageResource(R.mipmap.ic_monitor_play);
                tranText.setFocusable(false);
                tranText.setFocusableInTouchMode(false);
                tranText.requestFocus();
                stopTts = false;
                isError = false;
                loadingDialog.showLoading(getString(R.string.loading));
                // Speech that has not arrived in 10 s counts as a synthesis error.
                playHandler.sendEmptyMessageDelayed(2, 10000);
                String translateText = tranText.getText().toString();
                if (translateText.contains("。") ||
                        translateText.contains("；") ||
                        translateText.contains("，") ||
                        translateText.contains("？") ||
                        translateText.contains("！") ||
                        translateText.contains(".") ||
                        translateText.contains(";") ||
                        translateText.contains(",") ||
                        translateText.contains("?") ||
                        translateText.contains("!")) {
                    // The text is split on Chinese and ASCII punctuation into clauses, and
                    // trailing empty strings are dropped by split. Example: "Hi, there." gives
                    // "Hi" and " there", fetched as 0.mp3 and 1.mp3. The folder is emptied first
                    // so clips from an earlier run cannot play.
                    lines = translateText.split("，|。|；|？|！|\\.|\\;|\\?|\\!|\\,");
                    Logger.error(TAG, "onClick:TTS分割 " + lines.length);
                    FileUtils.deleteFile(PlusConstant.playDir);
                    for (int i = 0; i < lines.length; i++) {
                        new GetTTSVoiceThread(playHandler, lines[i], tranLangValue[tranItem], i).start();
                    }
                } else {
                    lines = new String[1];
                    lines[0] = translateText;
                    new GetTTSVoiceThread(playHandler, lines[0], tranLangValue[tranItem], 0).start();
                }


                break;
        }
    }

    /**
     * 点击保存编辑后的内容
     */
    private void saveEditContent() {
        if (isEdit) {
            closeSoftInput();

            isEdit = false;
            audioInfoAdapter.edit(false);
            modifyLinear.setVisibility(View.GONE);
            editSure.setVisibility(View.GONE);
            imgSetting.setVisibility(View.VISIBLE);
            logLayout.setVisibility(View.VISIBLE);
            if (isTran) {
                tranLayout.setVisibility(View.VISIBLE);
            }
            modifyLinear.setVisibility(View.GONE);
            listview.setVisibility(View.VISIBLE);
            String modifyText = modifyEt.getText().toString();

            if (modifyLyrics != null && !TextUtils.isEmpty(modifyLyrics.txt)) {
                if (!modifyLyrics.txt.equals(modifyText)) {//编辑后需要保存，并且刷新
                    modifyLyrics.txt = modifyText;

                    //清空之后，删除说话人
                    if (TextUtils.isEmpty(modifyLyrics.txt)) {
                        modifyLyrics.speaker = "";
                    }
                    lyricsArrayList.set(editPosition, modifyLyrics);
                    audioInfoAdapter.notify(lyricsArrayList);
                    Logger.error(TAG, "saveEditContent--> 修改刷新....");
                    if (isTran) {
                        if (!TextUtils.isEmpty(FileUtils.getShareTxt(lyricsArrayList).trim())) {
                            loadingDialog.showLoading(getString(R.string.loading));
                            tran_resultStr = new StringBuilder();
                            mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], FileUtils.getShareTxt(lyricsArrayList));
                        } else {
                            tranText.setText("");
                        }
                    }
                }
            }
            tranText.requestFocus();
            tranText.setFocusable(false);
            tranText.setFocusableInTouchMode(false);

        }
    }

    /**
     * isSpeak is true from a successful prepare until stop or reset. stopTts is set by message 4
     * and cleared when speech starts; playFile checks it to abandon a highlight pass.
     */
    boolean isSpeak, stopTts;

    /**
     * Index into lines of the clause to play next; it also names that clause's file, count.mp3.
     */
    int count = 0;

    String[] lines;

    /**
     * Speech playback steps. 1 means a clip was saved; 2 is a fetch failure or the 10 s timeout; 3
     * is a nonzero code from the speech service. 4 stops and resets, and 5 polls for a clip that
     * is still missing.
     */
    Handler playHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                // Every saved clip posts 1. Playback starts only on the first one while idle, and
                // only if 0.mp3 exists, because it must begin with clause 0. Example: clip 2
                // arriving first returns; clip 0 arriving later starts playback.
                case 1:
                    if (!isSpeak && !stopTts) {
                        Logger.error(TAG, "handleMessage: 开启TTS");
                        // Removes the 10 s timeout (message 2) that the TTS click posted.
                        playHandler.removeMessages(2);
                        if (!new File(PlusConstant.playDir + "/0" + ".mp3").exists()) {
                            return;
                        }
                        loadingDialog.dismissDialog();
                        count = 0;
                        imgTts.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_horn_select));
                        playFile();

                    }
                    break;
                // The toast appears only on the first failure. isError then makes any later wait
                // for a missing clip end playback.
                case 2:
                    Logger.error(TAG, "handleMessage: 合成异常");
                    if (!isError) {
                        loadingDialog.dismissDialog();
                        Tool.showToast(mContext, getString(R.string.tran_error));
                    }
                    isError = true;

                    break;
                case 3:
                    loadingDialog.dismissDialog();
                    Tool.showToast(mContext, getString(R.string.tran_error_2));
                    isError = true;

                    break;
                // Stops speech: the counter resets, polling is cancelled, and the whole
                // translation is recoloured to remove the clause highlight.
                case 4:
                    count = 0;
                    isSpeak = false;
                    stopTts = true;
                    playHandler.removeMessages(5);
                    SpannableString spannableString = new SpannableString(tranText.getText().toString());
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.playTran_textColor)), 0,
                            tranText.getText().toString().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    tranText.setText(spannableString);
                    imgTts.setImageDrawable(mContext.getResources().getDrawable(R.drawable.select_horn));
                    Logger.error(TAG, "handleMessage: 播放结束");
                    break;

                // Poll for the clip at count once a second. It plays when the file appears and
                // speech is on, ends after a failure, and otherwise waits again.
                case 5:
                    if (new File(PlusConstant.playDir + "/" + count + ".mp3").exists()) {
                        if (isSpeak) {
                            playFile();
                        }
                    } else if (isError) {
                        playHandler.sendEmptyMessage(4);
                    } else {
                        playHandler.sendEmptyMessageDelayed(5, 1000);
                    }
                    break;
            }
        }
    };
    /**
     * Set when any clip fails to fetch and cleared when speech starts.
     */
    boolean isError;

    /**
     * The sheet's index starts at 1, so which 1 selects recLangs[0]; only the dialog's text
     * changes until it is confirmed.
     */
    ActionSheetDialog.OnSheetItemClickListener recListener = new ActionSheetDialog.OnSheetItemClickListener() {
        @Override
        public void onSheetItemClick(int which) {
            if (tranDialog != null) {
                tranDialog.setRecText(recLangs[which - 1]);
            }
        }
    };

    ActionSheetDialog.OnSheetItemClickListener tranListener = new ActionSheetDialog.OnSheetItemClickListener() {
        @Override
        public void onSheetItemClick(int which) {
            if (tranDialog != null) {
                tranDialog.setTranText(tranLangs[which - 1]);
            }
        }
    };

    /**
     * Fetches speech for one clause and writes it to playDir as index.mp3, reporting to the
     * handler passed in, which is playHandler. Its mHandler field shadows the activity's. Blank
     * text returns without a file or message, and playFile skips blank clauses itself.
     */
    private class GetTTSVoiceThread extends Thread {
        int index;
        private String lang, text;
        private Handler mHandler;

        public GetTTSVoiceThread(Handler mHandler, String text, String lang, int index) {
            this.mHandler = mHandler;
            this.text = text;
            this.lang = lang;
            this.index = index;
        }

        @Override
        public void run() {
            if (TextUtils.isEmpty(text.trim())) {
                return;
            }
            GoogleVoiceControl.googleTtsControl(lang, text, new OkHttpManager.HttpCallBack() {
                @Override
                public void onSuccess(Response response) {
                    FileOutputStream fos = null;
                    try {
                        String body = response.body().string();
                        JSONObject object = new JSONObject(body);
                        // The reply is JSON: Code 0 means success and Msg holds base64 audio. A
                        // nonzero code posts 3, a parse or write failure posts 2, and a saved file
                        // posts 1.
                        int code = object.optInt("Code");
                        if (code != 0) {
                            Logger.error(TAG, "onSuccess: 合成出错" + code);
                            mHandler.sendEmptyMessage(3);
                            return;
                        }
                        byte[] bytes = Base64.decode(object.optString("Msg"));
                        File playFile = new File(PlusConstant.playDir);
                        if (!playFile.exists()) {
                            playFile.mkdirs();
                        }
                        // Naming the file by clause index makes playback follow clause order,
                        // whatever order the fetches finish in.
                        fos = new FileOutputStream(playFile.getPath() + "/" + index + ".mp3");
                        fos.write(bytes);
                        fos.close();
                        mHandler.sendEmptyMessage(1);
                    } catch (JSONException | IOException e) {
                        Logger.error(TAG, "onSuccess: 合成异常" + e.getLocalizedMessage());
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(2);
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(final Exception e) {
                    Logger.error(TAG, "onFailure: 合成异常" + e.getLocalizedMessage());
                    mHandler.sendEmptyMessage(2);
                }
            });
        }
    }

    /**
     * Highlights clause count in blue and plays its clip, then chains to the next clause on
     * completion or error. Each clause is taken to end with one separator character. Example: "Hi,
     * there." gives clause 1 from 2 + 1 = 3 to 3 + 6 + 1 = 10, capped at the text length.
     */
    private void playFile() {
        final String txt = tranText.getText().toString();
        SpannableString spannableString = new SpannableString(txt);
        ForegroundColorSpan spanBlue = new ForegroundColorSpan(Color.BLUE);
        //文字高亮

        if (count >= lines.length) {
            Logger.error(TAG, "onClick: 结束");
            playHandler.sendEmptyMessage(4);
            return;
        }
        int start = 0;
        for (int i = 0; i < lines.length; i++) {
            if (stopTts) {
                return;
            }
            if (count == i) {
                Logger.error(TAG, "playFile：播放第 " + count);
                Logger.error(TAG, "playFile: " + lines[count] + "\n");
                if (!TextUtils.isEmpty(lines[count].trim())) {
                    if (start + lines[count].length() + 1 <= txt.length()) {
                        spannableString.setSpan(spanBlue, start, start + lines[count].length() + 1,
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    } else {
                        spannableString.setSpan(spanBlue, start, txt.length(),
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    break;
                } else {
                    // A blank clause has no clip, so it is skipped and its separator is counted
                    // before the next clause is tried.
                    Log.e(TAG, "playFile: 空内容");
                    count = count + 1;
                    start = start + 1;
                }
            } else {
                start = start + lines[i].length() + 1;
            }
        }
        //跳过空内容后已到末尾
        if (count >= lines.length) {
            playHandler.sendEmptyMessage(4);
            return;
        }
        tranText.setText(spannableString);
        //设置高亮部分聚焦
        int end = start + lines[count].length() + 1;
        if (txt.length() >= end) {
            tranText.setSelection(start + lines[count].length() + 1);
        } else {

            tranText.setSelection(txt.length());
        }

        final File playDir = new File(PlusConstant.playDir);
        if (!playDir.exists()) {
            playDir.mkdirs();
        }

        // The clip is not saved yet. After a failure speech ends; otherwise the clip is requested
        // again and message 5 polls for it every second.
        final File file = new File(PlusConstant.playDir + "/" + count + ".mp3");
        if (!file.exists()) {
            if (isError) {
                isSpeak = false;
                playHandler.sendEmptyMessage(4);
                return;
            }
            if (count < lines.length) {
                Logger.error(TAG, "playFile: 文件不存在，TTS");
                new GetTTSVoiceThread(playHandler, lines[count], tranLangValue[tranItem], count).start();
                playHandler.sendEmptyMessageDelayed(5, 1000);
            } else {
                playHandler.sendEmptyMessage(4);
                count = 0;
            }
            return;
        }


        // Any previous player is freed before a new one is created for this clip.
        release();
        player = new MediaPlayer();
        try {
            player.setDataSource(file.getPath());
            // prepare runs synchronously, so isSpeak is set only once the file has loaded.
            player.prepare();
            isSpeak = true;
        } catch (IOException e) {
            e.printStackTrace();
            // A clip that can't be read is skipped, as one that fails to play is.
            release();
            count = count + 1;
            playFile();
            return;
        }
        // Each finished clip frees its player and plays the next clause; after the last one,
        // message 4 resets the view.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Logger.error(TAG, "onCompletion: TTS播放完成");
                release();
                count = count + 1;
                if (count < lines.length) {
                    playFile();
                } else {
                    playHandler.sendEmptyMessage(4);
                }
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {//播放出错
                Logger.error(TAG, "onError: TTS无法播放");
                release();
                count = count + 1;
                if (count < lines.length) {
                    playFile();
                } else {
                    playHandler.sendEmptyMessage(4);
                }
                //返回true不再执行播放完成回调
                return false;
            }
        });
        player.start();
    }

    /**
     * Stops a clip that is playing without freeing it. Callers then post message 4 to reset the
     * counter and highlight.
     */
    private void stop() {
        if (player != null && player.isPlaying()) {
            player.stop();
            isSpeak = false;
        }
    }


    /**
     * Frees the player and nulls the field so the next playFile creates a new one.
     */
    private void release() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }


    /**
     * Sets the change baseline to the current text before the empty check, so even an empty save
     * updates it. The file holds the text, a blank line, the language line, another blank line
     * and, when translation is on in preferences, the translation. Example: recItem 0 and tranItem
     * 3 give "0=====", the label, then "=====3".
     */
    private void saveAllTxt() {
        String result = FileUtils.getShareTxt(lyricsArrayList).trim();
        String tran = tranText.getText().toString().trim();
        oriRec = result;
        oriTran = tranText.getText().toString().trim();
        if (!TextUtils.isEmpty(result)) {
            FileUtils.saveTxt(lyricsArrayList, txtFilePath, lyricsFilePath);
            StringBuilder txtBuilder = new StringBuilder();
            txtBuilder.append(result);
            txtBuilder.append("\n\n" + recItem + "=====译文=====" + tranItem + "\n\n");
            if (!TextUtils.isEmpty(tran)) {
                if (SharedPreferencesUtils.getRecTran()) {
                    txtBuilder.append(tran);
                }
            }
            FileUtils.writeText(txtFilePath, txtBuilder.toString());
        } else {
            Tool.showToast(mContext, getString(R.string.no_transfer_content));
        }
    }

    /**
     * 关闭键盘
     */
    public void closeSoftInput() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }


    /**
     * Rows whose start or end is 0, such as rows built by local recognition, cannot be seeked. The
     * start is cut to whole seconds before scaling: 12.7 gives 12000 ms. While speech plays, a tap
     * only stops the speech.
     */
    @Override
    public void itemClick(int position) {
        if (isEdit) {
            Log.e(TAG, "itemClick: ===正在编辑===");

            return;
        }
        double start = lyricsArrayList.get(position).start;
        double end = lyricsArrayList.get(position).end;
        if (start == 0 || end == 0) {
            return;
        }
        int time = (int) (start) * 1000;
        Logger.error(TAG, "onItemClick--> start:" + time);
        endTimeTag = 0;

        if (isSpeak) {
            Logger.error(TAG, "onClick: 停止TTS");
            stop();
            playHandler.sendEmptyMessage(4);
            return;
        }
        mPlayManager.seekTo(time);
        if (!mPlayManager.isPlaying()) {
            mPlayManager.startPlay();//开始播放
            imgRecord.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_monitor_pause));
        }

    }


    /**
     * Speaker of the tapped row, kept so modifySpeaker knows which name to replace.
     */
    private String oldSpeaker;


    @Override
    public void editSpeaker(final int position) {
        oldSpeaker = lyricsArrayList.get(position).speaker;
        messageShowDialog.showNameDialog(getString(R.string.update_speaker_info),
                oldSpeaker, false, new MessageShowDialog.EditCallBack() {
                    @Override
                    public void doSure(String speaker) {
                        //修改当前名字
                        modifySpeaker(position, speaker);

                    }

                    @Override
                    public void doCancel() {

                    }
                });
    }

    /**
     * Works only in edit mode. The list is swapped for a one-sentence editor with all text
     * selected, and a Timer thread asks for the keyboard 200 ms later.
     */
    @Override
    public void editText(int position) {
        editPosition = position;
        if (isEdit) {
            listview.setVisibility(View.GONE);
            modifyLinear.setVisibility(View.VISIBLE);
            imgSetting.setVisibility(View.GONE);
            editSure.setVisibility(View.VISIBLE);
            logLayout.setVisibility(View.GONE);
            if (isTran) {
                tranLayout.setVisibility(View.GONE);
            }
            //编辑状态下弹出修改框
            modifyLyrics = lyricsArrayList.get(editPosition);
            modifyEt.setText(modifyLyrics.txt);
            //设置输入框可编辑
            modifyEt.setFocusable(true);
            modifyEt.requestFocus();
            modifyEt.setFocusableInTouchMode(true);
            modifyEt.setSelection(0, modifyLyrics.txt.length());//全选

            //弹出键盘
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(modifyEt, InputMethodManager.SHOW_FORCED);
                }
            }, 200);
        }


    }

    /**
     * Renames every row whose speaker equals the old name, not just the tapped row. Example:
     * renaming "A" to "B" changes all "A" rows. An empty name, an empty old name or an unchanged
     * name does nothing; with translation on, the full text is translated again.
     */
    private void modifySpeaker(int position, String speaker) {
        if (TextUtils.isEmpty(speaker) || TextUtils.isEmpty(oldSpeaker) || speaker.equals(oldSpeaker)) {
            return;
        }
        for (int i = 0; i < lyricsArrayList.size(); i++) {
            Lyrics lyrics = lyricsArrayList.get(i);
            if (lyrics.speaker.equals(oldSpeaker)) {
                lyrics.speaker = speaker;
                lyricsArrayList.set(i, lyrics);
            }
        }
        audioInfoAdapter.notify(lyricsArrayList);
        if (isTran) {
            loadingDialog.showLoading(getString(R.string.loading));
            tran_resultStr = new StringBuilder();
            mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], FileUtils.getShareTxt(lyricsArrayList));
        }
    }

    /**
     * 更新高亮文字
     *
     * @param totalCTime 当前进度
     */
    private void updateTextLight(int totalCTime) {
        DecimalFormat df = new DecimalFormat(".0", DecimalFormatSymbols.getInstance(Locale.US));
        double curTime = Double.valueOf(df.format(totalCTime / 1000.0));
        Logger.info(TAG, "updateTextLight--> bgTime:" + curTime);
        int firVisibleListPos = 0;
        //更新listview当前显示界面的item

        int lasVisibleListPos = 0;
        if (lyricsArrayList != null) {
            for (int i = 0; i < lyricsArrayList.size(); i++) {
                double start_time = lyricsArrayList.get(i).start;
                double end_time = lyricsArrayList.get(i).end;
                firVisibleListPos = listview.getFirstVisiblePosition();
                lasVisibleListPos = listview.getLastVisiblePosition();


                //暂停的问题，根据下一句的时间设置
                if ((i + 1 < lyricsArrayList.size())) {
                    double pauseTime = 0;
                    double pauseEndTime = lyricsArrayList.get(i + 1).start;
                    pauseTime = end_time;

                    if (curTime >= pauseTime && curTime < pauseEndTime) {
                        if (i != positionTag) {
                            Logger.info(TAG, "updateTextLight: " + start_time + "==" + end_time + "==" + pauseEndTime);
                            positionTag = i;
                            Logger.error(TAG, "updateTextLight--> 刷新另外" + positionTag);
                            audioInfoAdapter.updatePosition(i);
                            // A row at or past the last visible one is scrolled half a screen
                            // further so it is not left at the bottom edge; an earlier row is
                            // scrolled to the top.
                            if (i >= lasVisibleListPos) {
                                listview.setSelection(i + (lasVisibleListPos - firVisibleListPos) / 2);
                            } else {
                                listview.setSelection(i);
                            }
                        }
                        break;
                    }
                }

                if (curTime >= start_time && curTime < end_time) {
                    Logger.info(TAG, "updateTextLight: " + start_time + "==" + end_time);
                    if (i != positionTag) {
                        positionTag = i;
                        Logger.error(TAG, "updateTextLight--> 刷新" + positionTag);
                        audioInfoAdapter.updatePosition(i);
                        if (i >= lasVisibleListPos) {
                            listview.setSelection(i + (lasVisibleListPos - firVisibleListPos) / 2);
                        } else {
                            listview.setSelection(i);
                        }
                    }
                    break;
                }
            }
        }


    }

    /**
     * The back key goes through finishActivity, which may ask about saving before closing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.error("物理按键","onKeyDown: "+keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishActivity();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * The current sentences, as JSON, and the translation always go back in the result intent. A
     * save prompt appears only after a finished run when text differs from the baseline, text
     * exists without a baseline, or edit mode is still on. Example: baseline "" and text "Hi"
     * prompts.
     */
    private void finishActivity() {
        String result = FileUtils.getShareTxt(lyricsArrayList).trim();
        String tranResult = tranText.getText().toString().trim();
        String lyrics = new Gson().toJson(lyricsArrayList);
        this.intent.putExtra("recStr", lyrics);
        this.intent.putExtra("tranStr", tranResult);
        if (TextUtils.isEmpty(result)) {
            setResult(RESULT_OK, this.intent);
            finish();
        } else {
            //比较识别、翻译结果
            if (isConvert) {
                if ((!TextUtils.isEmpty(oriRec) && !oriRec.equals(result))
                        || (!TextUtils.isEmpty(oriTran) && !oriTran.equals(tranResult))
                        || (TextUtils.isEmpty(oriRec) && !TextUtils.isEmpty(result))
                        || isEdit) {
                    //提示是否要保持修改
                    showMsgDialog(getResources().getString(R.string.is_save_tranfile));
                } else {
                    setResult(RESULT_OK, this.intent);
                    finish();
                }
            } else {
                setResult(RESULT_OK, this.intent);
                finish();
            }
        }
    }

    /**
     * Confirming ends edit mode if needed and saves. Either choice returns RESULT_OK and closes.
     */
    private void showMsgDialog(String msg) {
        messageShowDialog.showDialog(msg,
                new MessageShowDialog.ClickCallBack() {
                    @Override
                    public void doSure() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isEdit) {
                                    saveEditContent();
                                }
                                saveAllTxt();
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });


                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void doCancel() {
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
    }

    /**
     * Leaving the screen pauses the recording and speech and hides the keyboard.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mPlayManager != null) {
            mPlayManager.pausePlay();
            imgRecord.setImageResource(R.mipmap.ic_monitor_play);
        }
        closeSoftInput();
        if (isSpeak) {
            stop();
            playHandler.sendEmptyMessage(4);
        }

    }

    /**
     * Each translation success appends to the running text. Full-text requests reset it first,
     * while per-sentence requests from message 1002 add up sentence by sentence.
     */
    @Override
    public void onSuccess(boolean isGoogle, String result) {
        super.onSuccess(isGoogle, result);
        Log.e(TAG, "onSuccess: " + result);
        tran_resultStr.append(result);
        tranText.setText(tran_resultStr.toString());
        tranText.setSelection(tranText.getText().toString().length());
    }

    @Override
    public void onError(ApiException e) {
        super.onError(e);
        // Code 1001 is deliberately left without handling; only 1002 closes the loading dialog
        // with an error (BaseActivity shows its toast).
        if (e.getCode() == 1001) {
        } else if (e.getCode() == 1002) {//翻译失败
            loadingDialog.dismissDialog();
        }
    }

    @Override
    public void onGoogleError() {
        super.onGoogleError();
    }

    /**
     * Closes the loading dialog when a translation call completes.
     */
    @Override
    public void onComplete() {
        super.onComplete();
        loadingDialog.dismissDialog();
    }

    /**
     * 弹框关闭
     */
    private void closeDialog() {
        messageShowDialog.dismissDialog();
        proLoadingDialog.dismissDialog();
        selectPeopleDialog.dismissDialog();
        if (sheetDialog != null) {
            sheetDialog.dismiss();
        }
    }

    /**
     * Stops the recognizer, audio player and speech player. Pending mHandler codes are removed so
     * none fire after teardown, the speech clips and cut pieces are deleted, and EventBus is
     * unregistered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeDialog();
        playHandler.removeMessages(5);
        if (myRecognizer != null) {
            myRecognizer.stop();
            myRecognizer.release();
        }
        if (mPlayManager != null) {
            mPlayManager.release();
        }

        release();

        mHandler.removeMessages(-1);
        mHandler.removeMessages(1);
        mHandler.removeMessages(3);
        mHandler.removeMessages(5);
        mHandler.removeMessages(13);
        mHandler.removeMessages(401);
        mHandler.removeMessages(500);
        mHandler.removeMessages(1003);
        mHandler.removeMessages(1006);

        FileUtils.deleteFile(PlusConstant.playDir);
        FileUtils.deleteFile(PlusConstant.tmpDir);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Background thread that cuts the recording into CUT_TIME-second pieces in tmpDir. Each path
     * is added to cutAudioArray before that piece is cut, so the -1 poll counts a piece as soon as
     * its cut begins.
     */
    class cutFile extends Thread {
        private String tmpPath;
        private int count;
        private int audioTime;
        private long remainder;

        /**
         * Field count receives the number of full segments (pieceCount at the call site), and
         * field audioTime receives the whole length in seconds. Example: a 760 s file gives
         * count 2, audioTime 760 and remainder 160.
         */
        cutFile(int count, int audioTime, long remainder) {
            this.count = count;
            this.audioTime = audioTime;
            this.remainder = remainder;
        }

        @Override
        public void run() {
            super.run();
            for (int i = 0; i < count; i++) {
                tmpPath = PlusConstant.tmpDir + "/_" + i + ".wav";
                cutAudioArray.add(tmpPath);
                boolean cutResult = FileUtils.cutAudioFile(audioFilePath, tmpPath,
                        PlusConstant.CUT_TIME * i, PlusConstant.CUT_TIME * (i + 1), duration);
                Log.d(TAG, "切割文件==" + cutResult);
            }
            // The remainder becomes one extra segment, from CUT_TIME*count to the end (audioTime).
            // Example: 760 s gives _0 (0–300), _1 (300–600) and _2 (600–760).
            if (remainder != 0) {//有余数
                tmpPath = PlusConstant.tmpDir + "/_" + count + ".wav";
                //把余数当做最后一个音频变量
                cutAudioArray.add(tmpPath);
                FileUtils.cutAudioFile(audioFilePath, tmpPath,
                        PlusConstant.CUT_TIME * count, audioTime, duration);
            }
        }
    }

}
