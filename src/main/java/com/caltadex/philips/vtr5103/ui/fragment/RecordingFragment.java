/*
 * Drives the recording screen, which turns taps on its buttons into command events and redraws
 * itself from the status messages the connected device sends back. Clicks reach onViewClicked,
 * which checks the shared PlusConstant flags (connected, syncing, recording, paused) and posts
 * start, resume, pause or stop commands through Event.sendMsg. EventBus delivers connection
 * changes to updateBtStatus and device replies to recordStatus on the main thread. Both hand the
 * display work to mHandler, whose messages run the seconds counter, the rotating ring and the
 * start button's look. The handler also writes the isRecord and isPause flags that the click logic
 * reads.
 */
package com.caltadex.philips.vtr5103.ui.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.bean.Event;
import com.caltadex.philips.vtr5103.ui.ScanBleBtActivity;
import com.caltadex.philips.vtr5103.ui.SettingActivity;
import com.caltadex.philips.vtr5103.utils.FileUtils;
import com.caltadex.philips.vtr5103.utils.Logger;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;
import com.caltadex.philips.vtr5103.utils.Tool;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 录音界面
 */
public class RecordingFragment extends Fragment {

    TextView settingTv;
    TextView deviceTv;
    TextView deviceStatus;
    ImageView recordingRing;
    TextView timeTv;
    LinearLayout layoutRecording;
    ImageView imgRecordStart;
    TextView recordLeft;
    ImageView imgRecordStop;
    TextView recordRight;
    TextView test;
    ImageView btElectric;
    RelativeLayout statusLayout;
    Unbinder unbinder;
    private final String TAG = "RecordingFragment";
    /**
     * Set in onDestroy so that handler messages still queued after the views are unbound do
     * nothing.
     */
    private boolean isDestroy;//界面销毁标志位
    private long mTime = 0;//最近一次点击录音按钮的时间
    /**
     * Elapsed recording seconds shown in timeTv; message 0 adds one per tick, and messages 1 and 2
     * reset it to 0.
     */
    private int time = 0;//本机计时本地时间(秒)

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ButterKnife bind must run before initRing, because the animator targets
        // recordingRing, which the binding fills in.
        View view = inflater.inflate(R.layout.activity_record_fragment, null);
        unbinder = ButterKnife.bind(this, view);
        // Matched by the unregister in onDestroy; the two @Subscribe methods receive events only
        // between these two calls.
        EventBus.getDefault().register(this);
        initRing();
        isDestroy = false;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Spins recordingRing while recording; handler message 1 starts it, message 3 pauses or
     * resumes it, and message 2 ends it.
     */
    private ObjectAnimator mCircleAnimator;

    /**
     * 初始化圆环动画
     */
    private void initRing() {
        // One full turn of 0 to 360 degrees takes 5000 ms at constant speed and restarts
        // endlessly, so the ring turns at 72 degrees per second.
        mCircleAnimator = ObjectAnimator.ofFloat(recordingRing, "rotation", 0f, 360f);
        mCircleAnimator.setDuration(5000);
        mCircleAnimator.setInterpolator(new LinearInterpolator());
        mCircleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mCircleAnimator.setRepeatMode(ValueAnimator.RESTART);
    }

