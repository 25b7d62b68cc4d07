/*
 * Tells page scripts true only while the provided activity exists and is neither finishing nor
 * destroyed.
 */
package business.softii.app

import android.app.Activity
import android.webkit.JavascriptInterface

class NativeBridgeStatus(private val activityProvider: () -> Activity?) {
    @JavascriptInterface
    fun isReady(): Boolean {
        val activity = activityProvider() ?: return false
        return !activity.isFinishing && !activity.isDestroyed
    }
}
