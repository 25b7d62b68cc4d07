package app.location

import callbacks.LocationUpdatesCallback
import com.google.android.gms.location.LocationResult

internal class LocationResultCallback(
    private val onLocations: LocationBatchHandler
) : LocationUpdatesCallback() {
    override fun onLocationResult(result: LocationResult) {
        // The whole batch goes to the handler in one call.
        onLocations(result.locations)
    }
}
