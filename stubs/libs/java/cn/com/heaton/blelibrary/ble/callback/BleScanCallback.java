package cn.com.heaton.blelibrary.ble.callback;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

/**
 * Replacement for the BLE library's scan callback: each found device, then the end of the scan.
 */
public abstract class BleScanCallback<T extends BleDevice> {

    public abstract void onLeScan(T device, int rssi, byte[] scanRecord);

    public void onStop() {
    }
}
