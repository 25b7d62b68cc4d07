// Stand-in for @capacitor/geolocation's GeolocationPlugin: the bodies of its lambdas, on the platform LocationManager.
package com.capacitorjs.plugins.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

public class GeolocationPlugin extends Plugin {
    static final int LOCATION_SETTINGS_REQUEST = 1;
    private final Map<String, LocationListener> watches = new HashMap<>();

    /** getCurrentPosition: the newest last known fix. */
    public static Object c(GeolocationPlugin plugin, PluginCall call) {
        plugin.sendPosition(call);
        return Unit.INSTANCE;
    }

    /** watchPosition: each new fix goes to the kept call. */
    public static Object d(GeolocationPlugin plugin, PluginCall call) {
        call.setKeepAlive(true);
        LocationListener listener = location -> call.resolve(position(location));
        plugin.watches.put(call.getCallbackId(), listener);
        plugin.locations().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
        return Unit.INSTANCE;
    }

    /** clearWatch: the watch the call names stops. */
    public static Object f(GeolocationPlugin plugin, PluginCall call) {
        LocationListener listener = plugin.watches.remove(call.getString("id"));
        if (listener != null) {
            plugin.locations().removeUpdates(listener);
        }
        call.resolve();
        return Unit.INSTANCE;
    }

    /** checkPermissions: the states of the two location permissions. */
    public static Object g(GeolocationPlugin plugin, PluginCall call) {
        // Each state is only "granted" or "denied" here. The plugin can also report "prompt" for a
        // permission not yet asked.
        call.resolve(new JSObject()
                .put("location", plugin.granted(Manifest.permission.ACCESS_FINE_LOCATION) ? "granted" : "denied")
                .put("coarseLocation", plugin.granted(Manifest.permission.ACCESS_COARSE_LOCATION) ? "granted" : "denied"));
        return Unit.INSTANCE;
    }

    /** Once the permission is answered: the position, or the refusal. */
    public static Object h(GeolocationPlugin plugin, PluginCall call) {
        if (plugin.granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            plugin.sendPosition(call);
        } else {
            call.reject("Location permission was denied");
        }
        return Unit.INSTANCE;
    }

    /** With location off: the location settings, whose answer e hears. */
    public static Object i(GeolocationPlugin plugin, PluginCall call) {
        plugin.saveCall(call);
        plugin.getActivity().startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_SETTINGS_REQUEST);
        return Unit.INSTANCE;
    }

    /** Back from the location settings: the saved call gets its position if location is on now. */
    public static void e(GeolocationPlugin plugin, ActivityResult result) {
        PluginCall call = plugin.getSavedCall();
        plugin.saveCall(null);
        if (plugin.locations().isLocationEnabled()) {
            plugin.sendPosition(call);
        } else {
            call.reject("Location services are not enabled");
        }
    }

    private LocationManager locations() {
        return (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void sendPosition(PluginCall call) {
        Location newest = null;
        // getCurrentPosition answers only from the newest last known fix of the enabled providers.
        // The plugin instead requests a fresh fix and honours the call's timeout and accuracy
        // options.
        for (String provider : locations().getProviders(true)) {
            Location location = locations().getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest == null) {
            call.reject("Location unavailable");
        } else {
            call.resolve(position(newest));
        }
    }

    private static JSObject position(Location location) {
        // The position carries only latitude, longitude and accuracy. The plugin also reports
        // altitude, speed and heading.
        return new JSObject()
                .put("timestamp", location.getTime())
                .put("coords", new JSObject()
                        .put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude())
                        .put("accuracy", (double) location.getAccuracy()));
    }
}
