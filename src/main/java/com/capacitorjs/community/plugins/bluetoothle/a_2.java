/*
 * Adapts a BluetoothLe static handler to Kotlin's one-argument function type, so a response
 * callback can go wherever a Function1 is expected. The constructor fixes the plugin, the
 * PluginCall and a case index. invoke casts its argument and passes all three to the handler that
 * the index selects.
 */
package com.capacitorjs.community.plugins.bluetoothle;

import com.getcapacitor.PluginCall;

import kotlin.jvm.functions.Function1;

public final class a_2 implements Function1<Object, Object> {
    /**
     * Selects the handler in invoke. Indexes 0 to 11 each map to their own method, and any other
     * value falls through to m.
     */
    public final int caseIndex;
    public final PluginCall call;
    public final BluetoothLe plugin;

    public a_2(BluetoothLe bluetoothLe, PluginCall pluginCall, int i) {
        this.caseIndex = i;
        this.plugin = bluetoothLe;
        this.call = pluginCall;
    }

    @Override
    public final Object invoke(Object cb) {
        // Case 9 and the default cast the argument to ScanResponse, and every other case casts it
        // to CallbackResponse. An argument of the wrong type throws ClassCastException.
        switch (this.caseIndex) {
            case 0:
                return BluetoothLe.p(this.plugin, this.call, (CallbackResponse) cb);
            case 1:
                return BluetoothLe.o(this.plugin, this.call, (CallbackResponse) cb);
            case 2:
                return BluetoothLe.r(this.plugin, this.call, (CallbackResponse) cb);
            case 3:
                return BluetoothLe.c(this.plugin, this.call, (CallbackResponse) cb);
            case 4:
                return BluetoothLe.d(this.plugin, this.call, (CallbackResponse) cb);
            case 5:
                return BluetoothLe.i(this.plugin, this.call, (CallbackResponse) cb);
            case 6:
                return BluetoothLe.n(this.plugin, this.call, (CallbackResponse) cb);
            case 7:
                return BluetoothLe.f(this.plugin, this.call, (CallbackResponse) cb);
            case 8:
                return BluetoothLe.j(this.plugin, this.call, (CallbackResponse) cb);
            case 9:
                return BluetoothLe.e(this.plugin, this.call, (ScanResponse) cb);
            case 10:
                return BluetoothLe.g(this.plugin, this.call, (CallbackResponse) cb);
            case 11:
                return BluetoothLe.s(this.plugin, this.call, (CallbackResponse) cb);
            default:
                return BluetoothLe.m(this.plugin, this.call, (ScanResponse) cb);
        }
    }
}
