package business.softii.app

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ValueCallback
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
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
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

    private companion object {
        const val END = "\u0000end"
        val SETTLE_MS = System.getProperty("softii.settleMs", "3000").toLong()
    }
}

fun main() {
    val result = JUnitCore.runClasses(PageConsole::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
