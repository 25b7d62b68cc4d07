package business.softii.app

import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** The page in tests: plugin calls as native-bridge.js sends them; answers and events as they come back. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class, PageCalls.Answers::class, HostNsdManager::class,
    HostUsbManager::class, HostUsbDevice::class, HostUsbDeviceConnection::class])
abstract class PageCalls {
    @Implements(WebView::class)
    class Answers : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
            super.evaluateJavascript(script, callback)
            if (script!!.startsWith(JS)) answers += JSONObject(script.substring(JS.length, script.length - 1))
        }
    }

    lateinit var activity: MainActivity
    private var calls = 0

    @Before
    fun startApp() {
        answers.clear(); HostNsdManager.resetHost(); HostUsbManager.resetHost(); HostUsbDeviceConnection.resetHost()
        activity = AppHost.start().get()
    }

    fun send(plugin: String, method: String, options: String = "{}") = "${++calls}".also {
        (shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler)
            .postMessage("""{"callbackId":"$it","pluginId":"$plugin","methodName":"$method","options":$options}""")
    }

    /** What [get] gives once it gives something, the main looper running meanwhile. */
    fun <T : Any> await(get: () -> T?): T {
        val until = System.currentTimeMillis() + 15_000
        while (true) {
            AppHost.idle()
            get()?.let { return it }
            check(System.currentTimeMillis() < until)
            Thread.sleep(5)
        }
    }

    /** What call [id] resolved with, or its error (message, code). */
    fun answer(id: String) = await { events(id).lastOrNull() }

    fun call(plugin: String, method: String, options: String = "{}") = answer(send(plugin, method, options))

    /** Adds a listener (in place once a later call is answered); its events come under the id returned. */
    fun listen(plugin: String, event: String) = send(plugin, "addListener", """{"eventName":"$event"}""").also { call(plugin, "checkPermissions") }

    fun events(id: String) = AppHost.idle().let { answers.filter { it["callbackId"] == id } }.map { it.optJSONObject("error") ?: it.optJSONObject("data") ?: JSONObject() }

    companion object {
        const val JS = "window.Capacitor.fromNative("
        val answers = mutableListOf<JSONObject>()
    }
}
