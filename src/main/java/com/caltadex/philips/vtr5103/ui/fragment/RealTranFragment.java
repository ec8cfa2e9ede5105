/*
 * Drives a live speech-to-text screen. It starts and stops one of two recognition engines, shows
 * partial and final results as rows in a list, can send each final sentence for translation, and
 * saves the text and row data to files. Recognition callbacks, translation replies and the
 * device's record commands (EventBus events) all meet in one Handler, whose message codes act as a
 * small state machine with timers for blinking, sentence breaks and retries. Session state is
 * shared through static PlusConstant flags, chiefly isSpeech, which the entry points check before
 * acting. A session begins in startRec, which resets text and file paths, and ends in stopRec
 * followed by saveAllTxt.
 */
package com.caltadex.philips.vtr5103.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.quavador.AIError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.adapter.AudioInfoAdapter;
import com.caltadex.philips.vtr5103.asr.AsrManager;
import com.caltadex.philips.vtr5103.asr.RealRecognitionCallback;
import com.caltadex.philips.vtr5103.bean.Event;
import com.caltadex.philips.vtr5103.bean.Lyrics;
import com.caltadex.philips.vtr5103.bean.SyncBean;
import com.caltadex.philips.vtr5103.speech.manager.InFileStream;
import com.caltadex.philips.vtr5103.speech.manager.MessageStatusRecogListener;
import com.caltadex.philips.vtr5103.speech.manager.MyRecognizer;
import com.caltadex.philips.vtr5103.ui.PlayRecordActivity;
import com.caltadex.philips.vtr5103.utils.FileUtils;
import com.caltadex.philips.vtr5103.utils.Logger;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;
import com.caltadex.philips.vtr5103.utils.Tool;
import com.caltadex.philips.vtr5103.utils.audio.AudioFileFunc;
import com.caltadex.philips.vtr5103.view.ActionSheetDialog;
import com.caltadex.philips.vtr5103.view.LoadingDialog;
import com.caltadex.philips.vtr5103.view.SheetDialog;
import com.caltadex.philips.vtr5103.view.TranDialog;
import com.caltadex.tranlibrary.base.TBaseFragment;
import com.caltadex.tranlibrary.net.ApiException;
import com.caltadex.tranlibrary.presenter.TranPresenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mPresenter is built in initData. The overridden callbacks near the end (onSuccess, onError,
 * onComplete) receive translation outcomes, and onSuccess appends each reply to the translation
 * text.
 */
public class RealTranFragment extends TBaseFragment<TranPresenter> {


    private final String TAG = "RealTranFragment";
    Unbinder unbinder;

    @BindView(R.id.ed_result)
    EditText edResult;
    @BindView(R.id.listview)
    ListView listview;

    private LoadingDialog loadingDialog;
    private SheetDialog sheetDialog;
    private TranDialog tranDialog;

    /**
     * Filled from string arrays in initData. from indexes recLangs; to indexes both tranLangs and
     * tranLangValue, so those two arrays must stay the same length and order.
     */
    private String[] tranLangs;
    private String[] tranLangValue;
    private String[] recLangs;
    private long mTime;
    private MyReceiver myReceiver;
    /**
     * Holds 0 or 1 and flips on every message 0, so the status label shows for one second and
     * hides for the next.
     */
    private int blinkPhase = 0;
    /**
     * Used only when Tool.isBaiduRec(from) is true; the other engine is reached through
     * AsrManager's Sibichi calls.
     */
    private MyRecognizer myRecognizer;//百度识别工具类

    @BindView(R.id.tv_share)
    TextView tvShare;
    @BindView(R.id.tv_edit)
    TextView tvEdit;
    @BindView(R.id.tv_save)
    TextView tvSave;
    @BindView(R.id.tv_log)
    TextView tvLog;
    @BindView(R.id.tran_img)
    ImageView tranImg;
    @BindView(R.id.file_rec)
    TextView fileRec;
    @BindView(R.id.tran_setting)
    TextView tranSetting;
    @BindView(R.id.tv_to)
    TextView tvTo;
    @BindView(R.id.tv_from)
    TextView tvFrom;
    @BindView(R.id.tran_result)
    EditText tranResult;
    @BindView(R.id.tran_layout)
    LinearLayout tranLayout;


    /**
     * Set in onDestroy so that messages still queued on mHandler are dropped instead of touching
     * views that have already been unbound.
     */
    private boolean isDestroy;
    private long recTime;
    /**
     * Holds every final result of the session joined in order. edResult shows this text, and
     * saveAllTxt reads it back from edResult.
     */
    private StringBuilder resultStr = new StringBuilder();
    /**
     * Latest partial result. It is cleared when a final result arrives, so a non-empty value means
     * speech is still pending.
     */
    private String tempResult;
    /**
     * Last final result. Only startRec and the paused-start branch reset it, so once any final has
     * arrived it stays non-empty for the rest of the session.
     */
    private String lastResult;

    /**
     * Translation text shown in tranResult. Message 11 rebuilds it, and onSuccess and message 11
     * with item -1 append to it.
     */
    private StringBuilder en_resultStr = new StringBuilder();
    /**
     * Translated segments keyed by item number. TreeMap iterates keys in ascending order, so
     * segments that arrive out of order are still joined in sequence.
     */
    private TreeMap<Integer, String> tranMap = new TreeMap<>();

    /**
     * Whether final results are sent for translation. It is loaded from preferences and changed by
     * the settings dialog.
     */
    private boolean isTran;
    private String audioFilePath = "";//录音存储路径
    private String txtFilePath = "";
    private String lyricsFilePath = "";
    /**
     * Array indexes, not language codes. Tool.getTranValue(from) and tranLangValue[to] turn them
     * into the values passed to the presenter.
     */
    private int from = 0;
    private int to = 0;
    private AudioInfoAdapter audioInfoAdapter;
    /**
     * One row per sentence shown in the list. The last row is the one currently being filled, and
     * the handler adds an empty row before writing whenever the list is empty.
     */
    private ArrayList<Lyrics> lyricsArrayList = new ArrayList<>();
    private boolean mStop;
    /**
     * Shared by the start and stop branches of the toggle, so any two toggles less than 2000 ms
     * apart are refused, whichever direction they go.
     */
    long time = 0;//上次点击时间

    /**
     * Sheet positions start at 1, so which - 1 picks the array entry. For example, which = 1
     * selects recLangs[0].
     */
    ActionSheetDialog.OnSheetItemClickListener recListener = new ActionSheetDialog.OnSheetItemClickListener() {
        @Override
        public void onSheetItemClick(int which) {
            if (tranDialog != null)
                tranDialog.setRecText(recLangs[which - 1]);
        }
    };
    ActionSheetDialog.OnSheetItemClickListener tranListener = new ActionSheetDialog.OnSheetItemClickListener() {
        @Override
        public void onSheetItemClick(int which) {
            if (tranDialog != null)
                tranDialog.setTranText(tranLangs[which - 1]);
        }
    };
    /**
     * Final results that belong to the current row only. It is replaced with a new builder
     * whenever a new row starts, while resultStr keeps the whole session.
     */
    private StringBuilder stringBuilder = new StringBuilder();
    /**
     * Non-empty only after a final result longer than 200 characters. Message 11 then puts it in
     * front of the sorted tranMap output.
     */
    private String tranTempResult = "";//翻译之前的文字
    /**
     * Raised by message 1004 once the 30-second timer fires. The next final result then closes the
     * current row even if speech continues.
     */
    private boolean newline = false;
    /**
     * Counts consecutive message -2 checks that found the Sibichi engine not yet started.
     * recognitionStart resets it to 0.
     */
    int count=0;

