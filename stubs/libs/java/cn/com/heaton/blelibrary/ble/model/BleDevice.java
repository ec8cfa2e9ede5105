package cn.com.heaton.blelibrary.ble.model;

import android.bluetooth.BluetoothDevice;

/**
 * Replacement for the BLE library's device model: a found device's name and address.
 */
public class BleDevice {

    private final String bleName;
    private final String bleAddress;

    public BleDevice(BluetoothDevice device) {
        this.bleName = device.getName();
        this.bleAddress = device.getAddress();
    }

    public String getBleName() {
        return bleName;
    }

    public String getBleAddress() {
        return bleAddress;
    }
}
