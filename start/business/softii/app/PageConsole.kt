/*
 * Runs the app under Robolectric as a console. A reader thread queues the lines from standard
 * input, and the test thread's loop advances the main looper by the real time that passed and
 * dispatches each line: as a bridge message, as a call on a JS interface, or as a host event. Host
 * events go through Robolectric shadows and through the Host classes here, which keep their state
 * in companion objects and clear it with resetHost. Output starts with "<-" for evaluated scripts,
 * "=" for results and "?" for input that is not understood. After end of input the loop settles
 * for a while and returns; main runs the class through JUnitCore and exits with its status.
 */
package business.softii.app

import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowNsdManager
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.shadows.ShadowWebView

/**
 * The README's start: MainActivity under Robolectric (the host), with standard input playing the
 * page. Each line is one call the page makes: a plugin call as native-bridge.js sends it to
 * `androidBridge`, or `Interface.method(argument)` on one of the app's JS interfaces. Each script
 * the bridge hands back to the page is printed as `<- script`, an interface call's result as `= value`.
 * Host events (devices, displays, networks) are not the page's part: shadows or stubs/ give them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class, PageConsole.PrintingWebView::class,
    HostNsdManager::class, HostUsbManager::class, HostUsbDevice::class, HostUsbDeviceConnection::class])
class PageConsole {
    @Implements(WebView::class)
    class PrintingWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
            // The shadow records the script and callback as usual before the script is printed.
            super.evaluateJavascript(script, callback)
            println("<- $script")
        }
    }

    @Test
    fun run() {
        val controller = AppHost.start()
        val activity = controller.get()
        // The app is installed on the host: sideloaded (no installer) until a `host app installer` line.
        shadowOf(activity.packageManager).setInstallSourceInfo(activity.packageName, null, null)
        val webView = shadowOf(activity.bridge.webView)
        val lines = LinkedBlockingQueue<String>()
        // A daemon thread, so a read blocked on standard input does not keep the JVM running. END
        // is queued only when input ends.
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put(END)
        }
        // The host's clock follows the real one, so delayed work (timeouts) runs as on a device.
        val mainLooper = shadowOf(Looper.getMainLooper())
        var last = System.nanoTime()
        // Stays at the maximum until END arrives, then becomes now plus SETTLE_MS; the default
        // 3000 ms is 3,000,000,000 ns.
        var endAt = Long.MAX_VALUE
        while (System.nanoTime() < endAt) {
            // The 10 ms poll lets the looper keep advancing while no input arrives, so timeouts
            // fire on time.
            val line = lines.poll(10, TimeUnit.MILLISECONDS)
            val now = System.nanoTime()
            mainLooper.idleFor(Duration.ofNanos(now - last))
            last = now
            when {
                line == null || line.isBlank() -> Unit
                // Compared by identity: only the marker object the reader queued matches, never a
                // typed line with the same characters.
                line === END -> endAt = now + TimeUnit.MILLISECONDS.toNanos(SETTLE_MS)
                // Splits on single spaces, so repeated spaces give empty words.
                line.startsWith("host ") -> hostEvent(controller, line.trim().split(' '))
                line.startsWith("{") ->
                    (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(line)
                else -> callInterface(webView, line.trim())
            }
        }
    }

    private fun callInterface(webView: ShadowWebView, line: String) {
        // The argument is everything between the first "(" and the final ")": "Foo.bar(a(b))"
        // gives Foo, bar and "a(b)".
        val call = Regex("""(\w+)\.(\w+)\((.*)\)""").matchEntire(line)
            ?: return println("? not a plugin call or Interface.method(argument): $line")
        val (name, method, argument) = call.destructured
        val target = webView.getJavascriptInterface(name) ?: return println("? no interface $name")
        // The argument is passed as one String; empty parentheses mean no arguments.
        val arguments = if (argument.isEmpty()) emptyArray<Any>() else arrayOf<Any>(argument)
        // Takes the first public method with the name and argument count; among overloads of the
        // same count, reflection order decides.
        val found = target.javaClass.methods.firstOrNull { it.name == method && it.parameterCount == arguments.size }
            ?: return println("? no method $name.$method with ${arguments.size} argument(s)")
        val result = found.invoke(target, *arguments)
        // Void methods print nothing; any other method prints its result, null included.
        if (found.returnType != Void.TYPE) println("= $result")
    }

    // ---- Host events (`host ...` lines): what hardware and the system do, through Robolectric's shadows only.
    private fun hostEvent(controller: ActivityController<MainActivity>, w: List<String>) {
        val app = controller.get().application
        // The key is the second and third words: "host usb attach 1002 0x0483 0x5740" gives "usb
        // attach", with the ids decoded as hex or decimal and the product name "USB" by default.
        // One-word events such as "host started" give just that word. An unknown key whose second
        // word is "display" sends the rest of the line as an interface call to the presentation
        // WebView; "display add" prints the new display's id for a later "display remove".
        when (w.drop(1).take(2).joinToString(" ")) {
            "display add" -> println("= " + ShadowDisplayManager.addDisplay("w1280dp-h800dp", Display.TYPE_EXTERNAL))
            "display remove" -> ShadowDisplayManager.removeDisplay(w[3].toInt())
            "display loaded" -> presentationWebView()?.let { view ->
                println("= ${view.url}")
                // Started then finished, the order a real load fires them in.
                shadowOf(view).webViewClient.run { onPageStarted(view, view.url, null); onPageFinished(view, view.url) }
            }
            "display request" -> presentationWebView()?.let { view ->
                val request = object : WebResourceRequest {
                    // The URL is the line's fourth word; the request is a GET for the main frame,
                    // with no headers.
                    override fun getUrl() = Uri.parse(w[3])
                    override fun isForMainFrame() = true
                    override fun isRedirect() = false
                    override fun hasGesture() = false
                    override fun getMethod() = "GET"
                    override fun getRequestHeaders() = emptyMap<String, String>()
                }
                val response = shadowOf(view).webViewClient.shouldInterceptRequest(view, request)
                // Prints the MIME type and the body on one line, with newlines flattened; with no
                // response this prints "null null".
                println("= ${response?.mimeType} ${response?.data?.readBytes()?.decodeToString()?.replace('\n', ' ')}")
            }
            "nfc on", "nfc off" -> {
                // The NFC hardware and feature are set on each line, so getDefaultAdapter returns
                // an adapter before it is enabled or disabled.
                ShadowNfcAdapter.setNfcHardwareExists(true)
                shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
                shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(w[2] == "on")
            }
            "nfc tag" -> {
                // A technology's number is its index in TECHS: "NfcA,Ndef" gives [1, 6], and an
                // unknown name gives -1.
                val techs = w[4].split(',').map { TECHS.indexOf(it) }.toIntArray()
                // The tag id is hex with an optional leading "-": "-04a1" gives the bytes 0x04 and
                // 0xA1.
                val id = w[3].removePrefix("-").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                // One empty extras bundle for each technology.
                val tag = Tag.createMockTag(id, techs, Array(techs.size) { Bundle() }, 0)
                shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(tag)
            }
            "nsd announce" -> HostNsdManager.announce(w[3], w[4], w[5].toInt(), w.drop(6).associate { it.substringBefore('=') to it.substringAfter('=') })
            "nsd lose" -> HostNsdManager.lose(w[3])
            "nsd fail" -> HostNsdManager.failNextStart = w[3].toInt()
            "nsd stop" -> HostNsdManager.stop()
            "usb attach" -> HostUsbManager.attach(HostUsbManager.device(w[3].toInt(), Integer.decode(w[4]), Integer.decode(w[5]), w.getOrElse(6) { "USB" }))
            "usb detach", "usb grant", "usb deny" -> app.getSystemService(UsbManager::class.java).deviceList.values.first { it.deviceId == w[3].toInt() }
                .let { if (w[2] == "detach") HostUsbManager.detach(it) else HostUsbManager.answer(it, w[2] == "grant") }
            "usb send" -> HostUsbDeviceConnection.send(Integer.decode(w[3]), w[4].chunked(2).map { it.toInt(16).toByte() }.toByteArray())
            "usb received" -> HostUsbDeviceConnection.received.forEach { (ep, got) -> println("= $ep: " + got.toByteArray().joinToString("") { "%02x".format(it) }) }
            "dialog" -> alertDialog()?.let { println("= ${shadowOf(it).items.toList()}") }
            "dialog choose" -> alertDialog()?.let { shadowOf(it).clickOnItem(w[3].toInt()) }
            "dialog cancel" -> alertDialog()?.getButton(DialogInterface.BUTTON_NEGATIVE)?.performClick()
            "dialog back" -> alertDialog()?.onBackPressed()
            "app installer" -> shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, w[3].takeIf { it != "none" })
            "app installs" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(w[3] == "on")
            "window insets", "page finished", "renderer crashed", "renderer killed", "crash main", "crash background",
            "push message" -> AppHost.play(controller.get(), w.drop(1))
            "started" -> println("= ${shadowOf(app).nextStartedActivity}")
            "pause" -> controller.pause()
            "resume" -> controller.resume()
            else -> if (w[1] != "display") println("? not a host event: ${w.joinToString(" ")}")
                else presentationWebView()?.let { callInterface(shadowOf(it), w.drop(2).joinToString(" ")) }
        }
    }

    /** The alert dialog on screen (USB's device chooser), as the user sees it. */
    private fun alertDialog() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } ?: null.also { println("? no dialog shown") }

    /** The WebView of the latest dialog shown (the customer display's presentation), as the window holds it. */
    private fun presentationWebView(): WebView? {
        // Depth-first, returning the first WebView found in the tree.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Only a dialog still showing counts; otherwise this prints a notice and returns null.
        return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::find) ?: null.also { println("? no presentation shown") }
    }

    private companion object {
        /** Tag technology numbers (android.nfc.tech.TagTechnology) by their class's simple name. */
        val TECHS = listOf("", "NfcA", "NfcB", "IsoDep", "NfcF", "NfcV", "Ndef", "NdefFormatable", "MifareClassic", "MifareUltralight", "NfcBarcode")

        /**
         * Starts with a NUL character and is matched by identity, so no line read from input is
         * taken for it.
         */
        const val END = "\u0000end"
        /**
         * Read once when the class loads; a value that is not a number throws there.
         */
        val SETTLE_MS = System.getProperty("softii.settleMs", "3000").toLong()
    }
}

