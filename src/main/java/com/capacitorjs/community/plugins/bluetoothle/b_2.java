/*
 * Wraps one of two BluetoothLe static handlers as a one-argument function bound to a plugin and a
 * device. Case 0 casts target to PendingResult, and every other index casts it to PluginCall, so
 * the target passed in must match the index chosen.
 */
package com.capacitorjs.community.plugins.bluetoothle;

import com.getcapacitor.PluginCall;

import kotlin.jvm.functions.Function1;

import pending.PendingResult;

public final class b_2 implements Function1<Object, Object> {
    public final int caseIndex;
    public final BluetoothLe plugin;
    public final Device device;
    public final Object target;

    public b_2(BluetoothLe bluetoothLe, Device device, Object obj, int i) {
        this.caseIndex = i;
        this.plugin = bluetoothLe;
        this.device = device;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object cb) {
        switch (this.caseIndex) {
            case 0:
                return BluetoothLe.l(this.plugin, this.device, (PendingResult) this.target, (CallbackResponse) cb);
            default:
                return BluetoothLe.h(this.plugin, this.device, (PluginCall) this.target, (CallbackResponse) cb);
        }
    }
}
