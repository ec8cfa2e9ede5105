/*
 * Shows the recordings listed by a connected voice recorder, or the already downloaded files when
 * it is not connected, and lets the user download, pause, resume, queue, rename, search and delete
 * them. Commands go out through Event.sendMsg. Replies arrive in recordStatus as "&"-separated
 * codes and are handed to mHandler, whose message numbers drive listing, progress polling,
 * timeouts, the download queue and the decode that follows each finished transfer. syncBeanList,
 * syncPosition, mSyncBean, syncMap and disBean2 hold the state of the current download. They work
 * together with static flags in PlusConstant and with the names in AudioFileFunc, which must be
 * set before APP&U or APP&C is sent.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.adapter.SyncFileAdapter;
import com.caltadex.philips.vtr5103.bean.DisPlusBean;
import com.caltadex.philips.vtr5103.bean.Event;
import com.caltadex.philips.vtr5103.bean.Lyrics;
import com.caltadex.philips.vtr5103.bean.SyncBean;
import com.caltadex.philips.vtr5103.impl.UpdateTopListener;
import com.caltadex.philips.vtr5103.ui.PlayRecordActivity;
import com.caltadex.philips.vtr5103.utils.FileUtils;
import com.caltadex.philips.vtr5103.utils.Logger;
import com.caltadex.philips.vtr5103.utils.PinyinUtils;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.utils.SyncAudioListTask;
import com.caltadex.philips.vtr5103.utils.Tool;
import com.caltadex.philips.vtr5103.utils.audio.AudioFileFunc;
import com.caltadex.philips.vtr5103.view.BottomDialog2;
import com.caltadex.philips.vtr5103.view.ClearEditText;
import com.caltadex.philips.vtr5103.view.LoadingDialog;
import com.caltadex.philips.vtr5103.view.MessageShowDialog;
import com.sogou.speech.opus.OpusUtil;
import com.surlen.opusdemo.opusjni.FTools;
import com.surlen.opusdemo.opusjni.ShortByteUtil;
import com.zlm.hp.audio.utils.AudioUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

/**
 * @描述: 同步列表界面
 */

public class SyncFragment extends Fragment implements UpdateTopListener, View.OnTouchListener {
    String TAG = "SyncFragment";

    /**
     * Widgets of the inflated layout: the list and its empty-state text, the title row and search
     * row that toSearch and cancelSearch swap, the edit-mode buttons that updateTop swaps, and
     * recordView, the overlay shown while the search text is empty.
     */
    ListView fileList;
    TextView noFile;
    RelativeLayout titleLayout;
    LinearLayout searchLayout;
    TextView tvAll;
    TextView tvCancel;
    ImageView searchFile;
    TextView editFile;

    ClearEditText searchEdit;
    TextView cancelSearch;
    View recordView;
    TextView syncRefresh;

    /**
     * Dialogs created once in initData. loadingDialog carries most progress and wait messages, and
     * it being non-null is what lets refreshSync do anything.
     */
    private MessageShowDialog messageShowDialog;
    private SyncFileAdapter syncFileAdapter;
    private BottomDialog2 bottomDialog;

    /**
     * mSyncBean is the row of the download that is running or was just requested; the U, C, SHUT
     * and OFF replies read and update it. selectBean is the row whose recorder copy is being
     * deleted, matched by file name when the D reply arrives.
     */
    private SyncBean mSyncBean, selectBean;
    /**
     * The full list shown when not searching. After a recorder listing it ends with a placeholder
     * row whose device name is fourteen zeros, so a size of 1 while connected means the recorder
     * offered no listable files. The download slot and the wait queue both index into this list.
     */
    private List<SyncBean> syncBeanList = new ArrayList<>();

    /**
     * Rows ticked in edit mode. A recorder deletion takes them from the front one at a time: each
     * D reply removes the head and sends the next APP&D until the list is empty.
     */
    private List<SyncBean> selectList;

    /**
     * Paths of the transcription text and of the lyrics JSON for the current download, built from
     * AudioFileFunc.AUDIO_NAME when the U or C reply arrives.
     */
    private String syncTxtPath = "";
    private String lyricsFilePath;
    /**
     * Total size in bytes announced by the U or C reply. The 99 poll divides the opus file length
     * by it to get progress, and SHUT compares the two to tell a finished transfer from an
     * interrupted one.
     */
    private long fileSize = 0;

    /**
     * isSearch is true while the search bar replaces the title row; taps then give indexes of the
     * filtered list, which is why the download code finds rows again by name. isToTranFile is set
     * when a downloaded row is tapped during a recording, so that the STO reply can open it.
     */
    private boolean isSearch = false;
    private boolean isToTranFile = false;

    //转写文件的list位置
    private int tranFileItem = -1;
    //同步的列表的ItemId；
    private int syncPosition = -1;

    private LoadingDialog loadingDialog;

    /**
     * True until an F reply brings a valid device name; setUserVisibleHint refreshes only while it
     * is true, and a disconnect sets it again.
     */
    private boolean noSyncFile = true;
    /**
     * Set in onDestroy; mHandler then drops every message, since its work touches views.
     */
    private boolean isDestroy = false;
    /**
     * True while a recorder deletion chain runs. onResume skips its background refresh then, and
     * the D reply, the timeout and a disconnect clear it.
     */
    private boolean isDelete = false;
    Unbinder unbinder;

    /**
     * Inflates the layout, binds the views and registers for EventBus replies, then builds the
     * dialogs, loads the breakpoint records, wires the list and registers the broadcast receiver.
     * initData runs before initView because the callbacks and refreshSync need the dialogs.
     * onDestroy undoes both registrations.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_files_fragment, null);
        unbinder = ButterKnife.bind(this, view);

        EventBus.getDefault().register(this);
        initData();
        initDisData();
        initView();
        initReceiver();
        this.isDestroy = false;
        return view;
    }

    /**
     * Reloads every breakpoint record from the LitePal table into disBeanList. It is called again
     * after records are deleted and after a stop or disconnect saves one, so that deleteFile,
     * message 101 and deleteLocalFile search a list that matches the table.
     */
    private void initDisData() {
        //本地断点文件
        disBeanList = LitePal.findAll(DisPlusBean.class);
        Logger.error(TAG, "initDisData: 数据库大小" + disBeanList.size());
    }

    /**
     * When not connected, refreshSync lists the downloaded folder. When connected, the current
     * rows are checked against disk in the background, except during a recorder deletion chain,
     * whose D replies rely on syncBeanList staying as it is.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!PlusConstant.isConnection) {
            refreshSync();
        } else {
            if (!isDelete) {
                new updateSyncTask(syncBeanList).execute();
            }
        }
    }

    /**
     * Tracks pager visibility so that refreshSync shows its loading dialog only when the page is
     * on screen.
     */
    private boolean isVisibleToUser = true;

    /**
     * Becoming visible lists the recorder only if no device file has been listed yet and the
     * recorder is neither recording nor paused; becoming hidden closes any open search.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            if (noSyncFile && !PlusConstant.isPause && !PlusConstant.isRecord) {
                refreshSync();
            }
        } else {
            cancelSearch();
        }
    }

    private MyReceiver mReceiver;

    /**
     * Listens for the refresh, stop-download, write-end and disconnect actions handled in
     * MyReceiver; onDestroy unregisters it from the same activity.
     */
    private void initReceiver() {
        mReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.caltadex.philips.vtr5103.SYNC_REFRESH");
        filter.addAction("com.caltadex.philips.vtr5103.STOP_SYNC");
        filter.addAction("com.caltadex.philips.vtr5103.WRITE_FILE_END");
        filter.addAction("com.caltadex.philips.vtr5103.BT_DISCONN");
        getActivity().registerReceiver(mReceiver, filter);
    }

    private void initData() {
        loadingDialog = new LoadingDialog(getActivity());
        messageShowDialog = new MessageShowDialog(getActivity());
        bottomDialog = new BottomDialog2(getActivity());
    }

