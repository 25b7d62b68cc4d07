/*
 * Tests the NativeNfc plugin against Robolectric's NFC adapter shadow: availability, how tags are
 * classified and how a scan ends. scan sends scanCard without waiting for it and waits until
 * reader mode is on. It then runs the given action (presenting tags, a timeout, a cancel or a
 * pause), returns the call's answer and checks that reader mode is off again. Mock tags are built
 * from a hex UID and a list of technology numbers.
 */
package business.softii.nativenfc

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import androidx.test.platform.app.InstrumentationRegistry
import business.softii.app.PageCalls
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

class NativeNfcTest : PageCalls() {
    private fun nfc(method: String) = call("NativeNfc", method).toString()
    /**
     * Fetched anew on each call; nfcHardware must set the adapter up before any NFC call, as its
     * comment says.
     */
    private fun reader() = shadowOf(NfcAdapter.getDefaultAdapter(activity))

    /** A tag; techs as android.nfc.tech.TagTechnology numbers (NfcA 1, NfcB 2, IsoDep 3, NfcF 4, NfcV 5, MifareClassic 8, MifareUltralight 9, NfcBarcode 10). */
    private fun tag(id: String, vararg techs: Int) =
        Tag.createMockTag(id.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), techs, Array(techs.size) { Bundle() }, 0)

    /** The device's NFC, switched [on] or off (before the first NFC call: Robolectric keeps the first adapter it gives). */
    private fun nfcHardware(on: Boolean) {
        // Sets both the package feature and the shadow's hardware flag; without them isAvailable
        // reports unsupportedDevice, as withoutNfcHardware shows.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        reader().setEnabled(on)
    }

    /** Starts a scan, waits for reader mode, [end]s it; its answer (data, or the error code), reader mode off again. */
    private fun scan(options: String = "{}", end: () -> Unit): String {
        val id = send("NativeNfc", "scanCard", options)
        // takeIf turns false into null, so await keeps looping until reader mode starts.
        await { reader().isInReaderMode.takeIf { it } }
        end()
        // A rejection gives its code; a resolved scan has no code and gives its data JSON.
        return answer(id).let { it.optString("code", null) ?: it.toString() }.also { assertFalse(reader().isInReaderMode) }
    }

    /**
     * Tags are dispatched in argument order, one after another.
     */
    private fun present(vararg tags: Tag) = tags.forEach { reader().dispatchTagDiscovered(it) }

    @Test
    fun scanReadsTheCardUid() {
        nfcHardware(false)
        assertEquals("""{"available":false,"reason":"nfcDisabled"}""", nfc("isAvailable"))
        assertEquals("UNAVAILABLE", JSONObject(nfc("scanCard")).getString("code"))
        reader().setEnabled(true)
        assertEquals("""{"available":true}""", nfc("isAvailable"))
        // The UID bytes 04 a1 b2 c3 come back as uppercase hex "04A1B2C3", and NfcA plus
        // MifareClassic classifies as mifare classic.
        assertEquals("""{"uid":"04A1B2C3","technology":"mifare","family":"classic"}""", scan { present(tag("04a1b2c3", 1, 8)) })
    }

    @Test
    fun withoutNfcHardware() {
        assertEquals("""{"available":false,"reason":"unsupportedDevice"}""", nfc("isAvailable"))
        assertEquals("UNAVAILABLE", JSONObject(nfc("scanCard")).getString("code"))
    }

    @Test
    fun tagsAreClassifiedInOrder() {
        nfcHardware(true)
        // Each round drops the first remaining tech, which shows the precedence: MifareClassic,
        // MifareUltralight, NfcV, NfcF, IsoDep, NfcA, then NfcB.
        val order = listOf(8, 9, 5, 4, 3, 1, 2)
        val found = listOf("mifare\",\"family\":\"classic", "mifare\",\"family\":\"ultralight", "iso15693", "felica",
            "iso7816", "mifare\",\"family\":\"unknown", "iso7816")
        for (i in order.indices) {
            // Only the NfcV round (i = 2) expects the UID bytes in reverse order.
            val uid = if (i == 2) "0C0B0A" else "0A0B0C"
            assertEquals("""{"uid":"$uid","technology":"${found[i]}"}""", scan { present(tag("0a0b0c", *order.drop(i).toIntArray())) })
        }
        // NfcBarcode alone is unsupported, and an empty UID fails the scan.
        assertEquals("UNSUPPORTED_TAG", scan { present(tag("0a0b0c", 10)) })
        assertEquals("SCAN_FAILED", scan { present(tag("", 1)) })
        // With two tags presented, the first one answers and the second is ignored.
        assertEquals("""{"uid":"0102","technology":"iso7816"}""", scan { present(tag("0102", 2), tag("0304", 1)) })
    }

    @Test
    fun aScanEndsOnceByTimeoutCancelOrPause() {
        nfcHardware(true)
        // While a scan runs, a second scanCard is refused with SCAN_BUSY; moving the main looper
        // on by the 50 ms timeout ends the scan with TIMEOUT.
        assertEquals("TIMEOUT", scan("""{"timeoutMs":50}""") {
            assertEquals("SCAN_BUSY", JSONObject(nfc("scanCard")).getString("code"))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        })
        // cancelScan resolves {} itself and ends the running scan with CANCELLED; with no scan
        // running it still resolves {}.
        assertEquals("CANCELLED", scan { assertEquals("{}", nfc("cancelScan")) })
        assertEquals("{}", nfc("cancelScan"))
        // With timeoutMs 0 the test expects the activity pause, not a timeout, to end the scan.
        assertEquals("SESSION_INVALIDATED", scan("""{"timeoutMs":0}""") { InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity) })
    }

    @Test
    fun openNfcSettingsOpensTheNfcOrElseTheWirelessSettings() {
        fun opened() = nfc("openNfcSettings").let { shadowOf(activity.application).nextStartedActivity.action }
        // With no activity for the NFC settings action, the wireless settings open; once one
        // resolves, the NFC settings open instead.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, opened())
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_NFC_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Nfc" } })
        assertEquals(Settings.ACTION_NFC_SETTINGS, opened())
    }
}