fun main() {
    val result = JUnitCore.runClasses(PageConsole::class.java)
    // Every failure's stack trace goes to standard error before the exit status is set.
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

// ---- Host: printers on the network and USB devices (`host nsd|usb` lines; tests): Robolectric's NSD and USB
// shadows, with what they leave out added.

/** DNS-SD: raw-TCP printers announce themselves, resolve and go; a start can be refused. */
@Implements(NsdManager::class)
class HostNsdManager : ShadowNsdManager() {
    @Implementation
    override fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
        // A refused start is reported, and the listener stays unregistered.
        failNextStart?.let { failNextStart = null; return listener.onStartDiscoveryFailed(serviceType, it) }
        // This is reached only when the start is not refused; the shadow registers the listener
        // here.
        super.discoverServices(serviceType, protocolType, listener)
        // Printers already announced are reported to the new listener at once, but only for this
        // service type.
        if (serviceType == TYPE) printers.keys.forEach { listener.onServiceFound(found(it)) }
    }

    @Implementation
    override fun resolveService(info: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        // An unknown name fails to resolve with error code 0.
        printers[info.serviceName]?.let { listener.onServiceResolved(it) } ?: listener.onResolveFailed(info, 0)
    }

    companion object {
        const val TYPE = "_pdl-datastream._tcp."
        /**
         * Keyed by service name; announce and lose change it, while discovery and resolution read
         * it.
         */
        private val printers = ConcurrentHashMap<String, NsdServiceInfo>()
        /**
         * Used by one start only, then cleared.
         */
        @Volatile var failNextStart: Int? = null
        private fun nsd() = RuntimeEnvironment.getApplication().getSystemService(NsdManager::class.java)
        /**
         * The discovery listeners registered for TYPE, or an empty list if there are none.
         */
        fun listeners() = Shadow.extract<HostNsdManager>(nsd()).getDiscoveryListeners(TYPE).orEmpty()
        private fun found(name: String) = NsdServiceInfo().apply { serviceName = name; serviceType = TYPE }

        fun announce(name: String, host: String, port: Int, txt: Map<String, String>) {
            // The stored info holds host, port and TXT attributes, but listeners receive only name
            // and type, so they must resolve to get the address.
            printers[name] = found(name).apply { setHost(InetAddress.getByName(host)); setPort(port); txt.forEach(::setAttribute) }
            listeners().forEach { it.onServiceFound(found(name)) }
        }

        /**
         * Listeners are told of the loss even when the name was never announced.
         */
        fun lose(name: String) = printers.remove(name).also { listeners().forEach { it.onServiceLost(found(name)) } }

        /** The system ends discovery (Wi-Fi gone). */
        fun stop() = listeners().forEach { nsd().stopServiceDiscovery(it) }

        fun resetHost() { printers.clear(); failNextStart = null }
    }
}