    /**
     * Attaches the adapter and its row-button callbacks, the row tap and long-press listeners and
     * the search box listeners. The download button and a tap on a row not yet downloaded run the
     * same checks in the same order: recording, breakpoint, running download, decoding, waiting,
     * then start or enqueue.
     */
    private void initView() {
        syncFileAdapter = new SyncFileAdapter(getActivity(), this);
        fileList.setAdapter(syncFileAdapter);
        fileList.setOnTouchListener(this);
        syncFileAdapter.setSyncOnClick(new SyncFileAdapter.SyncOnClick() {
            // Decides what the download button of a row does. A running transfer is marked by
            // PlusConstant.isSync and the slot syncPosition; requests made meanwhile wait in
            // syncMap.
            @Override
            public void syncFile(int position) {
                if (PlusConstant.isPause || PlusConstant.isRecord) {
                    Logger.error(TAG, "initView: 录音笔正在录音,不能上传文件");
                    Tool.showToast(getActivity(), getString(R.string.is_record_no_sync));
                    return;
                }

                SyncBean syncBean = syncFileAdapter.getItem(position);
                // A row queued during a download must not take the running download's bean.
                if (!PlusConstant.isSync) mSyncBean = syncBean;
                // A user tap cancels a pending queued-download step, so that the two cannot both
                // send a command.
                mHandler.removeMessages(104);
                // A row with a saved breakpoint: with no slot taken and no transfer running it
                // resumes through contSync with APP&C; if it is the row in the slot, a tap while
                // syncing stops it; taps on other rows are only logged.
                if (syncBean.isDisPause()) {
                    if (syncPosition == -1) {
                        if (!PlusConstant.isSync) {
                            if (isSearch) {
                                cancelSearch();
                                // The tapped index belongs to the filtered list; cancelSearch
                                // restores the full list and the slot takes the row's index there.
                                // For example, the third search hit may be row 9 of syncBeanList.
                                syncPosition = getSyncPosition(syncBean.getFileName(), syncBeanList);
                            } else {
                                syncPosition = position;
                            }
                            //更新文件名称
                            AudioFileFunc.AUDIO_NAME = syncBean.getFileName();
                            // contSync receives the size saved in the breakpoint record but sends
                            // the opus file's actual length.
                            contSync(syncBean.getMcuName(), syncBean.getDisBean().getFileSize());
                        } else {
                            Logger.error(TAG, "initView: 正在上传1");
                        }
                    } else {
                        if (syncPosition == position) {
                            if (syncBean.isSyncing()) {
                                Log.e(TAG, "syncFile: =====");
                                stopSync();
                            }
                        } else {
                            Logger.error(TAG, "initView: 正在上传其他文件");
                        }
                    }
                    return;
                }

                // A row that is downloading is stopped; the SHUT reply then stores its breakpoint.
                if (syncBean.isSyncing()) {
                    Log.e(TAG, "syncFile: ===2==");
                    stopSync();
                    return;
                }

                // While the finished download is being decoded to WAV the row ignores taps;
                // message 105 clears the flag.
                if (syncBean.isDecode()) {
                    Logger.error(TAG, "onItemClick: 正在解码文件");
                    return;
                }

                // The queue and syncBeanList take the row's index in the full list.
                if (isSearch && (syncBean.isWaiting() || PlusConstant.isSync)) {
                    cancelSearch();
                    position = getSyncPosition(syncBean.getFileName(), syncBeanList);
                }
                // A waiting row leaves the queue. Otherwise, with no transfer running, the row
                // takes the slot and starts from zero, after its leftover PCM and opus pieces are
                // deleted so that nothing is appended to an old partial file. While another
                // transfer runs, the row joins syncMap under its full-list index with its device
                // name, to be started by message 104 after the current decode ends.
                if (syncBean.isWaiting()) {//取消等待
                    syncMap.remove(position);
                    syncBean.setWaiting(false);
                    syncBeanList.set(position, syncBean);
                    syncFileAdapter.setSync(syncBeanList);
                } else if (!PlusConstant.isSync) {
                    if (isSearch) {
                        cancelSearch();
                        syncPosition = getSyncPosition(syncBean.getFileName(), syncBeanList);
                    } else {
                        syncPosition = position;
                    }

                    //同步：
                    //删除断点存文件
                    FileUtils.deleteFile(PlusConstant.mSyncAudioPath + "/" + syncBean.getFileName() + ".pcm");
                    FileUtils.deleteFile(PlusConstant.mOpusAudioPath + syncBean.getFileName() + ".opus");

                    // showLoading also arms the 5-second timeout, message 100, which frees the
                    // slot if no U reply arrives.
                    showLoading(getString(R.string.init_syncing_file));

                    // AUDIO_NAME and MCU_NAME must be set before APP&U, since the U/C reply builds
                    // its output paths from them.
                    AudioFileFunc.AUDIO_NAME = syncBean.getFileName();
                    AudioFileFunc.MCU_NAME = syncBean.getMcuName();
                    sendBtMsg("APP&U", syncBean.getMcuName());
                } else {
                    Logger.error(TAG, "syncFile: 正在上传2");
                    //加入等待队列
                    syncMap.put(position, syncBean.getMcuName());
                    syncBean.setWaiting(true);
                    syncBeanList.set(position, syncBean);
                    syncFileAdapter.setSync(syncBeanList);
                }
            }

            // Removes only the phone's copies of a row: the downloaded WAV and PCM, the
            // transcription and JSON, the breakpoint record and the file's lines in syncInfo.txt
            // and renameInfo.txt. The recorder file is kept, so when connected the rebuilt list
            // shows the row again as not downloaded.
            @Override
            public void deleteFile(int position) {
                //逻辑删除
                SyncBean syncBean = syncFileAdapter.getItem(position);
                messageShowDialog.showDialog(String.format(getString(R.string.dialog_delete_info), syncBean.getFileName()), new MessageShowDialog.ClickCallBack() {
                    @Override
                    public void doSure() {
                        loadingDialog.showLoading(getString(R.string.delete_loading));
                        //删除本地文件
                        if (syncBean.isSync()) {
                            FileUtils.deleteFile(syncBean.getFilePath());
                            FileUtils.deleteFile(PlusConstant.mSyncAudioPath + "/" + syncBean.getFileName() + ".pcm");
                        }
                        if (syncBean.isTransfer()) {
                            FileUtils.deleteFile(syncBean.getResultPath());
                            FileUtils.deleteFile(syncBean.getJsonPath());
                        }

                        // The table row is deleted only when the row's breakpoint record is among
                        // those loaded, and the list is then reloaded to match.
                        if (syncBean.getDisBean() != null && disBeanList.contains(syncBean.getDisBean())) {
                            Logger.error(TAG, "doSure: 删除本地文件,删除数据库");
                            LitePal.deleteAll(DisPlusBean.class, "disName = ?", syncBean.getFileName());
                            initDisData();
                        }

                        deleteInfo(syncBean.getFileName(), false);

                        // Connected, the existing rows are checked again on disk; disconnected,
                        // the downloaded folder is listed again.
                        if (PlusConstant.isConnection) {
                            new updateSyncTask(syncBeanList).execute();
                        } else {
                            refreshSync();
                        }
                    }

                    @Override
                    public void doCancel() {

                    }
                });
            }

            // Shares the downloaded file; if it has gone from disk, the list is rebuilt instead so
            // that the row reflects what is there.
            @Override
            public void shareFile(int position) {
                SyncBean bean = syncFileAdapter.getItem(position);
                File file = new File(bean.getFilePath());
                if (file.exists()) {
                    Tool.shareAudioFile(getActivity(), file);
                } else {
                    if (PlusConstant.isConnection) {
                        new updateSyncTask(syncBeanList).execute();
                    } else {
                        refreshSync();
                    }
                }
            }
        });
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SyncBean syncBean = syncFileAdapter.getItem(position);
                // In edit mode a tap toggles the row's checkbox, stores the state in the adapter's
                // selection map by position, and sets the select-all state when the selected count
                // equals the list size.
                if (syncFileAdapter.isEdit()) {
                    SyncFileAdapter.ViewHolder holder = (SyncFileAdapter.ViewHolder) view.getTag();
                    holder.cb_select.toggle();
                    syncFileAdapter.getIsSelected().put(position, holder.cb_select.isChecked());
                    Logger.error(TAG, "onItemClick: " + syncFileAdapter.getSelectSize());
                    if (syncFileAdapter.getSelectSize() == syncBeanList.size()) {
                        syncFileAdapter.setAll(true);
                    } else {
                        syncFileAdapter.setAll(false);
                    }
                } else {
                    //无文件
                    if (syncBean.isNone()) {
                        return;
                    }

                    // A downloaded row opens the player after these checks in order: not while
                    // decoding, a recording must be stopped first, not while a download runs, and
                    // authorization must be present.
                    if (syncBean.isSync()) {
                        if (syncBean.isDecode()) {
                            Logger.error(TAG, "onItemClick: 正在解码文件");
                            return;
                        }

                        // The row is remembered and the user is asked to stop recording; the STO
                        // reply then opens this row.
                        if (PlusConstant.isRecord) {
                            isToTranFile = true;
                            tranFileItem = position;
                            //提示暂停录音
                            toTranFile();
                            return;
                        }


                        if (PlusConstant.isSync) {
                            Tool.showToast(getActivity(), getString(R.string.to_waite_sync_file));
                            return;
                        }

                        // Without authorization the TO_AUTH broadcast is sent and the player is
                        // not opened.
                        if (!PlusConstant.haveAuth) {
                            getActivity().sendBroadcast(new Intent("com.caltadex.philips.vtr5103.TO_AUTH"));
                            return;
                        }


                        // The row's bean is passed whole as the syncFileBean extra.
                        Intent intent = new Intent(getActivity(), PlayRecordActivity.class);
                        intent.putExtra("syncFileBean", syncBean);
                        startActivity(intent);
                    } else {
                        // A row not yet downloaded goes through the same steps as the download
                        // button in the adapter callback above.
                        if (PlusConstant.isPause || PlusConstant.isRecord) {
                            Logger.error(TAG, "onItemClick: 录音笔正在录音,不能上传文件");
                            Tool.showToast(getActivity(), "正在录音，请停止录音再试");
                            return;
                        }

                        // A row queued during a download must not take the running download's bean.
                        if (!PlusConstant.isSync) mSyncBean = syncBean;
                        if (syncBean.isDisPause()) {
                            if (syncPosition == -1) {
                                if (!PlusConstant.isSync) {
                                    if (isSearch) {
                                        cancelSearch();
                                        syncPosition = getSyncPosition(syncBean.getFileName(), syncBeanList);
                                    } else {
                                        syncPosition = position;
                                    }
                                    //更新文件名称
                                    AudioFileFunc.AUDIO_NAME = syncBean.getFileName();
                                    contSync(syncBean.getMcuName(), syncBean.getDisBean().getFileSize());
                                } else {
                                    Logger.error(TAG, "onItemClick: 正在上传1");
                                }
                            } else {
                                if (syncPosition == position) {
                                    if (syncBean.isSyncing()) {
                                        Log.e(TAG, "onItemClick: ===3==");
                                        stopSync();
                                    }
                                } else {
                                    Logger.error(TAG, "initView: 正在上传其他文件");
                                }
                            }
                            return;
                        }

                        if (syncBean.isSyncing()) {
                            stopSync();
                            return;
                        }

                        if (syncBean.isDecode()) {
                            Logger.error(TAG, "onItemClick: 正在解码文件");
                            return;
                        }

                        // The queue and syncBeanList take the row's index in the full list.
                        if (isSearch && (syncBean.isWaiting() || PlusConstant.isSync)) {
                            cancelSearch();
                            position = getSyncPosition(syncBean.getFileName(), syncBeanList);
                        }
                        if (syncBean.isWaiting()) {//取消等待
                            syncMap.remove(position);
                            syncBean.setWaiting(false);
                            syncBeanList.set(position, syncBean);
                            syncFileAdapter.setSync(syncBeanList);
                        } else if (!PlusConstant.isSync) {
                            if (isSearch) {
                                cancelSearch();
                                syncPosition = getSyncPosition(syncBean.getFileName(), syncBeanList);
                            } else {
                                syncPosition = position;
                            }

                            //同步：
                            //删除断点存文件
                            FileUtils.deleteFile(PlusConstant.mSyncAudioPath + "/" + syncBean.getFileName() + ".pcm");
                            FileUtils.deleteFile(PlusConstant.mOpusAudioPath + syncBean.getFileName() + ".opus");

                            showLoading(getString(R.string.init_syncing_file));
                            // Here the pending queue step is cancelled after the slot is taken,
                            // just before APP&U is sent.
                            mHandler.removeMessages(104);

                            AudioFileFunc.AUDIO_NAME = syncBean.getFileName();
                            AudioFileFunc.MCU_NAME = syncBean.getMcuName();
                            sendBtMsg("APP&U", syncBean.getMcuName());
                        } else {
                            Logger.error(TAG, "onItemClick: 正在上传2");
                            //加入等待队列
                            syncMap.put(position, syncBean.getMcuName());
                            syncBean.setWaiting(true);
                            syncBeanList.set(position, syncBean);
                            syncFileAdapter.setSync(syncBeanList);
                        }
                    }
                }
            }
        });
        fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press renames a downloaded row outside edit mode. Rows without files,
                // rows not downloaded and every long press in edit mode are consumed without
                // action, since the listener returns true in all cases.
                if (!syncFileAdapter.isEdit()) {
                    SyncBean bean = syncFileAdapter.getItem(position);
                    if (bean.isNone()) {
                        return true;
                    }

                    if (!bean.isSync()) {
                        Logger.error(TAG, "onItemLongClick: 未上传" + bean.getFileName());
                        return true;
                    }

                    messageShowDialog.showInputDialog(getString(R.string.dialog_rename), bean.getFilePath(), new MessageShowDialog.EditCallBack() {
                        @Override
                        public void doSure(String newName) {
                            // A name already used in the local audio folder is refused before
                            // anything is renamed.
                            File file0 = new File(PlusConstant.mLocalAudioPath + "/" + newName);
                            if (file0.exists()) {
                                Tool.showToast(getActivity(), getString(R.string.file_exists2));
                                Log.e(TAG, "doSure: 本地文件存在" + file0.getPath());
                                return;
                            }

                            File file = new File(bean.getFilePath());
                            // The new path is the old one with its file name replaced, e.g.
                            // /x/a.wav renamed to b.wav gives /x/b.wav; the WAV is moved only if
                            // it exists.
                            File f2 = new File(bean.getFilePath().replace(file.getName(), newName));
                            Logger.error(TAG, "doSure: " + newName + "===" + f2.getPath());
                            if (file.exists()) {
                                file.renameTo(f2);
                            }
                            if (bean.isTransfer()) {
                                File file1 = new File(bean.getResultPath());
                                // The transcription takes the new base name with a .txt extension,
                                // e.g. b.wav gives b.txt, so newName needs a dot. The JSON file
                                // gets the same name with a leading dot, e.g. .b.txt.
                                String newName2 = newName.substring(0, newName.lastIndexOf(".")) + ".txt";
                                File f1 = new File(bean.getResultPath().replace(file1.getName(), newName2));
                                Logger.error(TAG, "转写文件 " + newName2 + "===" + f1.getPath());
                                if (file1.exists()) {
                                    file1.renameTo(f1);
                                }
                                File file2 = new File(bean.getJsonPath());
                                if (file2.exists()) {
                                    File f3 = new File(bean.getJsonPath().replace(file2.getName(), "." + newName2));
                                    Logger.error(TAG, "json文件: " + newName2 + "===" + f3.getPath());
                                    file2.renameTo(f3);
                                }
                            }

                            //更改保存文件夹内的内容
                            String filePath = PlusConstant.LOCAL_OTG_PATH + "/syncInfo.txt";
                            // syncInfo.txt holds name=city lines. If any line mentions the old
                            // file name, every occurrence of the old WAV name in the whole text is
                            // replaced by the new one and the file is rewritten. A file without a
                            // newline is left unchanged.
                            String text = FileUtils.readTxtContent(filePath);
                            if (text.contains("\n")) {
                                String[] infoStr = text.split("\n");
                                for (String s : infoStr) {
                                    Logger.info(TAG, "doInBackground: 文件定位信息地址" + s);
                                    if (s.contains(bean.getFileName())) {
                                        String newStr = text.replace(file.getName(), newName);
                                        Logger.info(TAG, "doSure:修改后位置信息 " + newStr);
                                        FileUtils.writeText(filePath, newStr);
                                        break;
                                    }
                                }
                            }

                            //重命名信息文件中保存修改后的名字
                            String filePath2 = PlusConstant.LOCAL_OTG_PATH + "/renameInfo.txt";
                            // renameInfo.txt maps a WAV name to a device name, one name=mcuName
                            // line each. An existing entry for this file has its WAV name
                            // replaced; otherwise a new line maps the new name to the row's device
                            // name. refreshUi and message 101 read this map to find renamed
                            // downloads by device name.
                            String text2 = FileUtils.readTxtContent(filePath2);
                            if (text2.contains(bean.getFileName())) {
                                Logger.error(TAG, "doSure: 修改重命名文件");
                                //原名字存在，修改新名字的信息
                                if (text2.contains("\n")) {
                                    String[] infoStr = text2.split("\n");
                                    for (String s : infoStr) {
                                        if (s.contains("=")) {
                                            Logger.error(TAG, "doInBackground:重名名" + s);
                                            if (s.contains(bean.getFileName())) {
                                                String newStr = text2.replace(file.getName(), newName);
                                                Logger.info(TAG, "doSure:修改后重名命信息 " + newStr);
                                                FileUtils.writeText(filePath2, newStr);
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                Logger.error(TAG, "doSure: 保存重命名文件");
                                //原名字不存在，添加新名字
                                FileUtils.writeCityInfo(filePath2, f2.getName(), bean.getMcuName());
                            }


                            if (!PlusConstant.isConnection) {
                                refreshSync();
                            } else {
                                new updateSyncTask(syncBeanList).execute();
                            }
                        }

                        @Override
                        public void doCancel() {

                        }
                    });

                }
                return true;
            }
        });

        // The search key only hides the keyboard. Each text change filters the list at once; empty
        // text shows the recordView overlay and any text hides it.
        searchEdit.setOnEditorActionListener(EnterListener);
        searchEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                Logger.error(TAG, "onTextChanged: " + s.toString());
                searchEdit.setClearIconVisible(s.toString().length() > 0);
                updateListUI(s.toString());
                if (TextUtils.isEmpty(s.toString())) {
                    setListColor(true);
                } else {
                    setListColor(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Linear search of list for the first real row with this file name, skipping placeholders.
     * With no match it returns 0, so callers use the first row; e.g. a name missing from a
     * three-row list gives 0.
     */
    private int getSyncPosition(String name, List<SyncBean> list) {
        int position = 0;
        for (int i = 0; i < list.size(); i++) {
            SyncBean bean = list.get(i);
            if (bean.isNone()) {
                continue;
            }
            if (bean.getFileName().equals(name)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Asks whether to stop the recording. Confirming sends APP&STO and the STO reply opens the
     * remembered row; cancelling drops the pending open.
     */
    private void toTranFile() {

        messageShowDialog.showDialog(getString(R.string.record_to_stop), new MessageShowDialog.ClickCallBack() {
            @Override
            public void doSure() {
                Event.sendMsg(new Event.RecordEvent("APP&STO"));
            }

            @Override
            public void doCancel() {
                isToTranFile = false;
            }
        });
    }


    /**
     * Breakpoint record of the current download: reused from a paused row or created on the U or C
     * reply, saved with size and progress on SHUT or disconnect, and its table row deleted on OFF.
     */
    private DisPlusBean disBean2;
    //已有数据的本地数据
    private List<DisPlusBean> disBeanList = new ArrayList<>();

    /**
     * Redraws one row's progress without rebuilding the list. The child index is the position
     * minus the first visible position, e.g. row 7 with row 5 at the top is child 2; rows scrolled
     * above the top are skipped.
     */
    private void updateView(int position, float pro) {
        int visiblePosition = fileList.getFirstVisiblePosition();
        int updatePosition = position - visiblePosition;
        if (updatePosition >= 0) {
            View v = fileList.getChildAt(updatePosition);
            syncFileAdapter.updateView(v, position, pro);
        }
    }

    //刷新
    public void refreshSync() {
        // Reloads the list. Disconnected, SyncAudioListTask scans the downloaded folder and
        // replies with message 103. Connected and not recording, the list is replaced by a new
        // empty one, which also makes any pending refreshUi result stale, and APP&LIST asks the
        // recorder for its files, which come back as F replies.
        if (loadingDialog != null) {
            if (!PlusConstant.isConnection) {
                if (isVisibleToUser) {
                    loadingDialog.showLoading(getString(R.string.init_sync_file2));
                }
                new SyncAudioListTask(mHandler, PlusConstant.mSyncAudioPath, 103).execute();
                return;
            }

            if (PlusConstant.isPause || PlusConstant.isRecord) {
                Logger.error(TAG, "录音笔正在录音,不能上传文件");
                Tool.showToast(getActivity(), getString(R.string.is_record_no_sync));
                return;
            }

            syncBeanList = new ArrayList<>();
            fileList.setVisibility(View.VISIBLE);
            noFile.setVisibility(View.GONE);
            syncFileAdapter.setSync(syncBeanList);

            if (isVisibleToUser) {
                showLoading(getString(R.string.init_sync_file));
            }

            // The 5-second timeout armed by showLoading is pushed back by each valid F reply and
            // cancelled by LIST.
            sendBtMsg("APP&LIST");

        }
    }

    /**
     * Commands for the recorder go out through Event.sendMsg; the two-argument form adds a
     * parameter such as a device file name.
     */
    private void sendBtMsg(String msg) {
        Event.sendMsg(new Event.RecordEvent(msg));
    }

    private void sendBtMsg(String msg, String msg2) {
        Event.sendMsg(new Event.RecordEvent(msg, msg2));
    }

    /**
     * Every loading dialog shown here arms message 100 after 5 seconds. Replies that answer the
     * command remove it; otherwise the timeout frees the download slot and ends a deletion chain.
     */
    private void showLoading(String msg) {
        loadingDialog.showLoading(msg);
        mHandler.sendEmptyMessageDelayed(100, 5000);
    }

    /**
     * 此部分与蓝牙服务类通信，进行蓝牙命令数据的操作
     *
     * @param event 蓝牙数据
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recordStatus(Event.EventSendMsg event) {
        // Handles recorder replies on the main thread. A type-1 message has the form
        // prefix&CODE&ARG, e.g. MCU&U&000204800 gives code U and argument 000204800. Messages
        // without an ampersand are logged and dropped.
        if (event.type == 1) {
            String eValue;
            String[] infoStr;
            if (event.msg.contains("&")) {
                infoStr = event.msg.split("&");
                eValue = infoStr[1];
            } else {
                Logger.info(TAG, "updateBtStatus: 错误指令" + event.msg);
                return;
            }

            switch (eValue) {
                case "F":
                    //发送文件名
                    String name = infoStr[2];
                    // F carries one device file name per reply; each valid name goes to message
                    // 101, which checks the local folders and inserts the row.
                    Logger.info(TAG, "updateBtStatus: 文件名" + name);

                    // Only 14-character names containing "20" are listed, with Tool.mcuNameToFileName
                    // giving the display name. Each name pushes the timeout out to 3 s after the
                    // latest one.
                    if (name.contains("20") && name.length() == 14) {
                        noSyncFile = false;
                        String fileName = Tool.mcuNameToFileName(name);
                        //存在再显示
                        Bundle bundle = new Bundle();
                        bundle.putString("mcuName", name);
                        bundle.putString("fileName", fileName);
                        Message message = new Message();
                        message.setData(bundle);
                        message.what = 101;
                        mHandler.sendMessage(message);

                        mHandler.removeMessages(100);
                        mHandler.sendEmptyMessageDelayed(100, 3000);
                    }
                    break;
                // LIST ends the listing: the timeout and dialog go, an argument of 000 shows the
                // empty text, and otherwise the placeholder row is appended. The count is only
                // logged; if no F name was accepted, the placeholder alone means there is nothing
                // to show.
                case "LIST":
                    //发送文件个数
                    Logger.error(TAG, "updateBtStatus: 文件个数" + infoStr[2]);
                    mHandler.removeMessages(100);
                    loadingDialog.dismiss();
                    if (infoStr[2].equals("000")) {
                        fileList.setVisibility(View.GONE);
                        noFile.setVisibility(View.VISIBLE);
                        noFile.setText(getString(R.string.device_no_file2));
                    } else {
                        int fileCount = Integer.parseInt(infoStr[2]);
                        SyncBean syncBean = new SyncBean(true);
                        syncBean.setMcuName("00000000000000");
                        syncBeanList.add(syncBean);
                        if (syncBeanList.size() == 1) {
                            fileList.setVisibility(View.GONE);
                            noFile.setVisibility(View.VISIBLE);
                            noFile.setText(getString(R.string.device_no_file));
                        } else {
                            fileList.setVisibility(View.VISIBLE);
                            noFile.setVisibility(View.GONE);
                            syncFileAdapter.setSync(syncBeanList);
                        }
                        Logger.error(TAG, "recordStatus: 文件个数" + fileCount);
                    }
                    break;
                case "U":
                case "C":
                    //发送传输的文件大小并开始传数据
                    loadingDialog.dismiss();
                    // U answers APP&U and C answers APP&C with the total size as nine digits.
                    // 000000000 means an empty file: the row is reset, the slot freed and the
                    // whole queue dropped.
                    mHandler.removeMessages(100);
                    Logger.error(TAG, "recordStatus: 文件大小" + infoStr[2]);
                    // A reply that comes after the timeout freed the slot still answers mSyncBean's request.
                    if (syncPosition == -1) syncPosition = getSyncPosition(mSyncBean.getFileName(), syncBeanList);
                    if (infoStr[2].equals("000000000")) {
                        SyncBean bean = syncBeanList.get(syncPosition);
                        bean.setDecode(false);
                        bean.setSyncing(false);
                        bean.setDisPause(false);
                        syncBeanList.set(syncPosition, bean);
                        syncFileAdapter.setSync(syncBeanList);
                        syncPosition = -1;
                        syncMap.clear();
                        Tool.showToast(getActivity(), "空文件，无法同步");
                    } else {
                        // Otherwise the transfer starts: sTime and fileSize are kept, e.g.
                        // 000204800 gives 204800 bytes, and the result and lyrics paths are built.
                        sTime = System.currentTimeMillis();
                        fileSize = Long.parseLong(infoStr[2]);
                        // Both paths are built from AUDIO_NAME, which the tap handlers set before
                        // sending APP&U or APP&C, so that assignment must come before the command.
                        syncTxtPath = PlusConstant.mResultPath + AudioFileFunc.AUDIO_NAME + ".txt";
                        lyricsFilePath = PlusConstant.mJsonPath + AudioFileFunc.AUDIO_NAME + ".txt";
                        Logger.error(TAG, "recordStatus: " + syncTxtPath);

                        // While isSync is set, taps enqueue instead of starting, and edit, search
                        // and refresh are refused.
                        PlusConstant.isSync = true;
                        // Resuming a paused row keeps its breakpoint and redraws its saved
                        // progress; a fresh download gets a new record named after AUDIO_NAME and
                        // starts at 0.
                        if (mSyncBean.isDisPause() && mSyncBean.getDisBean() != null) {
                            disBean2 = mSyncBean.getDisBean();
                            updateView(syncPosition, disBean2.getSyncPro());
                        } else {
                            disBean2 = new DisPlusBean();
                            disBean2.setDisName(AudioFileFunc.AUDIO_NAME);
                            updateView(syncPosition, 0);
                        }
                        // saveOrUpdate keys on disName, so a resumed record updates its table row
                        // instead of adding a second one.
                        disBean2.saveOrUpdate("disName = ?", disBean2.getDisName());
                        mSyncBean.setSyncing(true);
                        mSyncBean.setWaiting(false);
                        syncBeanList.set(syncPosition, mSyncBean);

                        // Message 102 starts the 200 ms progress poll, message 99, which stops by
                        // itself once isSync is cleared.
                        mHandler.sendEmptyMessage(102);
                    }
                    break;
                // SHUT confirms a stop. The poll and timeout end first, so nothing redraws the row
                // after it is marked paused.
                case "SHUT"://中断同步
                    loadingDialog.dismissDialog();
                    mHandler.removeMessages(100);
                    mHandler.removeMessages(99);

                    File newFile = new File(AudioFileFunc.getOpusFilePath());
                    // If the opus file already holds every announced byte, the stop came after the
                    // transfer finished, so an MCU&OFF message is posted to run the OFF branch
                    // instead of saving a breakpoint.
                    if (fileSize == newFile.length()) {
                        Log.e(TAG, "recordStatus: 中断同步，文件同步完成");
                        EventBus.getDefault().post(new Event.EventSendMsg(1, "", "MCU&OFF"));
                    } else {
                        //修改数据库、修改断点存储文件、修改适配器
                        if (disBean2 != null) {
                            // Otherwise the breakpoint stores the bytes received, the total size
                            // and the last polled progress; contSync later resumes from the file's
                            // real length.
                            disBean2.setFileSize(newFile.length());
                            disBean2.setTotalSize(fileSize);
                            disBean2.setSyncPro(syncPro);
                            disBean2.saveOrUpdate("disName = ?", disBean2.getDisName());
                            Logger.error(TAG, "recordStatus: 中断同步" + disBean2.getDisName() + "\n" + newFile.length());
                        }
                        initDisData();

                        // As for U and C, a reply after the timeout freed the slot still answers mSyncBean's transfer.
                        if (syncPosition == -1) syncPosition = getSyncPosition(mSyncBean.getFileName(), syncBeanList);
                        // The row becomes paused with its breakpoint attached, the slot is freed
                        // and isSync cleared. The wait queue is kept but not started here.
                        SyncBean bean = syncBeanList.get(syncPosition);
                        bean.setSyncing(false);
                        bean.setDisPause(true);
                        bean.setDisBean(disBean2);
                        syncBeanList.set(syncPosition, bean);
                        syncFileAdapter.setSync(syncBeanList);
                        syncPosition = -1;
                        PlusConstant.isSync = false;
                    }
                    break;
                // D confirms that the recorder deleted selectBean's file. Its local files, info
                // lines and breakpoint record are removed, the row leaves syncBeanList and the
                // head of selectList is dropped.
                case "D":
                    //发送删除完成
                    mHandler.removeMessages(100);
                    if (syncBeanList.size() > 0) {
                        for (int i = 0; i < syncBeanList.size(); i++) {
                            SyncBean bean = syncBeanList.get(i);
                            if (bean.getFileName().equals(selectBean.getFileName())) {
                                //删除本地文件
                                if (bean.isSync()) {
                                    FileUtils.deleteFile(bean.getFilePath());
                                }
                                FileUtils.deleteFile(PlusConstant.mSyncAudioPath + "/" + bean.getFileName() + ".pcm");
                                if (bean.isTransfer()) {
                                    FileUtils.deleteFile(bean.getResultPath());
                                    FileUtils.deleteFile(bean.getJsonPath());
                                }
                                FileUtils.deleteFile(bean.getJsonPath());
                                deleteInfo(bean.getFileName(), false);

                                for (DisPlusBean bean2 : disBeanList) {
                                    if (bean2.getDisName().equals(selectBean.getFileName())) {
                                        Logger.error(TAG, "handleMessage: 录音笔文件被删除，删除数据库");
                                        LitePal.deleteAll(DisPlusBean.class, "disName = ?", bean2.getDisName());
                                        initDisData();
                                    }
                                }

                                syncBeanList.remove(i);
                                selectList.remove(0);
                                break;
                            }
                        }
                    }
                    // With only the placeholder left the recorder has no more listable files, so
                    // edit mode ends and the empty text shows.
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
                    //更新列表
                    try {
                        // The main thread pauses 200 ms before the next APP&D or the closing
                        // APP&UPDATA is sent.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Remaining selections continue the chain; when none remain, APP&UPDATA is
                    // sent, isDelete cleared and success shown.
                    if (selectList.size() > 0) {
                        deleteRecordFile();
                    } else {
                        sendBtMsg("APP&UPDATA");
                        loadingDialog.dismiss();
                        isDelete = false;
                        Tool.showToast(getActivity(), getString(R.string.delete_success));
                    }
                    break;
                // STO confirms a stopped recording. The row remembered by the tap that asked for
                // the stop is opened; tranFileItem indexes the adapter's current list.
                case "STO":
                    if (isToTranFile && tranFileItem != -1) {
                        isToTranFile = false;
                        Logger.error(TAG, "recordStatus: 停止录音，跳转转写文件");
                        SyncBean bean = syncFileAdapter.getItem(tranFileItem);
                        Intent intent = new Intent(getActivity(), PlayRecordActivity.class);
                        intent.putExtra("syncFileBean", bean);
                        startActivity(intent);
                    }
                    break;
                // KEYREC, and the type-2 APP&ERR reply below, both drop a pending open of a row
                // after a stop request.
                case "KEYREC":
                    isToTranFile = false;
                    break;
                // OFF marks the end of the transfer. renameInfo.txt is updated so that the device
                // name maps to this download's WAV name: lines with the device name but another
                // file name have that name replaced, and with no entry a new line is added.
                case "OFF":
                    //发送数据结束
                    mHandler.removeMessages(99);
                    String filePath2 = PlusConstant.LOCAL_OTG_PATH + "/renameInfo.txt";
                    String text2 = FileUtils.readTxtContent(filePath2);
                    if (text2.contains(mSyncBean.getMcuName())) {
                        Logger.error(TAG, "doSure: 添加文件");
                        //原名字存在，修改新名字的信息
                        if (text2.contains("\n")) {
                            for (String s : text2.split("\n")) {
                                if (s.contains("=")) {
                                    String[] names = s.split("=");
                                    if (!names[0].contains(mSyncBean.getFileName()) && names[1].equals(mSyncBean.getMcuName())) {
                                        String newStr = text2.replace(names[0], mSyncBean.getFileName() + ".wav");
                                        FileUtils.writeText(filePath2, newStr);
                                    }
                                }
                            }
                        }
                    } else {
                        Logger.error(TAG, "recordStatus: 添加文件==");
                        FileUtils.writeCityInfo(filePath2, mSyncBean.getFileName() + ".wav", mSyncBean.getMcuName());
                    }

                    // The breakpoint record is not needed once every byte has arrived.
                    if (disBean2 != null) {
                        LitePal.deleteAll(DisPlusBean.class, "disName = ?", mSyncBean.getFileName());
                        Logger.error(TAG, "handleMessage: 上传结束,删除数据库" + mSyncBean.getFileName());
                        disBean2 = null;
                    }
                    initDisData();

                    if (syncPosition == -1) syncPosition = getSyncPosition(mSyncBean.getFileName(), syncBeanList);
                    // The row is marked decoding, which blocks its taps until message 105 arrives.
                    SyncBean bean = syncBeanList.get(syncPosition);
                    bean.setDecode(true);
                    bean.setSyncing(false);
                    bean.setDisPause(false);
                    syncBeanList.set(syncPosition, bean);
                    syncFileAdapter.setSync(syncBeanList);

                    //上传结束
                    String decodeOpus = AudioFileFunc.getOpusFilePath();
                    // The opus, PCM and WAV paths come from AudioFileFunc, whose names were set
                    // for this file before the download was requested; the thread receives them as
                    // plain values.
                    String decodePcm = AudioFileFunc.getSyncRawFilePath();
                    String decodeWav = AudioFileFunc.getSyncWavFilePath();

                    // Clearing isSync lets the 99 poll stop. The queue is started only after
                    // decoding, by message 105, and the slot is freed once the thread has its row
                    // index.
                    PlusConstant.isSync = false;

                    loadingDialog.showLoading(getString(R.string.loading));
                    new decodeThread(syncPosition, decodeOpus, decodePcm, decodeWav).start();
                    syncPosition = -1;
                    break;
            }
        } else if (event.type == 2) {
            //录音笔传输的数据
            if (event.msg.equals("APP&ERR")) {
                // Type-2 messages carry recorder state; APP&ERR reports that a record command
                // timed out.
                Log.e(TAG, "recordStatus: 操作录音超时");
                isToTranFile = false;
            }
        }
    }

    //删除文件的位置信息和重命名信息
    private void deleteInfo(String oName, boolean edit) {
        // Removes the lines for oName from syncInfo.txt and renameInfo.txt. A line matches when
        // its part before = is exactly oName plus .wav, e.g. rec01 matches rec01.wav=X but not
        // rec011.wav=X; the first match in each file is removed together with its newline.
        String filePath = PlusConstant.LOCAL_OTG_PATH + "/syncInfo.txt";
        String text = FileUtils.readTxtContent(filePath);
        String filePath2 = PlusConstant.LOCAL_OTG_PATH + "/renameInfo.txt";
        String text2 = FileUtils.readTxtContent(filePath2);
        if (!TextUtils.isEmpty(text)) {
            if (text.contains("\n")) {
                String[] infoStr = text.split("\n");
                for (String s : infoStr) {
                    String[] names = s.split("=");
                    if (names[0].equals(oName + ".wav")) {
                        FileUtils.writeText(filePath, text.replace(s + "\n", ""));
                        break;
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(text2)) {
            if (text2.contains(oName)) {
                if (text2.contains("\n")) {
                    String[] infoStr = text2.split("\n");
                    for (String s : infoStr) {
                        String[] names = s.split("=");
                        if (names[0].equals(oName + ".wav")) {
                            FileUtils.writeText(filePath2, text2.replace(s + "\n", ""));
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Scratch array for the split lines of renameInfo.txt, shared by refreshUi and message 101.
     */
    private String[] infoStr;

    /**
     * 此部分与蓝牙服务类通信，进行蓝牙数据的操作
     *
     * @param event 蓝牙数据
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventConnectBt event) {
        // Connection changes. Status 2, recorder disconnected, falls through to the same handling
        // as 3, a failed or lost link.
        switch (event.status) {
            case 1:
                Logger.error(TAG, "updateBtStatus: 蓝牙连接中");
                break;
            case 2:
                Logger.error(TAG, "updateBtStatus: 设备断开");
                //继续执行断开处理
            case 3:
                // A transfer cut by the link loss keeps a breakpoint just as SHUT does: received
                // bytes, total and last progress. Then the slot, queue, deletion chain and flags
                // are reset, search and edit close, and refreshSync reloads the list.
                Logger.error(TAG, "updateBtStatus: BLE连接失败或断开");
                mHandler.removeMessages(99);
                mHandler.removeMessages(100);
                loadingDialog.dismissDialog();

                File newFile = new File(AudioFileFunc.getOpusFilePath());
                //修改数据库、修改断点存储文件、修改适配器
                if (disBean2 != null) {
                    disBean2.setFileSize(newFile.length());
                    disBean2.setTotalSize(fileSize);
                    disBean2.setSyncPro(syncPro);
                    disBean2.saveOrUpdate("disName = ?", disBean2.getDisName());
                    Logger.error(TAG, "recordStatus:蓝牙断开 中断同步" + disBean2.getDisName() + "\n" + newFile.length());
                }

                isDelete = false;
                PlusConstant.isSync = false;
                syncPosition = -1;
                noSyncFile = true;
                syncMap.clear();
                initDisData();
                cancelSearch();
                if (syncFileAdapter.isEdit()) {
                    syncFileAdapter.setEdit(false);
                    syncFileAdapter.selectAll(false);
                }
                refreshSync();
                break;
            // A new link clears the rows and queue and asks the user to refresh, which sends
            // APP&LIST.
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
     * 解码线程，用于将opus解码为.wav
     */
    private class decodeThread extends Thread {
        /**
         * Index of the row in syncBeanList, used for progress redraws and carried by message 105.
         */
        private int dItem;
        private String opusPath, pcmPath, wavPath;

        public decodeThread(int item, String opus, String pcm, String wav) {
            dItem = item;
            opusPath = opus;
            pcmPath = pcm;
            wavPath = wav;
        }

        /**
         * Decodes the downloaded opus file to 16-bit PCM, wraps it as WAV, records the current
         * city for the WAV in syncInfo.txt, and posts message 105 when connected. Progress goes
         * out as message 98 at most once per 100 ms from this background thread.
         */
        @Override
        public void run() {
            super.run();
            // The streams are closed also when reading, decoding or writing throws.
            try (FileInputStream is = new FileInputStream(opusPath);
                 FileOutputStream fout = new FileOutputStream(pcmPath)) {
                // Input is read in 80-byte frames, each decoded into the 320-sample buffer;
                // decodesize samples become decodesize*2 bytes. A 40,000-byte file is 500 frames,
                // and after 200 frames progress is 16,000/40,000*100 = 40.
                byte[] opusFrame = new byte[80];
                short[] pcmSamples = new short[320];
                int size = 0;
                int totalSize = 0;
                long totalFileSize = new File(opusPath).length();
                long lastReportTime = System.currentTimeMillis();
                while ((size = is.read(opusFrame, 0, 80)) != -1) {
                    totalSize += size;
                    int decodesize = OpusUtil.getInstance().decodeByteArray(opusFrame, pcmSamples);
                    byte[] tmpBuff = ShortByteUtil.shortArray2ByteArray(pcmSamples);
                    fout.write(tmpBuff, 0, decodesize * 2);//第二个参数为起始位置,第三个参数为写的长度
                    final float decodePro = totalSize / (float) totalFileSize * 100;
                    long now = System.currentTimeMillis();
                    //每100毫秒通知一次解码进度
                    if (now - lastReportTime >= 100) {
                        lastReportTime = now;
                        Bundle bundle = new Bundle();
                        bundle.putInt("proItem", dItem);
                        bundle.putFloat("decodePro", decodePro);
                        Message message = new Message();
                        message.what = 98;
                        message.setData(bundle);
                        mHandler.sendMessage(message);
                    }

                }
                // Pending progress messages are dropped so that a late one cannot redraw the row
                // after decoding ends.
                mHandler.removeMessages(98);
                fout.close();
                is.close();
                Logger.error(TAG, "--------opus解码成功------");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(TAG, "--------opus解码失败------" + e.getLocalizedMessage());
            }

            // The PCM is written out as WAV at wavPath; refreshUi then finds the file in the
            // downloaded folder and fills the row.
            FTools.getInstance().pcmToWav(pcmPath, wavPath);

            // The city known when decoding ends is stored as a name=city line for the new WAV;
            // initSyncBean reads it back.
            if (!TextUtils.isEmpty(PlusConstant.city)) {
                String filePath = PlusConstant.LOCAL_OTG_PATH + "/syncInfo.txt";
                FileUtils.writeCityInfo(filePath, new File(wavPath).getName(), PlusConstant.city);
            }

            // Only when connected is message 105 posted, carrying the row index as obj.
            if (PlusConstant.isConnection) {
                Message message = new Message();
                message.what = 105;
                message.obj = dItem;
                mHandler.sendMessage(message);
            }
        }
    }

    /**
     * Fills a row from a downloaded WAV: duration, path, display name and downloaded flag, then
     * transcription, lyrics and city when their files exist. fileName is the base name without
     * .wav.
     */
    private void initSyncBean(SyncBean syncBean, File syncFile, String fileName) {
        // Duration comes from the AudioUtil reader; if it reports 0, MediaPlayer prepares the
        // file, its duration is used instead and the player is released.
        long duration = AudioUtil.getAudioFileReaderByFilePath(syncFile.getPath()).read(syncFile).getDuration();
        if (duration == 0) {
            MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(syncFile.getPath());
                player.prepare();

            } catch (IOException e) {
                Logger.error(TAG, "initSyncBean: 播放异常" + e.getLocalizedMessage());
                e.printStackTrace();
            }
            duration = player.getDuration();
            player.release();
        }
        syncBean.setFileLongTime(Tool.toPlayTime(duration));
        syncBean.setFilePath(syncFile.getPath());
        syncBean.setFileName(fileName);
        syncBean.setSync(true);

        // A transcription at mResultPath plus name.txt marks the row transferred and loads its
        // text, which the search also matches.
        File file2 = new File(PlusConstant.mResultPath + fileName + ".txt");
        if (file2.exists()) {
            syncBean.setTransfer(true);
            syncBean.setResultPath(file2.getPath());
            String content = FileUtils.readTxtContent(file2.getPath());
            syncBean.setContent(content);
        }
        File file3 = new File(PlusConstant.mJsonPath + fileName + ".txt");
        if (file3.exists()) {
            String json = FileUtils.readTxtContent(file3.getPath());
            Logger.error(TAG, "doInBackground--> text:" + json);
            // A JSON file at mJsonPath plus name.txt is parsed by Gson into the Lyrics list;
            // without it the list is set to null.
            ArrayList<Lyrics> lyricsList = new Gson().fromJson(json, new TypeToken<List<Lyrics>>() {
            }.getType());
            syncBean.setLyricsList(lyricsList);
            syncBean.setJsonPath(file3.getPath());

        } else {
            syncBean.setLyricsList(null);
        }

        //更新城市信息信息
        String filePath = PlusConstant.LOCAL_OTG_PATH + "/syncInfo.txt";
        // The city comes from the syncInfo.txt line whose part before = is exactly fileName.wav,
        // taking the last =-separated part, e.g. rec01.wav=X gives X. The file is searched only
        // when it contains a newline.
        String text = FileUtils.readTxtContent(filePath);
        String[] infoStr = null;
        if (text.contains("\n")) {
            infoStr = text.split("\n");
        }
        if (infoStr != null) {
            for (String s : infoStr) {
                if (s.contains(fileName)) {
                    if (s.contains("=")) {
                        String[] names = s.split("=");
                        if (names[0].equals(fileName + ".wav")) {
                            syncBean.setCity(names[names.length - 1]);
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Click handlers of the title and search bars. Edit, search and refresh are refused while a
     * transfer runs.
     */
    @OnClick({R.id.cancelSearch, R.id.edit_file, R.id.searchFile, R.id.sync_refresh, R.id.tv_all, R.id.tv_cancel})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.cancelSearch:
                cancelSearch();
                break;
            case R.id.edit_file://编辑
                if (PlusConstant.isSync) {
                    Tool.showToast(getActivity(), getString(R.string.syncing_file));
                    return;
                }

                // Nothing to edit or search: connected with at most the placeholder row, or
                // disconnected with an empty list.
                if (syncBeanList.size() <= 1 && (PlusConstant.isConnection || syncBeanList.size() <= 0)) {
                    return;
                }
                syncFileAdapter.setEdit(true);
                syncFileAdapter.selectAll(false);
                // The bottom dialog acts on the ticked rows: item 1 deletes the phone copies and
                // any other item deletes the files on the recorder, both after a confirmation;
                // with nothing ticked the user is told to select.
                bottomDialog.showDialog(new BottomDialog2.OnClickListener() {
                    @Override
                    public void onPopItemClick(int position) {
                        selectList = syncFileAdapter.getSelectList();
                        if (selectList.size() == 0) {
                            Tool.showToast(getActivity(), getString(R.string.please_select_file));
                        } else {
                            Logger.error(TAG, "onPopItemClick: " + selectList.size());
                            if (position == 1) {
                                deleteAllFile(getString(R.string.delete_select_file), false);
                            } else {
                                deleteAllFile(getString(R.string.delete_select_device_file), true);
                            }
                        }
                    }
                }, !PlusConstant.isConnection);
                break;
            case R.id.searchFile://搜索
                if (PlusConstant.isSync) {
                    Tool.showToast(getActivity(), getString(R.string.syncing_file));
                    return;
                }

                if (syncBeanList.size() <= 1 && (PlusConstant.isConnection || syncBeanList.size() <= 0)) {
                    return;
                }
                setListColor(true);

                toSearch();
                break;
            // Refresh leaves edit mode first so that no selection outlives the rebuilt list.
            case R.id.sync_refresh:
                if (PlusConstant.isSync) {
                    Tool.showToast(getActivity(), getString(R.string.syncing_file));
                    return;
                }

                if (syncFileAdapter.isEdit()) {
                    syncFileAdapter.setEdit(false);
                    syncFileAdapter.selectAll(false);
                }
                refreshSync();//刷新
                break;
            // Select-all toggles every checkbox and the adapter's all flag together.
            case R.id.tv_all:
                if (!syncFileAdapter.isAll()) {
                    syncFileAdapter.setAll(true);
                    syncFileAdapter.selectAll(true);
                } else {
                    syncFileAdapter.setAll(false);
                    syncFileAdapter.selectAll(false);
                }
                break;
            case R.id.tv_cancel:
                syncFileAdapter.setEdit(false);
                syncFileAdapter.selectAll(false);
                break;
        }
    }

    /**
     * Opens the search bar in place of the title row and focuses the empty text box; a second call
     * while it is open does nothing.
     */
    private void toSearch() {
        if (!isSearch) {
            isSearch = true;
            titleLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            searchEdit.setText("");
            searchEdit.setFocusable(true);
            searchEdit.setFocusableInTouchMode(true);
            searchEdit.requestFocus();
            // The keyboard is toggled 200 ms later from a Timer thread, after focus has been
            // requested; the thread then ends, and nothing is done if the page has left by then.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();
                    if (getActivity() == null) return;
                    InputMethodManager inputManager =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }, 200);
        }
    }

    /**
     * Closes the search bar and empties the text, which restores the full list through the text
     * watcher, then hides the overlay and keyboard. Returns whether a search was open.
     */
    public boolean cancelSearch() {
        if (isSearch) {
            isSearch = false;
            titleLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
            searchEdit.setText("");
            // Must follow setText, because the watcher shows the overlay when the text becomes
            // empty.
            setListColor(false);
            closeSoftInput();
            return true;
        }
        return false;
    }

    /**
     * Shows recordView while showOverlay is true; onTouch blocks list touches in the same state.
     */
    private void setListColor(boolean showOverlay) {
        if (showOverlay) {
            recordView.setVisibility(View.VISIBLE);
        } else {
            recordView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the keyboard using the activity window's token.
     */
    public void closeSoftInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Asks for confirmation before deleting the selection, on the recorder when isDevice is true
     * or only on the phone otherwise; an empty or missing selection does nothing.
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
     * Sends APP&D for the first selected row and arms an 8-second timeout, which the D reply
     * cancels before it calls this again for the next row. A first row without a device name ends
     * the chain and reloads the list.
     */
    private void deleteRecordFile() {

        //删除超时提示
        mHandler.sendEmptyMessageDelayed(100, 8000);

        try {
            if (selectList.get(0) != null) {
                selectBean = selectList.get(0);
                if (!TextUtils.isEmpty(selectList.get(0).getMcuName())) {
                    isDelete = true;
                    sendBtMsg("APP&D", selectList.get(0).getMcuName());
                } else {
                    isDelete = false;
                    selectList.clear();
                    refreshSync();
                }
            } else {
                isDelete = false;
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the phone copies of each ticked downloaded row, the same files, records and info
     * lines as the single delete; rows not downloaded are passed over. The list is then rebuilt.
     */
    private void deleteLocalFile() {
        for (SyncBean item : selectList) {
            {
                if (item.isSync()) {
                    FileUtils.deleteFile(item.getFilePath());
                    FileUtils.deleteFile(PlusConstant.mSyncAudioPath + "/" + item.getFileName() + ".pcm");
                    if (item.isTransfer()) {
                        FileUtils.deleteFile(item.getResultPath());
                        FileUtils.deleteFile(item.getJsonPath());
                    }

                    if (item.getDisBean() != null && disBeanList.contains(item.getDisBean())) {
                        Logger.error(TAG, "doSure: 删除本地文件,删除数据库");
                        LitePal.deleteAll(DisPlusBean.class, "disName = ?", item.getFileName());
                        initDisData();
                    }

                    deleteInfo(item.getFileName(), true);
                }
            }
        }
        Toast.makeText(getActivity(), getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
        if (PlusConstant.isConnection) {
            new updateSyncTask(syncBeanList).execute();
        } else {
            refreshSync();
        }
    }

    /**
     * The search key only hides the keyboard; returning false leaves the rest of the action to the
     * system.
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
     * 按查询内容刷新音频列表
     *
     * @param info 查询的内容
     */
    private void updateListUI(String info) {
        // Filters syncBeanList into a new list for the adapter without changing syncBeanList.
        // Empty text shows the whole list, or the no-result text if it is empty.
        List<SyncBean> tempList = new ArrayList<>();
        if (TextUtils.isEmpty(info)) {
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
            for (SyncBean bean : syncBeanList) {
                if (bean.isNone()) {
                    continue;
                }
                String name = bean.getFileName();
                String content = bean.getContent();
                // A row matches when the query is in its name or transcription, in the name's
                // initials from PinyinUtils.getFirstSpell as returned, lower-cased or upper-cased,
                // or in its full pinyin. Placeholder rows never match.
                if (name.contains(info) ||
                        (!TextUtils.isEmpty(content) && content.contains(info))
                        || PinyinUtils.getFirstSpell(name).contains(info)
                        || PinyinUtils.getFirstSpell(name).toLowerCase().contains(info)
                        || PinyinUtils.getFirstSpell(name).toUpperCase().contains(info)
                        || PinyinUtils.getPingYin(name).contains(info)) {
                    tempList.add(bean);
                }
            }
            if (tempList.size() > 0) {
                Logger.error(TAG, "updateListUI: 刷新界面");
                fileList.setVisibility(View.VISIBLE);
                noFile.setVisibility(View.GONE);
                // setUiSync receives the matches together with the query.
                syncFileAdapter.setUiSync(tempList, info);
            } else {
                fileList.setVisibility(View.GONE);
                noFile.setVisibility(View.VISIBLE);
                noFile.setText(getString(R.string.no_search_file));
            }
        }
    }

    //关闭滑动
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes list touches while the search bar is open with empty text, the state in which
        // the overlay covers the list.
        return isSearch && searchEdit.getText().toString().equals("");
    }

    /**
     * Called by the adapter when edit mode starts or ends; the title row swaps the edit and search
     * buttons for cancel and select-all. On leaving, the bottom dialog closes and, when connected
     * with only the placeholder row left, the empty text replaces the list.
     */
    @Override
    public void updateTop(boolean isUpdateTop) {
        Logger.error(TAG, "updateTop:===== " + isUpdateTop);
        if (isUpdateTop) {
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

    @Override
    public void selectAll(boolean isSelectAll) {
        if (isSelectAll) {
            tvAll.setText(getString(R.string.tv_none));
        } else {
            tvAll.setText(getString(R.string.tv_all));
        }
    }

    //补偿列表
    private TreeMap<Integer, String> syncMap = new TreeMap<>();

    /**
     * 异步刷新界面
     */
    private class updateSyncTask extends AsyncTask<Void, Void, String> {
        /**
         * The list handed to refreshUi; the same object is later compared with syncBeanList in
         * message 103.
         */
        List<SyncBean> syncBeanList;

        public updateSyncTask(List<SyncBean> list) {
            syncBeanList = list;
        }

        /**
         * Runs refreshUi on the AsyncTask worker thread; its result reaches the main thread as
         * message 103.
         */
        @Override
        protected String doInBackground(Void... voids) {
            refreshUi(syncBeanList);
            return null;
        }

    }

    /**
     * Checks each real row of list against disk and repairs its flags and name, then posts the
     * list as message 103 with arg1 set to 1. A list holding only the placeholder, or empty, is
     * left alone and nothing is posted.
     */
    private void refreshUi(List<SyncBean> list) {
        Log.e(TAG, "refreshUi: ");
        if (list.size() > 1) {
            for (int i = 0; i < list.size(); i++) {
                SyncBean bean = list.get(i);
                int found = -1;
                if (bean.isNone()) {
                    continue;
                }
                if (TextUtils.isEmpty(bean.getMcuName())) {
                    continue;
                }
                //本地文件是否存在
                File opusFile = new File(PlusConstant.mOpusAudioPath + bean.getFileName() + ".opus");
                File syncFile = new File(PlusConstant.mSyncAudioPath + "/" + bean.getFileName() + ".wav");
                File localFile = new File(PlusConstant.mLocalAudioPath + "/" + bean.getMcuName() + ".wav");
                // Three cases per row: a copy in the local audio folder under its device name is
                // only logged; a downloaded WAV under its display name fills the row and removes a
                // leftover opus file; otherwise the row is checked further.
                if (localFile.exists()) {
                    Logger.error(TAG, "refreshUi: 本地文件存在" + localFile.getPath());
                } else if (syncFile.exists()) {
                    if (opusFile.exists()) {
                        opusFile.delete();
                    }
                    bean.setSync(true);
                    bean.setDisPause(false);
                    bean.setSyncing(false);
                    String fName = syncFile.getName();
                    initSyncBean(bean, syncFile, fName.substring(0, fName.lastIndexOf(".")));
                    //更新数据
                    list.set(i, bean);
                } else {
                    // The row holding the download slot stays marked syncing, and a decoding row
                    // is left as it is.
                    if (syncPosition != -1 && syncPosition == i) {
                        Logger.error(TAG, "refreshUi: 正在上传，不刷新");
                        bean.setSyncing(true);
                        list.set(i, bean);
                        continue;
                    }

                    if (bean.isDecode()) {
                        Logger.error(TAG, "refreshUi: 正在解码，不刷新");
                        continue;
                    }

                    String filePath2 = PlusConstant.LOCAL_OTG_PATH + "/renameInfo.txt";
                    String text2 = FileUtils.readTxtContent(filePath2);
                    if (TextUtils.isEmpty(bean.getMcuName())) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                refreshSync();
                            }
                        });
                        break;
                    }

                    //重命名信息文件中保存修改后的名字
                    if (text2.contains(bean.getMcuName())) {
                        // A renamed download is looked up in renameInfo.txt by device name; the
                        // first name on such a line whose WAV exists in the downloaded folder
                        // fills the row.
                        infoStr = text2.split("\n");
                        Logger.error(TAG, "handleMessage: 文件存在");
                        for (String s : infoStr) {
                            Logger.info(TAG, "doInBackground: " + s);
                            if (s.contains(bean.getMcuName())) {
                                if (s.contains("=")) {
                                    String name = s.split("=")[0];
                                    Logger.error(TAG, "refreshUi: " + name);
                                    syncFile = new File(PlusConstant.mSyncAudioPath + "/" + name);
                                    Logger.error(TAG, "refreshUi:2222 " + syncFile.getPath());
                                    if (syncFile.exists()) {
                                        String fName = name.substring(0, name.lastIndexOf("."));
                                        Logger.error(TAG, "refreshUi: 3333" + syncFile.getPath());
                                        found = 1;
                                        initSyncBean(bean, syncFile, fName);
                                        break;
                                    }
                                }
                            }
                        }
                        // No renamed file found: the row counts as not downloaded, and a paused
                        // row whose opus piece has gone loses its breakpoint and table record.
                        if (found == -1) {
                            bean.setSync(false);
                            bean.setTransfer(false);
                            if (bean.isDisPause()) {
                                //关联断点文件，如果文件不存在，删除数据库
                                File opusFile2 = new File(PlusConstant.mOpusAudioPath + bean.getFileName() + ".opus");
                                if (!opusFile2.exists()) {
                                    bean.setDisPause(false);
                                    //删除数据库
                                    LitePal.deleteAll(DisPlusBean.class, "disName = ?", bean.getFileName());
                                    initDisData();
                                }
                            }

                            //更新最新文件姓名
                            String newName;
                            // The display name is derived again from the device name, through
                            // Tool.mcuNameToFileName when it contains 20 or has fourteen
                            // characters, and used as is otherwise, so a row whose downloaded file
                            // vanished shows its default name again.
                            if (bean.getMcuName().contains("20") || bean.getMcuName().length() == 14) {
                                newName = Tool.mcuNameToFileName(bean.getMcuName());
                            } else {
                                newName = bean.getMcuName();
                            }
                            Logger.error(TAG, "refreshUi:=== " + bean.getFileName() + "==" + newName);
                            if (!bean.getFileName().equals(newName)) {
                                Logger.error(TAG, "refreshUi: ===改变文件名===");
                                bean.setFileName(newName);
                            }
                        }
                        //更新数据
                        list.set(i, bean);
                    } else {
                        // The device name is not in renameInfo.txt: the same reset as above.
                        bean.setSync(false);
                        bean.setTransfer(false);
                        if (bean.isDisPause()) {
                            //关联断点文件，如果文件不存在，删除数据库
                            File opusFile2 = new File(PlusConstant.mOpusAudioPath + bean.getFileName() + ".opus");
                            if (!opusFile2.exists()) {
                                bean.setDisPause(false);
                                //删除数据库
                                LitePal.deleteAll(DisPlusBean.class, "disName = ?", bean.getFileName());
                                initDisData();
                            }
                        }

                        //更新最新文件姓名
                        String newName;
                        if (bean.getMcuName().contains("20") || bean.getMcuName().length() == 14) {
                            newName = Tool.mcuNameToFileName(bean.getMcuName());
                        } else {
                            newName = bean.getMcuName();
                        }

                        if (!bean.getFileName().equals(newName)) {
                            Logger.error(TAG, "refreshUi: ===改变文件名===");
                            bean.setFileName(newName);
                        }

                        //更新数据
                        list.set(i, bean);
                    }

                }
            }

            // The same list object is posted, so message 103 can tell whether syncBeanList was
            // replaced in the meantime.
            Message message = new Message();
            message.what = 103;
            message.obj = list;
            message.arg1 = 1;
            mHandler.sendMessage(message);

        }
    }

    /**
     * sTime holds when the last transfer started; syncPro is the latest percentage from the 99
     * poll, saved into the breakpoint on SHUT or disconnect.
     */
    long sTime = 0;
    private float syncPro = 0;

    /**
     * Handler that runs the download state machine. 98 and 99 redraw decode and download progress,
     * 100 is the command timeout, 101 adds a listed recorder file, 102 starts polling, 103
     * installs a finished list, 104 starts the next queued download and 105 follows a finished
     * decode.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // After onDestroy every message is ignored, as the views are unbound.
            if (isDestroy) return;
            switch (msg.what) {
                case 98:
                    Bundle bundle = msg.getData();
                    int proNum = bundle.getInt("proItem");
                    float decodePro = bundle.getFloat("decodePro");
                    updateView(proNum, decodePro);
                    break;
                case 99:
                    if (PlusConstant.isSync) {//正在同步
                        File newFile = new File(AudioFileFunc.getOpusFilePath());
                        // Progress is opus bytes over announced size, e.g. 51,200 of 204,800 gives
                        // 25; the poll reschedules itself every 200 ms while isSync is set.
                        syncPro = newFile.length() / (float) fileSize * 100;
                        mHandler.sendEmptyMessageDelayed(99, 200);
                        Logger.info(TAG, "handleMessage: 文件大小" + newFile.length() + "==" + fileSize + "==" + syncPro);
                        updateView(syncPosition, syncPro);
                    }
                    break;
                // Timeout: the dialog closes, the download slot is freed, a deletion chain ends
                // and the user is told.
                case 100:
                    loadingDialog.dismiss();
                    syncPosition = -1;
                    isDelete = false;
                    Tool.showToast(getActivity(), getString(R.string.send_out_time));
                    break;
                // Builds the row for one listed recorder file, unless a copy is already in the
                // local audio folder. A downloaded WAV under the display name or, through
                // renameInfo.txt, a renamed one fills the row; otherwise the row is not
                // downloaded, and a matching breakpoint record is kept when only its opus piece
                // exists and deleted otherwise.
                case 101:
                    Bundle bundle2 = msg.getData();
                    String mcuName = bundle2.getString("mcuName");
                    String fileName = bundle2.getString("fileName");
                    //本地文件是否存在
                    File localFile = new File(PlusConstant.mLocalAudioPath + "/" + fileName + ".wav");
                    File syncFile = new File(PlusConstant.mSyncAudioPath + "/" + fileName + ".wav");
                    File opusFile = new File(PlusConstant.mOpusAudioPath + fileName + ".opus");

                    if (localFile.exists()) {
                        Logger.error(TAG, "handleMessage: 本地文件存在");
                        return;
                    }

                    SyncBean syncBean = new SyncBean();
                    syncBean.setMcuName(mcuName);
                    syncBean.setFileName(fileName);
                    if (syncFile.exists()) {
                        if (opusFile.exists()) {
                            opusFile.delete();
                        }
                        initSyncBean(syncBean, syncFile, fileName);
                    } else {
                        String filePath2 = PlusConstant.LOCAL_OTG_PATH + "/renameInfo.txt";
                        String text2 = FileUtils.readTxtContent(filePath2);
                        //重命名信息文件中保存修改后的名字
                        if (!TextUtils.isEmpty(mcuName) && text2.contains(mcuName)) {
                            infoStr = text2.split("\n");
                            Logger.error(TAG, "handleMessage: 文件存在");
                            boolean isLast = false;
                            for (String s : infoStr) {
                                Logger.info(TAG, "doInBackground: " + s);
                                if (s.contains(mcuName)) {
                                    if (s.contains("=")) {
                                        String name = s.split("=")[0];
                                        Logger.error(TAG, "handleMessage: " + name);
                                        syncFile = new File(PlusConstant.mSyncAudioPath + "/" + name);
                                        Logger.error(TAG, "handleMessage:2222 " + syncFile.getPath());
                                        if (syncFile.exists()) {
                                            Logger.error(TAG, "handleMessage: 3333" + syncFile.getPath());
                                            String fName = name.substring(0, name.lastIndexOf("."));
                                            initSyncBean(syncBean, syncFile, fName);
                                            isLast = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (!isLast) {
                                //判断断点文件数据库是否存在
                                for (DisPlusBean disBean : disBeanList) {
                                    if (disBean.getDisName().equals(fileName)) {
                                        //关联断点文件，如果文件不存在，删除数据库
                                        if (opusFile.exists() && !syncFile.exists()) {
                                            Logger.error(TAG, "handleMessage: ####断点文件存在####" + disBean.getDisName());
                                            // A stale size in the record is corrected from the
                                            // opus length, e.g. 30,000 bytes of a 120,000 total
                                            // gives 25 percent.
                                            if (opusFile.length() != disBean.getFileSize() && disBean.getTotalSize() != 0) {
                                                float pro = opusFile.length() / (float) disBean.getTotalSize() * 100;
                                                Logger.error(TAG, "handleMessage: 断点文件位置错误" + opusFile.length() + "=" + disBean.getFileSize() + "\n" + disBean.getSyncPro() + "=" + pro);
                                                disBean.setFileSize(opusFile.length());
                                                disBean.setSyncPro(pro);
                                            }
                                            syncBean.setDisBean(disBean);
                                            syncBean.setDisPause(true);
                                        } else {
                                            Logger.error(TAG, "handleMessage: 删除数据库" + disBean.getDisName());
                                            //删除数据库
                                            LitePal.deleteAll(DisPlusBean.class, "disName = ?", disBean.getDisName());
                                            initDisData();
                                        }
                                    }
                                }

                                syncBean.setSync(false);
                            }
                        } else {
                            //判断断点文件数据库是否存在
                            for (DisPlusBean disBean : disBeanList) {
                                if (disBean.getDisName().equals(fileName)) {
                                    //关联断点文件，如果文件不存在，删除数据库
                                    if (opusFile.exists() && !syncFile.exists()) {
                                        Logger.error(TAG, "handleMessage: 断点文件存在" + disBean.getDisName());
                                        if (opusFile.length() != disBean.getFileSize() && disBean.getTotalSize() != 0) {
                                            float pro = opusFile.length() / (float) disBean.getTotalSize() * 100;
                                            Logger.error(TAG, "handleMessage: 断点文件位置错误" + opusFile.length() + "=" + disBean.getFileSize() + "\n" + disBean.getSyncPro() + "=" + pro);
                                            disBean.setFileSize(opusFile.length());
                                            disBean.setSyncPro(pro);
                                        }
                                        syncBean.setDisBean(disBean);
                                        syncBean.setDisPause(true);
                                    } else {
                                        Logger.error(TAG, "handleMessage: 删除数据库");
                                        //删除数据库
                                        LitePal.deleteAll(DisPlusBean.class, "disName = ?", disBean.getDisName());
                                        initDisData();
                                    }
                                }
                            }
                            syncBean.setSync(false);

                        }
                    }

                    fileList.setVisibility(View.VISIBLE);
                    noFile.setVisibility(View.GONE);

                    // The new row is added, the list is sorted by device name in descending order
                    // when both names are present, and the adapter is updated.
                    syncBeanList.add(syncBean);
                    if (syncBeanList.size() > 0) {
                        Collections.sort(syncBeanList, new Comparator<SyncBean>() {
                            @Override
                            public int compare(SyncBean syncBean, SyncBean t1) {
                                if (!TextUtils.isEmpty(syncBean.getMcuName()) && !TextUtils.isEmpty(t1.getMcuName())) {
                                    return t1.getMcuName().compareTo(syncBean.getMcuName());
                                }
                                return -1;
                            }
                        });
                    }

                    syncFileAdapter.setSync(syncBeanList);
                    break;
                case 102:
                    mHandler.sendEmptyMessage(99);
                    break;
                // Installs a list from SyncAudioListTask or refreshUi, chooses the list or the
                // empty text by connection state, ends edit mode on an empty list, and applies an
                // active search filter again.
                case 103:
                    // A refreshUi list (arg1 1) that is no longer syncBeanList is out of date: a
                    // new list has been asked for meanwhile.
                    if (msg.arg1 == 1 && msg.obj != syncBeanList) {
                        break;
                    }
                    loadingDialog.dismiss();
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
                            noFile.setText(R.string.device_no_file);
                        }
                        if (syncFileAdapter.isEdit()) {
                            syncFileAdapter.setEdit(false);
                            syncFileAdapter.selectAll(false);
                        }
                    }
                    if (isSearch && !TextUtils.isEmpty(searchEdit.getText().toString())) {
                        updateListUI(searchEdit.getText().toString());
                    }
                    break;
                case 104:
                    // Starts the lowest-index queued download when connected and idle: the slot
                    // and mSyncBean take that row, leftover pieces are deleted, the names are set
                    // and APP&U is sent with the stored device name. Only that entry leaves
                    // syncMap; the rest wait for the next 105.
                    if (PlusConstant.isConnection && !PlusConstant.isSync) {
                        if (syncMap.size() > 0) {
                            Logger.error(TAG, "handleMessage: 批量上传" + syncMap.size());
                            for (int waitPosition : syncMap.keySet()) {
                                syncPosition = waitPosition;
                                String waitName = syncMap.get(waitPosition);
                                mSyncBean = syncFileAdapter.getItem(syncPosition);
                                Logger.error(TAG, "recordStatus: =上传=" + syncPosition + "==" + waitName + "\n" + mSyncBean.getMcuName());
                                FileUtils.deleteFile(PlusConstant.mSyncAudioPath + "/" + mSyncBean.getFileName() + ".pcm");
                                FileUtils.deleteFile(PlusConstant.mOpusAudioPath + mSyncBean.getFileName() + ".opus");

                                AudioFileFunc.AUDIO_NAME = mSyncBean.getFileName();
                                AudioFileFunc.MCU_NAME = mSyncBean.getMcuName();
                                sendBtMsg("APP&U", waitName);
                                break;
                            }
                            syncMap.remove(syncPosition);
                        }
                    }

                    break;
                // After a decode the row's flag is cleared, a queued download is started behind a
                // loading dialog, and the rows are checked on disk so that the new WAV is picked
                // up. Disconnected, the list is reloaded instead.
                case 105:
                    if (PlusConstant.isConnection) {
                        if (syncBeanList != null && syncBeanList.size() > 0) {
                            int dItem = (int) msg.obj;
                            SyncBean bean = syncBeanList.get(dItem);
                            Logger.error(TAG, "handleMessage:同步解码完成" + bean.getFileName());
                            bean.setDecode(false);
                            syncBeanList.set(dItem, bean);

                            if (syncMap.size() > 0) {
                                showLoading(getString(R.string.init_syncing_file));
                                mHandler.sendEmptyMessage(104);
                            }

                            new updateSyncTask(syncBeanList).execute();
                        }
                    } else {
                        refreshSync();
                    }
                    break;
            }
        }
    };

    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // SYNC_REFRESH checks the rows again only when connected, STOP_SYNC stops the
            // transfer, BT_DISCONN reloads the list, and WRITE_FILE_END is received without
            // action.
            String msg = intent.getAction();
            Logger.info(TAG, "onReceive: 上传广播" + msg);
            if (msg.equals("com.caltadex.philips.vtr5103.SYNC_REFRESH")) {
                if (PlusConstant.isConnection) {
                    new updateSyncTask(syncBeanList).execute();
                }
            } else if (msg.equals("com.caltadex.philips.vtr5103.STOP_SYNC")) {
                stopSync();
            } else if (msg.equals("com.caltadex.philips.vtr5103.WRITE_FILE_END")) {

            } else if (msg.equals("com.caltadex.philips.vtr5103.BT_DISCONN")) {
                refreshSync();
            }
        }
    }


    /**
     * Resumes a paused download with APP&C. The offset sent is the opus file's real length, which
     * replaces point when they differ, padded to nine digits, e.g. 30000 becomes
     * mcuName&000030000. The C reply then continues as U does.
     */
    private void contSync(String mcuName, long point) {
        File newFile = new File(AudioFileFunc.getOpusFilePath());
        Logger.error(TAG, "stopSync: 断点上传" + point + "==" + newFile.length());
        if (point != newFile.length()) {
            point = newFile.length();
        }
        Logger.error(TAG, "contSync: 断点开始" + String.format("%09d", point));
        showLoading(getString(R.string.init_syncing_file));
        sendBtMsg("APP&C", mcuName + "&" + String.format("%09d", point));
    }

    /**
     * Shows a loading dialog with the 5-second timeout and sends APP&SHUT; the SHUT reply saves
     * the breakpoint.
     */
    private void stopSync() {
        Logger.error(TAG, "stopSync: 停止上传");
        showLoading(getString(R.string.stop_syncing_file));
        sendBtMsg("APP&SHUT");
    }

    /**
     * Leaving the page closes search, edit mode and the bottom dialog.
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
     * Marks the fragment destroyed before unbinding, frees the slot and queue, stops the progress
     * poll and unregisters from EventBus and the receiver. Other pending messages stay queued but
     * are ignored through isDestroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.isDestroy = true;
        unbinder.unbind();
        syncPosition = -1;
        syncMap.clear();
        mHandler.removeMessages(99);
        EventBus.getDefault().unregister(this);
        getActivity().unregisterReceiver(mReceiver);
    }
}
