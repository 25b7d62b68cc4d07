/*
 * Shows a WebView in a Presentation window on a secondary display and serves its page from the
 * app's assets under public/. Paths without an extension are sent to public/index.html. Host code
 * pushes messages with postMessage; the latest one is kept and is either dispatched right away or
 * replayed after each page load, as a softii-customer-display DOM event. The page reports back
 * through a JavaScript bridge whose events go to the onDisplayEvent callback, and a crashed
 * renderer closes the window.
 */
package business.softii.customerdisplay

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import org.json.JSONObject

/**
 * Hosts the customer display web app in a Presentation window.
 */
class CustomerDisplayPresentation(
  outerContext: Context,
  display: Display,
  private val displayUrl: String,
  private val onDisplayEvent: (String) -> Unit
) : Presentation(outerContext, display) {
  private var webView: WebView? = null
  /**
   * True only between onPageFinished and the next onPageStarted or onStop; while false, messages
   * are only stored.
   */
  private var isPageReady = false
  private var lastMessage: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Keeps the external screen awake while the window is up.
    window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    val assetLoader = WebViewAssetLoader.Builder()
      .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(context))
      .build()

    val nextWebView = WebView(context).apply {
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      // Exposed to the page as window.SoftiiCustomerDisplayBridge.
      addJavascriptInterface(CustomerDisplayBridge(onDisplayEvent), "SoftiiCustomerDisplayBridge")

      webViewClient = object : WebViewClientCompat() {
        override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
          isPageReady = false
          super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
          isPageReady = true
          // Replays the latest message after every load, so a message sent before the page was
          // ready is not lost; earlier ones are dropped.
          lastMessage?.let { dispatchMessage(it) }
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
          // Returning true reports the crash as handled so the app process is not killed; the
          // window is closed on the next pass of the UI loop.
          view.post { dismiss() }
          return true
        }

        override fun shouldInterceptRequest(
          view: WebView,
          request: WebResourceRequest
        ): WebResourceResponse? {
          // Requests without a file extension fall back to the single-page app entry point.
          val path = request.url.path ?: "/"
          val segment = path.substringAfterLast('/')
          val isFile = segment.contains('.')
          // For example /assets/app.js becomes public/assets/app.js, while /orders and / (empty
          // last segment) both map to public/index.html.
          val publicPath = if (isFile) "public$path" else "public/index.html"

          // The rewritten path is served from assets by the root handler; URLs the loader does not
          // match yield null and load normally.
          return assetLoader.shouldInterceptRequest(
            request.url.buildUpon().path("/$publicPath").build()
          )
        }
      }
    }

    setContentView(nextWebView)
    webView = nextWebView
    nextWebView.loadUrl(displayUrl)
  }

  override fun onStop() {
    // After onStop the page is gone, so isPageReady is reset and later postMessage calls only
    // update lastMessage.
    webView?.destroy()
    webView = null
    isPageReady = false
    super.onStop()
  }

  fun postMessage(message: String) {
    lastMessage = message
    if (isPageReady) {
      dispatchMessage(message)
    }
  }

  private fun dispatchMessage(message: String) {
    // quote turns the message into a JavaScript string literal; the page then runs JSON.parse on
    // it, so the message must be JSON text or the parse throws inside the page.
    val messageLiteral = JSONObject.quote(message)
    webView?.evaluateJavascript(
      "window.dispatchEvent(new CustomEvent('softii-customer-display', { detail: JSON.parse($messageLiteral) }))",
      null
    )
  }

  class CustomerDisplayBridge(
    private val onDisplayEvent: (String) -> Unit
  ) {
    @JavascriptInterface
    fun postEvent(event: String) {
      // JavascriptInterface methods run on the WebView's background bridge thread, not the UI
      // thread.
      onDisplayEvent(event)
    }
  }
}
