package app.location

import android.hardware.GeomagneticField
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import async.ResultChannel
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.channels.Channel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import samples.LocationSample

@RunWith(RobolectricTestRunner::class)
class LocationPiecesTest {
    private val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)!!
    private val results = Channel<Result<List<LocationSample>>>(Channel.UNLIMITED)

    private fun fix(latitude: Double, time: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        longitude = 13.4
        altitude = 30.0
        this.time = time
        accuracy = 5f
    }

    private fun simulate(location: Location) {
        shadowOf(manager).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fixesFromBothListenersReachTheChannelWithTheTrueHeading() {
        val tracker = LocationTracker(manager, LocationTracker.Settings(10f, false))
        val handler = LocationBatchHandler(tracker, LocationManager.GPS_PROVIDER, ResultChannel(results))
        tracker.startProvider(LocationManager.GPS_PROVIDER, LocationListenerAdapter(handler))
        val location = fix(52.5, 1_700_000_000_000)
        simulate(location)

        val sample = results.tryReceive().getOrThrow().getOrThrow().single()
        val declination = GeomagneticField(52.5f, 13.4f, 30f, 1_700_000_000_000).declination
        assertEquals((declination + 10f + 360) % 360, sample.heading!!, 0.0001f)
        assertEquals(52.5, sample.latitude, 0.0)

        LocationResultCallback(handler).onLocationResult(LocationResult.create(listOf(fix(1.0, 1), fix(2.0, 2))))
        assertEquals(listOf(1.0, 2.0), results.tryReceive().getOrThrow().getOrThrow().map { it.latitude })
    }

    @Test
    fun magneticHeadingAndNoOffset() {
        val magnetic = LocationTracker(manager, LocationTracker.Settings(10f, true))
        LocationBatchHandler(magnetic, "gps", ResultChannel(results))(listOf(fix(0.0, 1)))
        assertEquals(10f, results.tryReceive().getOrThrow().getOrThrow().single().heading)
        val none = LocationTracker(manager, LocationTracker.Settings(null, false))
        LocationBatchHandler(none, "gps", ResultChannel(results))(listOf(fix(0.0, 1)))
        assertNull(results.tryReceive().getOrThrow().getOrThrow().single().heading)
    }

    @Test
    fun adapterDropsNullsAndEmptyBatches() {
        val tracker = LocationTracker(manager, LocationTracker.Settings(null, false))
        val adapter = LocationListenerAdapter(LocationBatchHandler(tracker, "gps", ResultChannel(results)))
        adapter.onLocationChanged(listOf(null, fix(3.0, 3), null))
        assertEquals(listOf(3.0), results.tryReceive().getOrThrow().getOrThrow().map { it.latitude })
        adapter.onLocationChanged(listOf<Location?>(null))
        adapter.onLocationChanged(emptyList<Location?>())
        assertTrue(results.tryReceive().isFailure)
    }

    @Test
    fun aListedProviderIsStoppedInsteadOfDelivered() {
        val tracker = LocationTracker(manager, LocationTracker.Settings(null, false))
        // A stop before the watch runs lists the provider.
        assertFalse(tracker.stopProvider(LocationManager.GPS_PROVIDER, true))
        assertTrue(LocationManager.GPS_PROVIDER in tracker.activeProviders)
        val handler = LocationBatchHandler(tracker, LocationManager.GPS_PROVIDER, ResultChannel(results))
        tracker.startProvider(LocationManager.GPS_PROVIDER, LocationListenerAdapter(handler))

        simulate(fix(1.0, 1))
        assertTrue(tracker.activeProviders.isEmpty())
        assertTrue(results.tryReceive().isFailure)
        // The watch is gone, so later fixes reach nobody.
        simulate(fix(2.0, 2))
        assertTrue(results.tryReceive().isFailure)
        // A listed provider whose stop fails stays listed; its batch is still dropped.
        tracker.activeProviders.add("network")
        LocationBatchHandler(tracker, "network", ResultChannel(results))(listOf(fix(3.0, 3)))
        assertTrue("network" in tracker.activeProviders)
        assertTrue(results.tryReceive().isFailure)
    }
}
