/*
 * Runs small library pieces under Robolectric: number parsing, line splitting, prefix and suffix
 * checks, sequence-to-list conversion, file option equality, the file exception tree, checkbox
 * theme tinting and location delivery. The location tests share one LocationManager shadow and one
 * unlimited channel. Each test builds a tracker and batch handler, simulates a fix on the shadow,
 * idles the main looper so the listener runs, and then reads whatever batch reached the channel
 * with next(). JUnit makes a new instance for each test, so the channel starts empty in every
 * test.
 */
package library

import android.app.Activity
import android.hardware.GeomagneticField
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.net.Uri
import android.os.Looper
import android.view.ContextThemeWrapper
import androidx.activity.w_2
import androidx.core.graphics.ColorUtils
import app.location.*
import app.sequence.*
import async.ResultChannel
import business.softii.app.R
import checkbox.MaterialCheckBox
import com.google.android.gms.location.LocationResult
import file.*
import kotlinx.coroutines.channels.Channel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import samples.LocationSample
import text.*

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    // The Robolectric application; it backs the themed context and the LocationManager lookup
    // below.
    private val app = RuntimeEnvironment.getApplication()

    // Collects every line the iterator yields, so the tests can compare whole lists, trailing
    // empty line included.
    private fun lines(input: String) = LineIterator(input).asSequence().toList()

    @Test
    fun textParsesSplitsAndMatches() {
        assertEquals(-12L, NumberParser.parseLongOrNull("-12"))
        assertEquals(listOf("a", "b"), lines("a\nb"))
        // The empty prefix and the empty suffix are expected to match any string.
        assertTrue("softii.app".hasPrefix("softii") && "softii.app".hasSuffix(".app") && "x".hasPrefix("") && "x".hasSuffix(""))
        assertFalse("softii".hasPrefix("app") || "softii".hasSuffix("soft"))
    }

    @Test
    fun parseLongOrNullAtItsEdges() {
        // Both Long bounds must parse exactly, and a leading plus sign is accepted.
        assertEquals(listOf(7L, Long.MAX_VALUE, Long.MIN_VALUE), listOf("+7", "9223372036854775807", "-9223372036854775808").map { NumberParser.parseLongOrNull(it) })
        // The input is passed as the assertion message, so a failure names the string that parsed.
        // One past either bound must give null rather than wrap around, and a lone sign, a
        // trailing letter or a leading space must not be partly parsed.
        for (bad in listOf("", "-", "+", "9223372036854775808", "-9223372036854775809", "12a", "*1", " 1")) assertNull(bad, NumberParser.parseLongOrNull(bad))
    }

    @Test
    fun lineIteratorOnEachTerminator() {
        // CRLF counts as one terminator; if CR and LF were taken separately, an extra empty line
        // would appear between a and b.
        assertEquals(listOf("a", "b", "c", "d"), lines("a\r\nb\rc\nd"))
        // A trailing terminator leaves a final empty line.
        assertEquals(listOf("a", ""), lines("a\n"))
        assertEquals(listOf("a", ""), lines("a\r\n"))
        // Empty input gives one empty line, not none.
        assertEquals(listOf(""), lines(""))
    }

    // Wraps a plain iterator, so SequencesKt.toList sees a sequence that can only be walked once.
    private fun toList(it: Iterator<Any>) = SequencesKt.toList(IteratorSequence(it))

    @Test
    fun sequencesToList() {
        // w_2(1) makes a discovery id; the transform makes its length, then ends the sequence.
        val ids = SequencesKt.toList(PairSequence(w_2(1)) { (it as? String)?.length })
        // The first element must be the string the transform receives.
        assertTrue((ids[0] as String).startsWith("discovery-"))
        // Exactly one element follows, the string's length; the transform's null after it ends the
        // sequence.
        assertEquals(listOf((ids[0] as String).length), ids.drop(1))
        // assertSame: no elements give the shared empty list object itself.
        assertSame(emptyList<Any>(), toList(emptyList<Any>().iterator()))
        // One element gives a singleton list rather than an ArrayList.
        assertEquals("SingletonList", toList(listOf(1).iterator()).javaClass.simpleName)
        // List equality compares content only, so this line checks the five elements and not the
        // list class.
        assertEquals(ArrayList((1..5).toList()), toList((1..5).iterator()))
    }

    @Test
    fun pairSequenceRestartsWhereIteratorSequenceDoesNot() {
        val once = IteratorSequence(listOf(1, 2).iterator())
        // The first pass spends the iterator, so the second pass over the same sequence finds 0
        // elements.
        assertEquals(listOf(2, 0), listOf(SequencesKt.toList(once).size, SequencesKt.toList(once).size))
        val fresh = PairSequence(w_2(1)) { null }
        val first = SequencesKt.toList(fresh)
        assertEquals(1, first.size)
        // The first element differs between passes, so each pass starts over instead of replaying
        // the first result.
        assertNotEquals(first, SequencesKt.toList(fresh))
    }

    @Test
    fun fileOptionsDirectoryExceptionsUriOperationAndDefaults() {
        // Equal options collapse inside the set: the right-hand set has six entries but equals the
        // four on the left, and Directory() equals Directory.INSTANCE.
        assertEquals(setOf(CreateOptions(true), CreateOptions(false), DeleteOptions(true), Directory.INSTANCE),
            setOf(CreateOptions(true), CreateOptions(false), CreateOptions(false), DeleteOptions(true), Directory.INSTANCE, Directory()))
        // Same flag, different types: the two are not equal. The cast to Any lets two unrelated
        // types be compared.
        assertNotEquals(CreateOptions(true) as Any, DeleteOptions(true))
        // FileException catches its own branch only; NativeException and the others sit beside it.
        val thrown = listOf(InvalidCopyRenameException(), DestinationParentMissingException(), OperationException("op", null),
            StorageException("st", null), WrappedIoException("io", null), NativeException("native", null), FileOperationException(),
            DirectoryOperationException(), UnsupportedContentUriException(), UnknownErrorException(null))
        // Each exception is thrown and caught by the first clause that matches, so the count of 5
        // is exactly the number of FileException subtypes in the list.
        assertEquals(5, thrown.count { e -> try { throw e } catch (f: FileException) { true } catch (s: FileSystemException) { false } })
        val cause = IllegalStateException("disk")
        // The cause given to the constructor is kept as the exact same object.
        assertSame(cause, UnknownErrorException(cause).cause)
        // The anonymous subclass supplies only the Uri; recursive comes from the constructor
        // argument.
        val operation = object : UriOperation(true) { override fun getUri() = Uri.EMPTY }
        assertTrue(operation.recursive && operation.uri === Uri.EMPTY)
        assertEquals(Charsets.UTF_8, FileDefaults.DEFAULT.encoding)
    }

    @Test
    fun checkBoxTintFromTheAppTheme() {
        // The themed wrapper makes the box resolve its colors from AppTheme.
        val box = MaterialCheckBox(ContextThemeWrapper(app, R.style.AppTheme), null)
        box.setUseMaterialThemeColors(true)
        // Enabling theme colors must set a tint, hence the non-null assertion.
        val tint = box.buttonTintList!!
        // AppTheme: colorControlActivated #1E88E5 and colorOnSurface #212121 over colorSurface white.
        fun over(alpha: Int) = ColorUtils.compositeColors(ColorUtils.setAlphaComponent(0xFF212121.toInt(), alpha), -1)
        // over() blends colorOnSurface at a given alpha over opaque white (-1 is 0xFFFFFFFF); 138
        // and 97 are about 54% and 38% of 255. Any state the tint does not map would return the
        // default 0.
        assertEquals(listOf(0xFF1E88E5.toInt(), over(138), over(97), over(97)), MaterialCheckBox.CHECKED_STATES.map { tint.getColorForState(it, 0) })
        // Attaching puts the cached tint back when none is set; false clears it.
        box.buttonTintList = null
        // Setting the box as content attaches it to a window; that attach is the step under test.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(box)
        assertSame(tint, box.buttonTintList)
        box.setUseMaterialThemeColors(false)
        assertNull(box.buttonTintList)
    }

    // One manager is shared by the trackers and by simulate().
    private val manager = app.getSystemService(LocationManager::class.java)!!
    // An unlimited buffer means the handler's sends never wait; tests read it without blocking.
    private val results = Channel<Result<List<LocationSample>>>(Channel.UNLIMITED)

    // Longitude, altitude and time are fixed, so the test can compute the same geomagnetic
    // declination.
    private fun fix(latitude: Double) = Location(GPS_PROVIDER).apply { this.latitude = latitude; longitude = 13.4; altitude = 30.0; time = 1_700_000_000_000 }

    private fun simulate(latitude: Double) {
        shadowOf(manager).simulateLocation(fix(latitude))
        // Listener callbacks are posted to the main looper, so it is idled before anything is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Null when nothing arrived; a failed Result rethrows its exception here.
    private fun next() = results.tryReceive().getOrNull()?.getOrThrow()

    // Returns the tracker paired with a batch handler that writes to the shared channel.
    private fun tracked(offset: Float?, magnetic: Boolean = false) =
        LocationTracker(manager, LocationTracker.Settings(offset, magnetic)).let { it to LocationBatchHandler(it, GPS_PROVIDER, ResultChannel(results)) }

    @Test
    fun locationFixesReachTheChannelWithTheirHeading() {
        val (tracker, handler) = tracked(10f)
        tracker.startProvider(GPS_PROVIDER, LocationListenerAdapter(handler))
        simulate(52.5)
        val declination = GeomagneticField(52.5f, 13.4f, 30f, 1_700_000_000_000).declination
        // The expected heading is the declination plus the offset, kept in 0 to 360: a declination
        // of -15 with offset 10 gives (-5 + 360) % 360 = 355.
        assertEquals((declination + 10f + 360) % 360, next()!!.single().heading!!, 0.0001f)
        // The play-services callback path must deliver a two-fix batch in its original order.
        LocationResultCallback(handler).onLocationResult(LocationResult.create(listOf(fix(1.0), fix(2.0))))
        assertEquals(listOf(1.0, 2.0), next()!!.map { it.latitude })
        // Nulls are dropped, and a batch of none is not delivered; the magnetic heading is the offset.
        LocationListenerAdapter(handler).onLocationChanged(listOf(null, fix(3.0)))
        LocationListenerAdapter(handler).onLocationChanged(listOf<Location?>(null))
        // The handler is invoked directly, with a tracker built in magnetic mode.
        tracked(10f, true).second(listOf(fix(4.0)))
        // The channel holds the 3.0 batch and then the 4.0 batch; the all-null batch left nothing
        // between them.
        assertEquals(listOf(3.0), next()!!.map { it.latitude })
        assertEquals(10f, next()!!.single().heading)
    }

    @Test
    fun aListedProviderIsStoppedInsteadOfDelivered() {
        val (tracker, handler) = tracked(null)
        // A stop before the watch runs lists the provider; its first batch then stops it.
        assertFalse(tracker.stopProvider(GPS_PROVIDER, true))
        tracker.startProvider(GPS_PROVIDER, LocationListenerAdapter(handler))
        simulate(1.0)
        // The first batch stopped the listed provider, so no provider is active after it.
        assertTrue(tracker.activeProviders.isEmpty())
        simulate(2.0)
        // The second fix reaches no listener, so the channel stays empty.
        assertNull(next())
        // A listed provider whose stop fails stays listed, and its batch is still dropped.
        tracker.activeProviders.add(GPS_PROVIDER)
        handler(listOf(fix(3.0)))
        assertEquals(setOf(GPS_PROVIDER), tracker.activeProviders)
        assertNull(next())
    }
}
