/*
 * Turns a batch of locations into samples and delivers them as one success result through the
 * sink, unless the tracker lists this provider as active, in which case it tries to stop the
 * provider and drops the batch. The sink is cast to ResultChannel before delivery, so it must be
 * one.
 */
package app.location

import android.hardware.GeomagneticField
import android.location.Location
import async.ResultChannel
import async.ResultSink
import samples.toSample

internal class LocationBatchHandler(
    private val tracker: LocationTracker,
    private val providerName: String,
    private val sink: ResultSink
) : (List<Location>) -> Unit {
    override fun invoke(batch: List<Location>) {
        // A listed provider gets stopped instead of having its batch delivered.
        if (providerName in tracker.activeProviders) {
            // The name stays listed when stopProvider returns false, so the next batch tries to
            // stop it again.
            if (tracker.stopProvider(providerName, false)) {
                tracker.activeProviders.remove(providerName)
            }
            return
        }

        val samples = batch.map { location ->
            val declination = tracker.settings.declinationOffset
            // Add the local magnetic declination to the offset, normalised to [0, 360).
            val trueCourse = declination?.let {
                // For example, a field declination of -10 with an offset of 5 gives (-10 + 5 +
                // 360) % 360 = 355.
                val offset = GeomagneticField(
                    location.latitude.toFloat(),
                    location.longitude.toFloat(),
                    location.altitude.toFloat(),
                    location.time
                ).declination
                (offset + it + 360) % 360
            }
            // trueCourse is null whenever no declination offset is configured.
            toSample(location, declination, trueCourse, tracker.settings.useMagnetic)
        }
        (sink as ResultChannel).deliver(Result.success(samples))
    }
}
