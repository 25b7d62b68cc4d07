// Stand-in for ion-geolocation's IONGLOCController as the location pieces use it: its watches, by provider.
package app.location

import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

internal class LocationTracker(
    private val locationManager: LocationManager,
    val settings: Settings
) {
    /** The heading to correct by the declination (null: none), and whether the magnetic one is reported. */
    class Settings(val declinationOffset: Float?, val useMagnetic: Boolean)

    // Providers whose stop came before their watch ran; they are stopped at their first batch.
    val activeProviders = mutableSetOf<String>()

    private val watches = mutableMapOf<String, LocationListener>()

    fun startProvider(provider: String, listener: LocationListener) {
        watches[provider] = listener
        locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
    }

    /** Stops the provider's watch; with no watch running, it is listed when listIfMissing says so. */
    fun stopProvider(provider: String, listIfMissing: Boolean): Boolean {
        val listener = watches.remove(provider)
        if (listener == null) {
            if (listIfMissing) activeProviders.add(provider)
            return false
        }
        locationManager.removeUpdates(listener)
        return true
    }
}
