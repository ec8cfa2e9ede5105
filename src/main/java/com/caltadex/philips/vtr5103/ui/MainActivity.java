/*
 * Hosts the app's four tab pages and turns user actions and device replies into commands sent over
 * EventBus, with a loading dialog and a timeout for each. Tapping a tab moves the ViewPager, and
 * swiping the pager checks the matching tab. Replies posted back on EventBus cancel the pending
 * timeout and update the static PlusConstant flags. The same activity also requests permissions,
 * runs a one-shot AMap location fix, drives device authorization with retries, and reacts to
 * system broadcasts and phone calls. onDestroy resets the shared flags and undoes each
 * registration that onCreate made.
 */
package com.caltadex.philips.vtr5103.ui;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.caltadex.philips.vtr5103.MyApplication;
import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.bean.Event;
import com.caltadex.philips.vtr5103.service.BtService;
import com.caltadex.philips.vtr5103.service.RecTranService;
import com.caltadex.philips.vtr5103.ui.fragment.FileFragment;
import com.caltadex.philips.vtr5103.ui.fragment.RealTranFragment2;
import com.caltadex.philips.vtr5103.ui.fragment.RecordingFragment;
import com.caltadex.philips.vtr5103.ui.fragment.Sync2Fragment;
import com.caltadex.philips.vtr5103.ui.fragment.SyncFragment;
import com.caltadex.philips.vtr5103.utils.ActivityCollector;
import com.caltadex.philips.vtr5103.utils.HttpUtils;
import com.caltadex.philips.vtr5103.utils.Logger;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;
import com.caltadex.philips.vtr5103.utils.Tool;
import com.caltadex.philips.vtr5103.view.LoadingDialog;
import com.caltadex.philips.vtr5103.view.MessageShowDialog;
import com.sogou.speech.opus.OpusUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Runs on the main thread: the EventBus subscribers use ThreadMode.MAIN, and mHandler, the
 * receiver and the dialogs all touch views, so the shared fields need no locking.
 */
public class MainActivity extends FragmentActivity {

    final String TAG = "MainActivity";
    @BindView(R.id.bottomnavigationview)
    BottomNavigationView bottomnavigationview;//底部导航
    @BindView(R.id.viewpager)
    ViewPager viewpager;//存放所有页面

    //各个功能界面
    private RecordingFragment recordingFragment;
    private RealTranFragment2 realTranFragment;
    private FileFragment fileFragment;
    private SyncFragment syncFragment;
    private Sync2Fragment sync2Fragment;
    /**
     * Page order here is the index used by the tab switch and by onPageSelected. The menu items
     * must keep the same order, or the wrong tab gets checked.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();//各个页面集合

    private FragmentPagerAdapter fragmentPagerAdapter;//各个页面适配器
    /**
     * Static, and only ever set to true, in onCreate before initView. initFragment reads it to
     * choose between SyncFragment and Sync2Fragment for the fourth page.
     */
    public static boolean isHighVersion;//Android版本O以上
    private LoadingDialog loadingDialog;
    private MessageShowDialog messageShowDialog;

