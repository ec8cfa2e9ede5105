/*
 * Scans for classic Bluetooth devices, lists those whose name matches a model string, and hands
 * the chosen one off over EventBus for connection, keeping the status text, list and buttons in
 * step with each stage. onResume and the search button run refresh. It checks for an adapter, then
 * GPS, then whether Bluetooth is on, and asks the user through dialogs before discovery starts.
 * The broadcast receiver adds named devices with new addresses, and connects at once to one whose
 * address matches the saved one. Handler message 2 is an eight-second connection timeout, which
 * EventConnectBt events cancel; an empty discovery round is restarted up to three times before the
 * no-device state appears.
 */
package com.caltadex.philips.vtr5103.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.adapter.ScanBtAdapter;
import com.caltadex.philips.vtr5103.bean.Event;
import com.caltadex.philips.vtr5103.utils.Logger;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;
import com.caltadex.philips.vtr5103.utils.Tool;
import com.caltadex.philips.vtr5103.view.MessageShowDialog;
import com.caltadex.philips.vtr5103.view.loadText.FadeInTextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanBleBtActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Log tag passed to Logger and Log calls.
     */
    String TAG = "ScanBtActivity";

    /**
     * Hidden on first entry; tapping it closes the screen through onViewClicked.
     */
    @BindView(R.id.next)
    TextView next;
    @BindView(R.id.bt_list_view)
    ListView btListView;
    @BindView(R.id.device_status)
    FadeInTextView deviceStatus;
    @BindView(R.id.btn_conn)
    Button btnConn;
    @BindView(R.id.btn_search)
    Button btnSearch;
    @BindView(R.id.btn_layout)
    LinearLayout btnLayout;
    @BindView(R.id.status_Layout)
    LinearLayout statusLayout;

    /**
     * Null when the device has no Bluetooth; refresh stops before any adapter call in that case.
     */
    private BluetoothAdapter mBluetoothAdapter;//定义蓝牙适配器对象
    /**
     * Holds the same list object as mDeviceEntries and is given it again through setDeviceList
     * after each change.
     */
    private ScanBtAdapter scanBtAdapter;

    /**
     * Devices shown in the list; startDiscovery clears it at each new scan, and its size decides
     * whether a finished round found anything.
     */
    private List<BluetoothDevice> mDeviceEntries = new ArrayList<>();

    private LocationManager locationManager;


    /**
     * True from the moment a connection attempt is posted until stopAnimation runs; while it is
     * set, startDiscovery does nothing, so a retry round cannot interrupt the attempt.
     */
    private boolean isConn = false;
    /**
     * Set when the user declines to turn Bluetooth on, so the next onResume shows the
     * Bluetooth-off state instead of prompting again; onResume and the STATE_ON broadcast clear
     * it.
     */
    private boolean isCancel = false;

    private MessageShowDialog messageShowDialog;

    /**
     * Number of empty discovery rounds restarted in a row; reset to 0 when refresh starts a scan,
     * when a round finds devices, or when retries run out.
     */
    private int count = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanbt);
        // Binding must come before initView, which uses the bound list view.
        ButterKnife.bind(this);
        // Unregistered in onDestroy, so updateBtStatus only receives connection events while this
        // screen exists.
        EventBus.getDefault().register(this);
        initView();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // 注册Broadcast Receiver－发现设备
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//蓝牙状态改变广播
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);//发现设备广播
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);//开始查找广播
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);//结束查找广播
        // This receiver drives the Bluetooth state display and the discovery results; onDestroy
        // unregisters it.
        registerReceiver(mReceiver, intentFilter);
        // On first entry the next view is hidden, leaving a successful connection (status 4 in
        // updateBtStatus) as the path by which the shown code finishes the screen.
        if (SharedPreferencesUtils.getFirst()){//第一次进来
            next.setVisibility(View.GONE);
        }
    }

    private void initView() {
        // The adapter is given mDeviceEntries itself, so the list that discovery fills is the one
        // the ListView shows.
        messageShowDialog = new MessageShowDialog(this);
        scanBtAdapter = new ScanBtAdapter(this, mDeviceEntries);
        btListView.setAdapter(scanBtAdapter);
        btListView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.error(TAG, "onResume:");
        // After a declined Bluetooth prompt the off state is shown once instead of asking again;
        // clearing the flag lets a later resume call refresh.
        if (!isCancel) {
            refresh();
        } else {
            isCancel = false;
            deviceStatus.setText(getString(R.string.no_bluetooth));
            btListView.setVisibility(View.GONE);
            statusLayout.setVisibility(View.VISIBLE);
            btnLayout.setVisibility(View.VISIBLE);
            btnConn.setVisibility(View.GONE);
            btnSearch.setText(getString(R.string.open_bluetooth));
            if (deviceStatus.isLoading()){
                deviceStatus.stopFadeInAnimation();
            }
        }
    }

    private void refresh() {
        // Checks run in order and stop at the first unmet one: no adapter shows a message with no
        // buttons at all, GPS off opens the location dialog, Bluetooth off opens the Bluetooth
        // dialog, and only then is the retry count reset and discovery started.
        if (mBluetoothAdapter == null) {
            deviceStatus.setText("该设备不支持蓝牙");
            btListView.setVisibility(View.GONE);
            statusLayout.setVisibility(View.VISIBLE);
            btnLayout.setVisibility(View.GONE);
            btnConn.setVisibility(View.GONE);
            Tool.showToast(this, "该设备不支持蓝牙");
            return;
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            openLocation();
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                openBluetooth();
            } else {
                count=0;
                startDiscovery();
            }
        }
    }


    //提示开启蓝牙
    public void openBluetooth() {
        // Confirming calls BluetoothAdapter.enable and shows the opening animation; discovery then
        // starts from the STATE_ON broadcast, which runs refresh. Cancelling sets isCancel and
        // posts message 0 to show the Bluetooth-off state.
        messageShowDialog.showDialog(getString(R.string.app_open_bt), new MessageShowDialog.ClickCallBack() {
            @Override
            public void doSure() {
                if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.enable();
                }
                startAnimation(getString(R.string.open_bt));
            }

            @Override
            public void doCancel() {
                Logger.error(TAG, "doCancel: 取消打开蓝牙");
                isCancel = true;
                mHandler.sendEmptyMessage(0);
            }
        });
    }

    //提示开启定位
    private void openLocation() {
        // Confirming opens the system location settings with request code 0; on return
        // onActivityResult sees that code, and onResume runs refresh again to recheck GPS.
        // Cancelling posts message -1 to show the location-off state.
        messageShowDialog.showDialog(getString(R.string.open_location_info), new MessageShowDialog.ClickCallBack() {
            @Override
            public void doSure() {
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // 转到手机设置界面，用户设置GPS
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 0); // 设置完成后返回到原来的界面
                }
            }

            @Override
            public void doCancel() {
                mHandler.sendEmptyMessage(-1);
            }
        });
    }

    //开启扫描
    private void startDiscovery() {
        // Skipped while a connection attempt is in progress, so a retry from the
        // discovery-finished broadcast cannot start a scan over it.
        if (!isConn) {
            startAnimation(getString(R.string.search_device_info));
            // The list is emptied before the scan so the discovery-finished check counts only this
            // round's devices.
            mDeviceEntries.clear();
            scanBtAdapter.setDeviceList(mDeviceEntries);
            // A running discovery is cancelled first so the new round restarts cleanly.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            // Drops a pending timeout so it cannot fire during this scan and show the timeout
            // text.
            mHandler.removeMessages(2);
            mBluetoothAdapter.startDiscovery();
        }else {
            Log.e(TAG, "startDiscovery: 正在连接" );
        }
    }

    /**
     * Created with the looper of the thread constructing the activity. Messages 0 and -1 redraw
     * the Bluetooth-off and location-off states only if that condition still holds when they run;
     * message 2 is the connection timeout.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                        deviceStatus.setText(getString(R.string.no_bluetooth));
                        btListView.setVisibility(View.GONE);
                        statusLayout.setVisibility(View.VISIBLE);
                        btnLayout.setVisibility(View.VISIBLE);
                        btnConn.setVisibility(View.GONE);
                        btnSearch.setText(getString(R.string.open_bluetooth));
                        if (deviceStatus.isLoading()) {
                            deviceStatus.stopFadeInAnimation();
                        }
                    }
                    break;
                case -1://未打开定位
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        deviceStatus.setText(R.string.open_location_service);
                        btListView.setVisibility(View.GONE);
                        statusLayout.setVisibility(View.VISIBLE);
                        btnLayout.setVisibility(View.VISIBLE);
                        btnConn.setVisibility(View.GONE);
                        btnSearch.setText(R.string.to_open_location_service);
                        if (deviceStatus.isLoading()) {
                            deviceStatus.stopFadeInAnimation();
                        }
                    }
                    break;
                case 2://连接超时
                    // Timeout path: posts SendBtMsg(0) on EventBus, then stopAnimation clears
                    // isConn and offers a new search.
                    EventBus.getDefault().post(new Event.SendBtMsg(0));
                    stopAnimation(getString(R.string.device_conn_timeout));
                    break;
            }

        }
    };

    //不停接受新设备的加入
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Registered without a handler, so it runs on the main thread and updates views directly.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {//蓝牙状态改变
                // Defaults to ERROR, so a missing extra matches no case and changes nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF://手机蓝牙关闭
                        Logger.error(TAG, "STATE_OFF 手机蓝牙关闭");
                        deviceStatus.setText(getString(R.string.no_bluetooth));
                        btListView.setVisibility(View.GONE);
                        statusLayout.setVisibility(View.VISIBLE);
                        btnLayout.setVisibility(View.VISIBLE);
                        btnConn.setVisibility(View.GONE);
                        btnSearch.setText(getString(R.string.open_bluetooth));
                        if (deviceStatus.isLoading()) {
                            deviceStatus.stopFadeInAnimation();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "STATE_TURNING_ON 手机蓝牙正在开启");
                        deviceStatus.setText(getString(R.string.open_bt));
                        btListView.setVisibility(View.GONE);
                        statusLayout.setVisibility(View.VISIBLE);
                        btnLayout.setVisibility(View.GONE);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Logger.error(TAG, "STATE_ON 手机蓝牙开启");
                        // Clears isCancel and reruns refresh, which now finds Bluetooth on and
                        // starts discovery if GPS is also on.
                        isCancel = false;
                        refresh();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "STATE_TURNING_OFF 手机蓝牙正在关闭");
                        break;
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Nameless devices are dropped; the check also keeps the later toUpperCase call
                // away from a null name.
                if (!TextUtils.isEmpty(device.getName())) {
                    Logger.error(TAG, "蓝牙"+device.getName() + ":" + device.getAddress());
                    // Discovery can report the same address more than once; findEntry keeps one
                    // list entry per address.
                    BluetoothDevice findEntry = findEntry(device);
                    if (findEntry == null) {
                        //判断是否是VTR5103的蓝牙
                        if (device.getName().toUpperCase().contains("VTR5103")) {
                            String bleMac = SharedPreferencesUtils.getBleMac();
                            btListView.setVisibility(View.VISIBLE);
                            statusLayout.setVisibility(View.GONE);
                            mDeviceEntries.add(device);
                            scanBtAdapter.setDeviceList(mDeviceEntries);
                            // Auto-connect: a match with the saved address stops discovery, marks
                            // the attempt in progress and arms the 8000 ms timeout (1000*8), first
                            // removing any earlier one.
                            if (!TextUtils.isEmpty(bleMac) && bleMac.equals(device.getAddress())) {
                                if (mBluetoothAdapter.isDiscovering()) {
                                    mBluetoothAdapter.cancelDiscovery();
                                }
                                isConn=true;
                                EventBus.getDefault().post(new Event.SendBtMsg(device));
                                startAnimation(getString(R.string.conn_device_info));
                                mHandler.removeMessages(2);
                                mHandler.sendEmptyMessageDelayed(2, 1000*8);
                            }
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Logger.error(TAG, "onReceive: 开始搜索");
                // The searching animation is shown only while nothing is listed yet.
                if (mDeviceEntries.size() == 0) {
                    startAnimation(getString(R.string.search_device_info));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Logger.error(TAG, "onReceive: 搜索结束");
                if (mDeviceEntries.size() == 0) {
                    // Example: starting at count 0, three empty rounds in a row restart discovery
                    // with count 1, 2 and 3; the fourth empty finish sees count 3, resets it and
                    // shows the no-device state. isDestroy stops restarts once the screen is gone.
                    if (count<3&&!isDestroy){
                        count++;
                        startDiscovery();
                    }else {
                        count=0;
                        noDevice();
                        Logger.error(TAG, "onReceive: 未搜索到蓝牙");
                    }
                }else {
                    count=0;
                    // A round with results resets the retry count and refreshes the list.
                    scanBtAdapter.setDeviceList(mDeviceEntries);
                }
            }
        }
    };

    /**
     * 开始加载动画
     */
    private void startAnimation(String string) {
        // Hides the list and buttons and shows the message with animated dots; any running fade is
        // stopped before a new one starts.
        btListView.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        deviceStatus.setTextString(string + ".", "...");
        btnLayout.setVisibility(View.GONE);
        if (deviceStatus.isLoading()) {
            deviceStatus.stopFadeInAnimation();
        }
        deviceStatus.startFadeInAnimation();
    }

    /**
     *无设备特殊处理
     */
    private void noDevice() {
        // btnConn keeps its current visibility; btnSearch is relabelled, and its click runs
        // refresh.
        btListView.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        if (deviceStatus.isLoading()) {
            deviceStatus.stopFadeInAnimation();
        }
        deviceStatus.setText(getString(R.string.no_device_search));
        btnLayout.setVisibility(View.VISIBLE);
        btnSearch.setText(getString(R.string.again_search_device));
    }

    /**
     * 停止动画
     */
    private void stopAnimation(String string) {
        // Clearing isConn allows startDiscovery to run again; the list's visibility is left as it
        // was.
        isConn=false;
        deviceStatus.setText(string);
        if (deviceStatus.isLoading()) {
            deviceStatus.stopFadeInAnimation();
        }
        btnLayout.setVisibility(View.VISIBLE);
        btnSearch.setText(getString(R.string.again_search_device));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventConnectBt eventConnectBt) {
        // Delivered on the main thread. Statuses 2 and 3 cancel the timeout and show the error
        // state, 4 cancels it and closes the screen, and 1 only logs; other values do nothing.
        switch (eventConnectBt.status) {
            case 1:
                Logger.error(TAG, "updateBtStatus: 蓝牙连接中");
                break;
            case 2:
                Logger.error(TAG, "updateBtStatus: 设备断开");
                mHandler.removeMessages(2);
                stopAnimation(getString(R.string.device_conn_error));
                break;
            case 3:
                Logger.error(TAG, "updateBtStatus: BLE连接失败或断开");
                mHandler.removeMessages(2);
                stopAnimation(getString(R.string.device_conn_error));
                break;
            case 4:
                Logger.error(TAG, "updateBtStatus:ble连接成功");
                mHandler.removeMessages(2);
                finish();
                break;

        }
    }

    /**
     * 查找已添加的同地址设备，用于去重
     */
    private synchronized BluetoothDevice findEntry(BluetoothDevice item) {
        // Compares address strings in a linear pass and returns the stored entry or null; the cost
        // grows with the list.
        BluetoothDevice entry = null;
        for (BluetoothDevice d : mDeviceEntries) {
            if (d.getAddress().equals(item.getAddress())) {
                entry = d;
                break;
            }
        }
        return entry;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Manual connect: stops discovery, posts the tapped device on EventBus, marks the attempt
        // in progress and arms the eight-second timeout.
        BluetoothDevice item = (BluetoothDevice) parent.getItemAtPosition(position);
        Logger.error(TAG, "onItemClick: " + item.getAddress() + "\n" + item.getName());
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        EventBus.getDefault().post(new Event.SendBtMsg(item));
        startAnimation(getString(R.string.conn_device_info));
        isConn=true;
        mHandler.sendEmptyMessageDelayed(2, 1000*8);

    }

    @OnClick({R.id.next,R.id.btn_conn, R.id.btn_search})
    public void onViewClicked(View view) {
        // btn_conn has no action here; btn_search reruns the whole check chain through refresh;
        // next closes the screen.
        switch (view.getId()) {
            case R.id.btn_conn:
                break;
            case R.id.btn_search:
                refresh();
                break;
            case R.id.next:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult: " + resultCode);
        // Request code 1 with RESULT_OK starts discovery directly, and RESULT_CANCELED does
        // nothing. Code 0 is the location-settings screen from openLocation; if GPS is now on, a
        // broadcast with an app-defined action is sent.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {

        } else if (requestCode == 1 && resultCode == RESULT_OK) {//打开蓝牙
            startDiscovery();
        } else if (requestCode == 0 && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Logger.error(TAG, "onActivityResult: 打开了定位");
            //发送广播
            sendBroadcast(new Intent("com.caltadex.philips.vtr5103.OPEN_LOCATION"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key skips super.onKeyDown, so the default back handling never receives it.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return false;
        else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Permission results are not acted on here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
    }

    private void initPermission() {
        // Any of these that are not yet granted are requested together with request code 1.
        String permissions[] = {
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.READ_PHONE_STATE
        };
        ArrayList<String> toApplyList = new ArrayList<>();
        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
                toApplyList.add(perm);
            }
        }
        // The array is sized to the missing permissions so toArray fills it in place; nothing is
        // requested when all are granted.
        String[] tmpList = new String[toApplyList.size()];
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 1);
            // On API 23 and later, coarse location is requested again on its own if it is still
            // not granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Discovery stops whenever the screen leaves the foreground; onResume normally restarts it
        // through refresh.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Set in onDestroy; the receiver checks it before restarting an empty discovery round.
     */
    boolean isDestroy=false;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroy=true;
        // Removing the receiver and the pending timeout keeps them from touching views after
        // destruction.
        unregisterReceiver(mReceiver);
        mHandler.removeMessages(2);
        EventBus.getDefault().unregister(this);
    }
}