    /**
     * 控制按钮
     *
     * @param view
     */
    public void onViewClicked(View view) {
        // Each record button only sends a command and does not change the display; the UI changes
        // once the device's reply comes back through recordStatus.
        switch (view.getId()) {
            case R.id.setting_tv:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            case R.id.device_tv:
                startActivity(new Intent(getActivity(), ScanBleBtActivity.class));
                break;
            case R.id.img_record_start:
                // Checks run in order: not connected, then cloud sync in progress, then low
                // storage; any of them blocks the command and shows a toast.
                if (!PlusConstant.isConnection) {
                    Tool.showToast(getActivity(), getString(R.string.tv_not_connected));
                } else {
                    //云同步提示。
                    if (PlusConstant.isSync) {
                        Tool.showToast(getActivity(), getString(R.string.syncing_file));
                        return;
                    }
                    if (Tool.isSDCardFull()) {
                        Log.e(TAG, "onViewClicked: 剩余空间不足300M");
                        Tool.showToast(getActivity(), getString(R.string.sd_card_full));
                    } else {
                        // The same button starts, resumes or pauses: if not recording and paused
                        // it sends RESU, if not recording and not paused it sends STA, and while
                        // recording it sends PAU.
                        if (!PlusConstant.isRecord) {
                            if (PlusConstant.isPause) {
                                //继续
                                mTime = System.currentTimeMillis();
                                Event.sendMsg(new Event.RecordEvent("APP&RESU"));
                            } else {
                                //开始录音
                                mTime = System.currentTimeMillis();
                                Event.sendMsg(new Event.RecordEvent("APP&STA"));
                            }

                        } else {  //录音状态
                            //暂停录音
                            mTime = System.currentTimeMillis();
                            Event.sendMsg(new Event.RecordEvent("APP&PAU"));
                        }
                    }
                }
                break;
            case R.id.img_record_stop:
                if (!PlusConstant.isConnection) {
                    Tool.showToast(getActivity(), getString(R.string.tv_not_connected));
                } else {
                    // Stop is sent only when a session exists (recording or paused); tapping it
                    // while idle does nothing.
                    if (PlusConstant.isRecord || PlusConstant.isPause) {
                        //结束录音
                        Event.sendMsg(new Event.RecordEvent("APP&STO"));
                    }
                }
                break;
            default:
        }
    }

