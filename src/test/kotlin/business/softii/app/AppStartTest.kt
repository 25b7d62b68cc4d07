package business.softii.app

import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class AppStartTest {
    @Before
    fun webViewPackage() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "130.0.6723.58"
        })
    }

    @Test
    fun startsWithTheFivePluginsAndAnswersThePage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = activity.bridge
        for (name in listOf("CustomerDisplay", "NativeNfc", "NetworkPrinter", "SelfHostedUpdate", "Usb")) {
            assertNotNull(name, bridge.getPlugin(name))
        }
        val webView = shadowOf(bridge.webView)
        assertEquals("https://localhost", webView.lastLoadedUrl)

        (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            """{"callbackId":"7","pluginId":"Usb","methodName":"getDevices","options":{}}"""
        )
        var js: String? = null
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline && js?.contains("\"callbackId\":\"7\"") != true) {
            shadowOf(Looper.getMainLooper()).idle()
            js = webView.lastEvaluatedJavascript
            Thread.sleep(10)
        }
        assertTrue(js, js!!.startsWith("window.Capacitor.fromNative("))
        val answer = JSONObject(js.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
        assertTrue(answer.getBoolean("success"))
        assertEquals(0, answer.getJSONObject("data").getJSONArray("devices").length())
    }
}
