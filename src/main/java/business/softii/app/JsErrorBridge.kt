/*
 * Receives JavaScript error reports from the page as JSON text and forwards their fields to
 * SlackCrashReporter.reportJsError. report passes the payload and this bridge to a k_2 object run
 * on a new thread, so the calling thread does not wait for the report to be sent.
 */
package business.softii.app

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.activity.k_2
import org.json.JSONObject

class JsErrorBridge(private val context: Context) {
    @JavascriptInterface
    fun report(payloadJson: String) {
        Thread(k_2(1, payloadJson, this)).start()
    }

    companion object {
        /** The reporting thread's body (k_2 case 1). */
        @JvmStatic
        fun runReport(payloadJson: String, bridge: JsErrorBridge) {
            try {
                // JSONObject throws on malformed text, which is logged below; optString returns
                // the given default for a missing key, so a payload of {} reports type "unknown".
                val obj = JSONObject(payloadJson)
                val type = obj.optString("type", "unknown")
                val message = obj.optString("message", "(no message)")
                val source = obj.optString("source", "")
                val stack = obj.optString("stack", "")
                val url = obj.optString("url", "")
                SlackCrashReporter.reportJsError(bridge.context, type, message, source, stack, url)
            } catch (e: Exception) {
                Log.e("JsErrorBridge", "Failed to parse JS error payload", e)
            }
        }
    }
}