    /**
     * 更新蓝牙状态
     *
     * @param connect EventBus传递是否连接到蓝牙设备到消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventConnectBt connect) {
        // Status codes carried by Event.EventConnectBt; code 1 (connecting) is only logged, and
        // unknown codes fall to default and are ignored.
        final int BLE_CONNECTING = 1;
        final int BLE_DISCONNECT = 2;
        final int BLE_CONNECT_FAIL = 3;
        final int BLE_CONNECT_SUCCESSFUL = 4;
        switch (connect.status) {
            case BLE_CONNECTING://正在连接
                Logger.error(TAG, "updateBtStatus: 蓝牙连接中");
                break;
            case BLE_CONNECT_SUCCESSFUL://连接成功
                Logger.error(TAG, "updateBtStatus:ble连接成功");
                PlusConstant.isConnection = true;
                deviceStatus.setVisibility(View.VISIBLE);
                deviceStatus.setText(getString(R.string.device_conn2));
                statusLayout.setVisibility(View.GONE);
                Tool.showToast(getActivity(), getString(R.string.device_conn_success));
                break;
            case BLE_DISCONNECT://设备断开连接
                Logger.error(TAG, "updateBtStatus: 设备断开");
                // Posts SendBtMsg(0) first and then deliberately falls through into the
                // connect-fail branch, so a disconnect also clears every flag and resets the
                // screen.
                EventBus.getDefault().post(new Event.SendBtMsg(0));
                // 继续执行断开处理
            case BLE_CONNECT_FAIL://连接失败
                Logger.error(TAG, "updateBtStatus: BLE连接失败或断开");
                PlusConstant.isConnection = false;
                PlusConstant.isRecord = false;
                PlusConstant.isPause = false;
                statusLayout.setVisibility(View.VISIBLE);
                btElectric.setVisibility(View.GONE);
                deviceStatus.setVisibility(View.GONE);
                deviceStatus.setText(getString(R.string.device_dis_conn2));
                Tool.showToast(getActivity(), getString(R.string.device_dis_conn));
                // Message 2 stops the timer and ring and resets the start button, since no session
                // can go on without a connection.
                mHandler.sendEmptyMessage(2);
                break;
            default:
                break;
        }
    }

    //处理设备返回的录音状态消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recordStatus(Event.EventSendMsg entity) {
        // Only events of type 1 are handled here; a message without '&' is logged and dropped.
        if (entity.type != 1) {
            return;
        }
        if (!entity.msg.contains("&")) {
            Logger.info(TAG, "updateBtStatus: 错误指令" + entity.msg);
            return;
        }
        // For example "X&STA" splits into ["X","STA"] and switches on "STA"; three-part messages
        // such as "X&AUTO&STA" or "X&BAT&5" read their value from split[2].
        String[] split = entity.msg.split("&");
        switch (split[1]) {
            // AUTO marks the device's automatic split: AUTO&STO closes the current session's
            // display and AUTO&STA starts a fresh one with the counter back at 0.
            case "AUTO"://自动分隔
                if (split[2].equals("STA")) {
                    Logger.error(TAG, "updateBtStatus: 一小时重新开始录音");
                    PlusConstant.isRecord = true;
                    PlusConstant.isPause = false;
                    mHandler.sendEmptyMessageDelayed(1, 500);
                } else if (split[2].equals("STO")) {
                    Logger.error(TAG, "updateBtStatus: 一小时结束录音");
                    mHandler.removeMessages(1);//删除计时器
                    mHandler.sendEmptyMessage(2);
                }
                break;
            case "STE"://状态 暂停,录音，未录音
                String status = split[2];
                // Status "0" means idle. The time sync command APP&T is sent only while
                // SharedPreferencesUtils.getSyncTime() returns false. States "1" and any other
                // value are only logged.
                if (status.equals("0")) {//未录音 未录音校准时间
                    Logger.error(TAG, "recordStatus: 未录音");
                    //getSyncTime 为 false 时发送同步时间
                    if (!SharedPreferencesUtils.getSyncTime()) {
                        Event.sendMsg(new Event.RecordEvent("APP&T", Tool.getSyncTimeMillis()));
                    }
                } else if (status.equals("1")) {//录音中
                    Logger.error(TAG, "recordStatus: 正在录音");
                } else {//暂停中
                    Logger.error(TAG, "recordStatus: 暂停录音");
                }
                break;
            case "STA"://开始录音
                Logger.error(TAG, "updateBtStatus: 开始录音");
                PlusConstant.isRecord = true;
                PlusConstant.isPause = false;
                // The 500 ms delay before message 1 means the counter starts half a second after
                // the reply, and message 1 then schedules the first tick 1000 ms later.
                mHandler.sendEmptyMessageDelayed(1, 500);
                break;
            case "PAU"://暂停录音
                mHandler.removeMessages(1);//删除计时器
                // Message 3 toggles on isPause. Here it is normally false, so it pauses; the
                // removeMessages(1) also cancels a start that has not run yet.
                mHandler.sendEmptyMessage(3);
                Logger.error(TAG, "updateBtStatus: 暂停录音");
                break;
            case "RESU"://继续录音
                // RESU reuses the same toggle as PAU; with isPause true, message 3 restarts the
                // ticks and the ring.
                mHandler.sendEmptyMessage(3);
                Logger.error(TAG, "updateBtStatus: 继续录音");
                break;
            case "STO"://结束录音
                Logger.error(TAG, "updateBtStatus: 结束录音");
                mHandler.removeMessages(1);//删除计时器
                mHandler.sendEmptyMessage(2);
                break;
            case "REC"://设备存储错误
                // Only the exact three-part form REC&ERR resets the screen and shows the longer
                // storage error toast.
                if (split.length == 3 && split[2].equals("ERR")) {
                    mHandler.sendEmptyMessage(2);//停止录音
                    Tool.showLengthToast(getActivity(), getString(R.string.record_error));
                }
                break;
            case "BAT"://剩余电量
                Logger.error(TAG, "recordStatus: 剩余电量" + split[2]);
                getBtElectric(split[2]);
                break;
        }
    }

    /**
     * Message codes: 0 is one counter tick, 1 starts a session, 2 ends it, and 3 toggles pause and
     * resume. Runs on the main thread, so it can touch views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Guards against messages posted before onDestroy, whose views unbind has already set
            // to null.
            if (isDestroy) {
                return;
            }
            switch (msg.what) {
                case 0://计时
                    // Each tick adds one second and formats it as milliseconds, so after 65 ticks
                    // toTime receives 65000. Clearing pending 0 messages before rescheduling keeps
                    // only one tick chain alive, so the counter never runs at double speed.
                    time++;
                    timeTv.setText(FileUtils.toTime(time * 1000));
                    mHandler.removeMessages(10);
                    mHandler.removeMessages(0);
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                    break;
                case 1://开始录音
                    // A new session always counts from zero; resuming after a pause goes through
                    // message 3 instead, which keeps time.
                    time = 0;
                    PlusConstant.isRecord = true;
                    PlusConstant.isPause = false;
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                    recordLeft.setText(getString(R.string.tv_pause_record));
                    imgRecordStart.setBackground(getResources().getDrawable(R.drawable.select_record));
                    if (!mCircleAnimator.isRunning()) {
                        mCircleAnimator.start();
                    }
                    break;
                case 2://结束录音
                    time = 0;
                    mHandler.removeMessages(0);//移除计时任务
                    timeTv.setText("00:00:00");
                    recordLeft.setText(getString(R.string.tv_start_record));
                    imgRecordStart.setBackground(getResources().getDrawable(R.drawable.select_record_start));
                    // end() is also called for a paused ring, so the next start begins from a
                    // fresh animation instead of resuming the old one.
                    if (mCircleAnimator.isRunning() || mCircleAnimator.isPaused()) {
                        mCircleAnimator.end();
                    }
                    PlusConstant.isRecord = false;
                    PlusConstant.isPause = false;
                    break;
                case 3://暂停或继续录音
                    // With isPause false it enters pause: it stops ticks, shows the pause icon and
                    // "continue" label, and freezes the ring where it is.
                    if (!PlusConstant.isPause) {
                        PlusConstant.isRecord = false;
                        PlusConstant.isPause = true;
                        mHandler.removeMessages(0);
                        imgRecordStart.setBackground(getResources().getDrawable(R.drawable.select_record_pause));
                        recordLeft.setText(getString(R.string.tv_continue_record));
                        if (mCircleAnimator.isRunning()) {
                            mCircleAnimator.pause();
                        }
                    } else {
                        //继续录音
                        PlusConstant.isRecord = true;
                        PlusConstant.isPause = false;
                        mHandler.sendEmptyMessageDelayed(0, 1000);
                        recordLeft.setText(getString(R.string.tv_pause_record));
                        imgRecordStart.setBackground(getResources().getDrawable(R.drawable.select_record));
                        // A paused ring resumes from its current angle; one that is not running at
                        // all, for example after end(), is started again.
                        if (mCircleAnimator.isPaused()) {
                            mCircleAnimator.resume();
                        } else if (!mCircleAnimator.isRunning()) {
                            mCircleAnimator.start();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * @param electric 设备剩余电量等级
     */
    private void getBtElectric(String electric) {
        btElectric.setVisibility(View.VISIBLE);
        // A level outside "0" to "10" matches no case, so the icon stays visible with its previous
        // image.
        switch (electric) {
            case "0":
            case "1":
                btElectric.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_beterry_1));
                break;
            case "2":
                btElectric.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_beterry_2));
                break;
            case "3":
                btElectric.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_beterry_3));
                break;
            case "4":
                btElectric.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_beterry_4));
                break;
            case "5":
                btElectric.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_beterry_5));
                break;
            case "6":
                btElectric.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_beterry_6));
                break;
            case "7":
                btElectric.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_beterry_7));
                break;
            case "8":
                btElectric.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_beterry_8));
                break;
            case "9":
            case "10":
                btElectric.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_beterry_9));
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.error(TAG, "onDestroy: 销毁录音界面");
        // The flag is set before the views are released, so late handler messages return early
        // instead of touching null views.
        isDestroy = true;
        mCircleAnimator.cancel();
        unbinder.unbind();
        EventBus.getDefault().unregister(this);
    }
}
