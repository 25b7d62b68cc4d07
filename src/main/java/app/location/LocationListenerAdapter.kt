/*
 * Forwards single or batched platform location updates to a LocationBatchHandler, dropping null
 * entries from a batch.
 */
package app.location

import android.location.Location
import androidx.core.location.LocationListenerCompat

internal class LocationListenerAdapter(
    private val onLocations: LocationBatchHandler
) : LocationListenerCompat {
    override fun onLocationChanged(location: Location) {
        onLocations(listOf(location))
    }

    override fun onLocationChanged(locations: List<Location?>) {
        val result = mutableListOf<Location>()
        locations.forEach {
            if (it != null) {
                result.add(it)
            }
        }
        // A list that is empty or all null produces no call, so the handler never gets an empty
        // batch from here.
        if (result.isNotEmpty()) {
            onLocations(result)
        }
    }
}
