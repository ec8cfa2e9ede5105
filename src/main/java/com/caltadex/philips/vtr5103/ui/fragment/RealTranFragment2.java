/*
 * Runs a live speech transcription and translation screen on top of the recorder. Recording
 * commands arrive over EventBus in recordStatus, and they start or stop one of two engines chosen
 * by the recognition language index `from`. One engine is AsrManager's Sibichi engine, fed by
 * writeSpeechData. The other is MyRecognizer, which reads audio that recData pushes into a
 * FileAudioInputStream2 built by inFile. Engine callbacks are posted to mHandler, which shows
 * partial text, appends final text to resultStr and to the current row of lyricsArrayList, sends
 * each final segment to TranPresenter, and uses delayed messages 1003 and 1004 to break the
 * transcript into rows. Static PlusConstant flags (isSpeech, isRecord, isPause, isPhone) and the
 * static speechStart carry session state between these paths, and saveAllTxt writes the rows as
 * JSON plus a plain text file.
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
import com.caltadex.philips.vtr5103.speech.manager.FileAudioInputStream2;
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

import java.io.ByteArrayInputStream;
import java.io.File;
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
 * The TranPresenter created in initData reports translation replies through onSuccess, onError and
 * onComplete, which this fragment overrides further down.
 */
public class RealTranFragment2 extends TBaseFragment<TranPresenter> {
    private final String TAG = RealTranFragment2.class.getSimpleName();
    @BindView(R.id.tv_log)
    TextView tvLog;
    @BindView(R.id.listview)
    ListView listview;
    @BindView(R.id.ed_result)
    EditText edResult;
    @BindView(R.id.file_rec)
    TextView fileRec;
    @BindView(R.id.tran_result)
    EditText tranResult;
    @BindView(R.id.tran_layout)
    LinearLayout tranLayout;
    @BindView(R.id.tran_img)
    ImageView tranImg;
    @BindView(R.id.tran_setting)
    TextView tranSetting;
    private LoadingDialog loadingDialog;
    /**
     * Holds target-language codes in the same order as tranLangs, so tranLangValue[to] is the code
     * sent with each translation request.
     */
    private String[] tranLangValue;
    /**
     * Set only when the engine reports errId 72150; MyReceiver checks it on the auth-success
     * broadcast and re-initialises the Sibichi engine only once the flag is set.
     */
    boolean isAuthError;
    private boolean isDestroy;//Fragment是否销毁
    private MyReceiver myReceiver;
    private MyRecognizer myRecognizer;
    /**
     * Only RECOGNITION_ALL_RESULT appends here; partial results are shown as resultStr plus the
     * partial text and are never stored in it.
     */
    StringBuilder resultStr = new StringBuilder();/* 识别结果 */
    /**
     * Rebuilt from tranTempResult plus the ordered tranMap values when a numbered translation
     * arrives, otherwise simply appended to.
     */
    StringBuilder en_resultStr = new StringBuilder();/* 翻译结果 */
    /**
     * recLangs and tranLangs are the display lists; `from` and `to` are indexes into them and are
     * persisted through SharedPreferencesUtils.
     */
    private String[] recLangs;
    private String[] tranLangs;
    private SheetDialog sheetDialog;
    private TranDialog tranDialog;
    private Unbinder unbinder;
    @BindView(R.id.tv_from)
    TextView tvFrom;
    @BindView(R.id.tv_to)
    TextView tvTo;
    /**
     * Keys are the item numbers of translation replies, so replies that arrive out of order are
     * still joined in ascending key order.
     */
    private TreeMap<Integer, String> tranMap = new TreeMap<>();
    /**
     * The three paths stay empty until a session starts, and then all derive from
     * AudioFileFunc.AUDIO_NAME.
     */
    private String audioFilePath = "";
    private String txtFilePath = "";
    private String lyricsFilePath = "";
    /**
     * Besides picking the display text, `from` decides the engine through Tool.isBaiduRec and
     * picks the pid put into the recognizer parameters in inFile.
     */
    private int from = 0;
    private int to = 0;
    private boolean isTran;//翻译标志位
    /**
     * One Lyrics per transcript row; the last entry is the row still being written. The adapter is
     * built on this list, and onActivityResult swaps in a new list and hands it to the adapter.
     */
    ArrayList<Lyrics> lyricsArrayList = new ArrayList<>();
    private AudioInfoAdapter audioInfoAdapter;
    /**
     * Static, so it can be read without an instance; set true when a start click is accepted and
     * false when a stop click is accepted.
     */
    public static boolean isReal;//判断是否为实时转写
    private long mTime;
    @BindView(R.id.tv_save)
    TextView tvSave;
    @BindView(R.id.tv_share)
    TextView tvShare;
    @BindView(R.id.tv_edit)
    TextView tvEdit;
    /**
     * The most recent final segment; it is reset only when a session starts, so an empty value
     * means no final result has arrived in this session.
     */
    private String lastResult;
    /**
     * Holds the latest partial text and is cleared as soon as a final segment arrives.
     */
    private String tempResult;//最后识别结果

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_real_tran_fragment, null);
        // Views must be bound before initData, which writes to tranLayout, tvFrom, listview and
        // edResult.
        unbinder = ButterKnife.bind(this, view);
        // Registration enables the @Subscribe methods below; onDestroy unregisters.
        EventBus.getDefault().register(this);
        initData();//初始化数据
        initReceiver();
        // mHandler drops every message once this flag is true, which onDestroy sets.
        isDestroy = false;
        return view;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        //判断是否显示当前界面
        if (isVisibleToUser) {
            // tranDialog is created only in initData, so the null check skips the refresh until
            // the view exists; the language indexes are then reloaded from SharedPreferences.
            if (tranDialog != null) {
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
        } else {
            // When the page is hidden and no recognition runs, the screen is reset to its idle
            // hint; the null checks cover a call that arrives before views are bound.
            if (!PlusConstant.isSpeech) {
                if (edResult != null && tranResult != null) {
                    edResult.setText("");
                    tranResult.setText("");
                    lyricsArrayList.clear();
                    listview.setVisibility(View.GONE);
                    tvLog.setVisibility(View.GONE);
                    edResult.setVisibility(View.VISIBLE);
                    edResult.setHint(getString(R.string.open_tran_hint));
                }

            }
        }
    }

    private void initData() {
        mPresenter = new TranPresenter(this);
        sheetDialog = new SheetDialog(getActivity());
        loadingDialog = new LoadingDialog(getActivity());
        tranDialog = new TranDialog(getActivity());

        // The listener is given mHandler, so the MyRecognizer engine's events arrive in
        // handleMessage alongside the Sibichi ones.
        MessageStatusRecogListener messageStatusRecogListener = new MessageStatusRecogListener(mHandler, true);
        myRecognizer = new MyRecognizer(getActivity(), messageStatusRecogListener);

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

        // The adapter keeps this list, so rows set through lyricsArrayList show after notify or
        // updateProgressPartly.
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
                // An emptied result box gets the hint that matches the state: speak while
                // recognizing, open translation otherwise.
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
        // Called only from MyReceiver after an auth-success broadcast that follows an auth error.
        AsrManager.getInstance().initSibichi();
    }

    private void initReceiver() {
        myReceiver = new MyReceiver();
        // Listens for connectivity changes and for the app's own auth-success action; the receiver
        // is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("com.caltadex.philips.vtr5103.AUTH_SUCCESS");
        getActivity().registerReceiver(myReceiver, intentFilter);
    }

    @OnClick({R.id.tran_img, R.id.tran_setting, R.id.tv_edit, R.id.tv_save,
            R.id.tv_share})
    public void onViewClicked(View view) {
        // The tran_img branch toggles recognition and checks in order: device connected, network,
        // auth, file sync, phone call. Only when all pass does it start or stop.
        switch (view.getId()) {
            case R.id.tran_img:
                if (PlusConstant.isConnection) {
                    if (!Tool.isNetworkConnected(getActivity())) {
                        Logger.error(TAG, "onViewClicked: 无网络");
                        Tool.showToast(getActivity(), getString(R.string.no_network));
                    } else if (!PlusConstant.haveAuth) {
                        getActivity().sendBroadcast(new Intent("com.caltadex.philips.vtr5103.TO_AUTH"));
                    } else if (PlusConstant.isSync) {
                        Tool.showToast(getActivity(), getString(R.string.syncing_file));
                    } else if (PlusConstant.isPhone) {
                        Tool.showToast(getActivity(), getString(R.string.wait_phone));
                    } else {
                        if (PlusConstant.isSpeech) {
                            // A shared 2000 ms gate on the `time` field applies to both start and
                            // stop. Example: start accepted at t=0, a click at t=1500 ms shows
                            // click_wait, and a click at t=2500 ms is accepted.
                            if ((System.currentTimeMillis() - time) > 2000) {
                                Logger.error(TAG, "OnClick: ======停止识别======");
                                time = System.currentTimeMillis();
                                // 停止识别
                                isReal = false;
                                if (PlusConstant.isRecord) {
                                    EventBus.getDefault().post(new Event.RecordEvent("APP&STO"));
                                } else if (PlusConstant.isPause) {
                                    Logger.error(TAG, "onViewClicked: 暂停中，停止识别");
                                    EventBus.getDefault().post(new Event.RecordEvent("APP&STO"));
                                }
                            } else {
                                android.widget.Toast.makeText(getActivity(), R.string.click_wait, android.widget.Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A start is refused when Tool.isSDCardFull reports the card as full.
                            if (Tool.isSDCardFull()) {
                                Logger.error(TAG, "onViewClicked: 剩余空间不足300M");
                                Tool.showToast(getActivity(), getString(R.string.sd_card_full));
                                return;
                            }
                            if ((System.currentTimeMillis() - time) > 2000) {
                                Logger.error(TAG, "OnClick: ======开始识别======");
                                time = System.currentTimeMillis();
                                isReal = true;
                                // isSpeech is set before anything is posted, because recordStatus
                                // acts on STA and RESU only while isSpeech is true.
                                PlusConstant.isSpeech = true;
                                if (PlusConstant.isRecord) {
                                    Logger.error(TAG, "OnClick: 录音中，开启实时翻译");
                                    // The recorder is already running, so the session starts at
                                    // once.
                                    startRec();
                                } else if (PlusConstant.isPause) {
                                    Logger.error(TAG, "onViewClicked: 暂停中，打开实时翻译");
                                    // Resets the same state as startRec, then posts APP&RESU; the
                                    // engines start when the RESU status reaches recordStatus case
                                    // 3.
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
                                    lyricsArrayList.add(new Lyrics("", 0, 0, ""));
                                    audioInfoAdapter.notify(lyricsArrayList);
                                    EventBus.getDefault().post(new Event.RecordEvent("APP&RESU"));
                                } else {
                                    Logger.error(TAG, "OnClick: 未录音，打开实时翻译");
                                    // The recorder is idle: APP&STA is posted, and the STA status
                                    // then calls startRec in recordStatus case 1.
                                    EventBus.getDefault().post(new Event.RecordEvent("APP&STA"));
                                }
                            } else {
                                android.widget.Toast.makeText(getActivity(), R.string.click_wait, android.widget.Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else {
                    Tool.showToast(getActivity(), getString(R.string.tv_not_connected));
                }

                break;
            case R.id.tran_setting:
                tranDialog.showDialog(getString(R.string.tran_setting), false, new TranDialog.LangCallBack() {
                    @Override
                    public void onLangClick(int position) {
                        // Position 0 edits the recognition language, which is refused while
                        // recognizing because `from` selects the running engine.
                        if (position == 0) {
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
                    public void onSureClick(String recStr, String tranStr, boolean isNeedSync, boolean isTran) {
                        // Tool.getLangValue maps the chosen display text back to its index in the
                        // matching array.
                        int recValue = Tool.getLangValue(recLangs, recStr);
                        int tranValue = Tool.getLangValue(tranLangs, tranStr);
                        Logger.error(TAG, "onSureClick:识别" + recValue + "翻译" + tranValue);
                        from = recValue;
                        to = tranValue;
                        // The parameter isTran shadows the field, hence the qualified name;
                        // turning translation on retranslates the existing text through
                        // refreshTran.
                        if (isTran) {
                            RealTranFragment2.this.isTran = true;
                            refreshTran();
                        } else {
                            RealTranFragment2.this.isTran = false;
                        }
                        tvFrom.setText(recStr);
                        tvTo.setText(tranStr);
                        if (!isTran) {
                            tranLayout.setVisibility(View.GONE);
                        } else {
                            tranLayout.setVisibility(View.VISIBLE);
                        }
                        // Saved so setUserVisibleHint and onActivityResult read the same choice
                        // back.
                        SharedPreferencesUtils.fromLan(from);
                        SharedPreferencesUtils.toLan(to);

                    }
                });
                break;

            case R.id.tv_edit:
                if (PlusConstant.isConnection) {
                    if (PlusConstant.isSpeech) {
                        Tool.showToast(getActivity(), getString(R.string.recognition2));
                    } else {
                        // Editing needs some text in the rows; it opens PlayRecordActivity with
                        // request code 100, and the edited rows come back in onActivityResult.
                        String txtFile = FileUtils.getShareTxt(lyricsArrayList);
                        if (!TextUtils.isEmpty(txtFile.trim())) {
                            Intent intent = new Intent(getActivity(), PlayRecordActivity.class);
                            SyncBean syncBean = new SyncBean();
                            syncBean.setTransfer(true);
                            syncBean.setSync(true);
                            syncBean.setLyricsList(lyricsArrayList);
                            syncBean.setFilePath(audioFilePath);
                            String fileName = new File(audioFilePath).getName();
                            // Strips the extension from the file name, e.g. "rec1.wav" gives
                            // "rec1".
                            syncBean.setFileName(fileName.substring(0, fileName.lastIndexOf(".")));
                            intent.putExtra("syncFileBean", syncBean);
                            intent.putExtra("isEdit", true);
                            startActivityForResult(intent, 100);
                        }
                    }
                }
                break;
            case R.id.tv_save:
                String recResult = edResult.getText().toString().trim();
                String tranResult = this.tranResult.getText().toString().trim();
                if (PlusConstant.isSpeech) {
                    Tool.showToast(getActivity(), getString(R.string.recognition2));
                } else {
                    // Nothing is saved when the result box is empty, and the success toast shows
                    // only when saveAllTxt reports a written file.
                    if (TextUtils.isEmpty(recResult)) {
                        return;
                    }
                    if (saveAllTxt(txtFilePath)) {
                        Tool.showToast(getActivity(), getString(R.string.save_success));
                    }
                }
                break;
            case R.id.tv_share:
                if (PlusConstant.isSpeech) {
                    Tool.showToast(getActivity(), getString(R.string.recognition2));
                } else {
                    if (TextUtils.isEmpty(edResult.getText().toString().trim())) {
                        return;
                    }
                    // Sharing sends the text file that saveAllTxt has just written, after a 300 ms
                    // sleep on the calling thread.
                    saveAllTxt(txtFilePath);
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Tool.shareTxtFile(getActivity(), new File(txtFilePath));
                }
                break;
        }
    }

    /**
     * Retranslates the whole result box as one request: the translation buffers are cleared first
     * so the reply replaces the old translation. The loading dialog is closed by onComplete or
     * onError.
     */
    private void refreshTran() {
        if (!TextUtils.isEmpty(edResult.getText().toString())) {
            en_resultStr = new StringBuilder();
            tranTempResult = "";
            tranMap = new TreeMap<>();
            loadingDialog.showLoading(getString(R.string.loading));
            mPresenter.tranText(Tool.getTranValue(from), tranLangValue[to], edResult.getText().toString());
        }
    }

    /**
     * Time of the last accepted tran_img click; starting at 0 lets the first click pass the 2000
     * ms gate.
     */
    long time = 0;

    ActionSheetDialog.OnSheetItemClickListener recListener = new ActionSheetDialog.OnSheetItemClickListener() {
        // The sheet positions are one higher than array indexes, so position 1 selects
        // recLangs[0]. Only the dialog text changes here; onSureClick commits the choice.
        @Override
        public void onSheetItemClick(int position) {
            if (tranDialog != null) {
                tranDialog.setRecText(recLangs[position - 1]);
            }
        }
    };
    ActionSheetDialog.OnSheetItemClickListener tranListener = new ActionSheetDialog.OnSheetItemClickListener() {
        @Override
        public void onSheetItemClick(int position) {
            if (tranDialog != null) {
                tranDialog.setTranText(tranLangs[position - 1]);
            }
        }
    };

    /**
     * 设备连接状态改变
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventConnectBt updateBtStatus) {
        // Status 2 falls into status 3 by design; both stop an active session and save what was
        // recognized.
        switch (updateBtStatus.status) {
            case 2:
                Logger.error(TAG, "updateBtStatus: 设备断开");
                // 与状态3一样停止识别
            case 3:
                if (PlusConstant.isSpeech) {
                    stopRec(getString(R.string.device_dis_conn));
                    saveAllTxt(txtFilePath);
                }
                break;
        }
    }

    /**
     * 录音
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recordStatus(Event.EventSendMsg eventSendMsg) {
        // Type 1 messages look like "X&CMD" or "X&CMD&ARG"; arr[1] is mapped to a status code.
        // Example: "X&AUTO&STO" gives status 0 with arr[2] "STO". Messages without "&" are
        // ignored.
        if (eventSendMsg.type == 1) {
            String[] arr;
            if (eventSendMsg.msg.contains("&")) {
                arr = eventSendMsg.msg.split("&");
            } else {
                Logger.info(TAG, "updateBtStatus: 错误指令" + eventSendMsg.msg);
                return;
            }
            int status;
            switch (arr[1]) {
                case "AUTO":// 一个小时事件
                    status = 0;
                    break;
                case "STA":
                    status = 1;
                    break;
                case "PAU":
                    status = 2;
                    break;
                case "RESU":
                    status = 3;
                    break;
                case "STO":
                    status = 4;
                    break;
                case "REC":
                    status = 5;
                    break;
                default:
                    status = -1;
                    break;
            }
            switch (status) {
                case 0:
                    // The AUTO command splits a long recording: STO stops the engine but leaves
                    // isSpeech set, so the next AUTO&STA runs startRec with fresh paths and
                    // buffers.
                    if (arr[2].equals("STA")) {
                        //识别开始
                        if (PlusConstant.isSpeech) {
                            Logger.error(TAG, "recordStatus: 一个小时重新开始识别");
                            startRec();
                        }
                    } else if (arr[2].equals("STO")) {
                        //识别结束
                        Logger.error(TAG, "recordStatus: 一个小时保存识别" + PlusConstant.isSpeech);
                        if (PlusConstant.isSpeech) {
                            // MyRecognizer is stopped only if its start was reported (speechStart)
                            // and its input stream exists; setSpeechStop ends the stream before
                            // the recognizer is stopped.
                            if (!Tool.isBaiduRec(from)) {
                                stopSbcRec();
                            } else {
                                if (speechStart) {
                                    if (fileAudioInputStream != null) {
                                        Logger.error(TAG, "stopRec: 百度识别");
                                        fileAudioInputStream.setSpeechStop(true);
                                        fileAudioInputStream = null;
                                        myRecognizer.stop();
                                    } else {
                                        Logger.error(TAG, "recordStatus: 未成功开启识别");
                                    }
                                } else {
                                    Logger.error(TAG, "recordStatus: 未成功开启识别");
                                }
                            }
                            // The pending row break is cancelled. If a partial is pending and no
                            // final arrived this session, the partial is written into the last row
                            // so it is saved, e.g. tempResult "hello" makes the last row "hello".
                            mHandler.removeMessages(1003);
                            if (!TextUtils.isEmpty(tempResult) && TextUtils.isEmpty(lastResult)) {
                                if (lyricsArrayList.size() > 0) {
                                    lyricsArrayList.set(lyricsArrayList.size() - 1, new Lyrics(tempResult, 0, 0, ""));
                                }
                            }
                            saveAllTxt(txtFilePath);
                        }
                    }
                    break;
                // 开始识别
                case 1:
                    if (PlusConstant.isSpeech) {
                        //开始识别
                        startRec();
                    }
                    break;
                // 暂停识别
                case 2:
                    // Pause cancels every timer and stops only the Sibichi engine; isSpeech stays
                    // true so a later RESU resumes the same transcript.
                    if (PlusConstant.isSpeech) {
                        mHandler.removeMessages(GET_LOG);
                        mHandler.removeMessages(START_TRAN);
                        mHandler.removeMessages(END_TRAN);
                        mHandler.removeMessages(1003);
                        mHandler.removeMessages(1004);
                        loadingDialog.dismissDialog();
                        tranImg.setBackground(getResources().getDrawable(R.mipmap.ic_off));
                        tvLog.setVisibility(View.VISIBLE);
                        tvLog.setText(getString(R.string.record_pause_tran));
                        if (!Tool.isBaiduRec(from)) {
                            stopSbcRec();
                        }
                        if (TextUtils.isEmpty(edResult.getText().toString())) {
                            edResult.setHint(getString(R.string.open_tran_hint));
                        }
                    }
                    break;
                // 继续识别
                case 3:
                    if (PlusConstant.isSpeech) {
                        // Resume re-arms the 30 s row timer and restarts the chosen engine without
                        // clearing the transcript; the Sibichi path also re-arms the 5 s start
                        // watchdog.
                        mHandler.removeMessages(1004);
                        mHandler.sendEmptyMessageDelayed(1004, 30 * 1000);
                        if (!Tool.isBaiduRec(from)) {
                            loadingDialog.showLoading(getString(R.string.init_open_tran));
                            mHandler.removeMessages(END_TRAN);
                            mHandler.sendEmptyMessageDelayed(END_TRAN, 5000);
                            startSbcRec();
                        } else {
                            mHandler.removeMessages(START_TRAN);
                            mHandler.sendEmptyMessageDelayed(START_TRAN, 200);
                        }
                        start();
                    }
                    break;
                // 结束识别
                case 4:
                    // A stop ends the session: engines stop, the pending row break is dropped, a
                    // lone partial is kept as on the AUTO stop path, and everything is saved.
                    if (PlusConstant.isSpeech) {
                        loadingDialog.dismissDialog();
                        stopRec(getString(R.string.tv_stop_rec));
                        mHandler.removeMessages(1003);
                        Logger.error(TAG, "stopRecorder--> tempResult:" + tempResult);
                        Logger.error(TAG, "stopRecorder--> lastResult:" + lastResult);
                        if (!TextUtils.isEmpty(tempResult) && TextUtils.isEmpty(lastResult)) {
                            if (lyricsArrayList.size() > 0) {
                                lyricsArrayList.set(lyricsArrayList.size() - 1, new Lyrics(tempResult, 0, 0, ""));
                            }
                        }
                        saveAllTxt(txtFilePath);
                    }
                    break;
                case 5:
                    // A failed recorder open clears isSpeech so the next click is treated as a
                    // start.
                    if (arr.length == 3 && arr[2].equals("ERR")) {
                        Logger.error(TAG, "recordStatus: 打开录音失败");
                        PlusConstant.isSpeech = false;
                    }
                    break;
            }
        } else if (eventSendMsg.type == 2) {
            // Type 2 messages are exact strings; a recorder timeout only clears isSpeech.
            if (eventSendMsg.msg.equals("APP&ERR")) {//操作录音超时
                Logger.error(TAG, "recordStatus: 操作录音超时");
                PlusConstant.isSpeech = false;
            } else if (eventSendMsg.msg.equals("APP&PHONE&ON")) {//电话来了，停止识别
                // During a call the display shows a stopped state and the Sibichi engine stops,
                // and writeSpeechData stops feeding while PlusConstant.isPhone is set. isSpeech
                // stays true so the session can resume.
                if (PlusConstant.isSpeech) {
                    mHandler.removeMessages(GET_LOG);
                    mHandler.removeMessages(1003);
                    tranImg.setBackground(getResources().getDrawable(R.mipmap.ic_off));
                    tvLog.setVisibility(View.VISIBLE);
                    Tool.showToast(getActivity(), getString(R.string.opening_stop_rec));
                    tvLog.setText(getString(R.string.opening_stop_rec));
                    if (!Tool.isBaiduRec(from)) {
                        stopSbcRec();
                    }
                }
            } else if (eventSendMsg.msg.equals("APP&PHONE&OFF")) {//电话走了，继续识别
                // After the call ends, recognition restarts only if recording is still running.
                if (PlusConstant.isSpeech && PlusConstant.isRecord) {
                    loadingDialog.showLoading(getString(R.string.init_open_tran));
                    if (!Tool.isBaiduRec(from)) {
                        startSbcRec();
                    } else {
                        mHandler.sendEmptyMessageDelayed(START_TRAN, 200);
                    }
                    start();
                }
            }

        }
    }

    private void scrollListView() {
        if (lyricsArrayList.size() == 0) {
            return;
        }
        // Jumps to the newest row so the row being written stays in view.
        if (listview.getLastVisiblePosition() < lyricsArrayList.size()) {
            listview.setSelection(lyricsArrayList.size() - 1);
        }
    }

    /**
     * Final text of the row being written; reset whenever a new row begins, while resultStr keeps
     * the whole session.
     */
    private StringBuilder stringBuilder = new StringBuilder();
    /**
     * Translation text kept in front of the ordered tranMap values when MESSAGE_TRAN_SUCCESS
     * rebuilds en_resultStr.
     */
    private String tranTempResult = "";

    /**
     * Redraws one row in place instead of notifying the whole adapter. The row index is made
     * relative to the first visible row, e.g. position 7 with first visible 5 gives child 2; a
     * negative result means the row is above the view and is skipped.
     */
    private void updateProgressPartly(String text, int position) {
        int visiblePosition = listview.getFirstVisiblePosition();
        int itemPosition = position - visiblePosition;
        if (itemPosition >= 0) {
            View itemView = listview.getChildAt(itemPosition);
            audioInfoAdapter.updateView(itemView, text);
        }
    }

    /**
     * Begins a new session. It clears both text boxes and all buffers, derives the file paths from
     * AudioFileFunc.AUDIO_NAME (with AUDIO_NAME "rec1" the text file is mResultPath + "rec1.txt"),
     * and leaves one empty lyrics entry for the results to fill.
     */
    private void startRec() {
        Logger.info(TAG, "startRec: 开始识别");
        //开始识别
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
        lyricsArrayList.add(new Lyrics("", 0, 0, ""));
        audioInfoAdapter.notify(lyricsArrayList);
        // A new session starts with no pending row break and a 30 s row timer. speechStart stays
        // false until the engine reports that it has started, which holds back writeSpeechData.
        newline = false;
        mHandler.removeMessages(1004);
        mHandler.sendEmptyMessageDelayed(1004, 30 * 1000);
        // The loading dialog is closed by recognitionStart, by START_TRAN once decoding starts, or
        // by the END_TRAN watchdog.
        loadingDialog.showLoading(getString(R.string.init_open_tran));
        speechStart = false;
        // The Sibichi path starts at once under a 5 s watchdog; the MyRecognizer path polls
        // START_TRAN every 200 ms until recorded audio is ready.
        if (!Tool.isBaiduRec(from)) {
            mHandler.removeMessages(END_TRAN);
            mHandler.sendEmptyMessageDelayed(END_TRAN, 5000);
            startSbcRec();
        } else {
            mHandler.removeMessages(START_TRAN);
            mHandler.sendEmptyMessageDelayed(START_TRAN, 200);
        }
        start();
    }

    private void start() {
        // Shared by start and resume: marks recognition active, locks both text boxes against
        // editing, and starts the one-second blink loop of the status text.
        PlusConstant.isSpeech = true;
        tranImg.setBackground(getResources().getDrawable(R.mipmap.ic_on));
        edResult.setFocusable(false);
        edResult.setFocusableInTouchMode(false);
        edResult.requestFocus();
        tranResult.setFocusable(false);
        tranResult.setFocusableInTouchMode(false);
        tranResult.requestFocus();
        // 显示识别中提示并开始闪烁
        tvLog.setVisibility(View.VISIBLE);
        tvLog.setText(R.string.recognition);
        blinkPhase = 0;
        // Removing first keeps a single GET_LOG loop running even if start runs twice.
        mHandler.removeMessages(GET_LOG);
        mHandler.sendEmptyMessage(GET_LOG);
        edResult.setHint(getString(R.string.speak_hint));
    }

    /**
     * Ends recognition with str as the status text. Clearing isSpeech makes pending START_TRAN
     * polls, END_TRAN retries and writeSpeechData stand down, and the engine chosen by `from` is
     * stopped.
     */
    private void stopRec(String str) {
        tranTempResult = "";
        mHandler.removeMessages(GET_LOG);
        tranImg.setBackground(getResources().getDrawable(R.mipmap.ic_off));
        tvLog.setVisibility(View.VISIBLE);
        tvLog.setText(str);
        mHandler.removeMessages(START_TRAN);
        mHandler.removeMessages(END_TRAN);
        PlusConstant.isSpeech = false;
        if (!Tool.isBaiduRec(from)) {
            stopSbcRec();
        } else {
            if (speechStart) {
                if (fileAudioInputStream != null) {
                    Logger.error(TAG, "stopRec: 百度识别");
                    fileAudioInputStream.setSpeechStop(true);
                    // Nulling the stream stops recData from feeding audio into a finished session.
                    fileAudioInputStream = null;
                    myRecognizer.stop();
                } else {
                    Logger.error(TAG, "stopRec: 未成功开启识别");
                }
            } else {
                Logger.error(TAG, "stopRec:222 未成功开启识别");
            }
        }
        if (TextUtils.isEmpty(edResult.getText().toString())) {
            edResult.setHint(getString(R.string.open_tran_hint));
        }
    }

    private void startSbcRec() {
        // Engine events come back through realRecognitionCallback, which forwards them to
        // mHandler.
        AsrManager.getInstance().startSibichiRealAsr(true, realRecognitionCallback);
    }

    private void stopSbcRec() {
        // speechStart is cleared before the engine stops, so writeSpeechData stops feeding first.
        speechStart = false;
        AsrManager.getInstance().stopSibichiRealAsr();
    }

    private int blinkPhase;//日志提示闪烁标志位

    @Override
    public void onSuccess(boolean isGoogle, String result) {
        // Each reply is appended to the translation text, for both refreshTran requests and
        // per-segment requests.
        en_resultStr.append(result);
        tranResult.setText(en_resultStr.toString());
        tranResult.setSelection(tranResult.getText().toString().length());
    }

    @Override
    public void onError(ApiException e) {
        // Only network errors close the loading dialog and show the translation error toast; other
        // codes leave the dialog to onComplete.
        if (e.getCode() != ApiException.PARSE_ERROR && e.getCode() == ApiException.NETWORK_ERROR) {
            loadingDialog.dismissDialog();
            Tool.showToast(getActivity(), getString(R.string.tran_error));
        }
    }

    @Override
    public void onComplete() {
        loadingDialog.dismissDialog();
    }

    /**
     * Number of consecutive 5 s start timeouts of the Sibichi engine.
     */
    private int count;

    /**
     * 录音数据回调
     */
    public void writeSpeechData(byte[] data, int size) {
        // Raw audio reaches the Sibichi engine only while a session is active, after the engine
        // reported its start, and outside phone calls.
        if (PlusConstant.isSpeech && speechStart) {
            if (!PlusConstant.isPhone) {
                AsrManager.getInstance().upSibichiFeed(data, size);
            }
        }
    }

    @Override
    public void onGoogleError() {

    }

    @Override
    public void onResponse(String response) {

    }

    @Override
    public void onSubscribe() {

    }

    /**
     * Message codes for mHandler: the negative codes and the 1001 to 1007 range stay apart from 4,
     * 11, 14, 15 and 400.
     */
    private static final int GET_LOG = 0;
    private static final int START_TRAN = -1;
    private static final int END_TRAN = -2;
    private static final int MESSAGE_TRAN_TIMEOUT = 15;
    private static final int MESSAGE_TRAN_SUCCESS = 11;
    private static final int MESSAGE_TRAN_ERROR = 14;

    private static final int RECOGNITION_TEM_RESULT = 1001;/* 识别临时回调 */
    private static final int RECOGNITION_ALL_RESULT = 1002;/* 识别正确回调 */

    /**
     * Messages from both engines and all delayed timers meet here, so every UI change happens in
     * this one handler; nothing runs after onDestroy sets isDestroy.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isDestroy) {
                return;
            }
            switch (msg.what) {
                case START_TRAN:
                    Logger.error(TAG, "handleMessage: 打开百度" + PlusConstant.isStartDecode);
                    // Polls until decoding has started and the raw recording file exists, then
                    // starts MyRecognizer with fresh parameters. Example: decoding begins at about
                    // 550 ms, so the 600 ms poll starts it; if isSpeech is cleared first, polling
                    // stops.
                    File rawFile = new File(AudioFileFunc.getRawFilePath());
                    if (PlusConstant.isStartDecode && rawFile.exists()) {
                        loadingDialog.dismissDialog();
                        myRecognizer.start(inFile());
                    } else {
                        if (PlusConstant.isSpeech) {
                            mHandler.sendEmptyMessageDelayed(START_TRAN, 200);
                        } else {
                            loadingDialog.dismissDialog();
                        }
                    }
                    break;
                // Start watchdog for the Sibichi engine, armed 5 s after each start attempt and
                // cancelled by recognitionStart. The first two timeouts (count 1 and 2) restart
                // the engine and re-arm; the third stops recognition with an error, about 15 s
                // after the first attempt. The give-up branch and a confirmed start reset count.
                case END_TRAN:
                    if (PlusConstant.isSpeech && !speechStart) {
                        count++;
                        if (count > 2) {
                            count = 0;
                            loadingDialog.dismissDialog();
                            stopRec(getString(R.string.open_realtran_error));
                        } else {
                            Tool.showToast(getActivity(), getString(R.string.open_realtran_error2));
                            mHandler.sendEmptyMessageDelayed(END_TRAN, 5000);
                            stopSbcRec();
                            startSbcRec();
                        }
                    } else {
                        loadingDialog.dismissDialog();
                    }
                    break;
                case GET_LOG:
                    // 每秒切换一次日志提示的显示状态
                    if (blinkPhase == 0) {
                        blinkPhase = 1;
                        tvLog.setVisibility(View.VISIBLE);
                    } else {
                        blinkPhase = 0;
                        tvLog.setVisibility(View.INVISIBLE);
                    }
                    mHandler.removeMessages(GET_LOG);
                    mHandler.sendEmptyMessageDelayed(GET_LOG, 1000);
                    break;
                case RECOGNITION_TEM_RESULT:
                    // The box shows all final text plus this partial; the last row shows this
                    // row's final text plus the partial, e.g. "Hi. " and "how ar" give "Hi. how
                    // ar".
                    String result = (String) msg.obj;
                    if (result != null) {
                        result = resultStr.toString() + result;
                        if (!TextUtils.isEmpty(result)) {
                            edResult.setText(result);
                            edResult.setSelection(edResult.getText().length());
                        }
                        tempResult = (String) msg.obj;
                        if (lyricsArrayList.size() == 0) {
                            lyricsArrayList.add(new Lyrics("", 0, 0, ""));
                        }
                        final String lyString = lyricsArrayList.get(lyricsArrayList.size() - 1).txt;
                        Logger.error(TAG, "handleMessage: ==txt==" + lyString + "\n换行" + newline);
                        // If the 30 s flag is set but the row is still empty, a new row has
                        // already started, so the flag is cleared and the timer restarted.
                        if (newline && TextUtils.isEmpty(lyString)) {
                            newline = false;
                            Logger.error(TAG, "handleMessage: 40秒强制换行");
                            mHandler.removeMessages(1004);
                            mHandler.sendEmptyMessageDelayed(1004, 30 * 1000);
                        }
                        Logger.error(TAG, "handleMessage: ==1001==" + tempResult);
                        String s = stringBuilder.toString() + ((String) msg.obj);
                        lyricsArrayList.set(lyricsArrayList.size() - 1, new Lyrics(s, 0, 0, ""));
                        updateProgressPartly(s, lyricsArrayList.size() - 1);
                        // Every partial restarts the 4 s silence timer that ends the row.
                        mHandler.removeMessages(1003);
                        mHandler.sendEmptyMessageDelayed(1003, 4 * 1000);
                        scrollListView();
                    } else {
                        edResult.setText(resultStr.toString());
                        edResult.setSelection(edResult.getText().length());
                    }
                    break;
                case RECOGNITION_ALL_RESULT:
                    String allResult = (String) msg.obj;
                    if (!TextUtils.isEmpty(allResult)) {
                        // A lone comma or full stop is dropped without updating anything.
                        if (allResult.equals("，") || allResult.equals(".")){
                            return;
                        }
                        resultStr.append(allResult);
                        edResult.setText(resultStr.toString());
                        edResult.setSelection(edResult.getText().length());
                        // Each final segment is translated on its own. A segment over 200
                        // characters snapshots the current translation into tranTempResult and
                        // clears tranMap, so numbered replies are added after that snapshot.
                        if (isTran) {
                            if (allResult.length() > 200) {
                                tranTempResult = en_resultStr.toString();
                                tranMap = new TreeMap<>();
                            } else {
                                tranTempResult = "";
                            }
                            mPresenter.tranText(Tool.getTranValue(from), tranLangValue[to], allResult);
                        }
                        Logger.error(TAG, "handleMessage: ==1002==" + allResult);
                        tempResult = "";
                        lastResult = allResult;
                        // The segment is added to the current row and to the session text;
                        // tempResult is cleared so stop paths keep only final text.
                        stringBuilder.append(allResult);
                        mHandler.removeMessages(1003);
                        mHandler.sendEmptyMessageDelayed(1003, 4 * 1000);
                        if (lyricsArrayList.size() == 0) {
                            lyricsArrayList.add(new Lyrics("", 0, 0, ""));
                        }
                        lyricsArrayList.set(lyricsArrayList.size() - 1, new Lyrics(stringBuilder.toString(), 0, 0, ""));
                        updateProgressPartly(stringBuilder.toString(), lyricsArrayList.size() - 1);
                        scrollListView();
                        // If 30 s have passed on this row, it ends after this segment: a new empty
                        // row is added, its buffer reset, the 1003 timer dropped and the 30 s
                        // timer restarted.
                        if (newline) {
                            Logger.error(TAG, "handleMessage: 说话结束，强制换行");
                            newline = false;
                            mHandler.removeMessages(1003);
                            mHandler.removeMessages(1004);
                            mHandler.sendEmptyMessageDelayed(1004, 30 * 1000);
                            lyricsArrayList.add(new Lyrics("", 0, 0, ""));
                            stringBuilder = new StringBuilder();
                        }
                    }
                    break;
                case RECOGNITION_START:
                    // Start report from the MyRecognizer path; stopRec and the AUTO stop stop that
                    // engine only after this.
                    speechStart = true;
                    break;
                case 4:
                    // 识别出错，obj为错误码
                    int errorCode = (Integer) msg.obj;
                    Log.e(TAG, "handleMessage: 错误码" + errorCode);
                    mHandler.removeMessages(START_TRAN);
                    if (errorCode == 2100) {
                        mHandler.removeMessages(GET_LOG);
                        stopRec(getString(R.string.no_network));
                    } else if (String.valueOf(errorCode).contains("20")) {
                        stopRec(getString(R.string.network_translation));
                    } else {
                        if (errorCode == 8001) {
                            if (fileAudioInputStream != null) {
                                Logger.error(TAG, "stopRec: 百度识别");
                                fileAudioInputStream.setSpeechStop(true);
                                fileAudioInputStream = null;
                                myRecognizer.stop();
                            } else {
                                Logger.error(TAG, "stopRec: 未成功开启识别");
                            }
                            myRecognizer.start(inFile());
                            return;
                        }
                        stopRec(getString(R.string.identify_error));
                        Tool.showLengthToast(getActivity(), getString(R.string.identify_error) + errorCode);
                    }
                    // After an error the rows and text are saved, and the recorder is asked to
                    // stop if it is recording or paused.
                    String json = new Gson().toJson(lyricsArrayList);
                    Logger.error(TAG, "onViewClicked--> result：" + json);
                    FileUtils.writeText(lyricsFilePath, json);
                    saveAllTxt(txtFilePath);
                    if (PlusConstant.isRecord || PlusConstant.isPause) {
                        Logger.error(TAG, "==百度==: 出现异常");
                        EventBus.getDefault().post(new Event.RecordEvent("APP&STO"));
                    }
                    break;
                case RECOGNITION_ERROR_AIE:
                    // Acts once per session: the isSpeech check skips a second error report, and
                    // the message text from recognitionError is used when present.
                    mHandler.removeMessages(END_TRAN);
                    if (PlusConstant.isSpeech) {
                        PlusConstant.isSpeech = false;
                        if (msg.obj != null) {
                            stopRec((String) msg.obj);
                        } else {
                            stopRec(getString(R.string.identify_error));
                        }
                        loadingDialog.dismissDialog();
                        mHandler.removeMessages(1003);
                        saveAllTxt(txtFilePath);
                        if (PlusConstant.isRecord || PlusConstant.isPause) {
                            Logger.error(TAG, "===: 出现异常");
                            EventBus.getDefault().post(new Event.RecordEvent("APP&STO"));
                        }
                    }
                    break;
                case MESSAGE_TRAN_SUCCESS:
                    mHandler.removeMessages(MESSAGE_TRAN_TIMEOUT);
                    loadingDialog.dismissDialog();
                    Bundle data = msg.getData();
                    String tranResultStr = data.getString("result");
                    // Item -1 is appended directly. Any other item is stored in tranMap and the
                    // text is rebuilt, e.g. tranTempResult "A", item 2 "C" shows "AC", and then
                    // item 1 "B" shows "ABC". A repeated item replaces its earlier text.
                    int num = data.getInt("item");
                    if (num != -1) {
                        en_resultStr = new StringBuilder();
                        if (!TextUtils.isEmpty(tranTempResult)) {
                            en_resultStr.append(tranTempResult);
                        }
                        //放进TreeMap排序
                        tranMap.put(num, tranResultStr);
                        Logger.error(TAG, "===============翻译开始排序================");
                        for (Iterator<Integer> iter = tranMap.keySet().iterator(); iter.hasNext(); ) {
                            Integer key = iter.next();
                            String val = tranMap.get(key);
                            Logger.error(TAG, "key = " + key + "; value =" + val);
                            en_resultStr.append(val);
                        }
                        Logger.error(TAG, "===============翻译结束排序================");
                        tranResult.setText(en_resultStr.toString());
                        tranResult.setSelection(tranResult.getText().toString().length());
                    } else {
                        en_resultStr.append(tranResultStr);
                        tranResult.setText(en_resultStr.toString());
                        tranResult.setSelection(tranResult.getText().toString().length());
                    }
                    break;
                case MESSAGE_TRAN_ERROR:
                    loadingDialog.dismissDialog();
                    Tool.showToast(getString(R.string.tran_error));
                    break;
                case MESSAGE_TRAN_TIMEOUT:
                    Logger.error(TAG, "handleMessage: 翻译超时");
                    Tool.showToast(getString(R.string.tran_timeout));
                    loadingDialog.dismissDialog();
                    break;
                case 1003:
                    Logger.error(TAG, "handleMessage: ==1003==" + stringBuilder.toString());
                    // After 4 s without results a new row starts if the current row has final
                    // text, or if the list holds only the first row.
                    if (!TextUtils.isEmpty(stringBuilder.toString()) || lyricsArrayList.size() == 1) {
                        lyricsArrayList.add(new Lyrics("", 0, 0, ""));
                        stringBuilder = new StringBuilder();
                    }
                    break;
                case 1004:
                    // Set after 30 s on one row; the next final segment then closes the row.
                    newline = true;
                    break;
                case 1005:
                    // Saves once the MyRecognizer session has ended, provided recognition is no
                    // longer active.
                    if (!PlusConstant.isSpeech) {
                        Logger.error(TAG, "handleMessage: 百度长语音识别结束");
                        mHandler.removeMessages(1003);
                        saveAllTxt(txtFilePath);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recData(Event.upRecData upRecData) {
        if (upRecData.data != null) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(upRecData.data);
            if (fileAudioInputStream != null) {
                Log.d(TAG, "recData: ");
                fileAudioInputStream.setInput(inputStream);
            }
        }
    }

    private boolean newline = false;
    /**
     * Static and shared with MyRecognizer's start report; reset in onDestroy and by stopSbcRec.
     */
    public static boolean speechStart;

    private boolean saveAllTxt(String txtFilePath) {
        // The rows are always written as JSON, even when there is no text to save.
        String json = new Gson().toJson(lyricsArrayList);
        Logger.error(TAG, "onViewClicked--> result：" + json);
        FileUtils.writeText(lyricsFilePath, json);
        String finalResult = edResult.getText().toString().trim();
        String tranResult = this.tranResult.getText().toString().trim();
        // The text file holds the recognized text, a separator naming the language indexes, and
        // the translation only when translation is on, e.g. from 0 and to 2 give
        // "hello\n\n0=====译文=====2\n\n" then the translation. The result is false when nothing was
        // recognized.
        if (!TextUtils.isEmpty(finalResult)) {
            Logger.error(TAG, "saveAllTxt: 保存到" + txtFilePath);
            StringBuilder sb = new StringBuilder();
            sb.append(finalResult);
            sb.append("\n\n" + from + "=====译文=====" + to + "\n\n");
            if (!TextUtils.isEmpty(tranResult) && isTran) {
                sb.append(tranResult);
            }
            return FileUtils.writeText(txtFilePath, sb.toString());
        } else {
            return false;
        }
    }

    /**
     * Set only by inFile and cleared when the MyRecognizer session stops or restarts, so a
     * non-null value means a session can take audio.
     */
    FileAudioInputStream2 fileAudioInputStream = null;

    /**
     * 打开百度识别配置
     */
    private Map<String, Object> inFile() {
        // LinkedHashMap keeps the parameters in insertion order. The pid is picked by `from`
        // indexes 0, 1 and 2, with one value for all other indexes.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("accept-audio-volume", false);
        params.put("accept-audio-data", false);
        params.put("vad", "dnn");
        params.put("decoder", 0);
        params.put("vad.endpoint-timeout", 0);
        params.put("disable-punctuation", false);
        if (from == 0) {
            params.put("pid", 19362);
        } else if (from == 1) {
            params.put("pid", 17372);
        } else if (from == 2) {
            params.put("pid", 18372);
        } else {
            params.put("pid", 1637);
        }
        // Each call makes a new stream and installs it through the static InFileStream, and the
        // "infile" entry points the recognizer at it; the 8001 path stops the old stream before
        // calling this again.
        fileAudioInputStream = new FileAudioInputStream2();
        // 识别器通过InFileStream读取该输入流中的音频数据
        InFileStream.reset();
        InFileStream.setInputStream(fileAudioInputStream);
        params.put("infile", "#com.caltadex.philips.vtr5103.speech.manager.InFileStream.create16kStream2()");
        return params;
    }

    /**
     * Sibichi engine callbacks: results are sent as messages so display work happens in
     * handleMessage.
     */
    RealRecognitionCallback realRecognitionCallback = new RealRecognitionCallback() {
        @Override
        public void recognitionTemResult(String res) {
            Logger.error(TAG, "recognitionTemResult: " + res);
            Message msg = new Message();
            msg.obj = res;
            msg.what = RECOGNITION_TEM_RESULT;
            mHandler.sendMessage(msg);
        }

        @Override
        public void recognitionAllResult(String temResult) {
            Message msg = new Message();
            msg.obj = temResult;
            msg.what = RECOGNITION_ALL_RESULT;
            mHandler.sendMessage(msg);
        }

        @Override
        public void recognitionStart() {
            Logger.error(TAG, "recognitionStart--> ");
            // A confirmed start resets the retry count and cancels the watchdog.
            speechStart = true;
            count = 0;
            mHandler.removeMessages(END_TRAN);
            loadingDialog.dismissDialog();
        }

        @Override
        public void recognitionEnd() {
            Logger.error(TAG, "recognitionEnd--> ");
        }

        @Override
        public void recognitionError() {
            mHandler.sendEmptyMessage(RECOGNITION_ERROR_AIE);
        }

        @Override
        public void recognitionError(AIError error) {
            Message msg = new Message();
            // The error text is parsed as JSON with errId and error fields. 70629 gives
            // auth_error; 72150 clears haveAuth and requests auth so AUTH_SUCCESS can re-init the
            // engine; other ids add errId to the network message. If parsing fails, obj stays null
            // and the handler uses identify_error.
            if (!TextUtils.isEmpty(error.toString())) {
                try {
                    JSONObject jsonObject = new JSONObject(error.toString());
                    String errId = jsonObject.getString("errId");
                    String errStr = jsonObject.getString("error");
                    if (errId.equals("70629")) {
                        Tool.showToast(getActivity(),getString(R.string.auth_error));
                        msg.obj = getString(R.string.auth_error);
                    } else if (errId.equals("72150")) {
                        Tool.showToast(getActivity(),getString(R.string.identify_error2));
                        msg.obj = getString(R.string.identify_error);
                        PlusConstant.haveAuth = false;
                        isAuthError = true;
                        getActivity().sendBroadcast(new Intent("com.caltadex.philips.vtr5103.TO_AUTH"));
                    } else {
                        Tool.showLengthToast(getActivity(),""+errStr);
                        msg.obj = getString(R.string.network_translation) + errId;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            msg.what = RECOGNITION_ERROR_AIE;
            mHandler.sendMessage(msg);
        }
    };

    private static final int RECOGNITION_START = 1007;
    private static final int RECOGNITION_ERROR_AIE = 400;

    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Losing the network closes the dialog, stops the start polling and watchdog, and
            // stops and saves an active session.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // 判断当前是否有网络 ，true表示有网络，false表示没有网络
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
                NetworkInfo active_network_info = connectivityManager.getActiveNetworkInfo();
                if (active_network_info != null && active_network_info.isAvailable()) {
                    Logger.error(TAG, "检查到网络");
                } else {
                    loadingDialog.dismissDialog();
                    mHandler.removeMessages(START_TRAN);
                    mHandler.removeMessages(END_TRAN);
                    if (PlusConstant.isSpeech) {
                        stopRec(getString(R.string.no_network));
                        mHandler.removeMessages(1003);
                        saveAllTxt(txtFilePath);
                    }
                }
            } else if (action.equals("com.caltadex.philips.vtr5103.AUTH_SUCCESS")) {
                // The engine is re-initialised only after an auth error reported here.
                if (isAuthError) {
                    isAuthError = false;
                    initSbcAsr();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.error(TAG, "onActivityResult: 返回" + resultCode + "==" + requestCode);
        // The edited rows come back as JSON in "recStr" and replace the list. The result box is
        // rebuilt from the rows, and the translation and language settings are reloaded from
        // SharedPreferences.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            String json = data.getStringExtra("recStr");
            String tranStr = data.getStringExtra("tranStr");
            Logger.error(TAG, "onActivityResult: " + json + "\n" + json);
            lyricsArrayList = new Gson().fromJson(json, new TypeToken<List<Lyrics>>() {
            }.getType());
            audioInfoAdapter.notify(lyricsArrayList);
            scrollListView();
            edResult.setText(FileUtils.getShareTxt(lyricsArrayList).trim());
            tranResult.setText(tranStr);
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
    public void onDestroy() {
        super.onDestroy();
        // Undoes onCreateView: the handler starts ignoring messages, speechStart is reset, the
        // recognizer is released, and the receiver and EventBus registration are removed.
        unbinder.unbind();
        isDestroy = true;
        speechStart = false;
        if (myRecognizer != null) {
            myRecognizer.release();
        }
        getActivity().unregisterReceiver(myReceiver);
        EventBus.getDefault().unregister(this);
    }

}
