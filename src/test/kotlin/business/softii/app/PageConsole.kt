package business.softii.app

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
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
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowWebView

/**
 * The README's start: MainActivity under Robolectric (the host), with standard input playing the
 * page. Each line is one call the page makes: a plugin call as native-bridge.js sends it to
 * `androidBridge`, or `Interface.method(argument)` on one of the app's JS interfaces. Each script
 * the bridge hands back to the page is printed as `<- script`, an interface call's result as `= value`.
 * Host events (devices, displays, networks) are not the page's part: shadows or stubs/ give them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class, PageConsole.PrintingWebView::class])
class PageConsole {
    @Implements(WebView::class)
    class PrintingWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
            super.evaluateJavascript(script, callback)
            println("<- $script")
        }
    }

    @Test
    fun run() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "130.0.6723.58"
        })
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val webView = shadowOf(activity.bridge.webView)
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put(END)
        }
        // The host's clock follows the real one, so delayed work (timeouts) runs as on a device.
        val mainLooper = shadowOf(Looper.getMainLooper())
        var last = System.nanoTime()
        var endAt = Long.MAX_VALUE
        while (System.nanoTime() < endAt) {
            val line = lines.poll(10, TimeUnit.MILLISECONDS)
            val now = System.nanoTime()
            mainLooper.idleFor(Duration.ofNanos(now - last))
            last = now
            when {
                line == null || line.isBlank() -> Unit
                line === END -> endAt = now + TimeUnit.MILLISECONDS.toNanos(SETTLE_MS)
                line.startsWith("host ") -> hostEvent(controller, line.trim().split(' '))
                line.startsWith("{") ->
                    (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(line)
                else -> callInterface(webView, line.trim())
            }
        }
    }

    private fun callInterface(webView: ShadowWebView, line: String) {
        val call = Regex("""(\w+)\.(\w+)\((.*)\)""").matchEntire(line)
            ?: return println("? not a plugin call or Interface.method(argument): $line")
        val (name, method, argument) = call.destructured
        val target = webView.getJavascriptInterface(name) ?: return println("? no interface $name")
        val arguments = if (argument.isEmpty()) emptyArray<Any>() else arrayOf<Any>(argument)
        val found = target.javaClass.methods.firstOrNull { it.name == method && it.parameterCount == arguments.size }
            ?: return println("? no method $name.$method with ${arguments.size} argument(s)")
        val result = found.invoke(target, *arguments)
        if (found.returnType != Void.TYPE) println("= $result")
    }

    // ---- Host events (`host ...` lines): what hardware and the system do, through Robolectric's shadows only.
    private fun hostEvent(controller: ActivityController<MainActivity>, w: List<String>) {
        val app = controller.get().application
        when (w.drop(1).take(2).joinToString(" ")) {
            "display add" -> println("= " + ShadowDisplayManager.addDisplay("w1280dp-h800dp", Display.TYPE_EXTERNAL))
            "display remove" -> ShadowDisplayManager.removeDisplay(w[3].toInt())
            "display loaded" -> presentationWebView()?.let { view ->
                println("= ${view.url}")
                shadowOf(view).webViewClient.run { onPageStarted(view, view.url, null); onPageFinished(view, view.url) }
            }
            "display request" -> presentationWebView()?.let { view ->
                val request = object : WebResourceRequest {
                    override fun getUrl() = Uri.parse(w[3])
                    override fun isForMainFrame() = true
                    override fun isRedirect() = false
                    override fun hasGesture() = false
                    override fun getMethod() = "GET"
                    override fun getRequestHeaders() = emptyMap<String, String>()
                }
                val response = shadowOf(view).webViewClient.shouldInterceptRequest(view, request)
                println("= ${response?.mimeType} ${response?.data?.readBytes()?.decodeToString()?.replace('\n', ' ')}")
            }
            "nfc on", "nfc off" -> {
                ShadowNfcAdapter.setNfcHardwareExists(true)
                shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
                shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(w[2] == "on")
            }
            "nfc tag" -> {
                val techs = w[4].split(',').map { TECHS.indexOf(it) }.toIntArray()
                val id = w[3].removePrefix("-").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                val tag = Tag.createMockTag(id, techs, Array(techs.size) { Bundle() }, 0)
                shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(tag)
            }
            "window insets", "page finished", "renderer crashed", "renderer killed", "crash main", "crash background",
            "push message" -> AppHost.play(controller.get(), w.drop(1))
            "started" -> println("= ${shadowOf(app).nextStartedActivity}")
            "pause" -> controller.pause()
            "resume" -> controller.resume()
            else -> if (w[1] != "display") println("? not a host event: ${w.joinToString(" ")}")
                else presentationWebView()?.let { callInterface(shadowOf(it), w.drop(2).joinToString(" ")) }
        }
    }

    /** The WebView of the latest dialog shown (the customer display's presentation), as the window holds it. */
    private fun presentationWebView(): WebView? {
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::find) ?: null.also { println("? no presentation shown") }
    }

    private companion object {
        /** Tag technology numbers (android.nfc.tech.TagTechnology) by their class's simple name. */
        val TECHS = listOf("", "NfcA", "NfcB", "IsoDep", "NfcF", "NfcV", "Ndef", "NdefFormatable", "MifareClassic", "MifareUltralight", "NfcBarcode")

        const val END = "\u0000end"
        val SETTLE_MS = System.getProperty("softii.settleMs", "3000").toLong()
    }
}

fun main() {
    val result = JUnitCore.runClasses(PageConsole::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