    /**
     * The no-argument Handler uses the looper of the thread that creates the fragment. Engine
     * callbacks post here instead of touching views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // Every case below touches views, so nothing runs once onDestroy has set isDestroy.
            if (isDestroy) return;
            switch (msg.what) {
                case 1001://临时识别结果
                    // Partial result. The edit text shows all finals so far plus the partial; for
                    // example, resultStr "Good morning." and mTemp "how ar" display as "Good
                    // morning.how ar".
                    String mTemp = (String) msg.obj;
                    if (mTemp != null) {
                        String tempStr = resultStr.toString() + mTemp;
                        if (!TextUtils.isEmpty(tempStr)) {
                            edResult.setText(tempStr);
                            edResult.setSelection(edResult.getText().length());
                        }
                        tempResult = mTemp;
                        // The list can be empty after onHiddenChanged clears it, so a blank row is
                        // added before writing to the last index.
                        if (lyricsArrayList.size() == 0) {
                            lyricsArrayList.add(new Lyrics("", 0.0, 0.0, ""));
                        }
                        String string = lyricsArrayList.get(lyricsArrayList.size() - 1).txt;
                        Logger.error(TAG, "handleMessage: ==txt==" + string + "\n换行" + newline);
                        // If the forced-break flag is up while the current row is still blank, the
                        // row has only just started. The flag is dropped and the 30-second timer
                        // restarts, so this row is not cut at its first final.
                        if (newline && TextUtils.isEmpty(string)) {
                            newline = false;
                            Logger.error(TAG, "handleMessage: 40秒强制换行");
                            mHandler.removeMessages(1004);
                            mHandler.sendEmptyMessageDelayed(1004, 30 * 1000);
                        }
                        Logger.error(TAG, "handleMessage: ==1001==" + tempResult);
                        // The row shows this row's finals plus the partial. stringBuilder "Hi."
                        // with mTemp "see y" gives the row "Hi.see y", while resultStr is left
                        // untouched.
                        String s1 = stringBuilder.toString() + mTemp;
                        lyricsArrayList.set(lyricsArrayList.size() - 1, new Lyrics(s1, 0, 0, ""));
                        updateProgressPartly(s1, lyricsArrayList.size() - 1);
                        // Each partial restarts the 4-second silence timer. Message 1003 fires
                        // only after 4 s with no new partial or final result.
                        mHandler.removeMessages(1003);
                        mHandler.sendEmptyMessageDelayed(1003, 4000);
                        scrollListView();
                    } else {
                        edResult.setText(resultStr.toString());
                        edResult.setSelection(edResult.getText().length());
                    }
                    break;
                case 1002://最终识别结果
                    String mResult = (String) msg.obj;
                    if (!TextUtils.isEmpty(mResult)) {
                        // A lone comma or period is dropped here with return. That also skips
                        // restarting the 1003 timer and adding the text to the row.
                        if (mResult.equals("，") || mResult.equals(".")) {
                            return;
                        }
                        resultStr.append(mResult);
                        edResult.setText(resultStr.toString());
                        edResult.setSelection(edResult.getText().length());
                        //字幕翻译
                        if (isTran) {
                            // For a final result over 200 characters, the translation built so far
                            // is kept as a prefix and the segment map is cleared. Message 11 then
                            // appends the new segments after that prefix.
                            if (mResult.length() > 200) {//先把上次请求的结果保存起来
                                tranTempResult = en_resultStr.toString();
                                tranMap = new TreeMap<>();
                            } else {
                                tranTempResult = "";
                            }
                            // Only this final sentence is sent, not the whole text. Replies arrive
                            // through onSuccess or message 11.
                            mPresenter.tranText(Tool.getTranValue(from), tranLangValue[to], mResult);
                        }
                        Logger.error(TAG, "handleMessage: ==1002==" + mResult);
                        // The partial is now covered by the final result. Clearing it stops the
                        // STO handlers in recordStatus from writing a stale partial over the row.
                        tempResult = "";
                        lastResult = mResult;
                        stringBuilder.append(mResult);
                        mHandler.removeMessages(1003);
                        mHandler.sendEmptyMessageDelayed(1003, 4000);
                        if (lyricsArrayList.size() == 0) {
                            lyricsArrayList.add(new Lyrics("", 0.0, 0.0, ""));
                        }
                        lyricsArrayList.set(lyricsArrayList.size() - 1, new Lyrics(stringBuilder.toString(), 0, 0, ""));
                        updateProgressPartly(stringBuilder.toString(), lyricsArrayList.size() - 1);
                        scrollListView();
                        // A forced break is pending because 1004 fired. The row is closed right
                        // after this final, a fresh empty row starts, and the 30-second timer is
                        // re-armed. Message 1003 is cancelled so it cannot add a second blank row.
                        if (newline) {
                            Logger.error(TAG, "handleMessage: 说话结束，强制换行");
                            newline = false;
                            mHandler.removeMessages(1003);
                            mHandler.removeMessages(1004);
                            mHandler.sendEmptyMessageDelayed(1004, 30 * 1000);
                            lyricsArrayList.add(new Lyrics("", 0.0, 0.0, ""));
                            stringBuilder = new StringBuilder();
                        }
                    }
                    break;
                case -1:
                    //打开百度
                    Logger.error(TAG, "handleMessage: 打开百度" + PlusConstant.isStartDecode);
                    // Starts the myRecognizer engine, which reads the raw recording file through
                    // inFile. It polls every 200 ms until PlusConstant.isStartDecode is true and
                    // that file exists; if the session has ended meanwhile, it only closes the
                    // loading dialog.
                    File file = new File(AudioFileFunc.getRawFilePath());
                    if (PlusConstant.isStartDecode && file.exists()) {// 标记 开始解码
                        loadingDialog.dismissDialog();
                        //开始解码，开启识别器
                        myRecognizer.start(inFile());
                    } else if (PlusConstant.isSpeech) {//尚未开始解码，稍后重试
                        mHandler.sendEmptyMessageDelayed(-1, 200);
                    } else {
                        loadingDialog.dismissDialog();
                    }
                    break;
                case 400://识别出错，停止识别
                    // Recognition failed. The open-check retries are cancelled, and the rest runs
                    // only if a session is active, so a second error report for the same session
                    // does nothing.
                    mHandler.removeMessages(-2);
                    if (PlusConstant.isSpeech) {
                        PlusConstant.isSpeech = false;
                        if (msg.obj != null) {
                            // msg.obj carries a readable reason when recognitionError could parse
                            // one; otherwise the generic identify_error text is used.
                            stopRec((String) msg.obj);
                        } else {
                            stopRec(getString(R.string.identify_error));
                        }
                        loadingDialog.dismissDialog();
                        mHandler.removeMessages(1003);
                        saveAllTxt(txtFilePath);
                        // If the device is recording or paused, an APP&STO record event is posted
                        // so recording is stopped along with recognition.
                        if (PlusConstant.isRecord || PlusConstant.isPause) {
                            Logger.error(TAG, "===: 出现异常");
                            EventBus.getDefault().post(new Event.RecordEvent("APP&STO"));
                        }
                    }
                    break;
                case 1005:
                    // Saves the text only when the session has already ended; while isSpeech is
                    // still true this message is ignored.
                    if (!PlusConstant.isSpeech) {
                        Logger.error(TAG, "handleMessage: 百度长语音识别结束");
                        //百度长语音已经识别完了
                        mHandler.removeMessages(1003);
                        saveAllTxt(txtFilePath);
                    }
                    break;
                case 0://识别中提示闪烁
                    // Message 0 re-posts itself every 1000 ms, so the blink continues until
                    // stopRec or a pause removes message 0.
                    if (blinkPhase == 0) {
                        blinkPhase = 1;
                        tvLog.setVisibility(View.VISIBLE);
                    } else {
                        blinkPhase = 0;
                        tvLog.setVisibility(View.INVISIBLE);
                    }
                    mHandler.removeMessages(0);
                    mHandler.sendEmptyMessageDelayed(0, 1 * 1000);
                    break;
                case 4://识别错误
                    // msg.obj must be an Integer here or the cast fails.
                    int mCode = (int) msg.obj;
                    Log.e(TAG, "handleMessage: 错误码" + mCode);
                    mHandler.removeMessages(-1);
                    // Checks run in order. 2100 gives the no_network text; then any code whose
                    // decimal digits contain "20" (such as 2001 or 3205) gives
                    // network_translation; 8001 restarts the engine; anything else gives a toast
                    // with the code.
                    if (mCode == 2100) {
                        mHandler.removeMessages(0);
                        stopRec(getString(R.string.no_network));
                    } else if (String.valueOf(mCode).contains("20")) {
                        stopRec(getString(R.string.network_translation));
                    } else if (mCode == 8001) {
                        //重启百度识别
                        myRecognizer.stop();
                        //启动识别
                        myRecognizer.start(inFile());
                        return;
                    } else {
                        stopRec(getString(R.string.identify_error));
                        Tool.showLengthToast(getActivity(), getString(R.string.identify_error) + mCode);
                    }
                    // Every other code ends the session: the rows are written as JSON, the text
                    // file is saved, and recording is stopped if it was running or paused.
                    String result = new Gson().toJson(lyricsArrayList);
                    Logger.error(TAG, "onViewClicked--> result：" + result);
                    FileUtils.writeText(lyricsFilePath, result);
                    saveAllTxt(txtFilePath);
                    if (PlusConstant.isRecord || PlusConstant.isPause) {
                        Logger.error(TAG, "==百度==: 出现异常");
                        EventBus.getDefault().post(new Event.RecordEvent("APP&STO"));
                    }
                    break;
                case 1003://一句识别完，不连贯了，不会有新的识别，换行
                    Logger.error(TAG, "handleMessage: ==1003==" + stringBuilder.toString());
                    // Fired after 4 s of silence. A new row starts only if the current row has
                    // final text, or if the list holds just one row. This keeps repeated silences
                    // from stacking up blank rows.
                    if (!TextUtils.isEmpty(stringBuilder.toString()) || lyricsArrayList.size() == 1) {
                        newline = false;
                        lyricsArrayList.add(new Lyrics("", 0.0, 0.0, ""));
                        stringBuilder = new StringBuilder();
                    }
                    break;
                case 1004://到时间后强制换行
                    // Only raises the flag; the row is actually cut by the next partial or final
                    // message that sees it.
                    newline = true;
                    break;
                case 11://翻译结果
                    mHandler.removeMessages(15);
                    loadingDialog.dismissDialog();
                    Bundle data = msg.getData();
                    String tranStr = data.getString("result");
                    int item = data.getInt("item");
                    // A reply tagged with an item number rebuilds the whole translation from
                    // tranTempResult plus every stored segment. For example, with segments 2:"B"
                    // then 0:"A" the text becomes "AB".
                    if (item != -1) {
                        en_resultStr = new StringBuilder();
                        if (!TextUtils.isEmpty(tranTempResult)) {
                            en_resultStr.append(tranTempResult);
                        }
                        tranMap.put(item, tranStr);
                        Logger.error(TAG, "===============翻译开始排序================");
                        Iterator<Integer> iterator = tranMap.keySet().iterator();
                        while (iterator.hasNext()) {
                            Integer key = iterator.next();
                            String value = tranMap.get(key);
                            Logger.error(TAG, "key = " + key + "; value =" + value);
                            en_resultStr.append(value);
                        }
                        Logger.error(TAG, "===============翻译结束排序================");
                        tranResult.setText(en_resultStr.toString());
                        tranResult.setSelection(tranResult.getText().toString().length());
                    } else {
                        // Item -1 marks an untagged reply, which is appended to the existing
                        // translation without touching tranMap.
                        en_resultStr.append(tranStr);
                        tranResult.setText(en_resultStr.toString());
                        tranResult.setSelection(tranResult.getText().toString().length());
                    }
                    break;
                case 14://翻译报错
                    loadingDialog.dismissDialog();
                    Tool.showToast(getString(R.string.tran_error));
                    break;
                case 15:
                    Logger.error(TAG, "handleMessage: 翻译超时");
                    Tool.showToast(getString(R.string.tran_timeout));
                    loadingDialog.dismissDialog();
                    break;
                case -2://打开识别 有问题
                    // Open-check for the Sibichi engine, posted 5 s after it is started. While a
                    // session is active and recognitionStart has not fired, each check restarts
                    // the engine. With count at 0 the checks go 1 (restart), 2 (restart), 3
                    // (stop), so the session is given up after two restarts.
                    if (PlusConstant.isSpeech && !speechStart) {
                        count++;
                        if (count>2){
                            count=0;
                            loadingDialog.dismissDialog();
                            stopRec(getString(R.string.open_realtran_error));
                        }else {
                            Tool.showToast(getActivity(), getString(R.string.open_realtran_error2));
                            mHandler.sendEmptyMessageDelayed(-2, 5000);
                            stopSbcRec();
                            startSbcRec();
                        }
                    } else {
                        loadingDialog.dismissDialog();
                    }
                    break;
            }
        }
    };
    /**
     * Set when recognitionError reports errId 72150. MyReceiver re-initialises the Sibichi engine
     * on AUTH_SUCCESS only while this is true.
     */
    boolean isAuthError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_real_tran_fragment, null);
        // Views must be bound before initData, which reads and writes several of them.
        unbinder = ButterKnife.bind(this, view);
        // Registered here and unregistered in onDestroy; updateBtStatus and recordStatus receive
        // events only between the two.
        EventBus.getDefault().register(this);
        initData();
        initReceiver();
        isDestroy = false;
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (!PlusConstant.isSpeech) {
                edResult.setText("");
                tranResult.setText("");
                // Only the rows and the visible text are cleared here. resultStr, stringBuilder
                // and the file paths keep their values until startRec resets them.
                lyricsArrayList.clear();
                listview.setVisibility(View.GONE);
                tvLog.setVisibility(View.GONE);
                edResult.setVisibility(View.VISIBLE);
                edResult.setHint(getString(R.string.open_tran_hint));
            }

            isTran = SharedPreferencesUtils.getRecTran();
            if (!isTran) {
                tranLayout.setVisibility(View.GONE);
            } else {
                tranLayout.setVisibility(View.VISIBLE);
            }
            from = SharedPreferencesUtils.getFromLan();
            to = SharedPreferencesUtils.getToLan();
            // from and to are stored indexes, used directly as array positions, so they must be
            // within recLangs and tranLangs.
            tvFrom.setText(recLangs[from]);
            tvTo.setText(tranLangs[to]);
            tranDialog.setRecText(recLangs[from]);
            tranDialog.setTranText(tranLangs[to]);
        }
    }

    private void initData() {
        // The presenter, dialogs and recogniser are created once per view, before any click or
        // event can use them.
        mPresenter = new TranPresenter(this);
        sheetDialog = new SheetDialog(getActivity());
        loadingDialog = new LoadingDialog(getActivity());
        tranDialog = new TranDialog(getActivity());
        // The myRecognizer engine reports through this listener, which is handed mHandler, so both
        // engines feed the same message codes.
        MessageStatusRecogListener listener = new MessageStatusRecogListener(mHandler, true);
        myRecognizer = new MyRecognizer(getActivity(), listener);
        // These arrays must be loaded before the from/to lookups a few lines below.
        tranLangValue = getActivity().getResources().getStringArray(R.array.tran_lang_value);
        recLangs = getActivity().getResources().getStringArray(R.array.rec_language);
        tranLangs = getActivity().getResources().getStringArray(R.array.gen_language);
        isTran = SharedPreferencesUtils.getRecTran();
        if (!isTran) {
            tranLayout.setVisibility(View.GONE);
        } else {
            tranLayout.setVisibility(View.VISIBLE);
        }
        from = SharedPreferencesUtils.getFromLan();
        to = SharedPreferencesUtils.getToLan();
        tvFrom.setText(recLangs[from]);
        tvTo.setText(tranLangs[to]);
        tranDialog.setRecText(recLangs[from]);
        tranDialog.setTranText(tranLangs[to]);

        // The adapter is built on the same list object that the handler mutates, so in-place
        // changes only need updateView or notify to appear.
        audioInfoAdapter = new AudioInfoAdapter(getActivity(), lyricsArrayList);
        audioInfoAdapter.setEditCallBack(null);
        listview.setAdapter(audioInfoAdapter);

        edResult.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an empty field gets a hint, and the hint depends on whether a session is
                // running at that moment.
                if (TextUtils.isEmpty(s.toString())) {
                    if (PlusConstant.isSpeech) {
                        edResult.setHint(R.string.speak_hint);
                    } else {
                        edResult.setHint(R.string.open_tran_hint);
                    }
                }
            }
        });
    }

    private void initSbcAsr() {
        // Called from MyReceiver after an authorisation failure has been resolved.
        AsrManager.getInstance().initSibichi();
    }

    private void initReceiver() {
        myReceiver = new MyReceiver();
        IntentFilter txIntentFilter = new IntentFilter();
        txIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Listens for connectivity changes and for the app-specific authorisation-success
        // broadcast. The receiver is unregistered in onDestroy.
        txIntentFilter.addAction("com.caltadex.philips.vtr5103.AUTH_SUCCESS");
        getActivity().registerReceiver(myReceiver, txIntentFilter);
    }


    @OnClick({R.id.tran_img, R.id.tran_setting, R.id.tv_edit, R.id.tv_share, R.id.tv_save})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tran_img://开始/停止
                // Start and stop both require, in this order, a connected device, a network,
                // authorisation, no file sync and no phone call. A missing authorisation sends the
                // TO_AUTH broadcast instead of a toast.
                if (PlusConstant.isConnection) {
                    if (Tool.isNetworkConnected(getActivity())) {
                        if (!PlusConstant.haveAuth) {
                            getActivity().sendBroadcast(new Intent("com.caltadex.philips.vtr5103.TO_AUTH"));
                            return;
                        }
                        if (PlusConstant.isSync) {
                            Tool.showToast(getActivity(), getString(R.string.syncing_file));
                            return;
                        }
                        if (PlusConstant.isPhone) {
                            Tool.showToast(getActivity(), getString(R.string.wait_phone));
                            return;
                        }
                        if (PlusConstant.isSpeech) {//停止识别
                            // Example: a stop at 10000 ms after a start at 8500 ms gives a 1500 ms
                            // gap, so the click is refused with click_wait.
                            if ((System.currentTimeMillis() - time) > 2000) {
                                Logger.error(TAG, "OnClick: ======停止识别======");
                                time = System.currentTimeMillis();
                                isReal = false;
                                // This branch only asks the recorder to stop. stopRec and the save
                                // run later, when recordStatus receives the STO command. If
                                // neither recording nor pause is active, nothing is posted.
                                if (PlusConstant.isRecord) {
                                    EventBus.getDefault().post(new Event.RecordEvent("APP&STO"));
                                } else if (PlusConstant.isPause) {
                                    Logger.error(TAG, "onViewClicked: 暂停中，停止识别");
                                    EventBus.getDefault().post(new Event.RecordEvent("APP&STO"));
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.click_wait, Toast.LENGTH_SHORT).show();
                            }
                        } else {//如果是开始识别
                            // A new session is refused when Tool.isSDCardFull() reports too little
                            // storage.
                            if (Tool.isSDCardFull()) {
                                Logger.error(TAG, "onViewClicked: 剩余空间不足300M");
                                Tool.showToast(getActivity(), getString(R.string.sd_card_full));
                                return;
                            }
                            if ((System.currentTimeMillis() - time) > 2000) {
                                Logger.error(TAG, "OnClick: ======开始识别======");
                                time = System.currentTimeMillis();
                                // isSpeech is set before any event is posted, because recordStatus
                                // starts recognition on STA only while isSpeech is true.
                                isReal = true;
                                PlusConstant.isSpeech = true;
                                if (PlusConstant.isRecord) {
                                    Logger.error(TAG, "OnClick: 录音中，开启实时翻译");
                                    // Recording is already running, so recognition starts at once
                                    // without any record command.
                                    startRec();
                                } else if (PlusConstant.isPause) {
                                    Logger.error(TAG, "onViewClicked: 暂停中，打开实时翻译");
                                    // A new session: its rows and files are reset here as in
                                    // startRec. RESU (case 3) starts the Sibichi engine; the Baidu
                                    // one, which RESU leaves running, is started here.
                                    tempResult = "";
                                    lastResult = "";
                                    tranTempResult = "";
                                    listview.setVisibility(View.VISIBLE);
                                    edResult.setVisibility(View.GONE);
                                    edResult.setText("");
                                    tranResult.setText("");
                                    audioFilePath = PlusConstant.mLocalAudioPath + "/" + AudioFileFunc.AUDIO_NAME + ".wav";
                                    txtFilePath = PlusConstant.mResultPath + AudioFileFunc.AUDIO_NAME + ".txt";
                                    lyricsFilePath = PlusConstant.mJsonPath + AudioFileFunc.AUDIO_NAME + ".txt";
                                    resultStr = new StringBuilder();
                                    stringBuilder = new StringBuilder();
                                    en_resultStr = new StringBuilder();
                                    tranMap = new TreeMap<>();
                                    lyricsArrayList.clear();
                                    lyricsArrayList.add(new Lyrics("", 0.0, 0.0, ""));
                                    audioInfoAdapter.notify(lyricsArrayList);
                                    // In the paused case, myRecognizer is started here through
                                    // message -1. The 30-second timer and the Sibichi engine are
                                    // left to the RESU handling.
                                    if (Tool.isBaiduRec(from)) {
                                        mHandler.removeMessages(-1);
                                        mHandler.sendEmptyMessageDelayed(-1, 200);
                                    }
                                    EventBus.getDefault().post(new Event.RecordEvent("APP&RESU"));
                                } else {
                                    Logger.error(TAG, "OnClick: 未录音，打开实时翻译");
                                    // Not recording: the APP&STA event asks the recorder to start,
                                    // and startRec runs when the STA command comes back to
                                    // recordStatus.
                                    EventBus.getDefault().post(new Event.RecordEvent("APP&STA"));
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.click_wait, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Logger.error(TAG, "onViewClicked: 无网络");
                        Tool.showToast(getActivity(), getString(R.string.no_network));
                    }
                } else {
                    Tool.showToast(getActivity(), getString(R.string.tv_not_connected));
                }
                break;
            case R.id.tran_setting://设置弹框
                tranDialog.showDialog(getString(R.string.tran_setting), false,
                        new TranDialog.LangCallBack() {
                            @Override
                            public void onLangClick(int pos) {
                                // Position 0 is the recognition language. It cannot be changed
                                // during a session, so the engine chosen by from stays the same
                                // until stopRec.
                                if (pos == 0) {
                                    if (!PlusConstant.isSpeech) {
                                        sheetDialog.show(getString(R.string.rec_lang), recLangs, recListener);
                                    } else {
                                        Tool.showToast(getActivity(), getString(R.string.translation_close_again));
                                    }
                                } else {
                                    sheetDialog.show(getString(R.string.translation_lang), tranLangs, tranListener);
                                }
                            }

                            @Override
                            public void onSureClick(String rec, String tran, boolean isRec, boolean isTranChecked) {
                                // Tool.getLangValue turns the chosen display names back into array
                                // indexes, which become the new from and to.
                                int recValue = Tool.getLangValue(recLangs, rec);
                                int tranValue = Tool.getLangValue(tranLangs, tran);
                                Logger.error(TAG, "onSureClick:识别" + recValue + "翻译" + tranValue);
                                from = recValue;
                                to = tranValue;
                                isTran = isTranChecked;
                                // Turning translation on re-translates everything already
                                // recognised, so the translation panel matches the source text.
                                if (isTran) {
                                    refreshTran();
                                }
                                tvFrom.setText(rec);
                                tvTo.setText(tran);
                                if (!isTran) {
                                    tranLayout.setVisibility(View.GONE);
                                } else {
                                    tranLayout.setVisibility(View.VISIBLE);
                                }
                                // from and to are written to preferences here; onHiddenChanged and
                                // onActivityResult read them back.
                                SharedPreferencesUtils.fromLan(from);
                                SharedPreferencesUtils.toLan(to);
                            }
                        });
                break;
            case R.id.tv_edit://编辑
                if (!PlusConstant.isConnection) {
                    return;
                }
                if (PlusConstant.isSpeech) {
                    Tool.showToast(getActivity(), getString(R.string.recognition2));
                    return;
                }
                // Editing opens only when the rows contain non-blank text.
                if (!TextUtils.isEmpty(FileUtils.getShareTxt(lyricsArrayList).trim())) {
                    Intent intent = new Intent(getActivity(), PlayRecordActivity.class);
                    SyncBean syncFileBean = new SyncBean();
                    syncFileBean.setTransfer(true);
                    syncFileBean.setSync(true);
                    syncFileBean.setLyricsList(lyricsArrayList);
                    syncFileBean.setFilePath(audioFilePath);
                    File file = new File(audioFilePath);
                    String fileName = file.getName();
                    // The file name loses its extension before it is passed on; for example
                    // "meeting.wav" becomes "meeting".
                    String name = fileName.substring(0, fileName.lastIndexOf("."));
                    syncFileBean.setFileName(name);
                    intent.putExtra("syncFileBean", syncFileBean);
                    intent.putExtra("isEdit", true);
                    // Request code 100 is the one onActivityResult checks to reload the edited
                    // rows.
                    startActivityForResult(intent, 100);
                }
                //编辑完成后返回这边
                break;
            case R.id.tv_save://保存
                String yuan = edResult.getText().toString().trim();
                String fan = tranResult.getText().toString().trim();
                if (PlusConstant.isSpeech) {
                    Tool.showToast(getActivity(), getString(R.string.recognition2));
                    return;
                }
                if (TextUtils.isEmpty(yuan)) {
                    return;
                }
                // saveAllTxt returns false when there is no recognised text, and then no success
                // toast is shown.
                if (saveAllTxt(txtFilePath)) {
                    Tool.showToast(getActivity(), getString(R.string.save_success));
                }
                break;
            case R.id.tv_share://分享
                if (PlusConstant.isSpeech) {
                    Tool.showToast(getActivity(), getString(R.string.recognition2));
                    return;
                }
                yuan = edResult.getText().toString().trim();
                if (TextUtils.isEmpty(yuan)) {
                    return;
                }
                saveAllTxt(txtFilePath);
                try {
                    // Pauses the main thread for 300 ms between writing the text file and handing
                    // it to the share intent.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Tool.shareTxtFile(getActivity(), new File(txtFilePath));
                break;
        }
    }

    /**
     * Discards the current translation and sends the whole recognised text in one request, showing
     * the loading dialog until onComplete or an error closes it.
     */
    private void refreshTran() {
        String yuan = edResult.getText().toString();
        if (!TextUtils.isEmpty(yuan)) {
            en_resultStr = new StringBuilder();
            loadingDialog.showLoading(getString(R.string.loading));
            mPresenter.tranText(Tool.getTranValue(from), tranLangValue[to], edResult.getText().toString());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventConnectBt bt) {
        // Status 2 has no break, so both 2 and 3 stop an active session and save its text.
        switch (bt.status) {
            case 2:
                Logger.error(TAG, "updateBtStatus: 设备断开");
            case 3:
                if (PlusConstant.isSpeech) {
                    stopRec(getString(R.string.device_dis_conn));
                    saveAllTxt(txtFilePath);
                }
                break;
        }
    }

    /**
     * Set true when the user starts recognition and false when the user stops it.
     */
    public static boolean isReal = false;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recordStatus(Event.EventSendMsg eventSendMsg) {
        if (eventSendMsg.type == 1) {
            //用&分割指令
            if (!eventSendMsg.msg.contains("&")) {
                Logger.info(TAG, "updateBtStatus: 错误指令" + eventSendMsg.msg);
                return;
            }
            // parts[0] is ignored and parts[1] names the command. For "APP&AUTO&STO", command is 0
            // and parts[2] is "STO".
            String[] parts = eventSendMsg.msg.split("&");
            int command;
            switch (parts[1]) {
                case "AUTO":
                    command = 0;
                    break;
                case "STA"://STA开始
                    command = 1;
                    break;
                case "PAU"://PAU暂停
                    command = 2;
                    break;
                case "RESU"://RESU重新开始
                    command = 3;
                    break;
                case "STO"://STO结束
                    command = 4;
                    break;
                case "REC"://REC录音中
                    command = 5;
                    break;
                default:
                    command = -1;
                    break;
            }
            switch (command) {
                case 0:
                    // AUTO commands must have a third part, which is read without a length check.
                    if (parts[2].equals("STA")) {//重新开始识别
                        if (PlusConstant.isSpeech) {
                            Logger.error(TAG, "recordStatus: 一个小时重新开始识别");
                            // startRec rebuilds file paths from AudioFileFunc.AUDIO_NAME and clears
                            // all text. The new segment therefore starts with empty rows and its
                            // own files.
                            startRec();
                        }
                    } else if (parts[2].equals("STO")) {//如果是停止 就保存一哈
                        Logger.error(TAG, "recordStatus: 一个小时保存识别" + PlusConstant.isSpeech);
                        // An AUTO&STO while speaking stops the engine and saves, but leaves
                        // isSpeech true. A following AUTO&STA then calls startRec, so one session
                        // is split into segments.
                        if (PlusConstant.isSpeech) {
                            if (!Tool.isBaiduRec(from))
                                stopSbcRec();
                            else
                                myRecognizer.stop2();
                            mHandler.removeMessages(1003);
                            // The partial is kept only if no final result has arrived this
                            // session, since lastResult stays non-empty after the first final. It
                            // then replaces the last row so the spoken text is not lost.
                            if (!TextUtils.isEmpty(tempResult) && TextUtils.isEmpty(lastResult) && lyricsArrayList.size() > 0) {
                                //保存一下临时结果
                                lyricsArrayList.set(lyricsArrayList.size() - 1, new Lyrics(tempResult, 0, 0, ""));
                            }
                            saveAllTxt(txtFilePath);
                        }
                    }
                    break;
                case 1:
                    // STA from the recorder: recognition starts only if the start button set
                    // isSpeech first.
                    if (PlusConstant.isSpeech) {
                        startRec();
                    }
                    break;
                case 4:
                    // STO ends the session: stopRec, then the saved partial if no final exists,
                    // then both files.
                    if (PlusConstant.isSpeech) {
                        loadingDialog.dismissDialog();
                        stopRec(getString(R.string.tv_stop_rec));
                        mHandler.removeMessages(1003);
                        Logger.error(TAG, "stopRecorder--> tempResult:" + tempResult);
                        Logger.error(TAG, "stopRecorder--> lastResult:" + lastResult);
                        if (!TextUtils.isEmpty(tempResult) && TextUtils.isEmpty(lastResult) && lyricsArrayList.size() > 0) {
                            //保存一下临时结果
                            lyricsArrayList.set(lyricsArrayList.size() - 1, new Lyrics(tempResult, 0, 0, ""));
                        }
                        saveAllTxt(txtFilePath);
                    }
                    break;
                case 2:
                    // Pause cancels every timer and the open-check but keeps isSpeech true, so
                    // RESU can continue the same session. Only the Sibichi engine is stopped here.
                    if (PlusConstant.isSpeech) {
                        mHandler.removeMessages(0);
                        mHandler.removeMessages(-1);
                        mHandler.removeMessages(-2);
                        mHandler.removeMessages(1003);
                        mHandler.removeMessages(1004);
                        loadingDialog.dismissDialog();
                        tranImg.setBackground(getResources().getDrawable(R.mipmap.ic_off));
                        tvLog.setVisibility(View.VISIBLE);
                        tvLog.setText(getString(R.string.record_pause_tran));
                        if (!Tool.isBaiduRec(from))
                            stopSbcRec();

                        if (TextUtils.isEmpty(edResult.getText().toString())) {
                            edResult.setHint(getString(R.string.open_tran_hint));
                        }
                    }
                    break;
                case 3:
                    // Resume re-arms the 30-second break timer and, for the Sibichi engine,
                    // restarts it with the 5-second open-check.
                    if (PlusConstant.isSpeech) {
                        mHandler.removeMessages(1004);
                        mHandler.sendEmptyMessageDelayed(1004, 30 * 1000);
                        if (!Tool.isBaiduRec(from)) {
                            loadingDialog.showLoading(getString(R.string.init_open_tran));
                            mHandler.removeMessages(-2);
                            mHandler.sendEmptyMessageDelayed(-2, 5000);
                            startSbcRec();
                        }
                        start();
                    }
                    break;
                case 5:
                    // "REC" with a third part "ERR" means recording could not start, so the
                    // session flag is dropped.
                    if (parts.length == 3 && parts[2].equals("ERR")) {
                        Logger.error(TAG, "recordStatus: 打开录音失败");
                        PlusConstant.isSpeech = false;
                    }
                    break;
            }
        } else if (eventSendMsg.type == 2) {
            // APP&ERR clears the session flag without stopping any engine or saving.
            if (eventSendMsg.msg.equals("APP&ERR")) {
                Logger.error(TAG, "recordStatus: 操作录音超时");
                PlusConstant.isSpeech = false;
            } else if (eventSendMsg.msg.equals("APP&PHONE&ON")) {
                // During a call, Sibichi is stopped and writeSpeechData also refuses audio while
                // PlusConstant.isPhone is set. isSpeech stays true so the session can continue
                // afterwards.
                if (PlusConstant.isSpeech) {
                    mHandler.removeMessages(0);
                    mHandler.removeMessages(1003);
                    tranImg.setBackground(getResources().getDrawable(R.mipmap.ic_off));
                    tvLog.setVisibility(View.VISIBLE);
                    Tool.showToast(getActivity(), getString(R.string.opening_stop_rec));
                    tvLog.setText(getString(R.string.opening_stop_rec));
                    if (!Tool.isBaiduRec(from))
                        stopSbcRec();
                }
            } else if (eventSendMsg.msg.equals("APP&PHONE&OFF")) {
                // After the call, recognition restarts only if the recorder is still recording.
                // The myRecognizer engine is restarted through message -1.
                if (PlusConstant.isSpeech && PlusConstant.isRecord) {
                    loadingDialog.showLoading(getString(R.string.init_open_tran));
                    if (!Tool.isBaiduRec(from)) {
                        startSbcRec();
                    } else {
                        mHandler.sendEmptyMessageDelayed(-1, 200);
                    }
                    start();
                }
            }
        }
    }

    private void scrollListView() {
        if (lyricsArrayList.size() == 0)
            return;
        // The last visible index is at most size - 1, so whenever the list has rows this jumps to
        // the newest row.
        if (listview.getLastVisiblePosition() < lyricsArrayList.size()) {
            listview.setSelection(lyricsArrayList.size() - 1);
        }
    }

    private void updateProgressPartly(String newTxt, int position) {
        // 该item相对第一个可见item的位置
        int itemPosition = position - listview.getFirstVisiblePosition();
        if (itemPosition >= 0) {
            // 得到要更新的item的view
            View mView = listview.getChildAt(itemPosition);
            audioInfoAdapter.updateView(mView, newTxt);
        }

    }

    /**
     * Starts a fresh session or segment. File paths are taken from AudioFileFunc.AUDIO_NAME at
     * this moment, so each call writes to files named after the current recording.
     */
    private void startRec() {
        Logger.info(TAG, "startRec: 开始识别");
        tempResult = "";
        lastResult = "";
        tranTempResult = "";
        listview.setVisibility(View.VISIBLE);
        edResult.setVisibility(View.GONE);
        edResult.setText("");

        tranResult.setText("");
        audioFilePath = PlusConstant.mLocalAudioPath + "/" + AudioFileFunc.AUDIO_NAME + ".wav";
        txtFilePath = PlusConstant.mResultPath + AudioFileFunc.AUDIO_NAME + ".txt";
        lyricsFilePath = PlusConstant.mJsonPath + AudioFileFunc.AUDIO_NAME + ".txt";
        resultStr = new StringBuilder();
        stringBuilder = new StringBuilder();
        en_resultStr = new StringBuilder();
        tranMap = new TreeMap<>();
        lyricsArrayList.clear();
        // Keeps the invariant that a blank last row exists before the first partial arrives.
        lyricsArrayList.add(new Lyrics("", 0.0, 0.0, ""));
        audioInfoAdapter.notify(lyricsArrayList);
        newline = false;

        // The 30-second forced-break timer starts with the session.
        mHandler.removeMessages(1004);
        mHandler.sendEmptyMessageDelayed(1004, 30 * 1000);
        loadingDialog.showLoading(getString(R.string.init_open_tran));
        speechStart = false;
        // Sibichi gets the 5-second open-check; the myRecognizer engine instead waits for decoding
        // through the 200 ms polling of message -1.
        if (!Tool.isBaiduRec(from)) {
            mHandler.removeMessages(-2);
            mHandler.sendEmptyMessageDelayed(-2, 5000);
            startSbcRec();
        } else {
            mHandler.removeMessages(-1);
            mHandler.sendEmptyMessageDelayed(-1, 200);
        }
        start();
    }

    /**
     * Shared UI part of every start and resume. It sets isSpeech, locks both text fields against
     * editing and starts the blink with an immediate message 0.
     */
    private void start() {
        PlusConstant.isSpeech = true;
        tranImg.setBackground(getResources().getDrawable(R.mipmap.ic_on));
        edResult.setFocusable(false);
        edResult.setFocusableInTouchMode(false);
        edResult.requestFocus();
        tranResult.setFocusable(false);
        tranResult.setFocusableInTouchMode(false);
        tranResult.requestFocus();
        tvLog.setVisibility(View.VISIBLE);
        tvLog.setText(R.string.recognition);
        blinkPhase = 0;
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessage(0);
        edResult.setHint(getString(R.string.speak_hint));
    }

    /**
     * Ends recognition and shows tip. isSpeech is cleared before the engine is stopped. The engine
     * is chosen by from, which cannot change during a session.
     */
    private void stopRec(String tip) {
        tranTempResult = "";
        mHandler.removeMessages(0);
        tranImg.setBackground(getResources().getDrawable(R.mipmap.ic_off));
        tvLog.setVisibility(View.VISIBLE);
        tvLog.setText(tip);
        mHandler.removeMessages(-1);
        mHandler.removeMessages(-2);
        PlusConstant.isSpeech = false;
        if (!Tool.isBaiduRec(from))
            stopSbcRec();
        else
            myRecognizer.stop2();
        if (TextUtils.isEmpty(edResult.getText().toString())) {
            edResult.setHint(getString(R.string.open_tran_hint));
        }
    }

    private void startSbcRec() {
        // Results reach the handler through realRecognitionCallback.
        AsrManager.getInstance().startSibichiRealAsr(true, realRecognitionCallback);
    }

    /**
     * Sibichi callbacks. Result callbacks only post messages 1001, 1002 or 400, and the message -2
     * check is cancelled directly in recognitionStart.
     */
    RealRecognitionCallback realRecognitionCallback = new RealRecognitionCallback() {

        @Override
        public void recognitionTemResult(String tempResult) {
            Message message = new Message();
            message.obj = tempResult;
            message.what = 1001;
            mHandler.sendMessage(message);
        }

        @Override
        public void recognitionAllResult(String allResult) {
            Message recognitionAllResultMessage = new Message();
            recognitionAllResultMessage.obj = allResult;
            recognitionAllResultMessage.what = 1002;
            mHandler.sendMessage(recognitionAllResultMessage);
        }

        // The engine is running: this stops the 5-second open-check, resets the retry count and
        // lets writeSpeechData feed audio.
        @Override
        public void recognitionStart() {
            Logger.error(TAG, "recognitionStart--> ");
            speechStart = true;
            count = 0;
            mHandler.removeMessages(-2);
            loadingDialog.dismissDialog();
        }

        @Override
        public void recognitionEnd() {
            Logger.error(TAG, "recognitionEnd--> ");
        }

        @Override
        public void recognitionError() {
            mHandler.sendEmptyMessage(400);
        }

        // Reads errId and error from the JSON form of the error to pick the message shown by case
        // 400. 70629 gives auth_error. 72150 marks authorisation as lost and asks for it again.
        // Other ids show the engine's own text and use network_translation with the id.
        @Override
        public void recognitionError(AIError aiError) {
            String error = null;
            Message message = new Message();
            if (!TextUtils.isEmpty(aiError.toString())) {
                try {
                    JSONObject jsonObject = new JSONObject(aiError.toString());
                    String errId = jsonObject.getString("errId");
                    String errMsg = jsonObject.getString("error");
                    if (errId.equals("70629")) {
                        Tool.showToast(getActivity(), getString(R.string.auth_error));
                        error = getString(R.string.auth_error);
                    } else if (errId.equals("72150")) {
                        Tool.showToast(getActivity(), getString(R.string.identify_error2));
                        error = getString(R.string.identify_error);
                        // Clearing haveAuth makes the next start click send TO_AUTH, and
                        // isAuthError lets AUTH_SUCCESS re-initialise the engine.
                        PlusConstant.haveAuth = false;
                        isAuthError = true;
                        getActivity().sendBroadcast(new Intent("com.caltadex.philips.vtr5103.TO_AUTH"));
                    } else {
                        Tool.showLengthToast(getActivity(), errMsg + "");
                        error = getString(R.string.network_translation) + errId;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            message.obj = error;
            message.what = 400;
            mHandler.sendMessage(message);
        }
    };

    private void stopSbcRec() {
        // Cleared first so writeSpeechData stops feeding audio before the engine is stopped.
        speechStart = false;
        AsrManager.getInstance().stopSibichiRealAsr();
    }

    /**
     * Static, so its value is shared by every instance. It is set by recognitionStart and cleared
     * by startRec, stopSbcRec and onDestroy.
     */
    public static boolean speechStart = false;//成功连接识别服务

    /**
     * Feeds readSize bytes of speechPool to the Sibichi engine, but only during a session, after
     * the engine has started and outside a phone call; otherwise the audio is dropped.
     */
    public void writeSpeechData(byte[] speechPool, int readSize) {
        if (PlusConstant.isSpeech && speechStart && !PlusConstant.isPhone)
            AsrManager.getInstance().upSibichiFeed(speechPool, readSize);
    }


    /**
     * Always writes the rows as JSON to lyricsFilePath first, even when no text exists. The text
     * file is then written only when edResult is non-blank; the return value reports that second
     * write.
     */
    private boolean saveAllTxt(String path) {
        String result = new Gson().toJson(lyricsArrayList);
        Logger.error(TAG, "onViewClicked--> result：" + result);
        FileUtils.writeText(lyricsFilePath, result);
        //写入文件
        String yuan = edResult.getText().toString().trim();
        String fan = tranResult.getText().toString().trim();
        if (TextUtils.isEmpty(yuan)) return false;
        Logger.error(TAG, "saveAllTxt: 保存到" + path);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(yuan);
        // The separator line carries the from and to indexes, for example 0 and 1 around the
        // label. The translation follows only when translation is on and tranResult is non-blank.
        stringBuilder.append("\n\n" + from + "=====译文=====" + to + "\n\n");
        if (!TextUtils.isEmpty(fan) && isTran) {
            stringBuilder.append(fan);
        }
        return FileUtils.writeText(path, stringBuilder.toString());
    }

    /**
     * 百度识别参数
     */
    private Map<String, Object> inFile() {
        // Parameters for myRecognizer. from 0, 1 and 2 each select their own pid, and any other
        // index falls back to 1637.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("accept-audio-volume", false);
        params.put("accept-audio-data", false);
        params.put("vad", "dnn");
        params.put("decoder", 0);
        params.put("vad.endpoint-timeout", 0);
        params.put("disable-punctuation", false);
        if (from == 0) {//中文
            params.put("pid", 19362);
        } else if (from == 1) {//英文
            params.put("pid", 17372);
        } else if (from == 2) {//粤语
            params.put("pid", 18372);
        } else {
            params.put("pid", 1637);
        }
        //这里判断需要识别的文件是否存在
        File file = new File(AudioFileFunc.getRawFilePath());
        Logger.error(TAG, "inFile:百度识别 " + AudioFileFunc.getRawFilePath() + "\n" + file.exists());
        try {
            // On FileNotFoundException the field keeps its previous value, so the stream handed to
            // InFileStream may be null or a stream from an earlier session.
            inputStream = new FileInputStream(AudioFileFunc.getRawFilePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.error(TAG, "inFile: " + e.getLocalizedMessage());
            Tool.showToast(getActivity(), "参数异常");
        }
        // The infile value below names InFileStream's create16kStream method instead of a file
        // path, so InFileStream must hold the new stream before this map is used.
        InFileStream.reset();
        InFileStream.setInputStream(inputStream);
        String infileCall = "#" + InFileStream.class.getName()
                + ".create16kStream()";
        params.put("infile", infileCall);
        return params;
    }

    /**
     * Reopened by every inFile call.
     */
    InputStream inputStream = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.error(TAG, "onActivityResult: 返回" + resultCode + "==" + requestCode);
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            //编辑页面返回，刷新识别结果
            String recStr = data.getStringExtra("recStr");
            String tranStr = data.getStringExtra("tranStr");
            Logger.error(TAG, "onActivityResult: " + recStr + "\n" + recStr);
            Gson gson = new Gson();
            lyricsArrayList = gson.fromJson(recStr, new TypeToken<List<Lyrics>>() {
            }.getType());
            audioInfoAdapter.notify(lyricsArrayList);
            scrollListView();
            tranResult.setText(tranStr);
            // The edit screen may have changed translation and language settings, so they are
            // reloaded from preferences.
            isTran = SharedPreferencesUtils.getRecTran();
            if (!isTran) {
                tranLayout.setVisibility(View.GONE);
            } else {
                tranLayout.setVisibility(View.VISIBLE);
            }
            from = SharedPreferencesUtils.getFromLan();
            to = SharedPreferencesUtils.getToLan();
            tvFrom.setText(recLangs[from]);
            tvTo.setText(tranLangs[to]);
            tranDialog.setRecText(recLangs[from]);
            tranDialog.setTranText(tranLangs[to]);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSubscribe() {

    }

    @Override
    public void onGoogleError() {

    }

    @Override
    public void onResponse(String s) {

    }

    @Override
    public void onSuccess(boolean isGoogle, String result) {
        Logger.error(TAG, "onSuccess: " + result);
        // This toast appears only for replies not marked as Google; each reply is appended to the
        // translation text.
        if (!isGoogle) {
            Tool.showToast(getActivity(), "百度翻译");
        }
        en_resultStr.append(result);
        tranResult.setText(en_resultStr.toString());
        tranResult.setSelection(tranResult.getText().toString().length());
    }

    @Override
    public void onError(ApiException e) {
        switch (e.getCode()) {
            case ApiException.PARSE_ERROR:
                break;
            case ApiException.NETWORK_ERROR:
                loadingDialog.dismissDialog();
                Tool.showToast(getActivity(), getString(R.string.tran_error));
                break;
        }
    }

    @Override
    public void onComplete() {
        loadingDialog.dismissDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
        isDestroy = true;
        speechStart = false;
        if (myRecognizer != null)
            myRecognizer.release();
        getActivity().unregisterReceiver(myReceiver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * 监听网络变化和授权结果
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                    Logger.error(TAG, "检查到网络");
                } else {
                    loadingDialog.dismissDialog();
                    mHandler.removeMessages(-1);
                    mHandler.removeMessages(-2);
                    if (PlusConstant.isSpeech) {
                        stopRec(getString(R.string.no_network));
                        mHandler.removeMessages(1003);
                        saveAllTxt(txtFilePath);
                    }
                }
            } else if (action.equals("com.caltadex.philips.vtr5103.AUTH_SUCCESS")) {
                // Re-initialises Sibichi only after the 72150 path has set isAuthError, and clears
                // the flag so this happens once per failure.
                if (isAuthError) {
                    isAuthError = false;
                    initSbcAsr();
                }
            }
        }
    }
}
