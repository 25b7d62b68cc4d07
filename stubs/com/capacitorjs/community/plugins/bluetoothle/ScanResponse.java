// Stand-in for bluetooth-le's ScanResponse: whether a scan found a device, its message, and the device.
package com.capacitorjs.community.plugins.bluetoothle;

import android.bluetooth.BluetoothDevice;

public final class ScanResponse {
    public final boolean success;
    public final String message;
    public final BluetoothDevice device;

    public ScanResponse(boolean success, String message, BluetoothDevice device) {
        this.success = success;
        this.message = message;
        this.device = device;
    }
}
