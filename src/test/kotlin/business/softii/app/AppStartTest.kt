package business.softii.app

import android.os.Looper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class AppStartTest {
    @Test
    fun startsWithTheFivePluginsAndAnswersThePage() {
        val activity = AppHost.start().get()
        val bridge = activity.bridge
        for (name in listOf("CustomerDisplay", "NativeNfc", "NetworkPrinter", "SelfHostedUpdate", "Usb")) {
            assertNotNull(name, bridge.getPlugin(name))
        }
        val webView = shadowOf(bridge.webView)
        assertEquals("https://localhost", webView.lastLoadedUrl)

        (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            """{"callbackId":"7","pluginId":"Usb","methodName":"getDevices","options":{}}"""
        )
        // Runs the main looper and sleeps in turns for up to 10 s, until the last evaluated script
        // answers callback 7; the sleep gives work off the main thread time to finish.
        var js: String? = null
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline && js?.contains("\"callbackId\":\"7\"") != true) {
            shadowOf(Looper.getMainLooper()).idle()
            js = webView.lastEvaluatedJavascript
            Thread.sleep(10)
        }
        // js doubles as the failure message, so a failing run shows what was evaluated instead.
        assertTrue(js, js!!.startsWith("window.Capacitor.fromNative("))
        val answer = JSONObject(js.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
        assertTrue(answer.getBoolean("success"))
        // The getDevices answer resolves with an empty devices array.
        assertEquals(0, answer.getJSONObject("data").getJSONArray("devices").length())
    }
}
