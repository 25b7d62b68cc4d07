/*
 * Tests the CustomerDisplay plugin end to end: calls go in as the page sends them, and the
 * presentation dialog and its WebView are inspected through Robolectric shadows.
 * ShadowDisplayManager adds and removes displays. Page loads are simulated by calling the
 * WebViewClient's onPageStarted and onPageFinished by hand, because several tests check how
 * messages are ordered against loads.
 */
package business.softii.customerdisplay

import android.net.Uri
import android.view.Display
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import business.softii.app.PageCalls
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

class CustomerDisplayTest : PageCalls() {
    private fun cd(method: String, options: String = "{}") = call("CustomerDisplay", method, options)
    private fun post(message: String) = cd("postMessage", """{"message":${JSONObject.quote(message)}}""")
    /**
     * The newest dialog, which is the presentation opened by the last show call.
     */
    private fun presentation() = ShadowDialog.getLatestDialog() as CustomerDisplayPresentation
    private fun view() = presentation().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private fun page() = shadowOf(view())
    /**
     * Returns the new display's id; the qualifiers give it a 1280×800 dp size.
     */
    private fun addDisplay() = ShadowDisplayManager.addDisplay("w1280dp-h800dp", Display.TYPE_EXTERNAL)
    private fun started() = page().webViewClient.onPageStarted(view(), view().url, null)
    private fun finished() = page().webViewClient.onPageFinished(view(), view().url)
    /** The message last dispatched to the page. */
    private fun shown() = page().lastEvaluatedJavascript?.substringAfter("JSON.parse(")?.substringBefore(")")
    /**
     * Every page URL is built on this base.
     */
    private val base = "https://appassets.androidplatform.net/"

    @Test
    fun showsThePageOnTheCustomerDisplay() {
        // listen returns the callback id under which each event's payloads arrive.
        val (changed, event) = listOf("displayChanged", "displayEvent").map { listen("CustomerDisplay", it) }
        val id = addDisplay()
        assertEquals(1, events(changed).single().getInt("externalDisplayCount"))
        assertEquals(1, cd("getDisplayCount").getInt("externalDisplayCount"))
        cd("show")
        assertEquals(id, presentation().display.displayId)
        // With no path given, the page loads at the #/customer-display route.
        assertEquals("$base#/customer-display", page().lastLoadedUrl)
        post("""{"total":1}""")
        // A message posted before the page has loaded is held back, not evaluated.
        assertNull(shown())
        started(); finished()
        // After the load the message goes out as a CustomEvent, its JSON quoted again as a string
        // literal for JSON.parse.
        assertEquals("""window.dispatchEvent(new CustomEvent('softii-customer-display', { detail: JSON.parse("{\"total\":1}") }))""",
            page().lastEvaluatedJavascript)
        (page().getJavascriptInterface("SoftiiCustomerDisplayBridge") as CustomerDisplayPresentation.CustomerDisplayBridge).postEvent("paid")
        assertEquals("""{"event":"paid"}""", events(event).single().toString())
        cd("hide")
        assertFalse(presentation().isShowing)
    }

    @Test
    fun showNeedsAPresentationDisplayAndKeepsItsPresentation() {
        val changed = listen("CustomerDisplay", "displayChanged")
        // With no external display, show rejects with NO_EXTERNAL_DISPLAY.
        assertEquals("NO_EXTERNAL_DISPLAY", cd("show").getString("message"))
        assertEquals(0, cd("getDisplayCount").getInt("externalDisplayCount"))
        val id = addDisplay()
        // The path is appended to the base as given, query included.
        cd("show", """{"path":"orders/7?x=1"}""")
        val first = presentation()
        cd("show", """{"path":"other"}""")
        // A second show keeps the first presentation and doesn't load its new path, as the next
        // line checks.
        assertSame(first, presentation())
        assertEquals("${base}orders/7?x=1", page().lastLoadedUrl)
        ShadowDisplayManager.removeDisplay(id)
        // Adding and then removing the display fires displayChanged with counts 1 then 0, and the
        // removal dismisses the presentation.
        assertEquals(listOf(1, 0), events(changed).map { it.getInt("externalDisplayCount") })
        assertFalse(first.isShowing)
    }

    @Test
    fun messagesWaitForThePageAndTheLastIsReplayedOnLoad() {
        assertEquals("Missing message", cd("postMessage").getString("message"))
        addDisplay()
        cd("show")
        started(); finished()
        // shown() yields the quoted string "1", the JSON form of the posted text.
        post("1")
        assertEquals("\"1\"", shown())
        // A new load begins, so from here on messages wait for it to finish.
        started()
        post("2")
        assertEquals("\"1\"", shown())
        finished()
        // On finish only the last held message, "2", is replayed.
        assertEquals("\"2\"", shown())
    }

    @Test
    fun assetRequestsAreServedFromPublic() {
        addDisplay()
        cd("show")
        // The WebView asks for [url] (the app reads only the request's URL).
        fun get(url: String) = page().webViewClient.shouldInterceptRequest(view(), Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest)
        val index = activity.assets.open("public/index.html").readBytes().toList()
        // "", "orders/12" and "index.html" all get public/index.html's bytes.
        for (path in listOf("", "orders/12", "index.html")) assertEquals(index, get(base + path)!!.data.readBytes().toList())
        // For assets/app.js the test expects a response whose data is null.
        assertNull(get("${base}assets/app.js")!!.data)
        // Another host isn't intercepted (null), so the WebView loads it the usual way.
        assertNull(get("https://example.com/orders/12"))
    }
}
