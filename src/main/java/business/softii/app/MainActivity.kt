/*
 * Hosts the Capacitor WebView app and wires native services into it. onCreate registers plugins
 * and clears a stale WebView cache before super.onCreate, then installs safe-area CSS variables,
 * renderer-crash reporting, a process-wide uncaught exception handler and two JavaScript
 * interfaces. Window insets flow from the decor view listener into injectSafeAreaCssVariables.
 * lastAppliedSafeAreaInsets holds the last values sent, so unchanged insets are skipped.
 * CrashAwareBridgeClient clears that field after each page load so the new page receives them
 * again.
 */
package business.softii.app

import a.a_2
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.n1_2
import business.softii.customerdisplay.CustomerDisplayPlugin
import business.softii.nativenfc.NativeNfcPlugin
import business.softii.networkprinter.NetworkPrinterPlugin
import business.softii.selfhostedupdate.SelfHostedUpdatePlugin
import business.softii.usb.UsbPlugin
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeActivity
import com.getcapacitor.BridgeWebViewClient
import com.getcapacitor.Plugin

class MainActivity : BridgeActivity() {

    /**
     * Null until the first injection and after every page load; compared by value, so only changed
     * insets produce a new script.
     */
    private var lastAppliedSafeAreaInsets: Insets? = null

    // Clears the WebView cache once for each new version code.
    private fun dropWebViewCacheOnUpgrade() {
        val prefs = getSharedPreferences(APP_STATE_PREFERENCES, MODE_PRIVATE)
        // -1 is stored nowhere and is no valid version code, so a fresh install always takes the
        // clearing path.
        val lastLaunchedVersionCode = prefs.getInt(LAST_LAUNCHED_VERSION_CODE, -1)
        if (lastLaunchedVersionCode == BuildConfig.VERSION_CODE) return

        try {
            // A throwaway WebView gives access to the shared cache; true also deletes disk files.
            // Creating a WebView can throw, for example while its provider is unavailable, hence
            // the broad catch.
            WebView(applicationContext).clearCache(true)
        } catch (e: Throwable) {
            Log.w("MainActivity", "Could not clear the WebView cache on upgrade", e)
            // Returning before the version code is saved leaves the marker unchanged, so the next
            // launch tries again.
            return
        }
        prefs.edit().putInt(LAST_LAUNCHED_VERSION_CODE, BuildConfig.VERSION_CODE).apply()
    }

    private fun injectSafeAreaCssVariables(webView: WebView, insets: Insets) {
        val density = resources.displayMetrics.density
        // Insets arrive in physical pixels; dividing by density gives CSS pixels. For example, a
        // 63 px status bar at density 2.625 gives 24, and toInt truncates, so 100 px gives 38.
        val topPx = (insets.top / density).toInt()
        val rightPx = (insets.right / density).toInt()
        val bottomPx = (insets.bottom / density).toInt()
        val leftPx = (insets.left / density).toInt()

        // Inject as CSS variables on the document
        val script = """
            document.documentElement.style.setProperty('--safe-area-inset-top', '${topPx}px');
            document.documentElement.style.setProperty('--safe-area-inset-right', '${rightPx}px');
            document.documentElement.style.setProperty('--safe-area-inset-bottom', '${bottomPx}px');
            document.documentElement.style.setProperty('--safe-area-inset-left', '${leftPx}px');
        """.trimIndent()

        // The script is queued on the WebView's thread and runs after the current inset dispatch
        // returns; its result is ignored.
        webView.post {
            webView.evaluateJavascript(script, null)
        }
    }

    private fun registerFlavorPlugin(className: String) {
        // Only ClassNotFoundException is caught; any other failure while loading or registering
        // propagates out of onCreate.
        try {
            @Suppress("UNCHECKED_CAST")
            registerPlugin(Class.forName(className) as Class<out Plugin>)
        } catch (e: ClassNotFoundException) {
            // The plugin is not bundled in this flavor.
        }
    }

    // Flavor-specific plugins are looked up by class name; a flavor without the class skips it.
    private fun registerFlavorPlugins() {
        registerFlavorPlugin("business.softii.mitecterminal.MitecTerminalPlugin")
    }

    // Lets the page ask whether the hosting activity is still alive.
    private fun setupNativeBridgeStatus() {
        // Exposed to page scripts as window.NativeBridgeStatus; nothing is added when bridge or
        // its WebView is null.
        @Suppress("UNCHECKED_CAST")
        bridge?.webView?.addJavascriptInterface(NativeBridgeStatus(SwitchingSupplier(0, this) as () -> Activity?), "NativeBridgeStatus")
    }

