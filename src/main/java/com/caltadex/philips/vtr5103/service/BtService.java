/*
 * Runs the Bluetooth Low Energy link to the recorder and turns its notifications into audio files
 * and commands. EventBus SendBtMsg events open a GATT connection, write a protocol command or
 * disconnect. After service discovery, notifications are enabled one characteristic at a time.
 * Each enable is chained from the previous descriptor-write callback, and the last one posts the
 * connected event and starts status and battery queries on mHandler. Notifications on notify carry
 * audio bytes, and the others carry ASCII commands that set the shared flags isStart, isDecode and
 * PlusConstant.isSyncPause. Those flags route audio to RecDecodeThread, to SyncDecodeThread or
 * straight into an opus file. Both threads cut the stream into 80-byte frames, decode them to PCM,
 * write a file and may feed speech recognition.
 */
package com.caltadex.philips.vtr5103.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.caltadex.philips.vtr5103.asr.AsrManager;
import com.caltadex.philips.vtr5103.bean.Event;
import com.caltadex.philips.vtr5103.ui.MainActivity;
import com.caltadex.philips.vtr5103.ui.fragment.RealTranFragment2;
import com.caltadex.philips.vtr5103.ui.fragment.Sync2Fragment;
import com.caltadex.philips.vtr5103.utils.Logger;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;
import com.caltadex.philips.vtr5103.utils.Tool;
import com.caltadex.philips.vtr5103.utils.audio.AudioFileFunc;
import com.caltadex.philips.vtr5103.utils.audio.AudioRecordFunc;
import com.caltadex.philips.vtr5103.utils.ble.AppProtocol;
import com.sogou.speech.opus.OpusUtil;
import com.surlen.opusdemo.opusjni.ShortByteUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BtService extends Service {
    private static String TAG = "BtService";
    /**
     * Service and characteristic UUIDs are matched by comparing their string forms in
     * serviceDiscovers and onCharacteristicChanged; notify carries audio, any other notifying
     * characteristic is parsed as a command, write is the target of sendBtMsg.
     */
    private UUID mUUIDService = UUID.fromString("001120a0-2233-4455-6677-889912345678");
    private UUID notify = UUID.fromString("001120a1-2233-4455-6677-889912345678");
    private UUID notify2 = UUID.fromString("001120a3-2233-4455-6677-889912345678");
    private UUID write = UUID.fromString("001120a2-2233-4455-6677-889912345678");
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mCharaWrite;
    /**
     * Both lists are rebuilt on every successful service discovery; mCharaNotificationList holds
     * the characteristics whose notifications must be enabled, in discovery order.
     */
    List<BluetoothGattService> serviceList;
    List<BluetoothGattCharacteristic> mCharaNotificationList;
    /**
     * Index of the next characteristic in mCharaNotificationList to enable; it equals the list
     * size once every enable has been requested.
     */
    private int mNotifyIndex = 0;
    /**
     * Read in SyncDecodeThread's outer loop on another thread, so clearing it ends that thread
     * once it next checks.
     */
    private volatile boolean isDecode = false;
    /**
     * When true at MCU&STO the stop is followed by APP&STA to start recording again; it is cleared
     * at that point and on APP&AGAIN&REC.
     */
    private boolean isRecStop = false;
    /**
     * Open only between a U or C command on high-version devices and the next close; audio chunks
     * are appended to it unchanged.
     */
    private FileOutputStream opusOutStream = null;
    /**
     * 接收数据的长度
     */
    private long dataLength = 0;
    /**
     * 记录录音启到结束采样的时间
     */
    private long time;
    /**
     * Live-recording bytes received since the last STA command; every chunk makes a new array,
     * which is then handed to recDecodeThread.
     */
    private byte[] mRecBytesReceived;
    /**
     * Sync bytes for the low-version path; SyncDecodeThread's constructor empties it, so building
     * a new thread drops anything buffered before.
     */
    private volatile byte[] mSyncBytesReceived;
    private RecDecodeThread recDecodeThread = null;
    private SyncDecodeThread syncDecodeThread = null;
    BluetoothReceiver mBluetoothReceiver;

    /**
     * 创建服务
     */
    @Override
    public void onCreate() {
        // Each registration made here is undone in onDestroy; registering twice would fail, so
        // this runs once per service instance.
        super.onCreate();
        Logger.error(TAG, "onCreate: 启动BLE蓝牙服务");
        EventBus.getDefault().register(this);
        IntentFilter intentFilter = new IntentFilter();
        mBluetoothReceiver = new BluetoothReceiver();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothReceiver, intentFilter);
    }

    /**
     * Watches ACL links and the phone's adapter state; only a drop of the device stored in
     * BT_DEVICE_MAC, or the adapter turning off while connected, resets the session.
     */
    class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String address = remoteDevice.getAddress();
                Logger.error(TAG, "onReceive: 已连接蓝牙" + remoteDevice.getName() + "\n" + address);
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String address = remoteDevice.getAddress();
                Logger.error(TAG, "onReceive: 已断开蓝牙" + remoteDevice.getName() + "\n" + address+"=="+PlusConstant.BT_DEVICE_MAC);
                // An empty stored MAC means no connection is in progress, so drops of other
                // devices are ignored.
                if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(PlusConstant.BT_DEVICE_MAC) && address.equals(PlusConstant.BT_DEVICE_MAC)) {
                    // Cancels the pending status query (0) and the battery query (1), which would
                    // otherwise keep rescheduling itself.
                    mHandler.removeMessages(0);
                    mHandler.removeMessages(1);
                    PlusConstant.BT_DEVICE_MAC = "";
                    // Clearing isDecode ends SyncDecodeThread; clearing isStart lets
                    // RecDecodeThread drain the whole frames it has and finish.
                    isDecode = false;
                    isStart = false;
                    PlusConstant.isSyncPause = true;
                    // Status 2 is what every disconnect path in this service posts to subscribers.
                    sendEventMsg(2);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blueState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Logger.error(TAG, "STATE_ON 手机蓝牙开启");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "STATE_TURNING_OFF 手机蓝牙正在关闭");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Logger.error(TAG, "onReceive: 手机蓝牙关闭");
                        // Only acts when PlusConstant.isConnection says a device was connected;
                        // otherwise turning Bluetooth off needs no cleanup.
                        if (PlusConstant.isConnection) {
                            mHandler.removeMessages(0);
                            mHandler.removeMessages(1);
                            PlusConstant.BT_DEVICE_MAC = "";
                            isDecode = false;
                            isStart = false;
                            PlusConstant.isSyncPause = true;
                            sendEventMsg(2);
                        }
                        break;
                }
            }
        }
    }

    /**
     * 绑定服务
     */
    @Override
    public IBinder onBind(Intent intent) {
        // No binder is returned, so clients only control the service through EventBus; unbinding
        // still tears the GATT link down.
        Logger.error(TAG, "onBind:绑定服务");
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.error(TAG, "onUnbind: 解绑服务");
        disConnect();
        return super.onUnbind(intent);
    }

    /**
     * 发送蓝牙连接状态
     *
     * @param status
     */
    private void sendEventMsg(int status) {
        EventBus.getDefault().post(new Event.EventConnectBt(status));
    }

    /**
     * Runs on the main thread: status -1 with a device connects to it, status -1 without one sends
     * event.msg through AppProtocol, and any other status disconnects.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void BtStatus(Event.SendBtMsg event) {
            BluetoothDevice device = event.device;
            if (event.status == -1) {
                if (device != null) {
                    connectBt(device);
                } else {
                    sendBtMsg(AppProtocol.sendBtMsg(event.msg));
                }
            } else {
                disConnect();
            }
    }

    public void connectBt(BluetoothDevice device) {
        // The MAC is stored before connecting so BluetoothReceiver can match a later ACL drop to
        // this device.
        PlusConstant.BT_DEVICE_MAC = device.getAddress();
        Logger.error(TAG, "connectBt: 正在连接" + PlusConstant.BT_DEVICE_MAC);
        // autoConnect is false, so this is a direct connection attempt; all callbacks below run on
        // a Bluetooth binder thread, not the main thread.
        mBluetoothGatt = device.connectGatt(this, false, new BluetoothGattCallback() {
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.e(TAG, "MTU change success = " + mtu);
                } else {
                    Log.e(TAG, "MTU change fail!");
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Logger.error(TAG, "蓝牙连接成功,开始搜索服务");
                        try {
                            // Waits 300 ms on the callback thread before discovery is requested.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mBluetoothGatt.discoverServices();/**搜索service*/
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Logger.error(TAG, "BLE蓝牙连接断开STATE_DISCONNECTED");
                        PlusConstant.isConnection = false;
                        PlusConstant.BT_DEVICE_MAC = "";
                        isDecode = false;
                        isStart = false;
                        PlusConstant.isSyncPause = true;
                        mHandler.removeMessages(0);
                        mHandler.removeMessages(1);
                        sendEventMsg(2);
                    }
                } else {
                    // On status 133 the GATT is closed and a new connection to the same device is
                    // opened without posting a failure; any other failing status resets the flags
                    // and posts status 3.
                    if (status==133){
                        disConnect();
                        connectBt(device);
                        return;
                    }
                    Logger.error(TAG, "onConnectionStateChange: 连接失败");
                    PlusConstant.isConnection = false;
                    PlusConstant.BT_DEVICE_MAC = "";
                    isDecode = false;
                    isStart = false;
                    PlusConstant.isSyncPause = true;
                    mHandler.removeMessages(0);
                    mHandler.removeMessages(1);
                    disConnect();
                    sendEventMsg(3);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                Logger.error(TAG, "onServicesDiscovered: ");
                // Passes the device along, but serviceDiscovers only uses the GATT and status.
                serviceDiscovers(gatt, device, status);
            }

            // 读取数据
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                //不用处理读取数据
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Logger.info(TAG, "写入成功");
                } else if (status == BluetoothGatt.GATT_FAILURE) {
                    Logger.info(TAG, "写入失败");
                } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                    Logger.info(TAG, "没权限");
                }
            }

            //设置通知的返回方法
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                if (mNotifyIndex < mCharaNotificationList.size()) {
                    Logger.error(TAG, "onDescriptorWrite: 设置成功" + descriptor.getUuid().toString() + "\n" + gatt.getDevice().getName() + "=" + gatt.getDevice().getAddress());
                    Logger.error(TAG, "onDescriptorWrite: " + mNotifyIndex);
                    //继续设置
                    setCharacteristicNotification(mCharaNotificationList.get(mNotifyIndex));
                    mNotifyIndex++;
                    // The connected event (4), the status query 300 ms later and the battery query
                    // a second later are issued as soon as the last enable is requested, without
                    // waiting for its descriptor write to complete.
                    if (mNotifyIndex == mCharaNotificationList.size()) {//蓝牙连接成功
                        EventBus.getDefault().post(new Event.EventConnectBt(4, gatt.getDevice()));
                        mHandler.removeMessages(0);
                        mHandler.removeMessages(1);
                        // The status query goes out after 300 ms and the battery query after 1 s;
                        // message 1 then repeats itself from mHandler.
                        mHandler.sendEmptyMessageDelayed(0, 300);
                        mHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                }
            }

            //接收数据
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic charaNotification) {
                super.onCharacteristicChanged(gatt, charaNotification);
                if (charaNotification == null) {
                    return;
                }
                byte[] byteChara = charaNotification.getValue();
                if (charaNotification.getUuid().toString().equals(notify.toString())) {
                    dealReceOrder(byteChara);
                } else {
                    // dealReceOrder(String) splits this text on spaces and converts each piece
                    // back to a character with Tool.AsciiHexToStr.
                    String hexString = Tool.bytesToHexString(byteChara);
                    dealReceOrder(hexString);
                }
            }

        });
    }

    /**
     * Rebuilds the ASCII command, updates the recording or sync state it names, and always ends by
     * posting EventSendMsg(1, hex, cmd), even when no branch matched.
     */
    private void dealReceOrder(String hex) {
        String[] hexBytes = hex.split(" ");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < hexBytes.length; i++) {
            builder.append(Tool.AsciiHexToStr(hexBytes[i]));
        }
        String cmd = builder.toString();
        Logger.error(TAG, "dealReceOrder: 收到的指令" + cmd);
        // MCU&OFF ends sync decoding without setting isSyncPause, which is the case where
        // SyncDecodeThread writes the WAV.
        if (cmd.equals("MCU&OFF")) {
            isDecode = false;
            closeOpusStream();
        } else if (cmd.equals("MCU&SHUT")) {//同步中断
            isDecode = false;
            PlusConstant.isSyncPause = true;
            closeOpusStream();
            Logger.error(TAG, "dealReceOrder: 同步中断" + dataLength);
        } else if (cmd.contains("MCU&STA") || cmd.contains("MCU&AUTO&STA") || cmd.contains("MCU&U") || cmd.contains("MCU&C") ||
                cmd.equals("MCU&STE&1") || cmd.equals("MCU&STE&2")) {
            // isStartDecode is set true again by RecDecodeThread after its first frame is written
            // to file.
            PlusConstant.isStartDecode = false;
            // Example: MCU&AUTO&STA&x splits into [MCU, AUTO, STA, x], so strings[1] is AUTO and
            // the second branch takes the name from strings[3].
            String[] strings = builder.toString().split("&");
            /***处理接收的数据
             * strings[0]   MCU
             * strings[1]   STA
             * strings[2]   开始时间
             * **/
            if (strings[1].equals("STA")) {
                AudioFileFunc.MCU_NAME = strings[2];
                AudioFileFunc.AUDIO_NAME = Tool.mcuNameToFileName(AudioFileFunc.MCU_NAME);
                Logger.error(TAG, "dealReceOrder: 文件名" + AudioFileFunc.AUDIO_NAME);
                // A fresh buffer and thread for each recording; the thread is started only when
                // the first audio chunk arrives in dealReceOrder(byte[]).
                mRecBytesReceived = new byte[0];
                recDecodeThread = new RecDecodeThread(AudioFileFunc.AUDIO_NAME);
                isStart = true;
            } else if (strings.length > 2 && strings[2].equals("STA")) {
                AudioFileFunc.MCU_NAME = strings[3];
                AudioFileFunc.AUDIO_NAME = Tool.mcuNameToFileName(AudioFileFunc.MCU_NAME);
                Logger.error(TAG, "dealReceOrder: 一小时录音开始文件名" + AudioFileFunc.AUDIO_NAME);
                mRecBytesReceived = new byte[0];
                recDecodeThread = new RecDecodeThread(AudioFileFunc.AUDIO_NAME);
                isStart = true;
            } else if (strings[1].equals("STE")) {
                // A status reply while the app is neither recording nor paused sends APP&AGAIN&REC
                // to the device.
                if (!PlusConstant.isRecord && !PlusConstant.isPause) {
                    Logger.error(TAG, "dealReceOrder: 连接上蓝牙，正在录音，停止录音");
                    sendBtMsg(AppProtocol.sendBtMsg("APP&AGAIN&REC"));
                }
            } else if (strings[1].equals("U") || strings[1].equals("C")) {
                PlusConstant.isSyncPause = false;
                isStart = false;
                if (MainActivity.isHighVersion) {
                    closeOpusStream();
                    try {
                        // Opened in append mode, so a resumed sync continues the same opus file.
                        opusOutStream = new FileOutputStream(AudioFileFunc.getOpusFilePath(), true);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    syncDecodeThread = new SyncDecodeThread();
                }
                // Set only after the stream or thread exists, so no early chunk takes the sync
                // path without a destination.
                isDecode = true;
            }
            // Every command in this group resets the timer and the byte count, which the decode
            // threads log at the end.
            time = System.currentTimeMillis();
            dataLength = 0;
        } else if (cmd.equals("MCU&KEY&OPEN")) {//一键录音打开
            Logger.error(TAG, "dealReceOrder: 同步过程中，一键录音打开，");
            // A device-side recording key pressed during a sync makes the app ask the device to
            // stop syncing.
            if (PlusConstant.isSync) {
                Logger.error(TAG, "dealReceOrder: 正在同步，发送停止同步");
                sendBtMsg(AppProtocol.sendBtMsg("APP&SHUT"));
            }
        } else if (cmd.equals("APP&AGAIN&REC")) {//录音下一个
            Logger.error(TAG, "dealReceOrder:开始下一个录音 ");
            isDecode = false;
            // All three flags are cleared so the next STA starts from a clean state.
            isStart = false;
            isRecStop = false;
        } else if (cmd.equals("MCU&STO") || cmd.equals("MCU&AUTO&STO")) {
            Logger.error(TAG, "dealReceOrder: 结束录音");
            // Clearing isStart lets RecDecodeThread decode the whole frames still buffered, then
            // write the WAV and exit.
            isDecode = false;
            isStart = false;
            if (isRecStop) {
                isRecStop = false;
                Logger.error(TAG, "dealReceOrder: 重新打开录音");
                sendBtMsg(AppProtocol.sendBtMsg("APP&STA"));
            }
        }
        EventBus.getDefault().post(new Event.EventSendMsg(1, hex, cmd));
    }


    /**
     * Puts each audio chunk on one path: the live-recording buffer while isStart is set, otherwise
     * the sync buffer or the opus file, depending on MainActivity.isHighVersion.
     */
    private void dealReceOrder(byte[] rec) {
        //记录长度
        dataLength += rec.length;
        if (isStart) {
            // addAll returns a new array for each chunk, so the thread is handed the latest
            // reference every time. The thread is started on the first chunk after a STA command,
            // and only once: a thread that has ended is not started again.
            mRecBytesReceived = ArrayUtils.addAll(mRecBytesReceived, rec);
            if (recDecodeThread != null) {
                recDecodeThread.mRecBytesReceived = mRecBytesReceived;
                if (recDecodeThread.getState() == Thread.State.NEW) {
                    Logger.error(TAG, "dealReceOrder: 启动录音线程");
                    recDecodeThread.start();
                }
            }
        } else {
            // Bytes are buffered even while paused; the thread is started only once, when not
            // paused and still NEW.
            if (!MainActivity.isHighVersion) {
                mSyncBytesReceived = ArrayUtils.addAll(mSyncBytesReceived, rec);
                if (!PlusConstant.isSyncPause && syncDecodeThread != null && syncDecodeThread.getState() == Thread.State.NEW) {
                    Logger.error(TAG, "dealReceOrder: 启动解码线程");
                    syncDecodeThread.start();
                }
            } else {
                // A null stream means no U or C command has opened a file, so the chunk is
                // dropped.
                if (opusOutStream != null) {
                    try {
                        opusOutStream.write(rec);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The field is cleared only after a successful close, so a failing close leaves the stream
     * referenced.
     */
    private void closeOpusStream() {
        if (opusOutStream != null) {
            try {
                opusOutStream.close();
                opusOutStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * A failing status does nothing here: no event is posted and the connection stays open.
     */
    private void serviceDiscovers(BluetoothGatt gatt, BluetoothDevice device, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            serviceList = gatt.getServices();
            mCharaNotificationList = new ArrayList<>();
            Logger.info(TAG, "serviceDiscovers: 服务UUID==" + serviceList.size());
            if (serviceList.size() == 0) {
                Logger.info(TAG, "serviceDiscovers: 获取服务失败");
            } else {
                for (BluetoothGattService bluetoothGattService : serviceList) {
                    if (bluetoothGattService.getUuid().toString().equals(mUUIDService.toString())) {
                        List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
                        for (BluetoothGattCharacteristic bluetoothGattCharacteristic : characteristics) {
                            if (bluetoothGattCharacteristic.getUuid().toString().equals(write.toString())) {
                                Logger.info(TAG, "serviceDiscovers: " + "写" + bluetoothGattCharacteristic.getUuid().toString());
                                mCharaWrite = bluetoothGattCharacteristic;
                            } else if (bluetoothGattCharacteristic.getUuid().toString().equals(notify.toString()) || bluetoothGattCharacteristic.getUuid().toString().equals(notify2.toString())) {
                                mCharaNotificationList.add(bluetoothGattCharacteristic);
                            }
                        }
                    }
                }
                // If no notify characteristic was found, nothing is enabled and the connected
                // event is never posted.
                mNotifyIndex = 0;
                //开启通知,通知所有的
                if (mCharaNotificationList.size() > 0) {
                    // Only the first enable is started here; the rest follow from
                    // onDescriptorWrite.
                    setCharacteristicNotification(mCharaNotificationList.get(0));
                    mNotifyIndex++;
                    Logger.error(TAG, "serviceDiscovers: ==" + mCharaNotificationList.size());
                }
            }
        }
    }

    /**
     * Enables notifications locally, then writes ENABLE_NOTIFICATION_VALUE to every descriptor of
     * the characteristic; each completed write arrives in onDescriptorWrite and moves the chain
     * on.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic chara) {
        boolean set = mBluetoothGatt.setCharacteristicNotification(chara, true);
        Logger.info(TAG, "serviceDiscovers: 通知特征" + set);
        List<BluetoothGattDescriptor> descriptors = chara.getDescriptors();
        for (BluetoothGattDescriptor bluetoothGattDescriptor : descriptors) {
            boolean valueSet = bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean written = mBluetoothGatt.writeDescriptor(bluetoothGattDescriptor);
            Logger.info(TAG, "serviceDiscovers:通知特征" + valueSet + "==" + written);
        }
    }

    /**
     * Writes are not queued and the result of writeCharacteristic is ignored; without a connection
     * the message is only logged, and the outcome of a write is logged in onCharacteristicWrite.
     */
    public void sendBtMsg(byte[] msg) {
        try {
            if (mCharaWrite != null && mBluetoothGatt != null) {
                mCharaWrite.setValue(msg);
                mBluetoothGatt.writeCharacteristic(mCharaWrite);
            } else {
                Logger.error(TAG, "sendBtMsg: 设备未连接");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the GATT and nulls it so sendBtMsg refuses to write; flags and events are left to the
     * callers and to the connection callback.
     */
    public void disConnect() {
        try {
            if (mBluetoothGatt != null) {
                Logger.error(TAG, "disConnect: 断开ble");
                mHandler.removeMessages(0);
                mHandler.removeMessages(1);
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Stops queued queries and the decode threads, closes the opus file and the GATT, then
        // unregisters the receiver and EventBus, which were registered in onCreate.
        super.onDestroy();
        Logger.error(TAG, "onDestroy: Ble服务销毁");
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        // Flags are cleared first so both decode threads stop before the file and link are closed.
        isStart = false;
        isDecode = false;
        closeOpusStream();
        disConnect();
        unregisterReceiver(mBluetoothReceiver);
        EventBus.getDefault().unregister(this);
    }


    /**
     * Read in RecDecodeThread's loop on another thread; true from an STA command until STO, U, C,
     * APP&AGAIN&REC or a disconnect.
     */
    volatile boolean isStart = false;

    /**
     * 录音实时解码存PCM线程
     */
    private class RecDecodeThread extends Thread {
        private String pcmFilePath;
        private String wavFilePath;
        private int recNum = 0;
        /**
         * Replaced by dealReceOrder after every chunk, so each length check sees the newest array.
         */
        private volatile byte[] mRecBytesReceived;
        /**
         * Sizes: an 80-byte encoded frame, 320 decoded shorts (640 bytes), and 1280 bytes for two
         * decoded frames sent together.
         */
        private byte[] mBytesReceived = new byte[80];
        private short[] decodeShorts = new short[320];
        private FileOutputStream recFileOutputStream = null;
        private byte[] audioByte = new byte[1280];

        public RecDecodeThread(String name) {
            mBytesReceived = new byte[80];
            decodeShorts = new short[320];
            audioByte = new byte[1280];
            this.pcmFilePath = PlusConstant.mLocalAudioPath + "/" + name + ".pcm";
            this.wavFilePath = PlusConstant.mLocalAudioPath + "/" + name + ".wav";
        }

        @Override
        public void run() {
            super.run();
            try {
                recNum = 0;
                File file = new File(pcmFilePath);
                // The parent directory is created and an old file is deleted, so the append-mode
                // stream starts empty.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                if (file.exists()) {
                    file.delete();
                }
                recFileOutputStream = new FileOutputStream(pcmFilePath, true);
                long lastFeedTime = 0;
                // Runs while recording or while whole frames remain; a tail shorter than 80 bytes
                // is never decoded, so 250 bytes give 3 frames and 10 bytes are dropped.
                while (isStart || mRecBytesReceived.length / 80 > recNum) {
                    while (mRecBytesReceived.length / 80 > recNum) {
                        System.arraycopy(mRecBytesReceived, recNum * 80, mBytesReceived, 0, 80);
                        recNum++;
                        int sampleCount = OpusUtil.getInstance().decodeByteArray(mBytesReceived, decodeShorts);
                        byte[] bytes = ShortByteUtil.shortArray2ByteArray(decodeShorts);
                        // With PlusConstant.isPhone set, decoded audio is not saved to the PCM
                        // file.
                        if (!PlusConstant.isPhone) {
                            // sampleCount is treated as a count of shorts, two bytes each.
                            recFileOutputStream.write(bytes, 0, sampleCount * 2);
                            PlusConstant.isStartDecode = true;
                        }
                        //未被解码数据量
                        int pendingFrames = mRecBytesReceived.length / 80 - recNum;
                        //等待时间
                        int sleep = pendingFrames / 20;
                        // The language setting is read again for every frame, so a change takes
                        // effect on the next frame.
                        int from_lan = SharedPreferencesUtils.getFromLan();
                        if (PlusConstant.isSpeech) {
                            // For this recognizer each frame's 640 bytes are copied into a new
                            // array and posted as upRecData.
                            if (Tool.isBaiduRec(from_lan)) {
                                audioByte = new byte[640];
                                System.arraycopy(bytes, 0, audioByte, 0, bytes.length);
                                EventBus.getDefault().post(new Event.upRecData(audioByte));
                            } else {
                                // Otherwise frames are paired: an odd recNum fills the first half,
                                // an even one fills the second half and feeds all 1280 bytes; the
                                // buffer goes back to 1280 bytes if the other branch left 640.
                                if (audioByte.length == 640) {
                                    audioByte = new byte[1280];
                                }
                                if (recNum % 2 == 0) {
                                    System.arraycopy(bytes, 0, audioByte, 640, bytes.length);
                                    if (RealTranFragment2.speechStart) {
                                        if (!PlusConstant.isPhone) {
                                            AsrManager.getInstance().upSibichiFeed(audioByte, audioByte.length);
                                        }
                                        if (MainActivity.isHighVersion) {
                                            long currentTimeMillis = System.currentTimeMillis();
                                            // Paces feeds to 20 ms per pair, shortened by one
                                            // millisecond per 20 pending frames: last feed 5 ms
                                            // ago with 45 pending (sleep 2) waits 20 - 5 - 2 = 13
                                            // ms.
                                            if ((currentTimeMillis - lastFeedTime) < (40 / 2 - sleep)) {
                                                Logger.info(TAG, "run: ===" + (40 / 2 - (currentTimeMillis - lastFeedTime) - sleep));
                                                Thread.sleep(40 / 2 - (currentTimeMillis - lastFeedTime) - sleep);
                                            }
                                            lastFeedTime = System.currentTimeMillis();
                                        }
                                    }
                                } else {
                                    System.arraycopy(bytes, 0, audioByte, 0, bytes.length);
                                }
                            }
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Logger.error(TAG, "run: 异常" + e.getLocalizedMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                Logger.error(TAG, "RecDecodeThread: IO异常" + ex.getLocalizedMessage());
            } catch (Exception e) {
                Logger.error(TAG, "RecDecodeThread: 解码异常" + e.getLocalizedMessage());
                EventBus.getDefault().post(new Event.SendBtMsg("APP&STO"));
            } finally {
                if (recFileOutputStream != null) {
                    try {
                        recFileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Runs after the stream is closed, even when the loop ended on an exception, then
            // posts APP&EXIT.
            AudioRecordFunc.getInstance().pcmAudioToWav(pcmFilePath, wavFilePath);
            Logger.error(TAG, "RecDecodeThread: 接收数据完成 " + (System.currentTimeMillis() - time));
            EventBus.getDefault().post(new Event.EventSendMsg(2, "", "APP&EXIT"));
        }
    }

    /**
     * 同步录音解码线程
     */
    private class SyncDecodeThread extends Thread {
        private byte[] mBytesReceived = new byte[80];
        private short[] decodeShorts = new short[320];
        private FileOutputStream syncFileOutputStream = null;
        private byte[] audioByte = new byte[1280];
        private int syncNum = 0;

        public SyncDecodeThread() {
            // Empties the shared buffer; this runs when the U or C command builds the thread,
            // before isDecode is set.
            mSyncBytesReceived = new byte[0];
            mBytesReceived = new byte[80];
            decodeShorts = new short[320];
            audioByte = new byte[1280];
        }

        @Override
        public void run() {
            super.run();
            try {
                syncNum = 0;
                syncFileOutputStream = new FileOutputStream(AudioFileFunc.getSyncRawFilePath(), true);
                long lastFeedTime = 0;
                // The outer loop keeps polling until isDecode is cleared; the inner loop decodes
                // whole frames as they arrive.
                while (isDecode) {
                    while (mSyncBytesReceived.length / 80 > syncNum) {
                        // When paused, the byte offset of the next undecoded frame is reported as
                        // the breakpoint (12 frames done gives 960) and decoding waits.
                        if (PlusConstant.isSyncPause) {
                            if (!MainActivity.isHighVersion) {
                                Logger.info(TAG, "SyncDecodeThread: 断点位置" + syncNum * 80);
                                Event.sendMsg(new Event.EventSyncUiMsg(syncNum * 80, true));
                            }
                            break;
                        }
                        if (!MainActivity.isHighVersion) {
                            // Reports the offset of the frame about to be decoded as progress.
                            Event.sendMsg(new Event.EventSyncUiMsg(syncNum * 80, false));
                        }
                        System.arraycopy(mSyncBytesReceived, syncNum * 80, mBytesReceived, 0, 80);
                        syncNum++;
                        int sampleCount = OpusUtil.getInstance().decodeByteArray(mBytesReceived, decodeShorts);
                        byte[] bytes = ShortByteUtil.shortArray2ByteArray(decodeShorts);
                        syncFileOutputStream.write(bytes, 0, sampleCount * 2);
                        //未被解码数据量
                        int pendingFrames = mSyncBytesReceived.length / 80 - syncNum;
                        //等待时间
                        int sleep = pendingFrames / 20;
                        Logger.info(TAG, "RecDecodeThread: 写入数据" + mSyncBytesReceived.length / 80 + "==" + syncNum + "==" + (mSyncBytesReceived.length / 80 - syncNum) + "==" + sleep);
                        SharedPreferencesUtils.getFromLan();
                        if (PlusConstant.isSyncSpeech) {
                            // Frames are paired as in RecDecodeThread, but pacing is 40 ms per
                            // pair: 10 ms since the last feed with 60 pending (sleep 3) waits 40 -
                            // 10 - 3 = 27 ms.
                            if (syncNum % 2 == 0) {
                                System.arraycopy(bytes, 0, audioByte, 640, bytes.length);
                                if (PlusConstant.isSyncSpeech) {
                                    Logger.info(TAG, "SyncDecodeThread: 同步上传数据");
                                    if (PlusConstant.isSyncSpeech && Sync2Fragment.speechStart) {
                                        AsrManager.getInstance().upSibichiFeed(audioByte, audioByte.length);
                                    }
                                    long currentTimeMillis = System.currentTimeMillis();
                                    if ((currentTimeMillis - lastFeedTime) < (40 - sleep)) {
                                        Logger.info(TAG, "run: ===" + (40 - (currentTimeMillis - lastFeedTime) - sleep));
                                        Thread.sleep(40 - (currentTimeMillis - lastFeedTime) - sleep);
                                    }
                                    lastFeedTime = System.currentTimeMillis();
                                }

                            } else {
                                System.arraycopy(bytes, 0, audioByte, 0, bytes.length);
                            }
                        }
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                Logger.error(TAG, "SyncDecodeThread: IO异常" + ex.getLocalizedMessage());
            } catch (Exception e) {
                Logger.error(TAG, "SyncDecodeThread: 解码异常" + e.getLocalizedMessage());
            } finally {
                if (syncFileOutputStream != null) {
                    try {
                        syncFileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            //同步完成,转换成WAV
            if (!PlusConstant.isSyncPause) {
                AudioRecordFunc.getInstance().pcmToWav();
                Event.sendMsg(new Event.EventSendMsg(2, "", "APP&OFF"));
            }
            Logger.error(TAG, "SyncDecodeThread: 接收数据完成 " + (System.currentTimeMillis() - time));
        }
    }

    /**
     * Created with the service, so messages run on the thread that created it: 0 is a one-shot
     * status query and 1 a battery query that repeats itself.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Logger.error(TAG, "handleMessage: 查询状态");
                    sendBtMsg(AppProtocol.sendBtMsg("APP&STE"));
                    break;
                case 1:
                    Logger.error(TAG, "server: 获取电量");
                    sendBtMsg(AppProtocol.sendBtMsg("APP&BAT"));
                    // 1000 * 60 * 10 = 600000 ms, so the battery is polled every ten minutes until
                    // message 1 is removed.
                    mHandler.sendEmptyMessageDelayed(1, 1000 * 60 * 10);
                    break;
            }
        }

    };
}
