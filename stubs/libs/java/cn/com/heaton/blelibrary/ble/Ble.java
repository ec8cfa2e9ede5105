package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the BLE library's entry point, with the members ScanBtActivity uses: an LE scan
 * over BluetoothAdapter that ends after SCAN_PERIOD ms. This replacement connects nothing, so the
 * connected list is always empty.
 */
public class Ble<T extends BleDevice> {

    private static final long SCAN_PERIOD = 10000;
    private static Ble<?> instance;
    private final Object locker = new Object();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleScanCallback<T> scanCallback;
    private boolean scanning;

    @SuppressWarnings("unchecked")
    public static synchronized <T extends BleDevice> Ble<T> getInstance() {
        if (instance == null) {
            instance = new Ble<T>();
        }
        return (Ble<T>) instance;
    }

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        @SuppressWarnings("unchecked")
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (scanning && scanCallback != null) {
                        scanCallback.onLeScan((T) new BleDevice(device), rssi, scanRecord);
                    }
                }
            });
        }
    };

    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public Object getLocker() {
        return locker;
    }

    public boolean isSupportBle(Context context) {
        return BluetoothAdapter.getDefaultAdapter() != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBleEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isScanning() {
        return scanning;
    }

    @SuppressWarnings("deprecation")
    public void startScan(BleScanCallback<T> callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || scanning) {
            return;
        }
        scanCallback = callback;
        scanning = adapter.startLeScan(leScanCallback);
        if (scanning) {
            handler.postDelayed(stopRunnable, SCAN_PERIOD);
        }
    }

    @SuppressWarnings("deprecation")
    public void stopScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        handler.removeCallbacks(stopRunnable);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.stopLeScan(leScanCallback);
        }
        if (scanCallback != null) {
            scanCallback.onStop();
        }
    }

    public List<T> getConnetedDevices() {
        return new ArrayList<T>();
    }
}
