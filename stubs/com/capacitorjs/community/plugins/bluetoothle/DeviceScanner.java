// Stand-in for bluetooth-le's DeviceScanner: the devices a scan finds, listed in a dialog to pick one from.
package com.capacitorjs.community.plugins.bluetoothle;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

public class DeviceScanner {
    public final List<BluetoothDevice> devices = new ArrayList<>();
    public boolean scanning = true;
    private final Context context;
    // Takes the scan's ScanResponse.
    private final Function1<Object, Object> callback;
    private AlertDialog dialog;

    public DeviceScanner(Context context, Function1<Object, Object> callback) {
        this.context = context;
        this.callback = callback;
    }

    /** The scan's time is up; when it found nothing, the callback hears so. */
    public static void d(DeviceScanner scanner) {
        scanner.scanning = false;
        if (scanner.devices.isEmpty()) {
            scanner.finish(new ScanResponse(false, "No device found.", null));
        }
    }

    /** Shows the devices found so far to pick from. */
    public static void a(DeviceScanner scanner) {
        String[] names = new String[scanner.devices.size()];
        for (int i = 0; i < names.length; i++) {
            BluetoothDevice device = scanner.devices.get(i);
            names[i] = device.getName() != null ? device.getName() : device.getAddress();
        }
        scanner.dialog = new AlertDialog.Builder(scanner.context)
                .setTitle("Select device")
                .setItems(names, new f_2(scanner, 0))
                .setNegativeButton("Cancel", new f_2(scanner, 1))
                .show();
    }

    /** Shows the list again when new devices came in while it was up. */
    public static void f(DeviceScanner scanner) {
        if (scanner.dialog != null && scanner.dialog.isShowing()) {
            scanner.dialog.dismiss();
            a(scanner);
        }
    }

    /** A device was picked. */
    public static void e(DeviceScanner scanner, DialogInterface dialog, int which) {
        BluetoothDevice device = scanner.devices.get(which);
        scanner.finish(new ScanResponse(true, device.getAddress(), device));
    }

    /** The dialog was cancelled. */
    public static void c(DeviceScanner scanner, DialogInterface dialog, int which) {
        scanner.finish(new ScanResponse(false, "requestDevice cancelled.", null));
    }

    private void finish(ScanResponse response) {
        scanning = false;
        if (dialog != null) {
            dialog.dismiss();
        }
        callback.invoke(response);
    }
}