/** USB host mode, with the system's permission dialog: [answer] is the user's choice, sent as Android sends it. */
@Implements(UsbManager::class)
class HostUsbManager : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        // The PendingIntent is kept by device name so that answer() can reply; a device already
        // permitted is answered with a grant at once.
        asked[device.deviceName] = pi
        if (hasPermission(device)) answer(device, true)
    }

    companion object {
        private val asked = ConcurrentHashMap<String, PendingIntent>()
        private val app get() = RuntimeEnvironment.getApplication()
        private fun usb() = Shadow.extract<ShadowUsbManager>(app.getSystemService(UsbManager::class.java))

        /** Device [id] (bus * 1000 + address): one interface, bulk IN 0x81, bulk OUT 0x02, interrupt IN 0x83. */
        fun device(id: Int, vendorId: Int, productId: Int, product: String): UsbDevice {
            val iface = UsbInterface(0, 0, null, 255, 0, 0)
            iface.setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(2, 2, 64, 0), UsbEndpoint(0x83, 3, 8, 1)))
            val config = UsbConfiguration(1, null, 0x80, 50).apply { setInterfaces(arrayOf(iface)) }
            // The path is built from the id: id 1002 gives "/dev/bus/usb/001/002", which
            // HostUsbDevice turns back into 1002.
            return UsbDevice.Builder("/dev/bus/usb/%03d/%03d".format(id / 1000, id % 1000), vendorId, productId, 0, 0, 0,
                "Softii", product, "1", arrayOf(config), "SN$id", false, false, false, false, false)
                .build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "SN$id" })
        }

        /**
         * Added without permission by default; the attach broadcast is sent after the device is
         * listed.
         */
        fun attach(device: UsbDevice, allowed: Boolean = false) = usb().addOrUpdateUsbDevice(device, allowed).also { broadcast(device, true) }

        fun detach(device: UsbDevice) = usb().removeUsbDevice(device).also { broadcast(device, false) }

        private fun broadcast(device: UsbDevice, attached: Boolean) = app.sendBroadcast(Intent(if (attached)
            UsbManager.ACTION_USB_DEVICE_ATTACHED else UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))

        /** The user's choice, once the dialog shows (within 5 s). */
        fun answer(device: UsbDevice, granted: Boolean) {
            // Polls every 5 ms, for up to 5 s, until the app's request is recorded; with no
            // request by then, nothing is sent.
            val until = System.currentTimeMillis() + 5000
            while (!asked.containsKey(device.deviceName) && System.currentTimeMillis() < until) Thread.sleep(5)
            val pi = asked.remove(device.deviceName) ?: return
            // Permission is recorded before the intent is sent, so a receiver that checks
            // hasPermission sees it.
            if (granted) usb().addOrUpdateUsbDevice(device, true)
            // The extras are those of Android's permission result: the device and the granted
            // flag.
            pi.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        }

        fun resetHost() = asked.clear()
    }
}

