/*
 * Tests the NetworkPrinter plugin in two parts. Discovery runs through the HostNsdManager shadow,
 * and the multicast lock is tracked through the Wi-Fi shadow. Probe and write go to a local
 * ServerSocket that takes the place of a printer's raw port. Calls carry the socket's host and
 * port through the at fragment, and write sends without waiting, so tests can act while a job is
 * running.
 */
package business.softii.networkprinter

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Base64
import business.softii.app.HostNsdManager
import business.softii.app.PageCalls
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

class NetworkPrinterTest : PageCalls() {
    private fun np(method: String, o: String = "{}") = call("NetworkPrinter", method, o)
    private val wifi by lazy { shadowOf(activity.applicationContext.getSystemService(WifiManager::class.java)) }
    private fun kitchen(host: String = "127.0.0.1") = HostNsdManager.announce("Kitchen", host, 9100, mapOf("manufacturer" to "Epson", "model" to "T20"))
    /**
     * Port 0 picks a free port on the loopback address.
     */
    private val printer = ServerSocket(0, 9, InetAddress.getLoopbackAddress())
    /**
     * Ends in the operationId key, so callers append its value.
     */
    private val at = """"host":"127.0.0.1","port":${printer.localPort},"operationId""""
    /**
     * n bytes counting 0, 1, 2 and wrapping through toByte; Base64 flag 2 (NO_WRAP) keeps line
     * breaks out of the JSON string.
     */
    private fun write(id: String, n: Int, more: String = "") =
        send("NetworkPrinter", "write", """{$at:"$id","dataBase64":"${Base64.encodeToString(ByteArray(n) { it.toByte() }, 2)}"$more}""")

    @Test
    fun discoveryFollowsThePrintersOnTheNetwork() {
        // One listener for each discovery event.
        val (found, lost, failed) = listOf("Found", "Lost", "Failed").map { listen("NetworkPrinter", "discovery$it") }
        kitchen()
        np("startDiscovery")
        kitchen()
        HostNsdManager.lose("Kitchen")
        kitchen("127.0.0.2")
        val f = events(found)
        // remove strips each event's discoveryId and returns it. [0, 0, 2, 0] means the
        // re-announced Kitchen keeps its first id, the lost event carries that id too, and the
        // announcement at a new host gets a new one; the trailing 1 is the single lock held
        // meanwhile.
        val ids = (f + events(lost)).map { it.remove("discoveryId") }
        assertEquals("""{"serviceInstanceName":"Kitchen","serviceType":"_pdl-datastream._tcp.","host":"127.0.0.1","port":9100,"manufacturer":"Epson","model":"T20"} [0, 0, 2, 0] 1""",
            "${f[0]} ${ids.map { ids.indexOf(it) }} ${wifi.activeLockCount}")
        np("stopDiscovery")
        // Stopping releases the lock, and no failure was reported throughout.
        assertEquals("0 []", "${wifi.activeLockCount} ${events(failed)}")
    }

    @Test
    fun discoveryFailures() {
        val failed = listen("NetworkPrinter", "discoveryFailed")
        // The next start fails with code 3, then with code 0; these come out as ALREADY_ACTIVE and
        // START_FAILED.
        for (code in listOf(3, 0)) { HostNsdManager.failNextStart = code; np("startDiscovery") }
        np("startDiscovery")
        // The host ends the running discovery itself, which is reported as STOPPED_UNEXPECTEDLY.
        HostNsdManager.stop()
        np("startDiscovery")
        val replaced = HostNsdManager.listeners().single()
        // Starting again replaces the discovery whose listener was just captured.
        np("startDiscovery")
        // Late callbacks of the replaced discovery change nothing.
        replaced.onStartDiscoveryFailed("", 0)
        replaced.onDiscoveryStopped("")
        // One lock, held by the one live discovery.
        assertEquals("ALREADY_ACTIVE START_FAILED STOPPED_UNEXPECTEDLY 1", events(failed).joinToString(" ") { it.getString("code") } + " ${wifi.activeLockCount}")
        // Without Wi-Fi (a wired till) there is no multicast lock.
        Shadow.extract<ShadowContextImpl>(activity.application.baseContext).removeSystemService(Context.WIFI_SERVICE)
        // Without the Wi-Fi service, startDiscovery rejects, and the count of 0 shows the earlier
        // discovery's lock is no longer held either.
        assertEquals("Unable to acquire multicast lock 0", "${np("startDiscovery")["message"]} ${wifi.activeLockCount}")
    }

    @Test
    fun writeSendsTheJob() {
        var got: List<Byte>? = null
        // Accepts one connection and reads to end of stream, so got is set only once the plugin
        // closes the socket.
        thread { got = printer.accept().getInputStream().readBytes().toList() }
        assertEquals("""{"completed":true,"bytesAttempted":10000,"bytesAccepted":10000}""", "${answer(write("w", 10_000))}")
        assertEquals(List(10_000) { it.toByte() }, await { got })
    }

    @Test
    fun probeAndWriteFailures() {
        val probe = np("probe", """{$at:"p"}""")
        assertEquals(true, probe.getBoolean("reachable") && probe.getLong("latencyMs") >= 0)
        // The printer reads nothing: a job past the sockets' buffers (a few MB) blocks.
        val lost = answer(write("w1", 8 shl 20, ""","writeTimeoutMs":500"""))
        // 8 shl 20 is 8,388,608 bytes; the job ends as CONNECTION_LOST after the 500 ms write
        // timeout, with bytesAccepted a multiple of 4096.
        assertEquals("CONNECTION_LOST 0", "${lost["errorCode"]} ${lost.getInt("bytesAccepted") % 4096}")
        val cancelled = write("w2", 8 shl 20)
        // Gives w2 time to connect and block before it is cancelled.
        Thread.sleep(300)
        np("cancel", """{"operationId":"w2"}""")
        // Once the server is closed, the next write and probe meet a refused connection.
        printer.close()
        assertEquals("""CANCELLED CONNECTION_REFUSED {"reachable":false,"errorCode":"CONNECTION_REFUSED"}""",
            "${answer(cancelled)["errorCode"]} ${answer(write("w3", 1))["errorCode"]} ${np("probe", """{$at:"p"}""")}")
        // Bad input rejects with a message, not an errorCode: "A" is invalid Base64, and probe
        // needs a host.
        assertEquals("""[{"message":"Invalid dataBase64"}, {"message":"Missing host"}]""",
            "${listOf(np("write", """{$at:"w","dataBase64":"A"}"""), np("probe", "{}"))}")
    }
}