    // onRenderProcessGone is only called from API 26 on.
    private fun setupWebViewCrashDetection() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val bridge = bridge ?: return
        // The subclass calls through to BridgeWebViewClient, so Capacitor's own page handling
        // stays in place.
        bridge.webView?.webViewClient = CrashAwareBridgeClient(bridge)
    }

    // Re-applies the safe-area variables after each page load and reports renderer crashes.
    inner class CrashAwareBridgeClient(bridge: Bridge) : BridgeWebViewClient(bridge) {
        override fun onPageFinished(webView: WebView, url: String?) {
            super.onPageFinished(webView, url)
            // A null cached value makes the next listener call inject even unchanged insets into
            // the freshly loaded document, and requestApplyInsets triggers that call.
            lastAppliedSafeAreaInsets = null // force re-apply after navigation
            ViewCompat.requestApplyInsets(window.decorView)
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
            // A null detail is reported the same way as a renderer that did not crash.
            val reason = when {
                detail != null && detail.didCrash() -> "renderer process crashed"
                else -> "renderer killed by OS (low memory)"
            }
            SlackCrashReporter.reportWebViewCrash(applicationContext, reason)
            // Whether the event counts as handled is left to BridgeWebViewClient.
            return super.onRenderProcessGone(view, detail)
        }
    }

    // Main-thread crashes are reported and handed on to the previous handler;
    // exceptions on other threads are only logged.
    private fun setupUncaughtExceptionHandler() {
        // A recreated activity finds its handler in place and keeps it, so handlers do not nest.
        val installedHandler = uncaughtExceptionHandler
        if (installedHandler != null && Thread.getDefaultUncaughtExceptionHandler() === installedHandler) return
        // Captured before replacement so main-thread crashes still reach it after reporting; when
        // it is null, nothing runs after the report.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The handler outlives this activity, so it holds the application context only.
        val appContext = applicationContext
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            if (thread == Looper.getMainLooper().thread) {
                SlackCrashReporter.reportUncaughtException(appContext, throwable)
                // Pass the crash on to the previously installed handler.
                previousHandler?.uncaughtException(thread, throwable)
            } else {
                // The previous handler is not called here, so a background-thread exception does
                // not end the process.
                Log.w("MainActivity", "Swallowed background-thread exception on ${thread.name}", throwable)
            }
        }
        // Kept in the companion, which outlives activity instances in the process, so the check
        // above finds it after recreation.
        uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
    }

    private fun setupJsErrorBridge() {
        // Page scripts reach it as window.AndroidErrorBridge; the application context keeps the
        // bridge from holding this activity.
        bridge?.webView?.addJavascriptInterface(JsErrorBridge(applicationContext), "AndroidErrorBridge")
    }

    /**
     * Plugins are registered before super.onCreate, where BridgeActivity builds the bridge with
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(CustomerDisplayPlugin::class.java)
        registerPlugin(NativeNfcPlugin::class.java)
        registerPlugin(NetworkPrinterPlugin::class.java)
        registerPlugin(SelfHostedUpdatePlugin::class.java)
        registerPlugin(UsbPlugin::class.java)
        registerFlavorPlugins()
        dropWebViewCacheOnUpgrade()
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            n1_2.r(window)
        }

        a_2.I(window, false)

        // These setup steps read bridge or install process-wide state and come after
        // super.onCreate; each bridge-based step does nothing while bridge or its WebView is null.
        setupSafeAreaCssVariables()
        setupWebViewCrashDetection()
        setupUncaughtExceptionHandler()
        setupJsErrorBridge()
        setupNativeBridgeStatus()
    }

    private fun setupSafeAreaCssVariables() {
        // The WebView lookup is deferred to a later main-thread turn; if the WebView is still
        // missing then, no insets listener is installed.
        window.decorView.post {
            val webView = bridge?.webView ?: return@post
            // Replaces any earlier listener on the decor view and returns windowInsets unchanged,
            // so child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, windowInsets ->
                val insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            or WindowInsetsCompat.Type.displayCutout()
                )
                // With the keyboard shown, the bottom inset is dropped
                val landscapeFix = if (windowInsets.isVisible(WindowInsetsCompat.Type.ime())) {
                    // For example, insets (0, 63, 0, 126) with the keyboard up become (0, 63, 0,
                    // 0).
                    Insets.of(insets.left, insets.top, insets.right, 0)
                } else {
                    insets
                }
                // Only update if changed
                if (landscapeFix != lastAppliedSafeAreaInsets) {
                    lastAppliedSafeAreaInsets = landscapeFix
                    injectSafeAreaCssVariables(webView, landscapeFix)
                }
                windowInsets
            }
            // Forces a dispatch so the listener runs now with the current insets instead of
            // waiting for the next change.
            ViewCompat.requestApplyInsets(window.decorView)
        }
    }

    companion object {
        private const val APP_STATE_PREFERENCES = "softii_app_state"
        private const val LAST_LAUNCHED_VERSION_CODE = "last_launched_version_code"
        private var uncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = null

        /**
         * Returns the same instance, typed as Activity.
         */
        fun activityOf(a: MainActivity): Activity = a
    }
}
