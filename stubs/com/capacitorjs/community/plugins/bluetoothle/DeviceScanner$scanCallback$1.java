// Stand-in for bluetooth-le's DeviceScanner scan callback (named by its binary name): keeps each new device found.
package com.capacitorjs.community.plugins.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

public final class DeviceScanner$scanCallback$1 {
    public static void a(DeviceScanner scanner, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        if (!scanner.scanning) {
            return;
        }
        for (BluetoothDevice known : scanner.devices) {
            if (known.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        scanner.devices.add(device);
    }
}