/** The kernel's device numbering (Robolectric's is 0): /dev/bus/usb/BBB/AAA has id BBB * 1000 + AAA. */
@Implements(UsbDevice::class)
class HostUsbDevice {
    companion object {
        /**
         * Reads the last two path segments: "/dev/bus/usb/001/002" gives 1 * 1000 + 2 = 1002.
         */
        @Implementation @JvmStatic
        fun native_get_device_id(name: String) = name.split('/').takeLast(2).let { (b, a) -> b.toInt() * 1000 + a.toInt() }
    }
}

/**
 * The device's end of a connection (Robolectric's pipes bulk data out only): its messages to the host by IN
 * endpoint (0x80: control), each ending a transfer as a short packet does; what it got by OUT endpoint.
 */
@Implements(UsbDeviceConnection::class)
class HostUsbDeviceConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(ep: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int) = transfer(ep.address, buffer, offset, length)

    @Implementation
    override fun bulkTransfer(ep: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) = transfer(ep.address, buffer, 0, length)

    @Implementation
    override fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int) =
        transfer(type and 0x80, buffer ?: ByteArray(0), 0, length)

    companion object {
        // A queue of pending messages for each IN address, guarded by the synchronized send and
        // transfer.
        private val messages = HashMap<Int, ArrayDeque<ByteArray>>()
        // All bytes written so far, for each OUT address.
        val received = ConcurrentHashMap<Int, ByteArrayOutputStream>()
        /** Most bytes the device takes in one transfer. */
        @Volatile var perTransfer = Int.MAX_VALUE

        @Synchronized fun send(address: Int, bytes: ByteArray) = messages.getOrPut(address) { ArrayDeque() }.add(bytes)

        @Synchronized private fun transfer(address: Int, buffer: ByteArray, offset: Int, length: Int): Int {
            // Addresses below 0x80 are OUT: min(length, perTransfer) bytes are recorded and that
            // count returned. With length 100 and perTransfer 64, 64 bytes are taken and the
            // caller must send the other 36.
            if (address < 0x80) return minOf(length, perTransfer).also { received.getOrPut(address) { ByteArrayOutputStream() }.write(buffer, offset, it) }
            // With nothing to send, the transfer times out.
            val m = messages[address]?.removeFirstOrNull() ?: return -1
            // A message longer than the buffer is split: with a 100-byte message and length 64,
            // the 36 bytes left go back to the front of the queue.
            if (m.size > length) messages[address]!!.addFirst(m.copyOfRange(length, m.size))
            // A message shorter than the buffer returns its own size, which ends the transfer as a
            // short packet does.
            return minOf(length, m.size).also { m.copyInto(buffer, offset, 0, it) }
        }

        // Clears both maps and lifts the per-transfer limit.
        fun resetHost() { messages.clear(); received.clear(); perTransfer = Int.MAX_VALUE }
    }
}
