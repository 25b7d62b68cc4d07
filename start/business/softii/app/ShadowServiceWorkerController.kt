/*
 * Makes ServiceWorkerController.getInstance return one shared controller under Robolectric.
 * Setting a client on it does nothing, and asking it for its settings throws
 * UnsupportedOperationException.
 */
package business.softii.app

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric has no WebView provider, so the real getInstance() throws. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        private val instance = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
                throw UnsupportedOperationException("no WebView provider")
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = instance
    }
}
