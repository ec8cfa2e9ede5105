/*
 * Runs the settings screen for a connected recorder. Stored setting indexes from
 * SharedPreferencesUtils fill the labels at start, and the device's current settings and storage
 * space are then requested. A tap sends an Event.RecordEvent over EventBus, shows a loading dialog
 * and arms a 3-second timeout; the device's "&"-separated reply arrives in recordStatus on the
 * main thread, which cancels the timeout, saves the index and updates the label. The PlusConstant
 * flags isConnection, isRecord, isPause, isSync and isSpeech decide which actions run. The fields
 * lItem and sItem carry the chosen value from a tap to its reply.
 */
package com.caltadex.philips.vtr5103.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.bean.Event;
import com.caltadex.philips.vtr5103.utils.Logger;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;
import com.caltadex.philips.vtr5103.utils.Tool;
import com.caltadex.philips.vtr5103.view.ActionSheetDialog;
import com.caltadex.philips.vtr5103.view.LoadingDialog;
import com.caltadex.philips.vtr5103.view.MessageShowDialog;
import com.caltadex.philips.vtr5103.view.SheetDialog;
import com.tencent.bugly.beta.Beta;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends BaseActivity {

    @BindView(R.id.layout_switch)
    LinearLayout layoutSwitch;
    @BindView(R.id.lighttime)
    TextView lightTime;
    @BindView(R.id.recordtype)
    TextView recordType;
    @BindView(R.id.play_type)
    TextView playType;
    @BindView(R.id.version_name)
    TextView versionName;

    String TAG = "SettingActivity";
    @BindView(R.id.layout_record_quality)
    RelativeLayout layoutRecordQuality;
    @BindView(R.id.recordquality)
    TextView recordQuality;
    @BindView(R.id.layout_record_type)
    RelativeLayout layoutRecordType;
    @BindView(R.id.layout_play)
    RelativeLayout layoutPlay;
    @BindView(R.id.layout_back_light)
    RelativeLayout layoutBackLight;
    @BindView(R.id.layout_time)
    RelativeLayout layoutTime;
    @BindView(R.id.layout_about)
    RelativeLayout layoutAbout;
    @BindView(R.id.device_size)
    TextView deviceSize;
    @BindView(R.id.layout_app_guide)
    RelativeLayout layoutAppGuide;
    @BindView(R.id.layout_app_update)
    RelativeLayout layoutAppUpdate;
    @BindView(R.id.dis_devices)
    Button disDevices;
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.layout_light)
    RelativeLayout layoutLight;
    @BindView(R.id.img_on)
    ImageView imgOn;
    @BindView(R.id.img_off)
    ImageView imgOff;

    private LoadingDialog loadingDialog;
    private MessageShowDialog messageShowDialog;
    private SheetDialog sheetDialog;
    /**
     * Label arrays loaded from resources. Saved indexes, sheet choices and reply numbers are all
     * used directly as positions in them, so each such value must be below the array's length.
     */
    private String[] qTypeArray;
    private String[] rTypeArray;
    private String[] lTypeArray;
    private String[] pTypeArray;
    /**
     * Backlight index picked in the sheet, kept until the LIGHT reply arrives and then shown and
     * saved. It stays 0 if no choice was made in this activity.
     */
    private int lItem = 0;
    /**
     * Requested switch state, 0 or 1, set on tap and applied by the LED reply handler. The switch
     * images therefore change only once the device answers.
     */
    private int sItem = 0;
    /**
     * Current switch state as last applied by switchTurn; a tap on layout_switch sends its
     * opposite.
     */
    private boolean isSwitch = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ButterKnife.bind(this);
        //注册eventbus
        EventBus.getDefault().register(this);
        // Dialogs and label arrays must exist before any reply is handled, so this runs before the
        // requests below are sent.
        initData();
        //连接状态下，获取设备设置和容量
        if (PlusConstant.isConnection) {
            // Runs on a worker thread so the 300 ms pause between the settings request and the
            // space request does not block the UI. These two requests show no loading dialog and
            // arm no timeout.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //获取设置
                    Event.sendMsg(new Event.RecordEvent("APP&SET"));

                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    //获取内存大小
                    Event.sendMsg(new Event.RecordEvent("APP&SPACE"));
                }
            }).start();
        }
    }

    /**
     * Does nothing when disconnected, so the user gets no dialog and no message then. Otherwise
     * the loading dialog opens before the command is posted, so a fast reply can close it.
     */
    private void sendBtMsg(String cmd, String mode) {
        if (PlusConstant.isConnection) {
            loadingDialog.showLoading(getString(R.string.loading_send));
            // 超时未收到回复
            mHandler.sendEmptyMessageDelayed(0, 3000);
            EventBus.getDefault().post(new Event.RecordEvent(cmd, mode));
        }
    }

    /**
     * Created while the activity is built on the main thread, so handleMessage runs there. Message
     * 0 is the reply timeout, and message 2 is the delayed disconnect queued by disDevice.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    loadingDialog.dismiss();
                    Tool.showToast(SettingActivity.this, getString(R.string.send_error));
                    break;
                case 1:
                    loadingDialog.dismiss();
                    Tool.showToast(SettingActivity.this, getString(R.string.loading));
                    break;
                case 2:
                    loadingDialog.dismiss();
                    // Connection is checked again because the link may have dropped during the 500
                    // ms delay. The stored device address is cleared and SendBtMsg(0) is posted,
                    // the same steps as a direct disconnect.
                    if (PlusConstant.isConnection) {
                        SharedPreferencesUtils.setBleMac("");
                        EventBus.getDefault().post(new Event.SendBtMsg(0));
                    }
                    break;
            }
        }
    };

    private void initData() {
        loadingDialog = new LoadingDialog(SettingActivity.this);
        sheetDialog = new SheetDialog(SettingActivity.this);
        messageShowDialog = new MessageShowDialog(SettingActivity.this);

        // Each saved index picks its label. For example, a saved record quality of 1 shows
        // qTypeArray[1].
        qTypeArray = getResources().getStringArray(R.array.record_quality);
        int recordQualityType = SharedPreferencesUtils.getRecordQuality();
        recordQuality.setText(qTypeArray[recordQualityType]);


        rTypeArray = getResources().getStringArray(R.array.record_type);
        int recordTypes = SharedPreferencesUtils.getRecordType();
        recordType.setText(rTypeArray[recordTypes]);

        lTypeArray = getResources().getStringArray(R.array.light_type);
        int minuteType = SharedPreferencesUtils.getMinuteItem();
        lightTime.setText(lTypeArray[minuteType]);

        pTypeArray = getResources().getStringArray(R.array.play_type);
        int playTypes = SharedPreferencesUtils.getPlayType();
        playType.setText(pTypeArray[playTypes]);

        // switchTurn also writes the value it is given back to the preferences, so only the stored
        // value is shown here.
        switchTurn(SharedPreferencesUtils.getShutdown());

        versionName.setText(Tool.getVersionName(SettingActivity.this));
    }

    /**
     * Records the state in isSwitch, saves it, and shows exactly one of the two images. True shows
     * imgOn and hides imgOff; false does the reverse.
     */
    private void switchTurn(boolean isShutdown) {
        isSwitch = isShutdown;
        if (isShutdown) {
            SharedPreferencesUtils.saveShutdown(true);
            imgOn.setVisibility(View.VISIBLE);
            imgOff.setVisibility(View.GONE);
        } else {
            SharedPreferencesUtils.saveShutdown(false);
            imgOn.setVisibility(View.GONE);
            imgOff.setVisibility(View.VISIBLE);
        }
    }

    @OnClick({R.id.img_back,R.id.layout_record_quality, R.id.layout_record_type, R.id.layout_play, R.id.layout_back_light,
            R.id.layout_switch, R.id.layout_time, R.id.layout_about,  R.id.layout_app_guide, R.id.layout_app_update, R.id.dis_devices})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.layout_app_guide:
                startActivity(new Intent(SettingActivity.this, GuideActivity.class));
                break;

            case R.id.layout_app_update:
                // Asks the Bugly Beta SDK to check for an app upgrade.
                Beta.checkUpgrade();
                break;
            case R.id.layout_record_quality:
                // Quality and scenario cannot be changed while recording or paused; the handler
                // returns early with a toast.
                if (PlusConstant.isRecord || PlusConstant.isPause) {
                    Tool.showToast(SettingActivity.this, getString(R.string.record_no_operate));
                    return;
                }
                // The sheet's which value starts at 1 and follows the shown order. For example,
                // which 1 is qTypeArray[0] and sends APP&LOW, and the LOW reply saves index 0.
                sheetDialog.show(getString(R.string.dialog_set_record_quality), new String[]{qTypeArray[0], qTypeArray[1], qTypeArray[2]}, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onSheetItemClick(int which) {
                        switch (which) {
                            case 1:
                                sendBtMsg("APP&LOW", "");
                                break;
                            case 2:
                                sendBtMsg("APP&MID", "");
                                break;
                            case 3:
                                sendBtMsg("APP&HIGH", "");
                                break;
                        }
                    }
                });
                break;
            case R.id.layout_record_type:
                if (PlusConstant.isRecord || PlusConstant.isPause) {
                    Tool.showToast(SettingActivity.this, getString(R.string.record_no_operate));
                    return;
                }
                // Items are shown in the order 3, 0, 2, 4 of rTypeArray, and index 1 is not
                // offered. For example, which 1 shows rTypeArray[3] and sends APP&MEET, and the
                // MEET reply saves index 3.
                sheetDialog.show(getString(R.string.dialog_set_record_scenario), new String[]{rTypeArray[3], rTypeArray[0], rTypeArray[2], rTypeArray[4]}, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onSheetItemClick(int which) {
                        switch (which) {
                            case 1:
                                sendBtMsg("APP&MEET", "");
                                break;
                            case 2:
                                sendBtMsg("APP&VIEW", "");
                                break;
                            case 3:
                                sendBtMsg("APP&DIA", "");
                                break;
                            case 4:
                                sendBtMsg("APP&TEAC", "");
                                break;
                        }
                    }
                });
                break;
            case R.id.layout_play:
                // Shown in array order, and each command's reply maps back to the same index: SHUF
                // 0, DIR 1, LOOP 2, SING 3.
                sheetDialog.show(getString(R.string.dialog_set_play_type), new String[]{pTypeArray[0], pTypeArray[1],
                        pTypeArray[2], pTypeArray[3]}, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onSheetItemClick(int which) {
                        switch (which) {
                            case 1:
                                sendBtMsg("APP&SHUF", "");
                                break;
                            case 2:
                                sendBtMsg("APP&DIR", "");
                                break;
                            case 3:
                                sendBtMsg("APP&LOOP", "");
                                break;
                            case 4:
                                sendBtMsg("APP&SING", "");
                                break;
                        }
                    }
                });
                break;
            case R.id.layout_back_light:
                // Shown in the order 1, 2, 3, 0. Each choice sends its minute value as the
                // parameter and stores the matching array index in lItem. For example, which 4
                // sends "0" and sets lItem to 0.
                sheetDialog.show(getString(R.string.dialog_set_backlight), new String[]{lTypeArray[1], lTypeArray[2],
                        lTypeArray[3], lTypeArray[0]}, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onSheetItemClick(int which) {
                        switch (which) {
                            case 1:
                                lItem = 1;
                                sendBtMsg("APP&LIGHT", "15");
                                break;
                            case 2:
                                lItem = 2;
                                sendBtMsg("APP&LIGHT", "30");
                                break;
                            case 3:
                                lItem = 3;
                                sendBtMsg("APP&LIGHT", "60");
                                break;
                            case 4:
                                lItem = 0;
                                sendBtMsg("APP&LIGHT", "0");
                                break;
                        }
                    }
                });
                break;
            case R.id.layout_switch:
                // Sends the opposite of the current state: when on, sItem is 0 and APP&LED is sent
                // with "0".
                if (isSwitch) {
                    sItem = 0;
                } else {
                    sItem = 1;
                }
                sendBtMsg("APP&LED", sItem + "");
                break;
            case R.id.layout_time:
                // The device answers "T&OK" when it has accepted the time; other answers leave the
                // timeout to fire.
                sendBtMsg("APP&T", Tool.getSyncTimeMillis());
                break;
            case R.id.layout_about:
                startActivity(new Intent(SettingActivity.this, AboutActivity.class));
                break;
            case R.id.dis_devices:
                // If recording or syncing, the disconnect waits for the user to confirm in a
                // dialog. Otherwise it happens at once, with no command sent to the device first.
                if (PlusConstant.isConnection) {
                    if (PlusConstant.isRecord) {
                        disDevice(getString(R.string.dis_device_record_info));
                        return;
                    } else if (PlusConstant.isSync) {
                        disDevice(getString(R.string.dis_device_sync_info));
                        return;
                    }
                    EventBus.getDefault().post(new Event.SendBtMsg(0));
                    SharedPreferencesUtils.setBleMac("");
                } else {
                    Tool.showToast(SettingActivity.this, getString(R.string.tv_not_connected));
                    return;
                }
                break;
        }
    }

    /**
     * 断开设备相关提示
     */
    private void disDevice(String info) {
        // On confirm the flags are read again, because recording or syncing may have ended while
        // the dialog was open. The stop or shut command is sent, and the disconnect is then queued
        // 500 ms later whether or not the device replies.
        messageShowDialog.showDialog(info, new MessageShowDialog.ClickCallBack() {
            @Override
            public void doSure() {
                if (PlusConstant.isRecord || PlusConstant.isPause || PlusConstant.isSpeech) {
                    //停止录音或播放
                    sendBtMsg("APP&STO", "");
                } else if (PlusConstant.isSync) {
                    sendBtMsg("APP&SHUT", "");
                }
                mHandler.sendEmptyMessageDelayed(2,500);
            }

            @Override
            public void doCancel() {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a queued disconnect so it cannot run after the screen closes.
        mHandler.removeMessages(2);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (messageShowDialog != null && messageShowDialog.isShow()) {
            messageShowDialog.dismiss();
        }
        if (sheetDialog != null) {
            sheetDialog.dismiss();
        }
        // Matches the register call in onCreate, so this activity stops receiving events after it
        // is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /*----------------------------------------数据接收------------------------------------------------*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recordStatus(Event.EventSendMsg eventSendMsg) {
        // Only type 1 messages are device replies handled here; any other type is ignored.
        if (eventSendMsg.type == 1) {
            if (!eventSendMsg.msg.contains("&")) {
                Logger.error(TAG, "updateBtStatus: " + "错误指令" + eventSendMsg.msg);
                return;
            }
            // The second field is the reply keyword. For example, "X&SET&1&2&3&0&1" splits into 7
            // parts with split[1] equal to "SET".
            String[] split = eventSendMsg.msg.split("&");
            switch (split[1]) {
                //设备断电
                case "SHUT":
                    loadingDialog.dismissDialog();
                    mHandler.removeMessages(0);
                    break;
                //设备停止
                case "STO":
                    loadingDialog.dismissDialog();
                    mHandler.removeMessages(0);
                    break;
                //获取设置，同时状态更新
                case "SET":
                    // The fields map as follows: [2] switch (0 means off), [3] backlight index,
                    // [4] record type, [5] play mode, [6] quality. In the example above this gives
                    // switch on, lTypeArray[2], rTypeArray[3], pTypeArray[0] and qTypeArray[1].
                    // Only the switch state is saved; the other four are just displayed.
                    if (split.length == 7) {
                        mHandler.removeMessages(1);
                        loadingDialog.dismiss();
                        switchTurn(Integer.valueOf(split[2]) == 0 ? false : true);
                        int quality = Integer.valueOf(split[6]);
                        int type = Integer.valueOf(split[4]);
                        int minute = Integer.valueOf(split[3]);
                        int play = Integer.valueOf(split[5]);
                        recordQuality.setText(qTypeArray[quality]);
                        recordType.setText(rTypeArray[type]);
                        lightTime.setText(lTypeArray[minute]);
                        playType.setText(pTypeArray[play]);
                    }
                    break;
                // Each single-setting reply maps its keyword to an array index. setRecordSetting
                // then saves it, shows a toast and cancels the timeout, even if this screen sent
                // no command.
                case "LOW":
                    //普通
                    setRecordSetting(recordQuality, qTypeArray, 0);
                    break;
                case "MID":
                    //标准
                    setRecordSetting(recordQuality, qTypeArray, 1);
                    break;
                case "HIGH":
                    //专业
                    setRecordSetting(recordQuality, qTypeArray, 2);
                    break;
                case "VIEW":
                    //访谈
                    setRecordSetting(recordType, rTypeArray, 0);
                    break;
                case "NOS":
                    //无
                    setRecordSetting(recordType, rTypeArray, 1);
                    break;
                case "DIA":
                    //对话
                    setRecordSetting(recordType, rTypeArray, 2);
                    break;
                case "MEET":
                    //会议
                    setRecordSetting(recordType, rTypeArray, 3);
                    break;
                case "TEAC":
                    //教师
                    setRecordSetting(recordType, rTypeArray, 4);
                    break;
                case "DIR":
                    //播放列表
                    setRecordSetting(playType, pTypeArray, 1);
                    break;
                case "SHUF":
                    //随即
                    setRecordSetting(playType, pTypeArray, 0);
                    break;
                case "LOOP":
                    //全部循环
                    setRecordSetting(playType, pTypeArray, 2);
                    break;
                case "SING":
                    //单曲循环
                    setRecordSetting(playType, pTypeArray, 3);
                    break;
                // The reply is not read for a value; the index chosen in the sheet, held in lItem,
                // is used instead.
                case "LIGHT":
                    //背光
                    setRecordSetting(lightTime, lTypeArray, lItem);
                    break;
                //开关机
                case "LED":
                    mHandler.removeMessages(0);
                    loadingDialog.dismiss();
                    //更新状态，并存储值
                    switchTurn(sItem == 0 ? false : true);
                    Tool.showToast(this, getString(R.string.setting_success));
                    break;
                case "T":
                    if (split[2].equals("OK")) {
                        mHandler.removeMessages(0);
                        loadingDialog.dismiss();
                        Tool.showToast(this, getString(R.string.setting_success));
                    }
                    break;
                case "SPA":
                    // Shows the two numbers with an "M" suffix. For example, "X&SPA&120&4096"
                    // shows "120M/4096M". Integer.parseInt throws if either field is not a whole
                    // number.
                    if (split.length == 4) {
                        deviceSize.setText(Integer.parseInt(split[2]) + "M" + "/" + Integer.parseInt(split[3]) + "M");
                    }
                    break;
            }
        }
    }

    /**
     * Picks the preference to save by comparing the view object itself; any view that is not one
     * of the first three is saved as play type. It then shows a toast, cancels the timeout, closes
     * the dialog and sets the label.
     */
    private void setRecordSetting(TextView textView, String[] str, int type) {
        if (textView == recordQuality) {
            //录音质量
            SharedPreferencesUtils.saveRecordQuality(type);
        } else if (textView == recordType) {
            //录音模式
            Log.e(TAG, "setRecordSetting: 录音模式" + type);
            SharedPreferencesUtils.saveRecordType(type);
        } else if (textView == lightTime) {
            //背光时间
            SharedPreferencesUtils.saveMinuteItem(type);
        } else {
            //播放模式
            Log.e(TAG, "setRecordSetting: 播放模式" + type);
            SharedPreferencesUtils.savePlayType(type);
        }
        Tool.showToast(SettingActivity.this, getString(R.string.setting_success));
        mHandler.removeMessages(0);
        loadingDialog.dismiss();
        // type must be a valid index into str; an index past the end throws
        // ArrayIndexOutOfBoundsException.
        textView.setText(str[type]);
    }
}
