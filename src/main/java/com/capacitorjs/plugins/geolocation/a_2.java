/*
 * Binds a plugin and one argument into a no-argument function whose invoke calls a static handler
 * picked by the case index. Indexes 0 to 5 cast the plugin to GeolocationPlugin and the argument
 * to PluginCall. Any other index casts them to BluetoothLe and String instead, so the
 * constructor's argument types must match the index chosen.
 */
package com.capacitorjs.plugins.geolocation;

import com.capacitorjs.community.plugins.bluetoothle.BluetoothLe;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import kotlin.jvm.functions.Function0;

public final class a_2 implements Function0<Object> {
    public final int caseIndex;
    public final Object argument;
    public final Plugin plugin;

    public a_2(Plugin plugin, Object argument, int i) {
        this.caseIndex = i;
        this.plugin = plugin;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        int i = this.caseIndex;
        Object obj = this.argument;
        Object obj2 = this.plugin;
        switch (i) {
            case 0:
                return GeolocationPlugin.c((GeolocationPlugin) obj2, (PluginCall) obj);
            case 1:
                return GeolocationPlugin.d((GeolocationPlugin) obj2, (PluginCall) obj);
            case 2:
                return GeolocationPlugin.f((GeolocationPlugin) obj2, (PluginCall) obj);
            case 3:
                return GeolocationPlugin.g((GeolocationPlugin) obj2, (PluginCall) obj);
            case 4:
                return GeolocationPlugin.h((GeolocationPlugin) obj2, (PluginCall) obj);
            case 5:
                return GeolocationPlugin.i((GeolocationPlugin) obj2, (PluginCall) obj);
            default:
                // This is the only branch that treats the stored plugin as a BluetoothLe, with a
                // String argument.
                return BluetoothLe.k((BluetoothLe) obj2, (String) obj);
        }
    }
}
