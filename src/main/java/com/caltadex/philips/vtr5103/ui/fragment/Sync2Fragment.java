/*
 * Lists the recorder's audio files and copies them into local storage, feeding the copied audio to
 * speech recognition and, when enabled, to translation. While the recorder is connected,
 * refreshSync asks for its file list with APP&LIST. Each F reply becomes a SyncBean in the
 * main-thread handler (HANDLER_DATA), which checks it against local wav/pcm files, renameInfo.txt
 * and the LitePal breakpoint table, then sorts it into syncBeanList. A row tap sends APP&U (fresh
 * start) or APP&C (resume). The U/C reply starts recognition and opens SyncPlayRecordActivity,
 * progress arrives through SyncUiEvent, and APP&OFF saves the transcript and starts the next row
 * waiting in syncMap. syncPosition, mSyncBean and the PlusConstant flags hold the upload state,
 * and syncPosition -1 means no upload slot is taken.
 */
package com.caltadex.philips.vtr5103.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.adapter.SyncFileAdapter;
import com.caltadex.philips.vtr5103.asr.AsrManager;
import com.caltadex.philips.vtr5103.bean.DisPlusBean;
import com.caltadex.philips.vtr5103.bean.Event;
import com.caltadex.philips.vtr5103.bean.Lyrics;
import com.caltadex.philips.vtr5103.bean.RecorderActions;
import com.caltadex.philips.vtr5103.bean.SyncBean;
import com.caltadex.philips.vtr5103.impl.UpdateTopListener;
import com.caltadex.philips.vtr5103.ui.PlayRecordActivity;
import com.caltadex.philips.vtr5103.ui.SyncPlayRecordActivity;
import com.caltadex.philips.vtr5103.utils.FileUtils;
import com.caltadex.philips.vtr5103.utils.Logger;
import com.caltadex.philips.vtr5103.utils.PinyinUtils;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;
import com.caltadex.philips.vtr5103.utils.SyncAudioListTask;
import com.caltadex.philips.vtr5103.utils.Tool;
import com.caltadex.philips.vtr5103.utils.audio.AudioFileFunc;
import com.caltadex.philips.vtr5103.view.BottomDialog2;
import com.caltadex.philips.vtr5103.view.ClearEditText;
import com.caltadex.philips.vtr5103.view.LoadingDialog;
import com.caltadex.philips.vtr5103.view.MessageShowDialog;
import com.caltadex.tranlibrary.base.TBaseFragment;
import com.caltadex.tranlibrary.net.ApiException;
import com.caltadex.tranlibrary.presenter.TranPresenter;
import com.zlm.hp.audio.utils.AudioUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * Used as the adapter's UpdateTopListener, so the adapter drives the title bar through updateTop
 * and selectAll. As a touch listener on the list it blocks touches while the search field is open
 * and empty. As the presenter's view it receives translation results in onSuccess and onError.
 */
public class Sync2Fragment extends TBaseFragment<TranPresenter> implements UpdateTopListener, View.OnTouchListener {
    /**
     * Codes for mHandler. HANDLER_TIME, HANDLER_SYNC_NEXT and HANDLER_TRAN_EN also serve as the
     * codes of Event.RecSendMsg posts, so their values travel outside this class and must stay
     * stable.
     */
    private static final int HANDLER_TIME = 99;
    private static final int HANDLER_OUT_TIME = 100;
    private static final int HANDLER_DATA = 101;
    private static final int HANDLER_START = 102;
    private static final int HANDLER_DATA_LIST = 103;
    private static final int HANDLER_SYNC_NEXT = 104;
    private static final int HANDLER_TIME_STOP = 400;
    private static final int HANDLER_SYNC_END = 999;
    private static final int HANDLER_TRAN_EN = 1000;
    private static final int HANDLER_TRAN_TEMP = 1001;
    private static final int HANDLER_TRAN_LAST = 1002;
    private static final int HANDLER_TRAN_INTERVAL = 1003;

    /**
     * Set true when the recognizer reports BACK_REC_START_FEED and false in stopSbcRec.
     * writeSpeechData feeds audio only while this flag and PlusConstant.isSyncSpeech are both
     * true. Because it is static, every instance shares it.
     */
    public static boolean speechStart;
    String TAG = "Sync2Fragment";
    @BindView(R.id.file_list)
    ListView fileList;
    @BindView(R.id.tv_cancel)
    TextView tvCancel;
    @BindView(R.id.tv_all)
    TextView tvAll;
    @BindView(R.id.edit_file)
    TextView editFile;
    @BindView(R.id.cancelSearch)
    TextView cancelSearch;
    @BindView(R.id.titleLayout)
    RelativeLayout titleLayout;
    @BindView(R.id.sync_refresh)
    TextView syncRefresh;
    @BindView(R.id.noFile)
    TextView noFile;
    @BindView(R.id.searchEdit)
    ClearEditText searchEdit;
    @BindView(R.id.searchLayout)
    LinearLayout searchLayout;
    @BindView(R.id.searchFile)
    ImageView searchFile;
    @BindView(R.id.recordView)
    View recordView;
    Unbinder unbinder;
    private SyncFileAdapter syncFileAdapter;
    /**
     * Breakpoint record of the upload in progress. It is created or reused on the U/C reply,
     * updated by saveBreakPoint, copied onto the row by HANDLER_SYNC_END, and deleted from the
     * table and set to null on APP&OFF.
     */
    private DisPlusBean disBean = null;
    /**
     * Rows of the full, unfiltered list. When connected, the LIST reply adds a placeholder row
     * with an all-zero device name, and the descending sort in HANDLER_DATA keeps it last. A size
     * of 1 therefore means the recorder has no files. syncPosition and the syncMap keys index this
     * list, not the filtered search list shown during a search.
     */
    private List<SyncBean> syncBeanList = new ArrayList<>();
    /**
     * Cached copy of all DisPlusBean rows. initDisData reloads it after every change to the table,
     * so that contains() and the name scans in HANDLER_DATA see current data.
     */
    private List<DisPlusBean> disBeanList = new ArrayList<>();
    //同步文件
    private String syncTxtPath = "";
    /**
     * Total byte count the recorder reports in the U/C reply. saveBreakPoint divides by it to get
     * a percentage.
     */
    private long fileSize = 0;
    /**
     * Byte offset the current upload started from: 0 for a fresh APP&U, the saved size for a
     * resume. saveBreakPoint adds it to each reported point so progress covers the whole file.
     */
    private long breakSize = 0;
    private boolean isSearch = false;
    /**
     * Index in syncBeanList of the row holding the upload slot, or -1 when the slot is free. A
     * tap, the waiting queue or a late U/C reply sets it. An empty-file reply, the timeout,
     * APP&OFF, HANDLER_SYNC_END, a disconnect and onDestroy clear it.
     */
    private int syncPosition = -1;


    /**
     * Recognized text segments. The last element is the segment being filled by temp and final
     * results. HANDLER_TRAN_INTERVAL appends a fresh one after 4 seconds with no temp result, and
     * saveSyncTxt writes the list as JSON.
     */
    private ArrayList<Lyrics> lyricsArrayList = new ArrayList<>();
    /**
     * Reset when an upload starts.
     */
    private StringBuffer resultStr = new StringBuffer();
    /**
     * Accumulates translated text for the current upload. It is reset in startSbcRec and refilled
     * from the saved breakpoint on a resume.
     */
    private StringBuffer en_resultStr = new StringBuffer();


    private LoadingDialog loadingDialog;

    /**
     * Upload progress as a percentage (0–100), computed in saveBreakPoint.
     */
    private float syncPro = 0;
    /**
     * Together with tranFileItem, remembers a tap on a synced row made while recording. The STO
     * reply then opens that row once recording stops.
     */
    private boolean isToTranFile = false;
    private int tranFileItem = -1;

    private boolean isDestroy = false;
    /**
     * Stays true until the first accepted F reply and is set true again on disconnect.
     * setUserVisibleHint asks the recorder for its list only while it is true.
     */
    private boolean noSyncFile = true;
    private boolean isVisibleToUser = false;
    /**
     * Waiting queue, keyed by index in syncBeanList with the device file name as value. Because a
     * TreeMap iterates keys in ascending order, HANDLER_SYNC_NEXT starts the lowest-indexed
     * waiting row first.
     */
    TreeMap<Integer, String> syncMap = new TreeMap<>();
    /**
     * True while a device-side delete (APP&D) waits for its reply. onResume skips its refresh then
     * so the list is not rebuilt under the delete chain.
     */
    private boolean isDelete = false;
    private BottomDialog2 bottomDialog;

    /**
     * Target of the segment JSON written by saveSyncTxt. It is built from mJsonPath plus the file
     * name, the same path initSyncBean reads lyrics from.
     */
    private String lyricsFilePath;//歌词文件路径
    /**
     * Concatenation of the final results of the current segment. Temp results are shown after it,
     * and HANDLER_TRAN_INTERVAL replaces it to start a new segment.
     */
    private StringBuilder stringBuilder;

    private boolean isTran;//是否开启翻译
    /**
     * Target language codes, indexed by the preference value held in to.
     */
    private String[] tranLangValue;
    private int from, to;//转写的语言
    /**
     * Set when the recognizer reports error 72150. The AUTH_SUCCESS broadcast then re-initializes
     * the recognizer once and clears it.
     */
    private boolean isAuthError;//是否授权错误
    private MessageShowDialog messageShowDialog;

    /**
     * Views must be bound before initData and initView touch them. The EventBus registration and
     * the receiver added here are both undone in onDestroy, which also sets isDestroy so the
     * handler drops late messages.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.activity_files_fragment, null);
        unbinder = ButterKnife.bind(this, mView);
        EventBus.getDefault().register(this);
        initData();
        initDisData();
        initView();
        initReceiver();
        isDestroy = false;
        return mView;
    }

    /**
     * Replaces the cached breakpoint list with a fresh read of the whole table.
     */
    private void initDisData() {
        disBeanList = LitePal.findAll(DisPlusBean.class);
        Logger.error(TAG, "initDisData: 数据库大小" + disBeanList.size());
    }

    /**
     * Offline, reloads the local list. Online, re-checks the rows already listed against the disk
     * in the background rather than asking the recorder again, unless a device delete is still
     * running.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");
        if (!PlusConstant.isConnection) {
            refreshSync();
        } else {
            if (!isDelete) {
                new updateSyncTask().execute();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * On becoming visible, asks for the list only if no file name has arrived yet and the recorder
     * is neither recording nor paused. It re-reads the languages so a change in settings applies
     * to the next upload. Hiding the page closes the search.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            if (noSyncFile) {
                if (!PlusConstant.isPause && !PlusConstant.isRecord) {
                    refreshSync();
                }
            }
            //设置转写语言
            from = SharedPreferencesUtils.getFromLan();
            to = SharedPreferencesUtils.getToLan();
        } else {
            cancelSearch();
        }
    }

    /**
     * Registered on the hosting activity in initReceiver and unregistered in onDestroy.
     */
    private MyReceiver mReceiver;

    /**
     * Each action is handled in MyReceiver.onReceive.
     */
    private void initReceiver() {
        mReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.caltadex.philips.vtr5103.SYNC_REFRESH");
        filter.addAction("com.caltadex.philips.vtr5103.STOP_SYNC");
        filter.addAction("com.caltadex.philips.vtr5103.WRITE_FILE_END");
        filter.addAction("com.caltadex.philips.vtr5103.BT_DISCONN");
        filter.addAction("com.caltadex.philips.vtr5103.AUTH_SUCCESS");
        getActivity().registerReceiver(mReceiver, filter);
    }

    /**
     * The presenter sends translation requests whose results come back through onSuccess and
     * onError. The recognition switch isTran is read once here, while the languages are re-read
     * when the page becomes visible and when an upload starts.
     */
    private void initData() {
        mPresenter = new TranPresenter(this);
        loadingDialog = new LoadingDialog(getActivity());
        messageShowDialog = new MessageShowDialog(getActivity());
        bottomDialog = new BottomDialog2(getActivity());
        //获取转写语言
        tranLangValue = getActivity().getResources().getStringArray(R.array.tran_lang_value);
        //是否开启转写
        isTran = SharedPreferencesUtils.getRecTran();
        //获取用户选择语言
        from = SharedPreferencesUtils.getFromLan();
        to = SharedPreferencesUtils.getToLan();
    }

