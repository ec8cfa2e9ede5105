/*
 * Scans for BLE devices whose name contains VTR5103, lists them, and starts a connection either
 * automatically to the address saved in preferences or to the row the user taps. On each resume it
 * first checks that GPS location is on, then clears the list and checks BLE support and enablement
 * before scanning; pause stops the scan. Connection requests go out as EventConnectBt events, and
 * status replies come back through updateBtStatus, which cancels the handler's timeout message or
 * schedules its finish message. The scan callback, click handlers and event subscriber all share
 * bleDevice, mBleDevices and isSearch.
 */
package com.caltadex.philips.vtr5103.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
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

import butterknife.ButterKnife;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.adapter.ScanBleDeviceAdapter;
import com.caltadex.philips.vtr5103.bean.Event;
import com.caltadex.philips.vtr5103.utils.Logger;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;
import com.caltadex.philips.vtr5103.utils.Tool;
import com.caltadex.philips.vtr5103.view.MessageShowDialog;
import com.caltadex.philips.vtr5103.view.loadText.FadeInTextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("HandlerLeak")
public class ScanBtActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    String TAG = "ScanBtActivity";
    TextView next;
    ListView btListView;
    FadeInTextView deviceStatus; // 设备状态
    Button btnConn;
    Button btnSearch;
    LinearLayout btnLayout;   // 重新搜索按钮的容器布局
    LinearLayout statusLayout; //状态栏的容器布局
    /**
     * Device a connection was last requested for; updateBtStatus posts it again on status 0.
     */
    BleDevice bleDevice; //蓝牙设备

    private ScanBleDeviceAdapter bleDeviceAdapter;//适配器对象
    private LocationManager locationManager;
    private MessageShowDialog messageShowDialog;
    private Ble<BleDevice> mBle;
    /**
     * Devices shown in the list, kept unique by address through findEntry and cleared on every
     * startDiscovery; the adapter is given this same list.
     */
    private List<BleDevice> mBleDevices = new ArrayList<>();
    /**
     * Set when the first matching, unsaved device arrives so the searching animation restarts only
     * once; reset only when a scan ends with no devices.
     */
    private boolean isSearch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanbt);
        // Binding must run before initView, which uses btListView.
        ButterKnife.bind(this);
        // Paired with the unregister in onDestroy; status events reach updateBtStatus only between
        // the two.
        EventBus.getDefault().register(this);
        initView();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mBle = Ble.getInstance();
        if (SharedPreferencesUtils.getFirst()) next.setVisibility(View.GONE);
    }

    private void initView() {
        messageShowDialog = new MessageShowDialog(this);
        bleDeviceAdapter = new ScanBleDeviceAdapter(this, mBleDevices);
        btListView.setAdapter(bleDeviceAdapter);
        btListView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the location settings screen, so turning
        // location on there leads straight into a fresh discovery.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) openLocation();
        else {
            startDiscovery();
        }
    }

    private void openLocation() {
        messageShowDialog.showDialog(getString(R.string.open_location_info), new MessageShowDialog.ClickCallBack() {
            @Override
            public void doSure() {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Request code 0 is matched in onActivityResult, which broadcasts when location
                // was switched on.
                startActivityForResult(intent, 0);
            }

            @Override
            public void doCancel() {
            }
        });
    }

    BleScanCallback<BleDevice> scanCallback = new BleScanCallback<BleDevice>() {
        @Override
        public void onLeScan(BleDevice device, int rssi, byte[] scanRecord) {
            Log.i(TAG, "onLeScan: " + device.getBleName() + "==" + device.getBleAddress());
            // Holds the library's locker so the duplicate check and the add below run as one step
            // for other users of that lock.
            synchronized (mBle.getLocker()) {
                // Skips addresses already listed and devices with no name; the name test ignores
                // case, so "vtr5103-x" becomes "VTR5103-X" and matches.
                if (findEntry(device) == null && !TextUtils.isEmpty(device.getBleName())) {
                    if (device.getBleName().toUpperCase().contains("VTR5103")) {
                        String bleAddress = SharedPreferencesUtils.getBleMac();
                        // A device at the saved MAC is connected without being added to the list;
                        // the scan stops and message 1 reports a timeout after 5 s unless a status
                        // event removes it first.
                        if (!TextUtils.isEmpty(bleAddress) && bleAddress.equals(device.getBleAddress())) { // 直接连接上次连接的设备
                            if (mBle.isScanning()) mBle.stopScan();
                            bleDevice = device;
                            EventBus.getDefault().post(new Event.EventConnectBt(device));
                            startAnimation(getString(R.string.conn_device_info));
                            mHandler.sendEmptyMessageDelayed(1, 5000);
                        } else {
                            if (!isSearch) {
                                isSearch = true;
                                startAnimation(getString(R.string.search_device_info));
                            }
                            btListView.setVisibility(View.VISIBLE);
                            statusLayout.setVisibility(View.GONE);
                            // Each new device is appended and the adapter refreshed, after the
                            // screen has switched from the status bar to the list.
                            mBleDevices.add(device);
                            bleDeviceAdapter.setDeviceList(mBleDevices);
                        }
                    }
                }
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            Log.e(TAG, "onStop: 搜索结束");
            // Only an empty result shows the retry button; when devices were found, the list stays
            // on screen.
            if (mBleDevices.size() == 0) {
                noDevice();
                isSearch = false;
            }
        }
    };
    /**
     * Created during construction on the main thread, so messages run there: what 0 closes the
     * screen, what 1 turns a pending connect into a timeout status.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: // 连接成功,关闭界面
                    if (mBle.isScanning()) mBle.stopScan();
                    finish();

                    break;
                case 1: // 连接超时
                    // The timeout comes back as status 5, which updateBtStatus handles like any
                    // other status event.
                    Event.sendMsg(new Event.EventConnectBt(5));  // 通知 连接超时
                    break;
            }
        }
    };

    /**
     * Three outcomes: without BLE the screen closes, with BLE off the system is asked to enable it
     * (request code 1, with scanning resumed in onActivityResult), otherwise scanning starts.
     */
    private void checkBluetoothStatus() {
        if (!mBle.isSupportBle(this)) {
            Log.e(TAG, "checkBluetoothStatus: 不支持ble");
            Tool.showToast(this, "设备不支持BLE蓝牙");
            finish();
        } else if (!mBle.isBleEnable()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 1);
        } else {
            mBle.startScan(scanCallback);
        }
    }

    private void startDiscovery() {
        startAnimation(getString(R.string.search_device_info));
        // Clearing and pushing the empty list before scanning means no rows from an earlier search
        // remain.
        mBleDevices.clear();
        bleDeviceAdapter.setDeviceList(mBleDevices);
        checkBluetoothStatus();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // bleDevice records the choice so a status 0 event can retry the same device.
        bleDevice = bleDeviceAdapter.getItem(position);
        Log.e(TAG, "onItemClick: " + bleDevice.getBleAddress() + "\n" + bleDevice.getBleName());
        // The scan is stopped first so no new rows arrive while connecting; the timeout here is 8
        // s, longer than the 5 s used for the saved device.
        if (mBle.isScanning()) mBle.stopScan();
        Event.sendMsg(new Event.EventConnectBt(bleDevice));
        startAnimation(getString(R.string.conn_device_info));
        mHandler.sendEmptyMessageDelayed(1, 8000); // 连接设备超时  8s
    }

    /**
     * 状态栏显示状态信息
     */
    private void startAnimation(String str) {
        btListView.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        deviceStatus.setTextString(str + ".", "...");
        btnLayout.setVisibility(View.GONE);
        // A running fade is stopped before starting again, so each call restarts the animation
        // with the new text.
        if (deviceStatus.isLoading()) {
            deviceStatus.stopFadeInAnimation();
        }
        deviceStatus.startFadeInAnimation();
    }

    /**
     * 未检测到设备,显示重新检测按钮
     */
    private void noDevice() {
        btListView.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        // Any running fade is stopped before the plain no-device text replaces it.
        if (deviceStatus.isLoading()) {
            deviceStatus.stopFadeInAnimation();
        }
        deviceStatus.setText(getString(R.string.no_device_search));
        btnLayout.setVisibility(View.VISIBLE);
        btnSearch.setText(getString(R.string.again_search_device));
    }

    /**
     * 动画停止
     */
    private void stopAnimation(String str) {
        // Unlike noDevice, leaves the visibility of the list and status layout as it is and only
        // swaps the text and shows the retry button.
        deviceStatus.setText(str);
        if (deviceStatus.isLoading()) {
            deviceStatus.stopFadeInAnimation();
        }
        btnLayout.setVisibility(View.VISIBLE);
        btnSearch.setText(getString(R.string.again_search_device));
    }

    /**
     * 连接状态信息 消息接收
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventConnectBt event) {
        // Status codes other than 0 to 5 pass through with no action.
        switch (event.status) {
            case 0: // 蓝牙连接重新连接
                Log.e(TAG, "updateBtStatus: 重新连接");
                // Retries by posting a connect request for the device recorded by the last tap or
                // saved-address match.
                EventBus.getDefault().post(new Event.EventConnectBt(bleDevice));
                break;
            case 1: // 蓝牙连接中
                Log.e(TAG, "updateBtStatus: 蓝牙连接中");
                break;
            case 2: // 设备断开连接
                Log.e(TAG, "updateBtStatus: 设备断开");
                // Removing message 1 stops a later timeout from replacing the disconnect text.
                mHandler.removeMessages(1);
                stopAnimation(getString(R.string.device_conn_error));
                break;
            case 3: // 连接失败或断开
                Log.e(TAG, "updateBtStatus: BLE连接失败或断开");
                break;
            case 4:// 蓝牙连接成功
                Log.e(TAG, "updateBtStatus:ble连接成功");
                // Sets the shared connection flag, cancels the timeout and closes the screen 500
                // ms later through message 0.
                PlusConstant.isConnection = true;
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessageDelayed(0, 500);
                break;
            case 5: // 连接超时
                // Only logs the devices the library reports as connected before showing the
                // timeout text.
                List<BleDevice> list = mBle.getConnetedDevices();
                for (BleDevice data : list)
                    Log.e(TAG, "updateBtStatus: 连接超时" + data.getBleName() + data.getBleAddress());
                stopAnimation(getString(R.string.device_conn_timeout));
                break;
        }
    }

    /**
     * Linear search by address; a null result is what onLeScan treats as a new device.
     */
    private synchronized BleDevice findEntry(BleDevice device) {
        BleDevice entry = null;
        for (BleDevice d : mBleDevices) {
            if (d.getBleAddress().equals(device.getBleAddress())) {
                entry = d;
                break;
            }
        }
        return entry;
    }


    /**
     * Click target for the three views wired in the binding class.
     */
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.next:
                // Both pending messages are dropped so neither a delayed finish nor a timeout
                // event fires after the screen closes.
                mHandler.removeMessages(0);
                mHandler.removeMessages(1);
                if (mBle.isScanning()) mBle.stopScan();
                finish();
                break;
            case R.id.btn_conn:
                break;
            case R.id.btn_search:
                // Retry asks for Bluetooth to be enabled first; after approval onActivityResult
                // starts scanning without clearing the old list.
                if (!mBle.isBleEnable()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1);
                } else startDiscovery(); //重新搜索
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult: " + resultCode);
        // Request 1 comes from the enable-Bluetooth prompts; a refusal leaves the screen as it is.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            // 用户未开启蓝牙,不做处理
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            // Starts the scan directly, skipping the list reset and animation that startDiscovery
            // performs.
            mBle.startScan(scanCallback);
        } else if (requestCode == 0) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { // 针对在设置中打开定位
                Logger.error(TAG, "onActivityResult: 打开了定位");
                // Announces that location was switched on through a broadcast with an app-specific
                // action.
                sendBroadcast(new Intent("com.caltadex.philips.vtr5103.OPEN_LOCATION"));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Returning false without calling super skips the activity's default handling of
                // the back key press.
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 系统检查是否有权限
    private void initPermission() {
        // 权限集合
        String[] permissions = {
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
        // Collects only the permissions not yet granted and asks for them together under request
        // code 2; on API 23 and above coarse location is requested again under code 111 if it is
        // still missing.
        List<String> mPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this,
                    permission) != PackageManager.PERMISSION_GRANTED)   //没有权限放入集合
                mPermissionList.add(permission);
        }
        // Sized to the list so toArray fills this array instead of allocating a new one.
        String[] permissionsList = new String[mPermissionList.size()];

        if (!mPermissionList.isEmpty()) {  //判断请求集合不为空
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(permissionsList),
                    2); //弹出对话框请求用户授权

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 111);
                }
            }
        }
    }

    int permissionCount = 0;

    @Override  //在系统弹框选择后被调用
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any scan still running when the screen leaves the foreground; the next onResume
        // starts a new one.
        if (mBle != null && mBle.isScanning()) {
            mBle.stopScan();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    boolean isDestroy = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: ");
        isDestroy = true;
        // Closes the location dialog and ends event delivery to this instance.
        messageShowDialog.dismissDialog();
        EventBus.getDefault().unregister(this);
    }
}
