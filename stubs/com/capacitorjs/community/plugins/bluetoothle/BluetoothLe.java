// Stand-in for bluetooth-le's BluetoothLe plugin: the bodies of its callback lambdas, answering calls and the page.
package com.capacitorjs.community.plugins.bluetoothle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import kotlin.Unit;

import pending.PendingResult;

public class BluetoothLe extends Plugin {
    // p, o, r, c, d, i, n, f, j, g and s stand for the callbacks of eleven device operations. The operations
    // differ; each callback resolves with the response's value, or rejects with it.
    public static Object p(BluetoothLe plugin, PluginCall call, CallbackResponse response) {
        return answer(call, response);
    }

    public static Object o(BluetoothLe plugin, PluginCall call, CallbackResponse response) {
        return answer(call, response);
    }

    public static Object r(BluetoothLe plugin, PluginCall call, CallbackResponse response) {
        return answer(call, response);
    }

    public static Object c(BluetoothLe plugin, PluginCall call, CallbackResponse response) {
        return answer(call, response);
    }

    public static Object d(BluetoothLe plugin, PluginCall call, CallbackResponse response) {
        return answer(call, response);
    }

    public static Object i(BluetoothLe plugin, PluginCall call, CallbackResponse response) {
        return answer(call, response);
    }

    public static Object n(BluetoothLe plugin, PluginCall call, CallbackResponse response) {
        return answer(call, response);
    }

    public static Object f(BluetoothLe plugin, PluginCall call, CallbackResponse response) {
        return answer(call, response);
    }

    public static Object j(BluetoothLe plugin, PluginCall call, CallbackResponse response) {
        return answer(call, response);
    }

    public static Object g(BluetoothLe plugin, PluginCall call, CallbackResponse response) {
        return answer(call, response);
    }

    public static Object s(BluetoothLe plugin, PluginCall call, CallbackResponse response) {
        return answer(call, response);
    }

    /** requestDevice: the picked device, or the scan's message. */
    public static Object e(BluetoothLe plugin, PluginCall call, ScanResponse response) {
        if (response.success) {
            call.resolve(new JSObject().put("deviceId", response.device.getAddress()).put("name", response.device.getName()));
        } else {
            call.reject(response.message);
        }
        return Unit.INSTANCE;
    }

    /** requestLEScan: the scan started, or its message. */
    public static Object m(BluetoothLe plugin, PluginCall call, ScanResponse response) {
        if (response.success) {
            call.resolve();
        } else {
            call.reject(response.message);
        }
        return Unit.INSTANCE;
    }

    /** A notifying characteristic's new value, to the page. */
    public static Object l(BluetoothLe plugin, Device device, PendingResult characteristic, CallbackResponse response) {
        String key = "notification|" + device.address + "|" + characteristic.service + "|" + characteristic.characteristic;
        plugin.notifyListeners(key, new JSObject().put("value", response.value));
        return Unit.INSTANCE;
    }

    /** A call made on a connected device: its answer, as for the operations above. */
    public static Object h(BluetoothLe plugin, Device device, PluginCall call, CallbackResponse response) {
        return answer(call, response);
    }

    /** A device disconnected, to the page. */
    public static Object k(BluetoothLe plugin, String deviceId) {
        plugin.notifyListeners("disconnected|" + deviceId, new JSObject());
        return Unit.INSTANCE;
    }

    private static Object answer(PluginCall call, CallbackResponse response) {
        if (response.success) {
            call.resolve(new JSObject().put("value", response.value));
        } else {
            call.reject(response.value);
        }
        return Unit.INSTANCE;
    }
}