    /**
     * Wires the adapter's row buttons (upload, delete, share), row taps, long presses for
     * renaming, and live search filtering.
     */
    private void initView() {
        syncFileAdapter = new SyncFileAdapter(getActivity(), this);
        fileList.setAdapter(syncFileAdapter);
        fileList.setOnTouchListener(this);
        syncFileAdapter.setSyncOnClick(new SyncFileAdapter.SyncOnClick() {
            // The upload button on a row. i is the adapter position, which during a search points
            // into the filtered list, so every path that stores an index first closes the search
            // and maps the name back to syncBeanList.
            @Override
            public void syncFile(int i) {
                // The recorder cannot upload while speaking, recording or paused, so nothing is
                // started or queued then.
                if (PlusConstant.isSpeech || PlusConstant.isRecord || PlusConstant.isPause) {
                    Logger.error(TAG, "initView: 录音笔正在录音,不能上传文件");
                    Tool.showToast(getActivity(), getString(R.string.is_record_no_sync));
                    return;
                }
                // Without authorization the tap only asks for authorization and does not start an
                // upload.
                if (!PlusConstant.haveAuth) {
                    getActivity().sendBroadcast(new Intent("com.caltadex.philips.vtr5103.TO_AUTH"));
                    return;
                }
                SyncBean syncBean = syncFileAdapter.getItem(i);
                // A row queued during an upload, or while its data is still decoded (until
                // APP&OFF), must not take the running upload's bean.
                if (!PlusConstant.isSync && syncPosition == -1) mSyncBean = syncBean;
                // A row with a breakpoint resumes from it, but only when no upload holds the slot.
                // A second tap on the row holding the slot stops it only while it is syncing, and
                // taps on other rows are only logged.
                if (syncBean.isDisPause()) {
                    if (syncPosition == -1) {
                        if (!PlusConstant.isSync) {
                            if (isSearch) {
                                cancelSearch();
                                syncPosition = getSyncPosition(syncBean.getFileName(), syncBeanList);
                            } else {
                                syncPosition = i;
                            }
                            // breakSize takes the size saved in the database, while contSync
                            // computes the point it sends from the raw file's length.
                            AudioFileFunc.AUDIO_NAME = syncBean.getFileName();
                            breakSize = syncBean.getDisBean().getFileSize();
                            contSync(syncBean.getMcuName(), syncBean.getDisBean().getFileSize());
                        } else {
                            Logger.error(TAG, "initView: 正在上传1");
                        }
                    } else {
                        if (syncPosition == i) {
                            if (syncBean.isSyncing()) { //正在上传当前文件，停止上传
                                stopSync();
                            }
                        } else {//其他文件
                            Logger.error(TAG, "initView: 正在上传其他文件");
                        }
                    }
                    return;
                }
                // A row that is uploading is stopped by tapping it again.
                if (syncBean.isSyncing()) {//正在上传当前文件
                    stopSync();
                    return;
                }
                // Rows still being decoded ignore taps.
                if (syncBean.isDecode()) {
                    Logger.error(TAG, "onItemClick: 正在解码文件");
                    return;
                }
                // Fresh start: leftover pcm and opus files for this name are deleted first so the
                // new upload begins from empty. showLoading arms a 5 second timeout, and the
                // recorder answers APP&U with a U reply carrying the file size.
                if (!PlusConstant.isSync && syncPosition == -1) {
                    if (isSearch) {
                        cancelSearch();
                        syncPosition = getSyncPosition(syncBean.getFileName(), syncBeanList);
                    } else {
                        syncPosition = i;
                    }
                    FileUtils.deleteFile(PlusConstant.mSyncAudioPath + "/" + syncBean.getFileName() + ".pcm");
                    FileUtils.deleteFile(PlusConstant.mOpusAudioPath + syncBean.getFileName() + ".opus");
                    showLoading(getString(R.string.init_syncing_file));
                    AudioFileFunc.AUDIO_NAME = syncBean.getFileName();
                    AudioFileFunc.MCU_NAME = syncBean.getMcuName();
                    breakSize = 0;
                    sendBtMsg("APP&U", syncBean.getMcuName());
                } else {
                    Logger.error(TAG, "syncFile: 正在上传2");
                    // As above, the queue and syncBeanList take the row's index in the full list.
                    if (isSearch) {
                        cancelSearch();
                        i = getSyncPosition(syncBean.getFileName(), syncBeanList);
                    }
                    //加入等待队列
                    syncMap.put(i, syncBean.getMcuName());
                    syncBean.setWaiting(true);
                    syncBeanList.set(i, syncBean);
                    syncFileAdapter.setSync(syncBeanList);
                }
            }

            // Local delete after confirmation. It removes the wav and pcm of a synced row, its
            // transcript and JSON, its breakpoint row, and its lines in syncInfo.txt and
            // renameInfo.txt. The file on the recorder stays, and the list is then rebuilt.
            @Override
            public void deleteFile(int i) {
                SyncBean syncBean = syncFileAdapter.getItem(i);
                messageShowDialog.showDialog(String.format(getString(R.string.dialog_delete_info), syncBean.getFileName()), new MessageShowDialog.ClickCallBack() {
                    @Override
                    public void doSure() {
                        loadingDialog.showLoading(getString(R.string.delete_loading));
                        if (syncBean.isSync()) {
                            FileUtils.deleteFile(syncBean.getFilePath());
                            FileUtils.deleteFile(PlusConstant.mSyncAudioPath + "/" + syncBean.getFileName() + ".pcm");//转码文件
                        }
                        if (syncBean.isTransfer()) { //删除转写文件和json文件
                            FileUtils.deleteFile(syncBean.getResultPath());
                            FileUtils.deleteFile(syncBean.getJsonPath());
                        }
                        // The breakpoint row is deleted by name only when the row's own record is
                        // found in the cached list. initDisData refreshes the cache afterwards.
                        if (syncBean.getDisBean() != null && disBeanList.contains(syncBean.getDisBean())) {
                            Logger.error(TAG, "doSure: 删除本地文件,删除数据库");
                            LitePal.deleteAll(DisPlusBean.class, "disName = ?", syncBean.getFileName());
                            initDisData();
                        }
                        deleteInfo(syncBean.getFileName(), false);
                        if (PlusConstant.isConnection) {
                            new updateSyncTask().execute();
                        } else {
                            refreshSync();
                        }
                    }

                    @Override
                    public void doCancel() {

                    }
                });

            }

            // Shares the local copy. If the file is gone, it refreshes the list instead so the
            // row's state catches up.
            @Override
            public void shareFile(int i) {
                SyncBean syncBean = syncFileAdapter.getItem(i);
                File file = new File(syncBean.getFilePath());
                if (file.exists()) {
                    Tool.shareAudioFile(getActivity(), file);
                } else {
                    if (PlusConstant.isConnection) {
                        new updateSyncTask().execute();
                    } else {
                        refreshSync();
                    }
                }
            }
        });
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // In edit mode a tap toggles the row's check box. Otherwise a synced row opens for
            // playback, and an unsynced row starts, queues, resumes or un-queues an upload.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SyncBean syncBean = syncFileAdapter.getItem(position);

                if (!PlusConstant.haveAuth) {
                    getActivity().sendBroadcast(new Intent("com.caltadex.philips.vtr5103.TO_AUTH"));
                    return;
                }
                if (syncFileAdapter.isEdit()) {
                    SyncFileAdapter.ViewHolder holder = (SyncFileAdapter.ViewHolder) view.getTag();
                    holder.cb_select.toggle();//将checkblox的选中状况记录下来
                    // The selection map is static on the adapter and keyed by adapter position.
                    SyncFileAdapter.getIsSelected().put(position, holder.cb_select.isChecked());//调整选定条目
                    Logger.error(TAG, "onItemClick: " + SyncFileAdapter.getSelectSize() + "=" + syncBeanList.size());
                    // The "all" label follows whether the selected count equals the size of
                    // syncBeanList.
                    if (SyncFileAdapter.getSelectSize() == syncBeanList.size()) {
                        syncFileAdapter.setAll(true);
                    } else {
                        syncFileAdapter.setAll(false);
                    }
                } else {
                    // The placeholder row has no file behind it.
                    if (syncBean.isNone()) {
                        return;
                    }
                    // A synced row opens in PlayRecordActivity. While recording, it first asks to
                    // stop recording (toTranFile) and opens the row on the STO reply. While
                    // another upload runs, it only shows a hint.
                    if (syncBean.isSync()) {//play LOCAL file
                        if (syncBean.isDecode()) {
                            Logger.error(TAG, "onItemClick: 正在解码文件");
                        } else {
                            if (PlusConstant.isRecord) { //录音中
                                isToTranFile = true;
                                tranFileItem = position;
                                toTranFile();
                            } else {
                                if (PlusConstant.isSync) {
                                    Tool.showToast(getActivity(), getString(R.string.to_waite_sync_file));
                                } else {
                                    Intent intent = new Intent(getActivity(), PlayRecordActivity.class);
                                    intent.putExtra("syncFileBean", syncBean);
                                    startActivity(intent);
                                }
                            }
                        }
                    } else {
                        // Same start conditions as the upload button. A tap on an unsynced row is
                        // the other way to start an upload.
                        if (PlusConstant.isSpeech || PlusConstant.isRecord || PlusConstant.isPause) {
                            Logger.error(TAG, "onItemClick: 录音笔正在录音,不能上传文件");
                            Tool.showToast(getActivity(), getString(R.string.is_record_no_sync));
                            return;
                        }
                        // A row queued during an upload, or while its data is still decoded (until
                        // APP&OFF), must not take the running upload's bean.
                        if (!PlusConstant.isSync && syncPosition == -1) mSyncBean = syncBean;
                        // Resume works as in syncFile, except that here a tap on the row already
                        // holding the slot does nothing.
                        if (syncBean.isDisPause()) {
                            if (syncPosition == -1) {
                                if (!PlusConstant.isSync) {
                                    if (isSearch) {
                                        cancelSearch();
                                        syncPosition = getSyncPosition(syncBean.getFileName(), syncBeanList);
                                    } else {
                                        syncPosition = position;
                                    }
                                    AudioFileFunc.AUDIO_NAME = syncBean.getFileName();
                                    breakSize = syncBean.getDisBean().getFileSize();
                                    contSync(syncBean.getMcuName(), syncBean.getDisBean().getFileSize());
                                } else {
                                    Logger.error(TAG, "onItemClick: 正在上传1");
                                }
                            } else {
                                if (syncPosition != position) {
                                    Logger.error(TAG, "onItemClick: 正在上传其他文件" + syncPosition);
                                }
                            }
                            return;
                        }
                        // Unlike the upload button, a tap on the uploading row does not stop it.
                        if (syncBean.isSyncing()) { //正在上传当前文件
                            return;
                        }
                        // While busy, a tap toggles the row in and out of the waiting queue. The
                        // key is the full-list index, so removing by it matches the put.
                        if (PlusConstant.isSync || syncPosition != -1) {
                            // The queue and syncBeanList take the row's index in the full list.
                            if (isSearch) {
                                cancelSearch();
                                position = getSyncPosition(syncBean.getFileName(), syncBeanList);
                            }
                            if (syncBean.isWaiting()) {//取消等待
                                syncMap.remove(position);
                                syncBean.setWaiting(false);
                                syncBeanList.set(position, syncBean);
                                syncFileAdapter.setSync(syncBeanList);
                                Logger.error(TAG, "syncFile: 等待下载的大小" + syncMap.size());
                            } else {
                                Logger.error(TAG, "onItemClick: 正在上传2");
                                //加入等待队列
                                syncMap.put(position, syncBean.getMcuName());
                                syncBean.setWaiting(true);
                                syncBeanList.set(position, syncBean);
                                syncFileAdapter.setSync(syncBeanList);
                            }
                        } else {
                            // With the slot free, a waiting row is taken out of the queue;
                            // otherwise the tap starts a fresh upload exactly as in syncFile.
                            if (syncBean.isWaiting()) {//取消等待
                                syncMap.remove(position);
                                syncBean.setWaiting(false);
                                syncBeanList.set(position, syncBean);
                                syncFileAdapter.setSync(syncBeanList);
                                Logger.error(TAG, "syncFile: 等待下载的大小" + syncMap.size());
                            } else {
                                if (isSearch) {
                                    cancelSearch();
                                    syncPosition = getSyncPosition(syncBean.getFileName(), syncBeanList);
                                } else {
                                    syncPosition = position;
                                }
                                FileUtils.deleteFile(PlusConstant.mSyncAudioPath + "/" + syncBean.getFileName() + ".pcm");
                                FileUtils.deleteFile(PlusConstant.mOpusAudioPath + syncBean.getFileName() + ".opus");
                                showLoading(getString(R.string.init_syncing_file));
                                AudioFileFunc.AUDIO_NAME = syncBean.getFileName();
                                AudioFileFunc.MCU_NAME = syncBean.getMcuName();
                                mSyncBean = syncBean;
                                breakSize = 0;
                                sendBtMsg("APP&U", syncBean.getMcuName());
                            }
                        }
                    }
                }

            }
        });
        // A long press outside edit mode opens the rename dialog for synced rows. It always
        // returns true, so a long press never also fires the tap listener.
        fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!syncFileAdapter.isEdit()) {
                    SyncBean syncBean = syncFileAdapter.getItem(position);
                    if (syncBean.isNone()) {
                        return true;
                    }
                    //重命名
                    if (syncBean.isSync()) {
                        // The dialog is seeded with the file path. newName is expected to carry an
                        // extension, since the transcript name is cut at its last dot.
                        messageShowDialog.showInputDialog(getString(R.string.dialog_rename), syncBean.getFilePath(), new MessageShowDialog.EditCallBack() {
                            @Override
                            public void doSure(String newName) {
                                // A name already used in the local audio folder is refused before
                                // anything is renamed.
                                File localFile = new File(PlusConstant.mLocalAudioPath + "/" + newName);
                                if (localFile.exists()) {
                                    Tool.showToast(getActivity(), getString(R.string.file_exists2));
                                    Log.e(TAG, "doSure: 本地文件存在" + localFile.getPath());
                                } else {
                                    File source = new File(syncBean.getFilePath());
                                    // The destination keeps the source folder and swaps only the
                                    // name, e.g. ".../A.wav" with newName "B.wav" becomes
                                    // ".../B.wav".
                                    File dest = new File(syncBean.getFilePath().replace(source.getName(), newName));
                                    Logger.error(TAG, "doSure: " + newName + "===" + dest.getPath());
                                    if (source.exists()) {
                                        source.renameTo(dest);
                                    }
                                    if (syncBean.isTransfer()) {//同时重命名转写后的txt文件
                                        File result = new File(syncBean.getResultPath());
                                        // For newName "B.wav", resultName is "B.txt", and the
                                        // transcript is renamed to that name in its own folder.
                                        String resultName = newName.substring(0, newName.lastIndexOf(".")) + ".txt";
                                        File resultFile = new File(syncBean.getResultPath().replace(result.getName(), resultName));
                                        Logger.info(TAG, "转写文件 " + resultName + "===" + resultFile.getPath());
                                        if (result.exists()) {
                                            result.renameTo(resultFile);
                                        }
                                        File json = new File(syncBean.getJsonPath());
                                        if (json.exists()) {
                                            File jsonFile = new File(syncBean.getJsonPath().replace(json.getName(), "." + resultName));
                                            Logger.info(TAG, "json文件: " + resultName + "===" + jsonFile.getPath());
                                            json.renameTo(jsonFile);
                                        }
                                    }
                                    //同时修改位置信息
                                    String syncString = PlusConstant.LOCAL_OTG_PATH + "/syncInfo.txt";
                                    // syncInfo.txt holds one "name.wav=…" line per file. Once any
                                    // line mentions the file, the old "name.wav" is replaced with
                                    // newName across the whole text. The loop breaks there because
                                    // one replace already covers every line.
                                    String syncText = FileUtils.readTxtContent(syncString);
                                    if (syncText.contains("\n")) {
                                        String[] infoStr = syncText.split("\n");
                                        for (String str : infoStr) {
                                            Logger.info(TAG, "doInBackground: 文件定位信息地址" + str);
                                            if (str.contains(syncBean.getFileName())) {
                                                Logger.info(TAG, "doSure: 修改位置信息");
                                                String sync = syncText.replace(syncBean.getFileName() + ".wav", newName);
                                                Logger.info(TAG, "doSure:修改后位置信息 " + sync);
                                                FileUtils.writeText(syncString, sync);
                                                break;
                                            }
                                        }
                                    }
                                    // renameInfo.txt maps "localName.wav=deviceName" lines, which
                                    // HANDLER_DATA and refreshUi use to find a renamed local copy
                                    // from the device name. An existing entry is rewritten;
                                    // otherwise a new entry for dest's name and the device name is
                                    // added.
                                    String fileString = PlusConstant.LOCAL_OTG_PATH + "/renameInfo.txt";
                                    String reString = FileUtils.readTxtContent(fileString);
                                    if (reString.contains(syncBean.getFileName())) {
                                        Logger.info(TAG, "doSure: 修改重命名文件");
                                        if (reString.contains("\n")) {
                                            String[] fileStr = reString.split("\n");
                                            for (String str : fileStr) {
                                                if (str.contains("=")) {
                                                    Logger.info(TAG, "doInBackground:重名命" + str);
                                                    if (str.contains(syncBean.getFileName())) {
                                                        Logger.info(TAG, "doSure: 修改重名命信息");
                                                        String resultStr = reString.replace(syncBean.getFileName() + ".wav", newName);
                                                        Logger.info(TAG, "doSure:修改后重名命信息 " + resultStr);
                                                        FileUtils.writeText(fileString, resultStr);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        Logger.error(TAG, "doSure: 保存重命名文件");
                                        FileUtils.writeCityInfo(fileString, dest.getName(), syncBean.getMcuName());
                                    }
                                    // The list is rebuilt so the row shows its new name.
                                    if (!PlusConstant.isConnection) {
                                        refreshSync();
                                    } else {
                                        new updateSyncTask().execute();
                                    }
                                }
                            }

                            @Override
                            public void doCancel() {

                            }
                        });
                    }
                    return true;
                }
                return true;
            }
        });
        // The search key only closes the keyboard, because filtering already runs on every text
        // change.
        searchEdit.setOnEditorActionListener(EnterListener);

        // Filters on each keystroke. An empty query restores the full list and shows the
        // recordView overlay, and onTouch blocks list touches while the overlay is up.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                Logger.error(TAG, "onTextChanged: " + s.toString());
                searchEdit.setClearIconVisible(s.toString().length() > 0);
                updateListUI(s.toString());
                if (TextUtils.isEmpty(s.toString())) {
                    setListColor(true);
                } else {
                    setListColor(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    //获取当前录音文件位置
    private int getSyncPosition(String fileName, List<SyncBean> list) {
        // Linear scan that skips the placeholder and returns the first row whose name matches,
        // e.g. rows [A, B, placeholder] with "B" give 1. An unknown name gives 0, the first row.
        int pos = 0;
        for (int i = 0; i < list.size(); i++) {
            SyncBean syncBean = list.get(i);
            if (syncBean.isNone()) {
                continue;
            }
            if (syncBean.getFileName().equals(fileName)) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * Confirming sends APP&STO to stop recording, and the STO reply in recordStatus opens the
     * remembered row. Cancelling clears isToTranFile so that STO reply opens nothing.
     */
    private void toTranFile() {
        messageShowDialog.showDialog(getString(R.string.record_to_stop), new MessageShowDialog.ClickCallBack() {
            @Override
            public void doSure() {
                //停止录音
                Event.sendMsg(new Event.RecordEvent("APP&STO"));
            }

            @Override
            public void doCancel() {
                isToTranFile = false;
            }
        });
    }

    /**
     * Refreshes one row's progress without rebuilding the list by turning the list index into a
     * child index among visible rows. E.g. position 7 with first visible 5 gives child 2. Rows
     * above the visible range are skipped.
     */
    private void updateView(int position, float syncPro) {
        int visiblePosition = position - fileList.getFirstVisiblePosition();
        if (visiblePosition >= 0) {
            View v = fileList.getChildAt(visiblePosition);
            syncFileAdapter.updateView(v, position, syncPro);
        }
    }

    /**
     * Does nothing before initData has created the dialog.
     */
    public void refreshSync() {
        if (loadingDialog != null) {
            // Offline, the sync folder is read by SyncAudioListTask, which answers with
            // HANDLER_DATA_LIST. Its message does not carry arg1 1, so it is never dropped as
            // stale.
            if (!PlusConstant.isConnection) {//未连接，获取本地文件
                if (isVisibleToUser) {
                    loadingDialog.showLoading(getString(R.string.init_sync_file2));
                }
                //获取本地音频文件
                new SyncAudioListTask(mHandler, PlusConstant.mSyncAudioPath, HANDLER_DATA_LIST).execute();
            } else {//蓝牙连接中，从蓝牙获取文件名
                // Online, the list is rebuilt from the recorder, which is not possible while it
                // records.
                if (PlusConstant.isSpeech || PlusConstant.isRecord || PlusConstant.isPause) {
                    Logger.error(TAG, "录音笔正在录音,不能上传文件");
                    Tool.showToast(getActivity(), getString(R.string.is_record_no_sync));
                    return;
                }
                // A new list object is used, so a refreshUi already running keeps the old one and
                // its result is then dropped by HANDLER_DATA_LIST.
                syncBeanList = new ArrayList<>();
                fileList.setVisibility(View.VISIBLE);
                noFile.setVisibility(View.GONE);
                syncFileAdapter.setSync(syncBeanList);
                // The loading dialog and its 5 second timeout appear only while the page is
                // visible. The APP&LIST reply starts the name flow in recordStatus.
                if (isVisibleToUser) {
                    showLoading(getString(R.string.init_sync_file));
                }
                //获取文件名
                sendBtMsg("APP&LIST");
            }
        }
    }

    /**
     * Commands for the recorder go out as Event.RecordEvent. Their replies come back to
     * recordStatus.
     */
    private void sendBtMsg(String msg) {
        Event.sendMsg(new Event.RecordEvent(msg));
    }

    private void sendBtMsg(String msg, String name) {
        Event.sendMsg(new Event.RecordEvent(msg, name));
    }

    /**
     * Every call queues a timeout 5 seconds out. Each reply that counts removes it, otherwise
     * HANDLER_OUT_TIME frees the upload slot.
     */
    private void showLoading(String msg) {
        loadingDialog.showLoading(msg);
        mHandler.sendEmptyMessageDelayed(HANDLER_OUT_TIME, 5000);
    }

    /**
     * Scratch array for the lines of renameInfo.txt, shared by HANDLER_DATA and refreshUi, which
     * both read and split that file.
     */
    private String[] infoStr;

    /**
     * Recorder replies arrive on the main thread. Type 1 replies have the form "APP&cmd&arg", so
     * after the split status[1] is the command and status[2] its argument. Other types are
     * compared as whole strings.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recordStatus(Event.EventSendMsg event) {
        if (event.type == 1) {
            if (event.msg.contains("&")) {
                String[] status = event.msg.split("&");
                // LIST carries the file count as text. "000" means no files; any other count adds
                // the placeholder row, after which F replies deliver the names.
                if (status[1].equals("LIST")) {
                    Logger.error(TAG, "updateBtStatus: 文件个数" + status[2]);
                    mHandler.removeMessages(HANDLER_OUT_TIME);
                    loadingDialog.dismissDialog();
                    if (status[2].equals("000")) {
                        fileList.setVisibility(View.GONE);
                        noFile.setVisibility(View.VISIBLE);
                        noFile.setText(getString(R.string.device_no_file2));
                        return;
                    }
                    // num is used only for logging.
                    int num = Integer.parseInt(status[2]);
                    // The all-zero name makes the placeholder sort last under the descending order
                    // in HANDLER_DATA.
                    SyncBean noBean = new SyncBean(true);
                    noBean.setMcuName("00000000000000");
                    syncBeanList.add(noBean);
                    if (syncBeanList.size() == 1) {
                        fileList.setVisibility(View.GONE);
                        noFile.setVisibility(View.VISIBLE);
                        noFile.setText(getString(R.string.device_no_file));
                    } else {
                        fileList.setVisibility(View.VISIBLE);
                        noFile.setVisibility(View.GONE);
                        syncFileAdapter.setSync(syncBeanList);
                    }
                    Logger.error(TAG, "recordStatus: 文件个数" + num);
                } else if (status[1].equals("OFF")) {
                    // OFF ends the upload flag and reloads breakpoints. The finishing work runs on
                    // the whole-string message APP&OFF below.
                    mHandler.removeMessages(HANDLER_TIME);
                    initDisData();
                    PlusConstant.isSync = false;
                } else if (status[1].equals("SHUT")) {
                    // SHUT acknowledges APP&SHUT. Progress and the breakpoint are saved through
                    // SyncUiEvent.
                    mHandler.removeMessages(HANDLER_TIME);
                } else if (status[1].equals("D")) {//删除结果
                    // D confirms that the recorder deleted selectBean, the head of selectList.
                    // Local copies, transcripts, info lines and breakpoints for that row go too.
                    // Removing the head keeps selectList and selectBean in step for the next round
                    // of deleteRecordFile.
                    mHandler.removeMessages(HANDLER_OUT_TIME);

                    if (syncBeanList.size() > 0) {
                        for (int i = 0; i < syncBeanList.size(); i++) {
                            SyncBean bean = syncBeanList.get(i);
                            if (bean.getFileName().equals(selectBean.getFileName())) {
                                if (bean.isSync()) {
                                    FileUtils.deleteFile(bean.getFilePath());
                                }
                                FileUtils.deleteFile(PlusConstant.mSyncAudioPath + "/" + bean.getFileName() + ".pcm");//转码文件
                                if (bean.isTransfer()) { //删除转写文件和json文件
                                    FileUtils.deleteFile(bean.getResultPath());
                                    FileUtils.deleteFile(bean.getJsonPath());
                                }
                                FileUtils.deleteFile(bean.getJsonPath());
                                deleteInfo(bean.getFileName(), false);
                                for (DisPlusBean disPlusBean : disBeanList) {
                                    if (disPlusBean.getDisName().equals(selectBean.getFileName())) {
                                        Logger.error(TAG, "handleMessage: 录音笔文件被删除，删除数据库");
                                        LitePal.deleteAll(DisPlusBean.class, "disName = ?", disPlusBean.getDisName());
                                        initDisData();
                                    }
                                }
                                //刷新列表
                                syncBeanList.remove(i);
                                selectList.remove(0);
                                break;
                            }
                        }
                    }
                    // Only the placeholder left means the recorder is empty, so edit mode ends and
                    // the no-file text is shown.
                    if (syncBeanList.size() == 1) {
                        if (syncFileAdapter.isEdit()) {
                            syncFileAdapter.setEdit(false);
                            syncFileAdapter.selectAll(false);
                        }
                        fileList.setVisibility(View.GONE);
                        noFile.setVisibility(View.VISIBLE);
                        noFile.setText(getString(R.string.device_no_file));
                    } else {
                        syncFileAdapter.setSync(syncBeanList);
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Device deletes run one file per APP&D. Each D reply starts the next until
                    // the selection is empty, then APP&UPDATA is sent and the loading dialog
                    // closes.
                    if (selectList.size() > 0) {
                        deleteRecordFile();
                    } else {
                        sendBtMsg("APP&UPDATA");
                        loadingDialog.dismissDialog();
                        isDelete = false;
                        Tool.showToast(getActivity(), getString(R.string.delete_success));
                    }
                } else if (status[1].equals("KEYREC")) {
                    // KEYREC clears the pending open requested by toTranFile.
                    isToTranFile = false;
                } else if (status[1].equals("STO")) {
                    // STO confirms that recording stopped. If toTranFile asked for it, the
                    // remembered adapter row opens for playback.
                    if (isToTranFile && tranFileItem != -1) {
                        isToTranFile = false;
                        Logger.error(TAG, "recordStatus: 停止录音，跳转转写文件");
                        SyncBean syncBean = syncFileAdapter.getItem(tranFileItem);
                        Intent intent = new Intent(getActivity(), PlayRecordActivity.class);
                        intent.putExtra("syncFileBean", syncBean);
                        startActivity(intent);
                    }
                } else if (status[1].equals("F")) {//文件名
                    // F carries one device file name.
                    Logger.info(TAG, "updateBtStatus: 文件名" + status[2]);
                    String mcuName = status[2];
                    // Only 14-character names containing "20" are accepted. Each accepted name
                    // pushes the timeout 3 seconds further, so HANDLER_OUT_TIME fires only once
                    // names stop arriving.
                    if (mcuName.contains("20") && mcuName.length() == 14) {
                        noSyncFile = false;
                        String fileName = Tool.mcuNameToFileName(mcuName);
                        Bundle bundle = new Bundle();
                        bundle.putString("mcuName", mcuName);
                        bundle.putString("fileName", fileName);
                        Message message = new Message();
                        message.setData(bundle);
                        message.what = HANDLER_DATA;
                        mHandler.sendMessage(message);
                        mHandler.removeMessages(HANDLER_OUT_TIME);
                        mHandler.sendEmptyMessageDelayed(HANDLER_OUT_TIME, 3000);
                    }
                } else if (status[1].equals("U") || status[1].equals("C")) {//文件总大小
                    // U (fresh) and C (resume) answer with the file size as a 9-digit string, and
                    // their arrival starts the upload.
                    loadingDialog.dismissDialog();
                    mHandler.removeMessages(HANDLER_OUT_TIME);
                    Logger.error(TAG, "recordStatus: 文件大小" + status[2]);
                    // A reply that comes after the timeout freed the slot still answers mSyncBean's request.
                    if (syncPosition == -1) syncPosition = getSyncPosition(mSyncBean.getFileName(), syncBeanList);
                    // "000000000" means an empty file. The row is reset and the whole waiting
                    // queue is dropped, so queued rows must be picked again.
                    if (status[2].equals("000000000")) {
                        SyncBean syncBean = syncBeanList.get(syncPosition);
                        syncBean.setDecode(false);
                        syncBean.setSyncing(false);
                        syncBean.setDisPause(false);
                        syncBeanList.set(syncPosition, syncBean);
                        syncFileAdapter.setSync(syncBeanList);
                        syncPosition = -1;
                        syncMap.clear();
                        Tool.showToast(getActivity(), "空文件，无法同步");
                        return;
                    }
                    // isSyncSpeech lets recTranStatus and writeSpeechData work. The paths are
                    // built from AudioFileFunc.AUDIO_NAME, set when the upload was requested.
                    PlusConstant.isSyncSpeech = true;
                    sTime = System.currentTimeMillis();
                    fileSize = Long.parseLong(status[2]);
                    syncTxtPath = PlusConstant.mResultPath + AudioFileFunc.AUDIO_NAME + ".txt";
                    lyricsFilePath = PlusConstant.mJsonPath + AudioFileFunc.AUDIO_NAME + ".txt";//歌词文件
                    Logger.error(TAG, "recordStatus: " + syncTxtPath);
                    PlusConstant.isSync = true;
                    // A resume reuses the saved record and shows its saved progress at once; a
                    // fresh upload gets a new record starting at 0.
                    if (mSyncBean.isDisPause() && mSyncBean.getDisBean() != null) {//继续同步
                        disBean = mSyncBean.getDisBean();
                        disBean.setTotalSize(fileSize);
                        updateView(syncPosition, disBean.getSyncPro());
                    } else {
                        disBean = new DisPlusBean();
                        disBean.setDisName(AudioFileFunc.AUDIO_NAME);
                        disBean.setTotalSize(fileSize);
                        updateView(syncPosition, 0);
                    }
                    // saveOrUpdate keyed on disName keeps at most one breakpoint row per file
                    // name.
                    disBean.saveOrUpdate("disName = ?", disBean.getDisName());
                    mSyncBean.setSyncing(true);
                    mSyncBean.setWaiting(false);
                    mSyncBean.setDisBean(disBean);
                    syncBeanList.set(syncPosition, mSyncBean);
                    stringBuilder = new StringBuilder();
                    // HANDLER_START runs after this method returns, so startSbcRec sees mSyncBean
                    // already updated with its record.
                    mHandler.sendEmptyMessage(HANDLER_START);
                    Intent intent = new Intent(getActivity(), SyncPlayRecordActivity.class);
                    intent.putExtra("syncFileBean", mSyncBean);
                    startActivity(intent);
                }
            }
        } else {
            // APP&ERR means a recording command timed out, so the pending open from toTranFile is
            // dropped.
            if (event.msg.equals("APP&ERR")) {
                Log.e(TAG, "recordStatus: 操作录音超时");
                isToTranFile = false;
            } else if (event.msg.equals("APP&OFF")) {
                // APP&OFF marks the end of the uploaded audio. Stopping recognition first lets
                // stopSbcRec keep a pending temp result in the last segment before the segments
                // are saved.
                Logger.error(TAG, "音频数据上传完成，停止识别");
                stopSbcRec();
                String fileString = PlusConstant.LOCAL_OTG_PATH + "/renameInfo.txt";
                String reString = FileUtils.readTxtContent(fileString);
                // If the device name is already in renameInfo.txt, an entry under another local
                // name is pointed at the current file. E.g. "X.wav=M" becomes "Y.wav=M" for file Y
                // with device name M. Otherwise a new entry is added.
                if (reString.contains(mSyncBean.getMcuName())) {
                    Logger.error(TAG, "doSure: 添加文件");
                    if (reString.contains("\n")) {
                        String[] infoStr = reString.split("\n");
                        for (String str : infoStr) {
                            if (str.contains("=")) {
                                String[] name = str.split("=");
                                if (!name[0].contains(mSyncBean.getFileName()) && name[1].equals(mSyncBean.getMcuName())) {
                                    Logger.error(TAG, "doSure: 添加重名命信息");
                                    String resultStr = reString.replace(name[0], mSyncBean.getFileName() + ".wav");
                                    Logger.error(TAG, "doSure:添加后重名命信息 " + resultStr);
                                    FileUtils.writeText(fileString, resultStr);
                                }
                            }
                        }
                    }
                } else {
                    Logger.error(TAG, "recordStatus: 添加文件==");
                    FileUtils.writeCityInfo(fileString, mSyncBean.getFileName() + ".wav", mSyncBean.getMcuName());
                }
                // The breakpoint is no longer needed once the upload has completed.
                if (disBean != null) {
                    LitePal.deleteAll(DisPlusBean.class, "disName = ?", mSyncBean.getFileName());
                    Logger.error(TAG, "handleMessage: 上传结束,删除数据库" + mSyncBean.getFileName());
                    disBean = null;
                }
                //保存结果
                saveSyncTxt();
                // Freeing the slot before HANDLER_SYNC_NEXT lets the next waiting row take it. The
                // refresh afterwards turns this row into a synced one once its wav exists.
                syncPosition = -1;
                initDisData();
                // Tells other listeners that the next file is starting.
                EventBus.getDefault().post(new Event.RecSendMsg(HANDLER_SYNC_NEXT, ""));
                // The next queued row starts now that this upload is over.
                mHandler.sendEmptyMessage(HANDLER_SYNC_NEXT);
                new updateSyncTask().execute();
            }
        }
    }

    /**
     * Recognizer events are ignored unless an upload is feeding audio. Results go through mHandler
     * so the segment edits run in arrival order alongside the other list work.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recTranStatus(Event.RecTranEvent tranEvent) {
        if (!PlusConstant.isSyncSpeech) {
            return;
        }
        Message message = new Message();
        message.obj = tranEvent.result;
        switch (tranEvent.status) {
            // The recognizer is ready, so writeSpeechData starts passing audio on and the loading
            // dialog closes.
            case BACK_REC_START_FEED:
                Log.e(TAG, "recTranStatus: 开始翻译");
                //开始识别
                speechStart = true;
                loadingDialog.dismissDialog();
                break;
            case BACK_REC_TEMPRESULT://临时结果
                message.what = HANDLER_TRAN_TEMP;
                mHandler.sendMessage(message);
                break;
            case BACK_REC_LASTRESULT://SBC最终结果
                message.what = HANDLER_TRAN_LAST;
                mHandler.sendMessage(message);
                break;
            // The error is JSON with "errId" and "error". Every error path ends in
            // HANDLER_TIME_STOP, which stops the device upload; if the JSON does not parse, the
            // raw result stays as the message object.
            case BACK_REC_ERROR://sdk错误
                if (!TextUtils.isEmpty(tranEvent.result)) {
                    try {
                        JSONObject resultObj = new JSONObject(tranEvent.result);
                        String errId = resultObj.getString("errId");
                        String err = resultObj.getString("error");
                        // 70629 shows the authorization message only. 72150 also clears haveAuth,
                        // sets isAuthError and asks for authorization, so AUTH_SUCCESS can restart
                        // the recognizer. Any other id shows the network message and the raw error
                        // text.
                        if (errId.equals("70629")) {
                            Tool.showToast(getActivity(), getString(R.string.auth_error));
                            message.obj = getString(R.string.auth_error);
                        } else if (errId.equals("72150")) {
                            Tool.showToast(getActivity(), getString(R.string.identify_error2));
                            message.obj = getString(R.string.identify_error);
                            PlusConstant.haveAuth = false;
                            isAuthError = true;
                            getActivity().sendBroadcast(new Intent("com.caltadex.philips.vtr5103.TO_AUTH"));
                        } else {
                            //其他错误，错误码
                            Tool.showLengthToast(getActivity(), getString(R.string.network_instability));
                            Tool.showToast(getActivity(), err);
                            message.obj = getString(R.string.network_instability) + errId;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                message.what = HANDLER_TIME_STOP;
                mHandler.sendMessage(message);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the recognizer and resets the per-upload text. After this, lyricsArrayList is
     * non-empty, which the temp, final and stop handlers need because they write to its last
     * element.
     */
    private void startSbcRec() {
        Event.sendMsg(new Event.RecTranEvent(RecorderActions.START_RECORD_TRANING));
        tempResult = "";
        lastResult = "";
        en_resultStr = new StringBuffer();
        stringBuilder = new StringBuilder();
        // On a resume the segments and translations saved at the breakpoint are restored.
        // stringBuilder is seeded with the last segment's text so new final results continue that
        // segment rather than replacing it.
        if (mSyncBean.isDisPause()) {
            DisPlusBean disPlusBean = mSyncBean.getDisBean();
            if (disPlusBean != null && !TextUtils.isEmpty(disPlusBean.getRecText())) {
                Logger.error(TAG, "startSbcRec: 识别内容" + disPlusBean.getRecText() + "==\n" + disPlusBean.getTranText());
                lyricsArrayList = new Gson().fromJson(disPlusBean.getRecText(), new TypeToken<List<Lyrics>>() {
                }.getType());
                en_resultStr.append(disPlusBean.getTranText());
                if (lyricsArrayList.size() > 0) {
                    stringBuilder.append(lyricsArrayList.get(lyricsArrayList.size() - 1).txt);
                }
            } else {
                // A paused row without saved text starts like a fresh one, with one empty segment.
                lyricsArrayList = new ArrayList<>();
                lyricsArrayList.add(new Lyrics("", 0, 0, ""));
            }
        } else {
            lyricsArrayList = new ArrayList<>();
            lyricsArrayList.add(new Lyrics("", 0, 0, ""));
        }

    }

    /**
     * Stops the recognizer, clears the feed flags and cancels the pending new-segment timer.
     */
    private void stopSbcRec() {
        Event.sendMsg(new Event.RecTranEvent(RecorderActions.STOP_RECORD_TRANING));
        PlusConstant.isSyncSpeech = false;
        mHandler.removeMessages(HANDLER_TRAN_INTERVAL);
        speechStart = false;
        Log.e(TAG, "stopSbcRec--> tempResult:" + tempResult);
        Log.e(TAG, "stopSbcRec--> stringBuilder:" + lastResult);
        // If temp text arrived but no final result came during this run, the temp text is kept as
        // the last segment. E.g. temp "hello" with no final leaves a last segment of "hello".
        if (!TextUtils.isEmpty(tempResult) && TextUtils.isEmpty(lastResult) && lyricsArrayList.size() > 0) {
            lyricsArrayList.set(lyricsArrayList.size() - 1, new Lyrics(tempResult,
                    0, 0, ""));
        }
    }

    /**
     * Upload progress events carry the byte point reached and whether the upload has ended.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void SyncUiEvent(Event.EventSyncUiMsg syncUiEvent) {
        saveBreakPoint(syncUiEvent.point, syncUiEvent.isEnd);
    }

    /**
     * 语音同步时，写入数据
     */
    public void writeSpeechData(byte[] bytes, int offset) {
        // Audio goes to the recognizer only after the U/C reply set isSyncSpeech and the
        // recognizer reported that it is ready to be fed.
        if (PlusConstant.isSyncSpeech && speechStart) {
            AsrManager.getInstance().upSibichiFeed(bytes, offset);
        }
    }

    long sTime = 0;
    /**
     * Latest temp result, read by stopSbcRec.
     */
    private String tempResult = "";
    /**
     * Latest final result of this run; stopSbcRec keeps the temp text only while this is empty.
     */
    private String lastResult = "";

    /**
     * Built with no looper, so it runs on the thread that creates the fragment. Every list and
     * segment change funnels through it in message order.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after onDestroy are dropped, since the views are unbound then.
            if (isDestroy) {
                return;
            }
            switch (msg.what) {
                //开始同步
                case HANDLER_START:
                    // Starts a new upload's text buffers and reads the languages chosen for this
                    // upload before recognition starts.
                    resultStr = new StringBuffer();
                    en_resultStr = new StringBuffer();
                    mHandler.sendEmptyMessage(HANDLER_TIME);
                    from = SharedPreferencesUtils.getFromLan();
                    to = SharedPreferencesUtils.getToLan();
                    startSbcRec();
                    break;
                // Builds one row from a device name. A name that already has a copy in the local
                // audio folder is not listed.
                case HANDLER_DATA://获取到录音笔文件名
                    Bundle bundle = msg.getData();
                    String mcuName = bundle.getString("mcuName");
                    String fileName = bundle.getString("fileName");
                    File localFile = new File(PlusConstant.mLocalAudioPath + "/" + fileName + ".wav");
                    File syncFile = new File(PlusConstant.mSyncAudioPath + "/" + fileName + ".wav");
                    File pcmFile = new File(PlusConstant.mSyncAudioPath + "/" + fileName + ".pcm");
                    //文件已存在
                    if (localFile.exists()) {
                        return;
                    }
                    SyncBean syncBean = new SyncBean();
                    syncBean.setMcuName(mcuName);
                    syncBean.setFileName(fileName);
                    // A wav in the sync folder means the file was fully copied. A leftover pcm is
                    // deleted and the row is filled from the wav.
                    if (syncFile.exists()) {//同步文件
                        if (pcmFile.exists()) {//删除pcm文件
                            pcmFile.delete();
                        }
                        initSyncBean(syncBean, syncFile, fileName);
                    } else {//不是同步文件，判断文件是否存在
                        // Otherwise renameInfo.txt may point to a renamed copy. For a line
                        // "Y.wav=M" containing device name M, the row uses "Y.wav" if it exists in
                        // the sync folder, with display name "Y".
                        String reString = FileUtils.readTxtContent(PlusConstant.LOCAL_OTG_PATH + "/renameInfo.txt");
                        if (reString.contains(mcuName)) {
                            infoStr = reString.split("\n");
                            Logger.error(TAG, "handleMessage: 文件存在");
                            boolean exist = false;
                            for (String str : infoStr) {
                                Logger.info(TAG, "doInBackground: " + str);
                                if (str.contains(mcuName) && str.contains("=")) {
                                    String[] name = str.split("=");
                                    String infoName = name[0];
                                    Logger.error(TAG, "handleMessage: " + infoName);
                                    syncFile = new File(PlusConstant.mSyncAudioPath + "/" + infoName);
                                    Logger.error(TAG, "handleMessage:2222 " + syncFile.getPath());
                                    if (syncFile.exists()) {
                                        Logger.error(TAG, "handleMessage: 3333" + syncFile.getPath());
                                        String audioName = infoName.substring(0, infoName.lastIndexOf("."));
                                        initSyncBean(syncBean, syncFile, audioName);
                                        exist = true;
                                        break;
                                    }
                                }
                            }
                            // No renamed copy: a stored breakpoint for the name is kept only while
                            // its pcm file exists, and the row becomes a paused row that resumes.
                            // A breakpoint without its pcm is deleted.
                            if (!exist) {
                                for (DisPlusBean bean : disBeanList) {
                                    if (bean.getDisName().equals(fileName)) {
                                        if (pcmFile.exists() && !localFile.exists()) {//证明文件存在
                                            Logger.error(TAG, "handleMessage: 断点文件存在" + bean.getDisName());
                                            // The byte count is taken from the pcm length in whole
                                            // 640-byte blocks times 80. E.g. 64,000 bytes give 100
                                            // × 80 = 8,000. A stored size that differs is
                                            // corrected, with progress recomputed; e.g. 8,000 of
                                            // 16,000 gives 50.
                                            long b = pcmFile.length() / 640 * 80;//转码后获取文件的实际大小
                                            if (bean.getFileSize() != b && bean.getTotalSize() != 0) {
                                                float syncPro = (float) b / bean.getTotalSize() * 100;
                                                Logger.error(TAG, "handleMessage: 断点文件位置错误" + b + "=" + bean.getFileSize() + "\n" + bean.getSyncPro() + "=" + syncPro);
                                                bean.setFileSize(b);
                                                bean.setSyncPro(syncPro);
                                                Log.e(TAG, "handleMessage: 重新保存数据库");
                                                bean.saveOrUpdate("disName = ?", bean.getDisName());
                                            }
                                            syncBean.setDisBean(bean);
                                            syncBean.setDisPause(true);
                                        } else {//文件已被删除，删除数据库
                                            Logger.error(TAG, "handleMessage: 删除数据库");
                                            LitePal.deleteAll(DisPlusBean.class, "disName = ?", bean.getDisName());
                                            initDisData();
                                        }
                                    }
                                }
                                // A row found neither as a copy nor as a renamed copy is unsynced,
                                // whether or not it has a breakpoint.
                                syncBean.setSync(false);
                            }
                        } else {
                            // Same breakpoint check as above, for names not mentioned in
                            // renameInfo.txt.
                            for (DisPlusBean bean : disBeanList) {
                                if (bean.getDisName().equals(fileName)) {
                                    if (pcmFile.exists() && !localFile.exists()) {//证明文件存在
                                        Logger.error(TAG, "handleMessage: 断点文件存在" + bean.getDisName());
                                        long b = pcmFile.length() / 640 * 80;//转码后获取文件的实际大小
                                        if (bean.getFileSize() != b && bean.getTotalSize() != 0) {
                                            float syncPro = (float) b / bean.getTotalSize() * 100;
                                            Logger.error(TAG, "handleMessage: 断点文件位置错误" + b + "=" + bean.getFileSize() + "\n" + bean.getSyncPro() + "=" + syncPro);
                                            bean.setFileSize(b);
                                            bean.setSyncPro(syncPro);
                                            Log.e(TAG, "handleMessage: 重新保存数据库");
                                            bean.saveOrUpdate("disName = ?", bean.getDisName());
                                        }
                                        syncBean.setDisBean(bean);
                                        syncBean.setDisPause(true);
                                    } else {//文件已被删除，删除数据库
                                        Logger.error(TAG, "handleMessage: 删除数据库");
                                        LitePal.deleteAll(DisPlusBean.class, "disName = ?", bean.getDisName());
                                        initDisData();
                                    }
                                }
                            }
                            syncBean.setSync(false);
                        }
                    }
                    fileList.setVisibility(View.VISIBLE);
                    noFile.setVisibility(View.GONE);
                    // The list is sorted by device name in descending order after each added row.
                    // Device names of equal length that compare higher come first, and the
                    // all-zero placeholder stays last.
                    syncBeanList.add(syncBean);
                    if (syncBeanList.size() > 1) {
                        Collections.sort(syncBeanList, new Comparator<SyncBean>() {
                            @Override
                            public int compare(SyncBean itemA, SyncBean itemB) {
                                if (!TextUtils.isEmpty(itemA.getMcuName()) && !TextUtils.isEmpty(itemB.getMcuName())) {
                                    return itemB.getMcuName().compareTo(itemA.getMcuName());
                                }
                                return -1;
                            }
                        });
                    }
                    syncFileAdapter.setSync(syncBeanList);
                    break;
                // Applies a list loaded in the background: the local folder list offline, or a
                // refreshUi result online.
                case HANDLER_DATA_LIST://加载完文件列表
                    // A refreshUi list (arg1 1) that is no longer syncBeanList is out of date.
                    if (msg.arg1 == 1 && msg.obj != syncBeanList) {
                        break;
                    }
                    // The loaded list replaces syncBeanList, so indexes into it from syncMap and
                    // syncPosition are taken as still matching.
                    loadingDialog.dismissDialog();
                    syncBeanList = (List<SyncBean>) msg.obj;
                    syncFileAdapter.setSync(syncBeanList);
                    if (syncBeanList.size() > 0) {
                        fileList.setVisibility(View.VISIBLE);
                        noFile.setVisibility(View.GONE);
                    } else {
                        fileList.setVisibility(View.GONE);
                        noFile.setVisibility(View.VISIBLE);
                        if (!PlusConstant.isConnection) {
                            noFile.setText(getString(R.string.tv_not_connected));
                        } else {
                            noFile.setText(getString(R.string.device_no_file));
                        }
                        //停止选中文件
                        if (syncFileAdapter.isEdit()) {
                            syncFileAdapter.setEdit(false);
                            syncFileAdapter.selectAll(false);
                        }
                    }
                    // A search left open is re-applied to the new list.
                    if (isSearch && !TextUtils.isEmpty(searchEdit.getText().toString())) {
                        updateListUI(searchEdit.getText().toString());
                    }
                    break;
                // Starts the lowest-indexed waiting row, but only when connected and no upload is
                // running.
                case HANDLER_SYNC_NEXT://上传等待队列中的下一个文件
                    if (PlusConstant.isConnection && !PlusConstant.isSync && syncMap.size() > 0) {
                        Logger.error(TAG, "handleMessage: 批量上传" + syncMap.size());
                        Iterator<Integer> iterator = syncMap.keySet().iterator();
                        if (iterator.hasNext()) {
                            int waitPosition = iterator.next();
                            syncPosition = waitPosition;
                            String waitName = syncMap.get(waitPosition);
                            // The row is read from the adapter at the full-list index, so it must
                            // show the full list.
                            mSyncBean = syncFileAdapter.getItem(syncPosition);
                            Logger.error(TAG, "recordStatus: =上传=" + syncPosition + "==" + waitName + "\n" + mSyncBean.getMcuName());
                            // Same fresh-start steps as a tap: stale pcm and opus are removed and
                            // the offset is reset before APP&U.
                            FileUtils.deleteFile(PlusConstant.mSyncAudioPath + "/" + mSyncBean.getFileName() + ".pcm");
                            FileUtils.deleteFile(PlusConstant.mOpusAudioPath + mSyncBean.getFileName() + ".opus");
                            AudioFileFunc.AUDIO_NAME = mSyncBean.getFileName();
                            AudioFileFunc.MCU_NAME = mSyncBean.getMcuName();
                            breakSize = 0;
                            sendBtMsg("APP&U", waitName);
                        }
                        // Removes the key just started. The key is only removed here, not before
                        // the request.
                        syncMap.remove(syncPosition);
                    }
                    break;
                // No reply to a command in time. The slot is freed and a pending delete flag is
                // cleared, while mSyncBean is kept.
                case HANDLER_OUT_TIME://录音笔发送指令无响应
                    loadingDialog.dismissDialog();
                    syncPosition = -1;
                    Tool.showToast(getActivity(), getString(R.string.send_out_time));
                    isDelete = false;
                    break;
                // Sent by saveBreakPoint when an upload ends. If the row still holds the slot, it
                // shows its last progress and is marked paused with its breakpoint, so the next
                // tap resumes it through APP&C. The background refresh then turns it into a synced
                // row if its wav exists.
                case HANDLER_SYNC_END: //上传结束或停止
                    if (syncPosition != -1) {
                        if (!PlusConstant.isConnection) {
                            return;
                        }
                        updateView(syncPosition, syncPro);
                        SyncBean bean = syncBeanList.get(syncPosition);
                        bean.setDisPause(true);
                        bean.setDisBean(disBean);
                        bean.setSyncing(false);
                        syncBeanList.set(syncPosition, bean);
                        syncFileAdapter.setSync(syncBeanList);
                        syncPosition = -1;
                        Log.e(TAG, "handleMessage: 结束或停止");
                        new updateSyncTask().execute();
                    }
                    break;
                // A recognition error stops the device upload if one is running, so text and audio
                // stay in step. If none is running, isSyncPause is set instead.
                case HANDLER_TIME_STOP: //识别异常
                    loadingDialog.dismissDialog();
                    mHandler.removeMessages(HANDLER_TRAN_INTERVAL);
                    if (PlusConstant.isSync) {
                        stopSync();
                    } else {
                        PlusConstant.isSyncPause = true;
                    }
                    Log.e(TAG, "handleMessage: 识别出现异常，停止同步" + PlusConstant.isSync);
                    break;
                // Shows the finals so far plus the temp text in the last segment, e.g. "Hello."
                // and temp "how ar" give "Hello.how ar". Each temp result restarts the 4 second
                // timer that opens a new segment.
                case HANDLER_TRAN_TEMP:
                    String tranResult = (String) msg.obj;
                    if (tranResult != null) {
                        tempResult = tranResult;
                        String resultTemp = stringBuilder.toString() + tranResult;
                        lyricsArrayList.set(lyricsArrayList.size() - 1, new Lyrics(
                                resultTemp, 0, 0, ""));
                        mHandler.removeMessages(HANDLER_TRAN_INTERVAL);
                        mHandler.sendEmptyMessageDelayed(HANDLER_TRAN_INTERVAL, 4000);
                    }
                    break;
                // A final that is just "，" or "." is ignored.
                case HANDLER_TRAN_LAST:
                    String tranResult2 = (String) msg.obj;
                    if (!TextUtils.isEmpty(tranResult2)) {
                        if (tranResult2.equals("，") || tranResult2.equals(".")) {
                            return;
                        }
                        // Each final is translated on its own. The result is appended in
                        // onSuccess, the source code coming from Tool.getTranValue(0) and the
                        // target from tranLangValue[to].
                        if (isTran) {//把消息内容传入翻译模块
                            mPresenter.tranText(Tool.getTranValue(0), tranLangValue[to], tranResult2);
                        }
                        lastResult = tranResult2;
                        stringBuilder.append(tranResult2);
                        lyricsArrayList.set(lyricsArrayList.size() - 1, new Lyrics(stringBuilder.toString(),
                                0, 0, ""));
                    }
                    break;
                // Appends a translated sentence and posts the whole translation so far.
                case HANDLER_TRAN_EN://翻译后语句
                    Bundle data = msg.getData();
                    String result = data.getString("result");
                    en_resultStr.append(result);
                    EventBus.getDefault().post(new Event.RecSendMsg(HANDLER_TRAN_EN, en_resultStr.toString()));
                    break;
                // 4 seconds without a temp result: a new empty segment is opened and the final
                // buffer restarts. stopSbcRec and HANDLER_TIME_STOP cancel this timer.
                case HANDLER_TRAN_INTERVAL://开始新的一段识别内容
                    lyricsArrayList.add(new Lyrics("", 0, 0, ""));
                    stringBuilder = new StringBuilder();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * 同步结束或断点
     *
     * @param point
     * @param isEnd
     */
    public void saveBreakPoint(long point, boolean isEnd) {
        // p is the position in the whole file. E.g. breakSize 8,000 + point 2,000 = 10,000, which
        // with fileSize 40,000 gives 25.
        long p = breakSize + point;
        // At the end, recognition stops and the position, progress, segments and translation are
        // stored in the breakpoint row. startSbcRec restores them when the row resumes.
        if (isEnd) {//识别完成
            stopSbcRec();
            if (disBean != null) {
                syncPro = (float) p / fileSize * 100;
                disBean.setFileSize(p);
                disBean.setSyncPro(syncPro);
                disBean.setRecText(new Gson().toJson(lyricsArrayList));
                disBean.setTranText(en_resultStr.toString());
                disBean.saveOrUpdate("disName = ?", disBean.getDisName());
            }
            // Freeing the upload flag lets HANDLER_SYNC_NEXT and new taps start an upload.
            // HANDLER_SYNC_END is only sent while connected, since offline there is no device row
            // to mark.
            PlusConstant.isSync = false;
            initDisData();
            if (PlusConstant.isConnection) {
                mHandler.sendEmptyMessage(HANDLER_SYNC_END);
            }
            Logger.error(TAG, "saveBreakPoint: 结束上传===" + syncPosition);
        } else {
            // Progress updates during the upload only recompute the percentage.
            syncPro = (float) p / fileSize * 100;
            Logger.info(TAG, "saveBreakPoint: 文件大小" + p + "==" + breakSize + "==" + fileSize + "==" + syncPro);
        }
        // Every call, end or not, posts the current percentage to listeners.
        EventBus.getDefault().post(new Event.RecSendMsg(HANDLER_TIME, syncPro));
    }

    /**
     * Removes the line for "name.wav" from syncInfo.txt and from renameInfo.txt. A line matches
     * when its text before the first "=" equals "name.wav", and only the first matching line in
     * each file is removed.
     */
    private void deleteInfo(String name, boolean isSearch) {
        String syncString = PlusConstant.LOCAL_OTG_PATH + "/syncInfo.txt";
        String syncText = FileUtils.readTxtContent(syncString);
        String fileString = PlusConstant.LOCAL_OTG_PATH + "/renameInfo.txt";
        String reString = FileUtils.readTxtContent(fileString);
        // Files without a newline are not scanned.
        if (!TextUtils.isEmpty(syncText)) {
            if (syncText.contains("\n")) {
                String[] infoStr = syncText.split("\n");
                for (String str : infoStr) {
                    String fileN = str.split("=")[0];
                    Logger.info(TAG, "deleteAllFile: 文件定位信息地址" + str + "==" + fileN);
                    if (fileN.equals(name + ".wav")) {
                        Logger.error(TAG, "deleteAllFile: 删除位置信息" + name);
                        // The line is removed together with its trailing newline, and the file is
                        // rewritten at once.
                        syncText = syncText.replace(str + "\n", "");
                        FileUtils.writeText(syncString, syncText);
                        break;
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(reString)) {
            if (reString.contains(name)) {
                Logger.info(TAG, "doSure: 删除重命名文件");
                if (reString.contains("\n")) {
                    String[] fileStr = reString.split("\n");
                    for (String str : fileStr) {
                        String fileN = str.split("=")[0];
                        Logger.info(TAG, "doInBackground:重名命" + str + "==" + fileN);
                        if (fileN.equals(name + ".wav")) {
                            Logger.info(TAG, "doSure: 删除重名命信息" + fileN);
                            reString = reString.replace(str + "\n", "");
                            FileUtils.writeText(fileString, reString);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills a row from a local wav: duration, path, name and the synced flag, plus the transcript,
     * lyrics and place name when their files exist.
     */
    private void initSyncBean(SyncBean syncBean, File syncFile, String fileName) {
        long time = AudioUtil.getAudioFileReaderByFilePath(syncFile.getPath()).read(syncFile).getDuration();
        // If the audio reader gives 0, MediaPlayer is asked for the duration instead. The player
        // is always released, even when prepare fails.
        if (time == 0) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(syncFile.getPath());
                mediaPlayer.prepare();
            } catch (IOException e) {
                Logger.error(TAG, "initSyncBean: 播放异常" + e.getLocalizedMessage());
                e.printStackTrace();
            }
            time = mediaPlayer.getDuration();
            mediaPlayer.release();
        }
        syncBean.setFileLongTime(Tool.toPlayTime(time));
        syncBean.setFilePath(syncFile.getPath());
        syncBean.setFileName(fileName);
        syncBean.setSync(true);
        // A transcript marks the row as transferred. Its text becomes the row content that
        // updateListUI also searches.
        File file = new File(PlusConstant.mResultPath + fileName + ".txt");
        if (file.exists()) {
            syncBean.setTransfer(true);
            syncBean.setResultPath(file.getPath());
            String content = FileUtils.readTxtContent(file.getPath());
            syncBean.setContent(content);
        }
        // Lyrics come from the JSON that saveSyncTxt wrote. Without that file, the row's lyrics
        // are cleared.
        File json = new File(PlusConstant.mJsonPath + fileName + ".txt");
        if (json.exists()) {
            String text = FileUtils.readTxtContent(json.getPath());
            Logger.error(TAG, "doInBackground--> text:" + text);
            syncBean.setLyricsList(new Gson().fromJson(text, new TypeToken<List<Lyrics>>() {
            }.getType()));
            syncBean.setJsonPath(json.getPath());
        } else {
            syncBean.setLyricsList(null);
        }
        // The place name comes from the syncInfo.txt line whose first field equals "name.wav",
        // taking its last field, e.g. "A.wav=p=q" gives "q". Files without a newline are not
        // scanned.
        String syncString = PlusConstant.LOCAL_OTG_PATH + "/syncInfo.txt";
        String syncText = FileUtils.readTxtContent(syncString);
        String[] infoStr = null;
        if (syncText.contains("\n")) {
            infoStr = syncText.split("\n");
            Logger.info(TAG, "initSyncBean: " + infoStr.length);
        }
        if (infoStr != null) {
            for (String str : infoStr) {
                if (str.contains(fileName)) {
                    if (str.contains("=")) {
                        String[] name = str.split("=");
                        if (name[0].equals(fileName + ".wav")) {
                            syncBean.setCity(name[name.length - 1]);
                            Logger.info(TAG, "initSyncBean: 添加位置信息" + fileName);
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Title-bar buttons.
     */
    @OnClick({R.id.edit_file, R.id.searchFile, R.id.cancelSearch, R.id.sync_refresh, R.id.tv_all, R.id.tv_cancel})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            // Edit mode needs at least one real row: more than the placeholder online, or any row
            // offline. It is blocked while an upload runs.
            case R.id.edit_file:
                if (PlusConstant.isSync) {
                    Tool.showToast(getActivity(), getString(R.string.syncing_file));
                    return;
                }
                if (syncBeanList.size() > 1 || (!PlusConstant.isConnection && syncBeanList.size() > 0)) {
                    syncFileAdapter.setEdit(true);
                    syncFileAdapter.selectAll(false);
                } else {
                    return;
                }
                //弹出底部菜单
                bottomDialog.showDialog(new BottomDialog2.OnClickListener() {
                    // The selection is taken when an action is picked. Tag 1 deletes local copies,
                    // and the other tag deletes on the recorder, which the dialog only offers
                    // online.
                    @Override
                    public void onPopItemClick(int tag) {
                        selectList = syncFileAdapter.getSelectList();
                        if (selectList.size() == 0) {
                            Tool.showToast(getActivity(), getString(R.string.please_select_file));
                            return;
                        }
                        Logger.error(TAG, "onPopItemClick: " + selectList.size());
                        if (tag == 1) {
                            deleteAllFile(getString(R.string.delete_select_file), false);
                        } else {
                            deleteAllFile(getString(R.string.delete_select_device_file), true);
                        }
                    }
                }, !PlusConstant.isConnection);
                break;
            // Leaves edit mode and clears the selection.
            case R.id.tv_cancel:
                syncFileAdapter.setEdit(false);
                syncFileAdapter.selectAll(false);
                break;
            case R.id.searchFile:
                // Search opens only when there are real rows. The overlay shows while the query is
                // empty.
                if (syncBeanList.size() > 1 || (!PlusConstant.isConnection && syncBeanList.size() > 0)) {
                    setListColor(true);
                    toSearch();
                }
                break;
            case R.id.cancelSearch:
                cancelSearch();
                break;
            // A manual refresh is refused during an upload and ends edit mode first.
            case R.id.sync_refresh:
                if (PlusConstant.isSync) {
                    Tool.showToast(getActivity(), getString(R.string.syncing_file));
                    return;
                }
                //停止选中文件
                if (syncFileAdapter.isEdit()) {
                    syncFileAdapter.setEdit(false);
                    syncFileAdapter.selectAll(false);
                }
                refreshSync();
                break;
            // Toggles between selecting every row and none.
            case R.id.tv_all:
                //判断是否全选
                if (!syncFileAdapter.isAll()) {
                    syncFileAdapter.setAll(true);
                    syncFileAdapter.selectAll(true);
                } else {
                    syncFileAdapter.setAll(false);
                    syncFileAdapter.selectAll(false);
                }
                break;

        }
    }

    //点击搜索
    private void toSearch() {
        // Opening search twice has no effect. The keyboard is toggled 200 ms later on a timer
        // thread, after the field has taken focus.
        if (!isSearch) {
            isSearch = true;
            titleLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            searchEdit.setText("");
            searchEdit.setFocusable(true);
            searchEdit.setFocusableInTouchMode(true);
            searchEdit.requestFocus();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }, 200);
        }
    }

    /**
     * Returns whether search was open. Setting the text to "" fires onTextChanged, which restores
     * the full list; that is why index-storing callers close search before mapping positions.
     */
    public boolean cancelSearch() {
        if (isSearch) {
            isSearch = false;
            titleLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
            searchEdit.setText("");
            setListColor(false);
            closeSoftInput();
            return true;
        }
        return false;
    }

    /**
     * recordView is an overlay shown while the search query is empty.
     */
    private void setListColor(boolean showOverlay) {
        if (showOverlay) {
            recordView.setVisibility(View.VISIBLE);
        } else {
            recordView.setVisibility(View.GONE);
        }
    }

    /**
     * 关闭软键盘
     */
    public void closeSoftInput() {
        // Hides the keyboard for the activity window.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Returns false so the field's default action handling still runs.
     */
    private TextView.OnEditorActionListener EnterListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Logger.info("---", "回车键操作执行");
                closeSoftInput();
            }
            return false;
        }
    };

    /**
     * While search is open with an empty query the list takes no touches, matching the overlay
     * shown then.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (isSearch && searchEdit.getText().toString().equals("")) {
            return true;
        }
        return false;
    }


    /**
     * Nothing happens without a selection. After confirmation, isDevice chooses between deleting
     * on the recorder (one file at a time) and deleting local copies.
     */
    private void deleteAllFile(String msg, boolean isDevice) {
        if (selectList != null && selectList.size() > 0) {
            messageShowDialog.showDialog(msg, getString(R.string.tv_tips), new MessageShowDialog.ClickCallBack() {
                @Override
                public void doSure() {
                    if (isDevice) {
                        loadingDialog.showLoading(getString(R.string.delete_loading));
                        deleteRecordFile();
                    } else {
                        deleteLocalFile();
                    }
                }

                @Override
                public void doCancel() {

                }
            });
        }
    }

    /**
     * The file whose device delete is waiting for its D reply.
     */
    private SyncBean selectBean;
    /**
     * Selection for the bulk delete, consumed from the head by the device delete chain.
     */
    private List<SyncBean> selectList;

    /**
     * Asks the recorder to delete the head of the selection. The D reply removes the head and
     * calls this again until the selection is empty.
     */
    private void deleteRecordFile() {
        // Each round queues an 8 second timeout that the D reply removes.
        mHandler.sendEmptyMessageDelayed(HANDLER_OUT_TIME, 8000);
        if (selectList.get(0) != null) {
            selectBean = selectList.get(0);
            if (!TextUtils.isEmpty(selectList.get(0).getMcuName())) {
                isDelete = true;
                sendBtMsg("APP&D", selectList.get(0).getMcuName());
            } else {
                // A head row without a device name ends the chain, drops the selection and
                // rebuilds the list.
                isDelete = false;
                selectList.clear();
                refreshSync();
            }
        } else {
            isDelete = false;
            loadingDialog.dismissDialog();
        }
    }

    /**
     * Only synced rows are touched, and files on the recorder are left as they are. The same
     * removals as the single delete run for each row.
     */
    private void deleteLocalFile() {
        Log.e(TAG, "deleteLocalFile: 已选择文件" + selectList.size());
        for (SyncBean bean : selectList) {
            if (bean.isSync()) {
                FileUtils.deleteFile(bean.getFilePath());
                FileUtils.deleteFile(PlusConstant.mSyncAudioPath + "/" + bean.getFileName() + ".pcm");//转码文件
                if (bean.isTransfer()) { //删除转写文件和json文件
                    FileUtils.deleteFile(bean.getResultPath());
                    FileUtils.deleteFile(bean.getJsonPath());
                }
                if (bean.getDisBean() != null && disBeanList.contains(bean.getDisBean())) {
                    Logger.error(TAG, "doSure: 删除本地文件,删除数据库");
                    LitePal.deleteAll(DisPlusBean.class, "disName = ?", bean.getFileName());
                    initDisData();
                }
                deleteInfo(bean.getFileName(), true);//同时删除文件信息
            }
        }
        Toast.makeText(getActivity(), getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
        //刷新列表
        if (PlusConstant.isConnection) {
            new updateSyncTask().execute();
        } else {
            refreshSync();
        }
    }

    /**
     * An empty query shows syncBeanList. Otherwise it builds a separate filtered list and leaves
     * syncBeanList and its indexes unchanged.
     */
    private void updateListUI(String s) {
        List<SyncBean> syncList = new ArrayList<>();
        //查找
        if (TextUtils.isEmpty(s)) {
            if (syncBeanList.size() > 0) {
                fileList.setVisibility(View.VISIBLE);
                noFile.setVisibility(View.GONE);
                syncFileAdapter.setSync(syncBeanList);
            } else {
                fileList.setVisibility(View.GONE);
                noFile.setVisibility(View.VISIBLE);
                noFile.setText(getString(R.string.no_search_file));
            }
        } else {
            for (SyncBean syncBean : syncBeanList) {
                if (syncBean.isNone()) {
                    continue;
                }
                String name = syncBean.getFileName();
                String content = syncBean.getContent();
                // A row matches on its name, its transcript text, the pinyin initials of its name
                // as they are or in lower or upper case, or the full pinyin of its name. The
                // placeholder row is skipped.
                if (name.contains(s) || (!TextUtils.isEmpty(content) && content.contains(s)) ||
                        PinyinUtils.getFirstSpell(name).contains(s) || PinyinUtils.getFirstSpell(name).toLowerCase().contains(s) || PinyinUtils.getFirstSpell(name).toUpperCase().contains(s)
                        || PinyinUtils.getPingYin(name).contains(s)) {
                    syncList.add(syncBean);
                }
            }
            Logger.error(TAG, "updateListUI: 刷新界面");
            if (syncList.size() > 0) {
                fileList.setVisibility(View.VISIBLE);
                noFile.setVisibility(View.GONE);
                syncFileAdapter.setUiSync(syncList, s);
            } else {
                fileList.setVisibility(View.GONE);
                noFile.setVisibility(View.VISIBLE);
                noFile.setText(getString(R.string.no_search_file));
            }
        }

    }


    /**
     * Called by the adapter when edit mode changes, to swap the title buttons. Leaving edit mode
     * with only the placeholder online shows the no-file text.
     */
    @Override
    public void updateTop(boolean isEdit) {
        Logger.error(TAG, "updateTop:===== " + isEdit);
        if (isEdit) {
            editFile.setVisibility(View.GONE);
            tvCancel.setVisibility(View.VISIBLE);
            tvAll.setVisibility(View.VISIBLE);
            tvAll.setText(getString(R.string.tv_all));
            searchFile.setVisibility(View.GONE);
        } else {
            editFile.setVisibility(View.VISIBLE);
            tvCancel.setVisibility(View.GONE);
            tvAll.setVisibility(View.GONE);
            searchFile.setVisibility(View.VISIBLE);
            bottomDialog.dismissDialog();
            if (syncBeanList.size() == 1 && PlusConstant.isConnection) {
                fileList.setVisibility(View.GONE);
                noFile.setVisibility(View.VISIBLE);
                noFile.setText(getString(R.string.no_voicePen_file));
            }
        }
    }

    /**
     * Changes the label to the action the next tap on it will take.
     */
    @Override
    public void selectAll(boolean isAll) {
        if (isAll) {
            tvAll.setText(getString(R.string.tv_none));
        } else {
            tvAll.setText(getString(R.string.tv_all));
        }
    }

    @Override
    public void onComplete() {

    }

    /**
     * Receives one translated sentence from the presenter, appends it and posts the whole
     * translation so far.
     */
    @Override
    public void onSuccess(boolean isLoading, String result) {
        Log.e(TAG, "onSuccess: " + result);
        en_resultStr.append(result);
        EventBus.getDefault().post(new Event.RecSendMsg(HANDLER_TRAN_EN, en_resultStr.toString()));
    }

    /**
     * Only code 1002 closes the dialog and shows the translation error; other codes are ignored.
     */
    @Override
    public void onError(ApiException e) {
        if (e.getCode() == 1001) {
        } else if (e.getCode() == 1002) {
            loadingDialog.dismissDialog();
            Tool.showToast(getActivity(), getString(R.string.tran_error));
        }
    }

    @Override
    public void onGoogleError() {

    }

    @Override
    public void onResponse(String text) {

    }

    @Override
    public void onSubscribe() {

    }

    /**
     * Runs on an AsyncTask thread and re-checks each row against the disk. A wav in the sync
     * folder makes the row synced, and the row holding the slot is marked syncing. A decoding row
     * is left alone. A renamed copy from renameInfo.txt fills the row; otherwise the row goes back
     * to unsynced under its device-derived name.
     */
    private void refreshUi() {
        // The list is taken once: the main thread may put a new list in syncBeanList meanwhile
        // (refreshSync), and HANDLER_DATA_LIST then drops this one.
        List<SyncBean> syncBeanList = this.syncBeanList;
        // Lists with only the placeholder or nothing are not checked and not posted.
        if (syncBeanList.size() > 1) {
            for (int i = 0; i < syncBeanList.size(); i++) {
                SyncBean syncBean = syncBeanList.get(i);
                if (syncBean.isNone()) {
                    continue;
                }
                if (TextUtils.isEmpty(syncBean.getMcuName())) {
                    continue;
                }
                File isSync = new File(PlusConstant.mSyncAudioPath + "/" + syncBean.getFileName() + ".pcm");
                File file = new File(PlusConstant.mSyncAudioPath + "/" + syncBean.getFileName() + ".wav");
                File file2 = new File(PlusConstant.mLocalAudioPath + "/" + syncBean.getMcuName() + ".wav");
                if (file2.exists()) {
                    Logger.error(TAG, "refreshUi: 本地文件存在");
                    return;
                }
                // A completed copy: the leftover pcm is removed and the row is filled from the wav
                // with its breakpoint state cleared.
                if (file.exists()) {//文件存在
                    if (isSync.exists()) {
                        isSync.delete();
                    }
                    syncBean.setSync(true);
                    syncBean.setDisPause(false);
                    syncBean.setSyncing(false);
                    String name = file.getName();
                    String audioName = name.substring(0, name.lastIndexOf("."));
                    initSyncBean(syncBean, file, audioName);
                    syncBeanList.set(i, syncBean);

                } else {//同步文件不存在
                    // The row holding the upload slot has no wav yet, so it stays shown as
                    // uploading.
                    if (syncPosition != -1 && syncPosition == i) {
                        Logger.error(TAG, "refreshUi: 正在上传，不刷新");
                        syncBean.setSyncing(true);
                        syncBeanList.set(i, syncBean);
                    } else {
                        if (syncBean.isDecode()) {
                            Logger.error(TAG, "refreshUi: 正在解码，不刷新");
                        } else {
                            String reString = FileUtils.readTxtContent(PlusConstant.LOCAL_OTG_PATH + "/renameInfo.txt");
                            if (TextUtils.isEmpty(syncBean.getMcuName())) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshSync();
                                    }
                                });
                                break;
                            }

                            // Same renameInfo lookup as HANDLER_DATA, matching on the device name.
                            if (reString.contains(syncBean.getMcuName())) {
                                infoStr = reString.split("\n");
                                Logger.error(TAG, "handleMessage: 文件存在");
                                boolean exist = false;
                                for (String str : infoStr) {
                                    Logger.info(TAG, "doInBackground: " + str);
                                    if (str.contains(syncBean.getMcuName()) && str.contains("=")) {
                                        String[] name = str.split("=");
                                        String infoName = name[0];
                                        Logger.error(TAG, "refreshUi: " + infoName);
                                        isSync = new File(PlusConstant.mSyncAudioPath + "/" + infoName);
                                        Logger.error(TAG, "refreshUi:2222 " + isSync.getPath());
                                        if (isSync.exists()) {
                                            Logger.error(TAG, "refreshUi: 3333" + isSync.getPath());
                                            String audioName = infoName.substring(0, infoName.lastIndexOf("."));
                                            initSyncBean(syncBean, isSync, audioName);
                                            exist = true;
                                            break;
                                        }
                                    }
                                }
                                // With no local copy the row becomes unsynced. A breakpoint whose
                                // pcm is gone is deleted as well.
                                if (!exist) {//从设备中移除音频文件，则修改为未同步
                                    syncBean.setSync(false);
                                    syncBean.setTransfer(false);
                                    syncBean.setLyricsList(null);
                                    if (syncBean.isDisPause() && !new File(PlusConstant.mSyncAudioPath + "/" + syncBean.getFileName() + ".pcm").exists()) {
                                        syncBean.setDisPause(false);
                                        LitePal.deleteAll(DisPlusBean.class, "disName = ?", syncBean.getFileName());
                                        initDisData();
                                    }

                                    //更改名称
                                    String devName = "";
                                    // The display name is rebuilt from the device name when it
                                    // contains "20" or has 14 characters; other names are shown as
                                    // they are.
                                    if (syncBean.getMcuName().contains("20") || syncBean.getMcuName().length() == 14) {
                                        devName = Tool.mcuNameToFileName(syncBean.getMcuName());
                                    } else {
                                        devName = syncBean.getMcuName();
                                    }
                                    Logger.error(TAG, "refreshUi:=== " + syncBean.getFileName() + "==" + devName);
                                    if (!syncBean.getFileName().equals(devName)) {
                                        Logger.error(TAG, "refreshUi: ===改变文件名===");
                                        syncBean.setFileName(devName);
                                    }
                                }
                                syncBeanList.set(i, syncBean);
                            } else {//从设备中移除音频文件，则修改为未同步
                                syncBean.setSync(false);
                                syncBean.setTransfer(false);
                                syncBean.setLyricsList(null);
                                if (syncBean.isDisPause() && !new File(PlusConstant.mSyncAudioPath + "/" + syncBean.getFileName() + ".pcm").exists()) {
                                    syncBean.setDisPause(false);
                                    LitePal.deleteAll(DisPlusBean.class, "disName = ?", syncBean.getFileName());
                                    initDisData();
                                }

                                //更改名称
                                String devName = "";
                                if (syncBean.getMcuName().contains("20") || syncBean.getMcuName().length() == 14) {
                                    devName = Tool.mcuNameToFileName(syncBean.getMcuName());
                                } else {
                                    devName = syncBean.getMcuName();
                                }
                                if (!syncBean.getFileName().equals(devName)) {
                                    Logger.error(TAG, "refreshUi: ===改变文件名===");
                                    syncBean.setFileName(devName);
                                }
                                syncBeanList.set(i, syncBean);
                            }
                        }
                    }
                }
            }
            // arg1 1 marks the message as coming from here, so HANDLER_DATA_LIST drops it if
            // syncBeanList was replaced meanwhile.
            Message message = new Message();
            message.what = HANDLER_DATA_LIST;
            message.obj = syncBeanList;
            message.arg1 = 1;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Link state changes arrive on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventConnectBt event) {
        switch (event.status) {
            case 1:
                Logger.error(TAG, "updateBtStatus: 蓝牙连接中");
                break;
            // Status 2 (disconnect) and 3 (failed connection) clear every piece of upload, delete,
            // queue, search and edit state. They then reload the list from local files through
            // refreshSync.
            case 2:
            case 3:
                if (event.status == 2) {
                    Logger.error(TAG, "updateBtStatus: 设备断开");
                }
                Logger.error(TAG, "updateBtStatus: BLE连接失败或断开");
                loadingDialog.dismissDialog();
                mHandler.removeMessages(HANDLER_TIME);
                mHandler.removeMessages(HANDLER_OUT_TIME);
                PlusConstant.isSync = false;
                isDelete = false;
                noSyncFile = true;
                syncMap.clear();
                initDisData();
                cancelSearch();
                if (syncFileAdapter.isEdit()) {
                    syncFileAdapter.setEdit(false);
                    syncFileAdapter.selectAll(false);
                }
                syncPosition = -1;
                getActivity().sendBroadcast(new Intent("com.caltadex.philips.vtr5103.CONN_DISDEVICE"));
                refreshSync();
                break;
            // Status 4 (connected) empties the list and queue and shows a hint to refresh, since
            // rows from the offline list do not match the recorder.
            case 4:
                Logger.error(TAG, "updateBtStatus:ble连接成功");
                syncMap.clear();
                syncBeanList.clear();
                syncFileAdapter.setSync(syncBeanList);
                fileList.setVisibility(View.GONE);
                noFile.setVisibility(View.VISIBLE);
                noFile.setText(getString(R.string.sync_update_refresh));
                break;
        }
    }

    /**
     * Runs refreshUi off the main thread. An AsyncTask runs only once, so each refresh creates a
     * new instance.
     */
    private class updateSyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            refreshUi();
            return null;
        }
    }


    /**
     * Closing search, edit mode and the bottom menu when leaving keeps no half-done selection.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelSearch();
        if (syncFileAdapter.isEdit()) {
            syncFileAdapter.setEdit(false);
            syncFileAdapter.selectAll(false);
        }
        bottomDialog.dismissDialog();
    }

    /**
     * Resumes from the raw file's length rather than the stored point. E.g. 64,640 raw bytes give
     * 101 × 80 = 8,080, a multiple of 80. The point is sent zero-padded to 9 digits, as
     * "name&000008080", and the recorder answers with C.
     */
    private void contSync(String mcuName, long point) {
        long length = new File(AudioFileFunc.getSyncRawFilePath()).length();
        long size = length / 640 * 80;
        Logger.error(TAG, "stopSync: 断点上传" + point + "==" + size);
        if (point == size) {//继续上传
        } else {
            point = size;
        }
        point = point - point % 80;
        Logger.error(TAG, "contSync: 最终大小" + point);
        Logger.error(TAG, "contSync: 断点开始" + String.format("%09d", point));
        showLoading(getString(R.string.init_syncing_file));
        sendBtMsg("APP&C", mcuName + "&" + String.format("%09d", point));
    }

    /**
     * APP&SHUT goes out only while an upload runs. The breakpoint is saved when the end event
     * arrives through SyncUiEvent.
     */
    private void stopSync() {
        Logger.error(TAG, "stopSync: 停止上传");
        if (PlusConstant.isSync) {
            sendBtMsg("APP&SHUT");
        } else {
            Logger.error(TAG, "stopSync: 文件已经上传完");
        }
    }


    /**
     * Row of the upload last requested. It survives the slot being freed, so a late U/C reply and
     * APP&OFF still know which file they belong to.
     */
    private SyncBean mSyncBean;

    /**
     * 保存同步结果信息
     */
    private void saveSyncTxt() {
        //先保存数据
        String result = new Gson().toJson(lyricsArrayList);
        Logger.error(TAG, "同步结束--> result：" + result);
        // The segment JSON is always written, even when empty. The plain text is written only when
        // recognition produced any.
        FileUtils.writeText(lyricsFilePath, result);

        String rec = FileUtils.getShareTxt(lyricsArrayList);
        rec = rec.trim();
        String mResultStr = en_resultStr.toString();
        if (!TextUtils.isEmpty(rec)) {
            Logger.error(TAG, "saveAllTxt: 保存到" + syncTxtPath);
            StringBuilder sb = new StringBuilder();
            sb.append(rec);
            // The recognized text is followed by a separator line that carries the target language
            // value, and the translation comes after it only when translation is enabled.
            sb.append("\n\n0=====译文=====" + (to) + "\n\n");
            if (!TextUtils.isEmpty(mResultStr) && isTran) {
                sb.append(mResultStr);
            }

            FileUtils.writeText(syncTxtPath, sb.toString());
        } else {
            Logger.error(TAG, "saveSyncTxt: 内容为空");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the slot and the queue, and setting isDestroy, stops queued handler messages
        // from acting on unbound views.
        syncPosition = -1;
        syncMap.clear();
        isDestroy = true;
        mHandler.removeMessages(HANDLER_TIME);
        unbinder.unbind();
        EventBus.getDefault().unregister(this);
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Handles app-wide broadcasts registered in initReceiver.
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info(TAG, "onReceive: 上传广播" + action);
            // SYNC_REFRESH re-checks the listed rows against the disk; it is ignored offline.
            if (action.equals("com.caltadex.philips.vtr5103.SYNC_REFRESH")) {
                if (PlusConstant.isConnection) {
                    new updateSyncTask().execute();
                }
            } else if (action.equals("com.caltadex.philips.vtr5103.AUTH_SUCCESS")) {
                // Only an authorization lost through error 72150 restarts the recognizer.
                if (isAuthError) {
                    isAuthError = false;
                    //重新打开连接
                    AsrManager.getInstance().initSibichi();
                }
            } else if (action.equals("com.caltadex.philips.vtr5103.STOP_SYNC")) {
                // STOP_SYNC stops the running upload; BT_DISCONN rebuilds the list.
                stopSync();
            } else if (action.equals("com.caltadex.philips.vtr5103.WRITE_FILE_END")) {
            } else if (action.equals("com.caltadex.philips.vtr5103.BT_DISCONN")) {
                refreshSync();
            }
        }
    }
}
