// Stand-in for ion-geolocation's Location.toOSLocationResult: one fix as a watch reports it.
package samples

import android.location.Location

data class LocationSample(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val altitude: Double,
    val timestamp: Long,
    val heading: Float?
)

/** The heading is the magnetic one when useMagnetic says so, else the true one. */
fun toSample(location: Location, magneticHeading: Float?, trueHeading: Float?, useMagnetic: Boolean) = LocationSample(
    location.latitude,
    location.longitude,
    location.accuracy,
    location.altitude,
    location.time,
    if (useMagnetic) magneticHeading else trueHeading
)
