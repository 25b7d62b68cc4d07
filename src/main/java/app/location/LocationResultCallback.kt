/*
 * Passes each Play services location result's list of locations straight to a
 * LocationBatchHandler, unfiltered.
 */
package app.location

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

internal class LocationResultCallback(
    private val onLocations: LocationBatchHandler
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        onLocations(result.locations)
    }
}
