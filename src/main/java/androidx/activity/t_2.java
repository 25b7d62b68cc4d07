/*
 * Static helpers that read typed parcelable extras from Intents, cast an object to the platform
 * back callback type, and register b0_2 callbacks with a window's back dispatcher.
 */
package androidx.activity;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class t_2 {
    public static OnBackInvokedCallback f(Object obj) {
        return (OnBackInvokedCallback) obj;
    }

    public static Object m(Intent intent) {
        // The overload that takes a class returns the extra as that type, or null when the key is
        // absent.
        return intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE", BluetoothDevice.class);
    }

    public static Object n(Intent intent) {
        return intent.getParcelableExtra("android.intent.extra.CHOSEN_COMPONENT", ComponentName.class);
    }

    public static Object j(Intent intent) {
        return intent.getParcelableExtra("device", UsbDevice.class);
    }

    /**
     * The kind of the b0_2 decides which object the dispatcher's back event reaches.
     */
    public static void l(OnBackInvokedDispatcher onBackInvokedDispatcher, b0_2 backInvokedCallback) {
        // PRIORITY_OVERLAY runs this callback ahead of default-priority callbacks.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, backInvokedCallback);
    }
}