    /**
     * Both connections ignore the binder. Binding only keeps BtService and RecTranService created
     * while this activity is alive, and commands go out through EventBus posts instead.
     */
    ServiceConnection btServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    ServiceConnection recServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    //页面的切换
    private BottomNavigationView.OnNavigationItemSelectedListener changeFragment = new BottomNavigationView.OnNavigationItemSelectedListener() {
        // Each tab maps to a fixed pager index from 0 to 3. Returning false keeps the navigation
        // view from marking the item itself; onPageSelected checks it once the pager settles on
        // the page.
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.main_record:
                    viewpager.setCurrentItem(0);
                    break;
                case R.id.main_trans:
                    viewpager.setCurrentItem(1);
                    break;
                case R.id.main_file:
                    viewpager.setCurrentItem(2);
                    break;
                case R.id.main_sync:
                    viewpager.setCurrentItem(3);
                    break;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持常亮
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // Registered before any event can arrive, and unregistered last in onDestroy.
        EventBus.getDefault().register(this);
        initPermission();//动态申请权限
        // Must run before initView, because initFragment reads isHighVersion to pick the sync
        // page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.error(TAG, "onCreate: 高版本");
            isHighVersion = true;
        }
        // Set before any location path runs, since openLocation and onActivityResult call
        // isProviderEnabled on it.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        initView();
        //注册广播
        initReceiver();
        ToBindService();
        // The posted runnable runs only after onCreate returns and the main looper is free. The
        // scan screen therefore opens on top of a fully built main screen, and only while no
        // device is connected.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!PlusConstant.isConnection) {
                    startActivity(new Intent(MainActivity.this, ScanBleBtActivity.class));
                }
            }
        });
    }

    /**
     * BIND_AUTO_CREATE creates each service if needed. Both bindings are released in onDestroy
     * through the same connection objects.
     */
    private void ToBindService() {
        Intent btService = new Intent(this, BtService.class);
        bindService(btService, btServiceConn, BIND_AUTO_CREATE);
        Intent recService = new Intent(this, RecTranService.class);
        bindService(recService, recServiceConn, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.error(TAG, "onResume: ");
    }

    //注册广播
    private void initReceiver() {
        // One receiver handles the four app-internal actions plus connectivity and locale changes,
        // and it is unregistered in onDestroy. The phone listener set up below is removed there
        // too with LISTEN_NONE.
        myReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.caltadex.philips.vtr5103.TO_AUTH");
        intentFilter.addAction("com.caltadex.philips.vtr5103.AUTH_SUCCESS");
        intentFilter.addAction("com.caltadex.philips.vtr5103.AUTH_ERROR");
        intentFilter.addAction("com.caltadex.philips.vtr5103.OPEN_LOCATION");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.intent.action.LOCALE_CHANGED");
        registerReceiver(myReceiver, intentFilter);
        //电话状态监听
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        myPhoneStateListener = new MyPhoneStateListener();
        mTelephonyManager.listen(myPhoneStateListener, android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void initView() {
        messageShowDialog = new MessageShowDialog(this);
        loadingDialog = new LoadingDialog(this);
        initFragment();
    }

    //初始化页面
    private void initFragment() {
        recordingFragment = new RecordingFragment();
        realTranFragment = new RealTranFragment2();
        fileFragment = new FileFragment();
        syncFragment = new SyncFragment();
        sync2Fragment = new Sync2Fragment();
        fragments.add(recordingFragment);
        fragments.add(realTranFragment);
        fragments.add(fileFragment);
        // Exactly four pages are added, so the pager count matches the four tab cases.
        if (isHighVersion) {
            fragments.add(syncFragment);
        } else {
            fragments.add(sync2Fragment);
        }

        // The adapter hands out the instances built above instead of creating new ones, so each
        // page stays the same object the activity created.
        fragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        };
        setViewPagerListener();
        viewpager.setAdapter(fragmentPagerAdapter);
        bottomnavigationview.setOnNavigationItemSelectedListener(changeFragment);
        bottomnavigationview.setItemIconTintList(null);//图片正常显示
    }

    //ViewPager页面切换监听
    private void setViewPagerListener() {
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Keeps the bottom bar in step when the user swipes. For example, swiping to page
                // 2 checks menu item 2, the file tab.
                bottomnavigationview.getMenu().getItem(position).setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // With four pages, a limit of 4 keeps every page alive, so switching tabs never rebuilds a
        // fragment or drops its state.
        viewpager.setOffscreenPageLimit(4);//页面加载个数
    }

    /**
     * Entry point for record commands from the pages. When info is empty, the known commands get a
     * loading dialog with a timeout before sending. When info is present, recMsg&info is sent with
     * no dialog or timeout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recordStatus(Event.RecordEvent recordEvent) {
        // Example: recMsg "APP&STA" with info "x" sends "APP&STA&x" directly, while the same
        // recMsg with empty info shows the wait dialog for 5000 ms, then sends "APP&STA".
        if (!TextUtils.isEmpty(recordEvent.info)) {
            sendBtMsg(recordEvent.recMsg + "&" + recordEvent.info);
        } else {
            // Timeouts differ by command: 5 s for start, 3 s for pause and resume, 10 s for stop.
            // Any other command is sent with no dialog, so nothing times out for it.
            switch (recordEvent.recMsg) {
                case "APP&STA":
                    showLoading(getString(R.string.wait_start_record), 5000);
                    break;
                case "APP&PAU":
                case "APP&RESU":
                    showLoading(getString(R.string.loading_send), 3000);
                    break;
                case "APP&STO":
                    showLoading(getString(R.string.wait_stop_record), 10000);
                    break;
            }
            sendBtMsg(recordEvent.recMsg);
        }
    }

    //------------------------更新蓝牙连接状态--------------------------------------
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventConnectBt connectBt) {
        // Handles status codes 4, 3/2 and 1 as the existing labels mark them. Any other code is
        // ignored.
        switch (connectBt.status) {
            case 4://连接成功
                messageShowDialog.dismissDialog();
                BluetoothDevice bleDevice = connectBt.bleDevice;
                Logger.error(TAG, "updateBtStatus:ble连接成功");
                // Saves the device address and name for later use, for example as the deviceName
                // sent with the location report.
                SharedPreferencesUtils.setBleMac(bleDevice.getAddress());
                SharedPreferencesUtils.setDeviceName(bleDevice.getName());
                SharedPreferencesUtils.setFirst(false);
                Logger.error(TAG, "BleStatus: ==蓝牙连接成功==" + bleDevice.getName() + "==" + bleDevice.getAddress());
                // The auth key is written only when it is still empty, so authorization starts on
                // the first successful connection. ToAuth then reads that key back and skips its
                // own work once PlusConstant.haveAuth is set.
                if (TextUtils.isEmpty(SharedPreferencesUtils.getAuthMac())) {
                    Log.e(TAG, "onConnectionChanged: 第一次连接成功，开始授权");
                    //授权
                    SharedPreferencesUtils.setAuthMac(bleDevice.getName());
                    ToAuth();
                }
                break;
            // On disconnect, any pending command can no longer be answered, so the loading dialog
            // and its timeout are cleared first to stop a stray timeout toast.
            case 3://蓝牙断开
            case 2:
                loadingDialog.dismissDialog();
                mHandler.removeMessages(1); //取消发送
                EventBus.getDefault().post(new Event.SendBtMsg(0));
                // Brings the app forward and wakes the screen only when it is in the background,
                // so the disconnect dialog below is seen.
                if (!PlusConstant.isForeground) {
                    Log.e(TAG, "onReceive: 唤醒");
                    Tool.setTopApp(this);
                    Tool.wakeUpAndUnlock();
                }
                disDeviceInfo();
                break;
            case 1:
                Logger.error(TAG, "updateBtStatus: 蓝牙连接中");
                break;
        }
    }

    //---------------------------蓝牙指令处理------------------------------------------
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recordStatus(Event.EventSendMsg sendOutMsg) {
        // Type 1 messages are parsed as device replies. Other types, including the "APP&ERR"
        // timeout notice and the phone ON/OFF notices this class posts itself, only matter here
        // when they equal "APP&EXIT".
        if (sendOutMsg.type == 1) {
            if (!sendOutMsg.msg.contains("&")) {//收到错误指令
                Logger.info(TAG, "updateBtStatus: 错误指令" + sendOutMsg.msg);
            } else {
                // The state code is the second field. For example, "X&REC&ERR" splits into three
                // parts, giving stateCode "REC" and strs[2] "ERR".
                String[] strs = sendOutMsg.msg.split("&");
                String stateCode = strs[1];
                // Most acknowledgements cancel the timeout from showLoading and close the loading
                // dialog, which is how a reply that beats its timeout ends the wait.
                switch (stateCode) {
                    case "STO":
                        mHandler.removeMessages(1);
                        loadingDialog.dismissDialog();
                        messageShowDialog.dismissDialog();
                        if (!PlusConstant.isForeground) {
                            Log.e(TAG, "handleMessage:唤醒 ");
                            Tool.setTopApp(this);
                            Tool.wakeUpAndUnlock();
                        }
                        break;
                    case "STA":
                        if (!PlusConstant.isForeground) {
                            Log.e(TAG, "onReceive: 唤醒");
                            Tool.setTopApp(this);
                            Tool.wakeUpAndUnlock();
                        }
                        mHandler.removeMessages(1);
                        loadingDialog.dismissDialog();
                        break;
                    case "PAU":
                    case "RESU":
                        mHandler.removeMessages(1);
                        loadingDialog.dismissDialog();
                        break;
                    // Finishes only if the user confirmed exit in recExit while a sync was
                    // running, which set isFinish. A "SHUT" reply at any other time is ignored.
                    case "SHUT":
                        if (isFinish) {
                            finish();
                        }
                        break;
                    // The error form needs exactly three fields. A two-field "X&REC" reply changes
                    // nothing.
                    case "REC":
                        if (strs.length == 3) {
                            if (strs[2].equals("ERR")) {//录音状态
                                mHandler.removeMessages(1);
                                loadingDialog.dismissDialog();
                                Tool.showToast(this, getString(R.string.record_error));
                                PlusConstant.isRecord = false;
                                PlusConstant.isSpeech = false;
                            }
                        }
                        break;
                    case "KEYREC":
                        mHandler.removeMessages(1);
                        loadingDialog.dismissDialog();
                        Tool.showToast(this, getString(R.string.voicePen_isRecord));
                        break;
                    case "STE":
                        mHandler.removeMessages(1);
                        loadingDialog.dismissDialog();
                        break;
                    case "DIR":
                        if (strs.length == 3) {
                            if (strs[2].equals("ERR")) {
                                mHandler.removeMessages(1);
                                loadingDialog.dismissDialog();
                                Tool.showToast(this, getString(R.string.voicePen_dir_full));
                                PlusConstant.isRecord = false;
                                PlusConstant.isSpeech = false;
                            }
                        }
                        break;
                    case "DISK":
                        if (strs.length == 3) {
                            if (strs[2].equals("ERR")) {
                                mHandler.removeMessages(1);
                                loadingDialog.dismissDialog();
                                Tool.showToast(this, getString(R.string.voicePen_disk_full));
                                PlusConstant.isRecord = false;
                                PlusConstant.isSpeech = false;
                            }
                        }
                        break;
                    // Only records that a time sync happened; no dialog or timeout is involved.
                    case "T":
                        SharedPreferencesUtils.setSyncTime(true);
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Same gate as "SHUT": the activity closes only after the user already confirmed exit
            // in recExit.
            String msg = sendOutMsg.msg;
            if (msg.equals("APP&EXIT")) {//退出APP
                if (isFinish) {
                    Log.e(TAG, "recordStatus: 退出APP");
                    finish();
                }
            }
        }
    }

    /**
     * Clearing message 1 before re-posting keeps a single live timeout. A new command restarts the
     * clock instead of letting an older, shorter one fire during the new wait.
     */
    private void showLoading(String text, long timeout) {
        loadingDialog.showLoading(text);
        mHandler.removeMessages(1);
        mHandler.sendEmptyMessageDelayed(1, timeout);
    }

    //发送超时
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Reached only when no reply cancelled message 1 in time. It closes the dialog, tells
            // listeners with an "APP&ERR" message of type 2, and shows the timeout toast.
            if (msg.what == 1) {
                loadingDialog.dismissDialog();
                EventBus.getDefault().post(new Event.EventSendMsg(2, "", "APP&ERR"));
                Tool.showToast(MainActivity.this, getString(R.string.send_out_time));
            }
        }
    };

    //发送指令到蓝牙
    private void sendBtMsg(String msg) {
        // Every outgoing command is a SendBtMsg post, with no direct call to the bound services.
        Logger.error(TAG, "sendBtMsg: 发送指令" + msg);
        EventBus.getDefault().post(new Event.SendBtMsg(msg));
    }


    //-------------------------------------------定位部分---------------------------------
    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;
    private LocationManager locationManager;
    /**
     * With once-location set in initLocation, this listener gets a single result per startLocation
     * call.
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // A null result is ignored, leaving PlusConstant.city as it was.
            if (null != aMapLocation) {
                //解析定位结果
                if (aMapLocation.getErrorCode() == 0) {
                    String province = aMapLocation.getProvince();
                    String city = aMapLocation.getCity();
                    String district = aMapLocation.getDistrict();
                    String street = aMapLocation.getStreet();
                    String streetNum = aMapLocation.getStreetNum();

                    Logger.error(TAG, "onLocationChanged: 定位成功" + province + city + district + street + streetNum);
                    // A non-empty PlusConstant.city marks that a fix was obtained. The network,
                    // location-settings and OPEN_LOCATION paths all retry only while it is still
                    // empty.
                    PlusConstant.city = city + district + street + streetNum;
                    double lon = aMapLocation.getLongitude();
                    double lat = aMapLocation.getLatitude();
                    String deviceName = SharedPreferencesUtils.getDeviceName();
                    // The position is reported through HttpUtils only after a device has connected
                    // and stored its name.
                    if (!TextUtils.isEmpty(deviceName)) {
                        HttpUtils.getAddress(getString(R.string.app_name), deviceName, "android", lon, lat);
                    }
                } else {
                    //定位失败
                    Logger.error(TAG, "location Error, ErrCode:"
                            + "定位错误" + aMapLocation.getErrorCode() + ", errInfo:"
                            + aMapLocation.getErrorInfo());
                    // Code 12 leads to the GPS settings prompt. Code 4 rebuilds the client and
                    // retries, but only while the network is up, which bounds the retry loop to
                    // connected periods. Other codes are only logged.
                    if (aMapLocation.getErrorCode() == 12) {
                        openLocation();
                    } else if (aMapLocation.getErrorCode() == 4) {
                        if (Tool.isNetworkConnected(MainActivity.this)) {
                            initLocation();
                        }
                    }
                }
            }
        }
    };

    //定位初始化并启动
    private void initLocation() {
        // A new client is built on every call, after the previous one is destroyed. Callers reuse
        // mLocationClient when it exists and call this only when it is null, except the code 4 retry.
        if (mLocationClient != null) {
            // Destroying the old client first keeps one live client and one listener, so a code 4
            // retry does not leave a second client running.
            mLocationClient.onDestroy();
        }
        mLocationClient = new AMapLocationClient(this);
        mLocationClient.setLocationListener(mLocationListener);
        mLocationOption = new AMapLocationClientOption();
        // Once-location together with setOnceLocationLatest asks AMap for a single fix that is as
        // recent as it can give, not a stream of updates.
        mLocationOption.setOnceLocation(true);
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //获取一次定位结果：
        mLocationOption.setOnceLocationLatest(true);
        mLocationClient.setLocationOption(mLocationOption);
        // Below Android 6.0, permissions are granted at install time, so the fix starts at once.
        // From 6.0, missing either location permission sends the user to openLocation instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Logger.error(TAG, "startRecord: 没定位权限");
                //没有定位权限
                openLocation();
            } else {
                mLocationClient.startLocation();
            }
        } else {
            mLocationClient.startLocation();
        }
    }

    /**
     * Needs storage permission on 6.0 and later. Without it, it returns quietly, and
     * onRequestPermissionsResult calls it again once a storage permission result arrives.
     */
    public void ToAuth() {//授权请求
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Logger.error(TAG, "startRecord: 没有读写权限");
                //没有获取到读写SD卡的权限
                return;
            }
        }
        // Skips when no auth key is stored yet or PlusConstant.haveAuth is already set. That makes
        // repeated calls from connectivity changes harmless after a successful authorization.
        String authMac = SharedPreferencesUtils.getAuthMac();
        if (!TextUtils.isEmpty(authMac) && !PlusConstant.haveAuth) {
            Logger.error(TAG, "onReceive: 网络打开开始授权");
            loadingDialog.showLoading(getString(R.string.to_auth));
            // Each new attempt resets the retry counter that the AUTH_ERROR branch of MyReceiver
            // counts up.
            authError = 0;
            MyApplication.getInstance().auth(authMac);
        } else {
            Log.e(TAG, "onReceive: 第一次使用");
        }
    }

    /**
     * Closing a dialog that is already showing lets the disconnect notice replace whatever message
     * was on screen.
     */
    private void disDeviceInfo() {
        if (messageShowDialog.isShow()) {
            messageShowDialog.dismiss();
        }
        messageShowDialog.showDialog(getString(R.string.device_dis_conn), false, null);
    }


    /**
     * Does nothing when the GPS provider is already on. Only when it is off does the prompt offer
     * to open the system location settings.
     */
    private void openLocation() {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            messageShowDialog.showDialog(getString(R.string.open_location_info), new MessageShowDialog.ClickCallBack() {
                @Override
                public void doSure() {
                    // 转到手机设置界面，用户设置GPS
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Request code 0 is what onActivityResult checks to retry location after the
                    // user returns from settings.
                    startActivityForResult(intent, 0);//设置完成后返回到原来的界面
                }

                @Override
                public void doCancel() {

                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is only logged. The real test is whether GPS is now enabled, and a retry
        // runs only with no fix yet and the network up.
        if (requestCode == 0) {//打开定位
            Logger.error(TAG, "onActivityResult: 定位==" + resultCode);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Logger.error(TAG, "onActivityResult: 打开了定位");
                if (TextUtils.isEmpty(PlusConstant.city)) {
                    if (Tool.isNetworkConnected(this)) {
                        Logger.error(TAG, "onReceive: 重新定位");
                        if (mLocationClient != null) {
                            mLocationClient.startLocation();
                        } else {
                            initLocation();
                        }
                    }
                }
            }
        }
    }

    //-----------------------------------------------动态权限申请------------------------------
    private void initPermission() {
        //需要申请的权限，没有先申请
        String[] permissions = {Manifest.permission.RECORD_AUDIO
                , Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.ACCESS_COARSE_LOCATION,//定位
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE};
        //需要申请的权限存入集合
        ArrayList<String> deniedPermissions = new ArrayList<>();
        // Collects only the permissions not yet granted, so a user who granted everything sees no
        // request.
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i]);
            }
        }
        String[] strings = new String[deniedPermissions.size()];
        // The coarse-location request below runs only inside this branch, so it is made only when
        // at least one permission was missing. It uses the same request code 1 as the batch
        // request.
        if (!deniedPermissions.isEmpty()) {
            //此方法是请求权限，
            //第一个参数是上下文
            //第二个是需要请求的权限 String数组
            //第三个是请求权限的标识码，用于接受请求权限回调结果
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(strings), 1);
            //6.0以上再单独申请定位权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Acts on which permissions appear in the result, not on grantResults. The calls it makes,
        // initLocation and ToAuth, check the permission again themselves before doing anything.
        if (requestCode == 1) {
            for (String permission : permissions) {
                // Dismisses the location prompt, then rebuilds the client. initLocation either
                // starts the fix or, if permission is still missing, brings the prompt back
                // through openLocation.
                if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Logger.error(TAG, "onRequestPermissionsResult: 定位权限");
                    messageShowDialog.dismiss();
                    initLocation();
                } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Logger.error(TAG, "onRequestPermissionsResult: 读写权限");
                    ToAuth();
                }
            }
        }
    }


    /**
     * With ext true, confirming simply finishes. Otherwise it asks the device to stop a recording
     * or shut down a sync and sets isFinish, so that the "STO" or "SHUT" reply, or "APP&EXIT",
     * finishes the activity later.
     */
    private void recExit(String title, final boolean ext) {
        messageShowDialog.showDialog(title, new MessageShowDialog.ClickCallBack() {
            @Override
            public void doSure() {
                if (ext) {
                    finish();
                } else {
                    // Recording wins over sync, and only one command is sent. With neither
                    // running, the activity finishes here, and setting isFinish afterwards has no
                    // further effect.
                    if (PlusConstant.isRecord) {
                        Event.sendMsg(new Event.RecordEvent("APP&STO"));
                    } else if (PlusConstant.isSync) {
                        Event.sendMsg(new Event.RecordEvent("APP&SHUT"));
                    } else {
                        if (PlusConstant.isSyncSpeech) {
                            PlusConstant.isSyncSpeech = false;
                        }
                        Log.e(TAG, "doSure: 退出APP");
                        finish();
                    }
                    isFinish = true;
                }
            }

            @Override
            public void doCancel() {

            }
        });
    }

    /**
     * exitTime holds the time of the first back press. A second press within 2000 ms of it counts
     * as an exit request.
     */
    long exitTime;
    long len;
    /**
     * Set only by recExit's confirm path; it gates finishing on "SHUT" and "APP&EXIT".
     */
    boolean isFinish = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the down event of the back key. Other keys and actions go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: with exitTime 0, a press at 10000 ms gives 10000 > 2000, so the time is
            // stored and the toast shown. A press at 11500 ms gives 1500 ≤ 2000 and goes on to the
            // exit dialog.
            if (System.currentTimeMillis() - this.exitTime > 2000) {
                this.exitTime = System.currentTimeMillis();
                Toast.makeText(this, this.getString(R.string.tv_exit_app), Toast.LENGTH_SHORT).show();
                return false;
            }
            // Resetting exitTime means the next press after the dialog must start the two-press
            // sequence again.
            exitTime = 0;
            if (PlusConstant.isRecord) {
                recExit(getString(R.string.app_record_exit), false);
                return false;
            } else if (PlusConstant.isSync || PlusConstant.isSyncSpeech) {
                recExit(getString(R.string.app_sync_exit), false);
                return false;
            } else {
                recExit(getString(R.string.dialog_exit_info), true);
                // The recording and sync branches above return false without calling super, so the
                // default back handling does not run for them. This branch returns true and leaves
                // closing to the dialog's confirm.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private MyReceiver myReceiver;
    private TelephonyManager mTelephonyManager;
    private MyPhoneStateListener myPhoneStateListener;
    /**
     * Counts consecutive authorization failures since the last ToAuth call; MyReceiver reads and
     * resets it.
     */
    int authError = 0;

    /**
     * Dispatches on the intent action. An intent with no action is ignored, so a malformed
     * broadcast cannot reach any branch.
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action))
                return;
            // A locale change sends the same stop or shutdown command as the exit dialog, then
            // closes every collected activity along with this one.
            if (action.equals("android.intent.action.LOCALE_CHANGED")) {//系统语言改变
                Logger.error(TAG, "onReceive: 系统语言切换");
                if (PlusConstant.isRecord) {
                    Event.sendMsg(new Event.RecordEvent("APP&STO"));
                } else if (PlusConstant.isSync) {
                    Event.sendMsg(new Event.RecordEvent("APP&SHUT"));
                } else {
                    if (PlusConstant.isSyncSpeech) {
                        PlusConstant.isSyncSpeech = false;
                    }
                    Log.e(TAG, "doSure: 退出APP");
                }
                ActivityCollector.finishAll();
                finish();
            } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                // Any available network triggers a location retry while no fix exists, and a
                // ToAuth call that skips itself once authorized.
                if (info != null && info.isAvailable()) { //网络打开
                    if (TextUtils.isEmpty(PlusConstant.city)) {//重新定位
                        Logger.error(TAG, "onReceive: 网络打开重新定位");
                        if (mLocationClient != null) {
                            mLocationClient.startLocation();
                        } else {
                            initLocation();
                        }
                    }
                    ToAuth();
                }
            } else if (action.equals("com.caltadex.philips.vtr5103.TO_AUTH")) {//网络打开，重新授权
                if (Tool.isNetworkConnected(getApplicationContext())) {
                    ToAuth();
                } else {
                    Tool.showToast(MainActivity.this, getString(R.string.no_network));
                }
            } else if (action.equals("com.caltadex.philips.vtr5103.AUTH_ERROR")) {//授权失败
                // Example: with authError starting at 0, failures one to four raise it to 1, 2, 3
                // and 4, each retrying when the network is up. The fifth failure sees 4 > 3,
                // stops, shows the error and resets to 0.
                if (authError > 3) {
                    loadingDialog.dismissDialog();
                    Tool.showLengthToast(MainActivity.this, getString(R.string.auth_error));
                    authError = 0;
                } else {
                    authError++;
                    String authMac = SharedPreferencesUtils.getAuthMac();
                    if (Tool.isNetworkConnected(getApplicationContext())) {
                        if (!TextUtils.isEmpty(authMac) && !PlusConstant.haveAuth) {//重新授权;
                            Logger.error(TAG, "onReceive: 授权失败，重新授权");
                            MyApplication.getInstance().auth(authMac);
                        }
                    }
                }
            } else if (action.equals("com.caltadex.philips.vtr5103.AUTH_SUCCESS")) {//授权成功
                // The null and showing checks let a late success broadcast arrive after the dialog
                // already closed.
                if (loadingDialog != null && loadingDialog.isShowing()){
                    loadingDialog.dismissDialog();
                }
            } else if (action.equals("com.caltadex.philips.vtr5103.OPEN_LOCATION")) {//定位打开
                Logger.error(TAG, "onReceive: 定位打开，关闭对话框");
                // Location was switched on elsewhere, so the settings prompt is closed before
                // retrying the fix under the same no-city and network conditions as
                // onActivityResult.
                messageShowDialog.dismissDialog();
                if (TextUtils.isEmpty(PlusConstant.city)) {
                    if (Tool.isNetworkConnected(MainActivity.this)) {
                        Logger.error(TAG, "onReceive: 重新定位");
                        if (mLocationClient != null) {
                            mLocationClient.startLocation();
                        } else {
                            initLocation();
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns call-state changes into "APP&PHONE&ON" and "APP&PHONE&OFF" messages and keeps
     * PlusConstant.isPhone in step.
     */
    class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:    //无任何状态时
                    Logger.error(TAG, "未打电话或挂断电话");
                    // OFF is sent only after an earlier ON set isPhone, so an idle report with no
                    // call before it posts nothing.
                    if (PlusConstant.isPhone) {
                        PlusConstant.isPhone = false;
                        EventBus.getDefault().post(new Event.EventSendMsg(2, "", "APP&PHONE&OFF"));
                    }
                    break;
                // Ringing alone only logs. The flag and message change only when a call is
                // answered or placed.
                case TelephonyManager.CALL_STATE_OFFHOOK:  //接起电话时
                    Logger.error(TAG, "接听");
                    PlusConstant.isPhone = true;
                    Tool.showLengthToast(MainActivity.this, getString(R.string.is_on_phone));
                    EventBus.getDefault().post(new Event.EventSendMsg(2, "", "APP&PHONE&ON"));
                    break;
                case TelephonyManager.CALL_STATE_RINGING:  //电话响铃时
                    Logger.error(TAG, "响铃" + ":" + incomingNumber);
                    break;
            }
        }
    }

    /**
     * Undoes everything onCreate set up: timeout, dialogs, location client, phone listener, both
     * service bindings, receiver and EventBus.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.error(TAG, "onDestroy: 销毁主界面");
        // Removing the timeout stops a toast and an "APP&ERR" post from firing after the activity
        // is gone.
        mHandler.removeMessages(1);
        // The PlusConstant flags are static and outlive the activity in the process, so they are
        // cleared here. A new MainActivity then starts from a disconnected, idle, unauthorized
        // state.
        PlusConstant.isSpeech = false;
        PlusConstant.isSyncSpeech = false;
        PlusConstant.isDecode = false;
        PlusConstant.isRecord = false;
        PlusConstant.isConnection = false;
        PlusConstant.isSync = false;
        PlusConstant.haveAuth = false;
        PlusConstant.isPhone = false;
        // Releases the Opus decoder through its singleton.
        OpusUtil.getInstance().destroyDec();
        loadingDialog.dismissDialog();
        messageShowDialog.dismissDialog();
        EventBus.getDefault().post(new Event.SendBtMsg(0));
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        if (mTelephonyManager != null && myPhoneStateListener != null) {//关闭电话监听
            mTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // Each unbind pairs with a bind in ToBindService, and the receiver with initReceiver.
        // EventBus is unregistered after the final SendBtMsg(0) post above.
        unbindService(btServiceConn);
        unbindService(recServiceConn);
        unregisterReceiver(myReceiver);
        EventBus.getDefault().unregister(this);
    }

}
