/*
 * Exposes a Capacitor plugin that reports NFC availability, runs one card scan at a time, cancels
 * it and opens the NFC settings screen. A scan request is first checked for an enabled adapter and
 * an Activity, then handed to the session manager on the main thread. Pausing or destroying the
 * host invalidates any active scan, so its pending call is rejected rather than left waiting.
 */
package business.softii.nativenfc

import android.app.Activity
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.k_2
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Native NFC card identifier reader.
 *
 * It reads a card's identifier and returns it as an uppercase hex string plus its RF technology.
 * All interpretation of the identifier is the caller's responsibility.
 *
 * Scanning is driven by `NfcAdapter.enableReaderMode`.
 * See [NativeNfcScanSession] for the scan state machine and identifier semantics.
 */
@CapacitorPlugin(name = "NativeNfc")
class NativeNfcPlugin : Plugin() {

    /**
     * Shared with the session manager, so starting a session, its timeout and its outcome delivery
     * all run on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val sessions = NativeNfcSessionManager(mainHandler)

    /**
     * Null on devices without NFC hardware; it is fetched on every call so the enabled state is
     * always current.
     */
    private fun nfcAdapter(): NfcAdapter? = NfcAdapter.getDefaultAdapter(context)

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        val adapter = nfcAdapter()
        val result = JSObject()
        // The null branch must come first so isEnabled is never read on a missing adapter; the two
        // reasons let callers tell a device without NFC from one where NFC is only switched off.
        when {
            adapter == null -> {
                result.put("available", false)
                result.put("reason", "unsupportedDevice")
            }
            !adapter.isEnabled -> {
                result.put("available", false)
                result.put("reason", "nfcDisabled")
            }
            else -> result.put("available", true)
        }
        call.resolve(result)
    }

    @PluginMethod
    fun scanCard(call: PluginCall) {
        val adapter = nfcAdapter()
        if (adapter == null || !adapter.isEnabled) {
            call.reject("NFC is not available on this device", "UNAVAILABLE")
            return
        }
        val activity: Activity? = activity
        if (activity == null) {
            call.reject("no Activity available to bind the NFC scan to", "ACTIVITY_UNAVAILABLE")
            return
        }
        // A missing timeoutMs gives 30000 ms; a value of 0 or less arms no timeout at all.
        val timeoutMs = call.getInt("timeoutMs") ?: 30000
        // Starting through the handler keeps access to the manager's active-session field on the
        // main thread, as cancelScan does.
        mainHandler.post {
            sessions.start(adapter, activity, timeoutMs, call)
        }
    }

    @PluginMethod
    fun cancelScan(call: PluginCall) {
        mainHandler.post(k_2(18, this, call))
    }

    override fun handleOnPause() {
        super.handleOnPause()
        // Reader mode is bound to this Activity, so leaving the foreground ends the scan with
        // SESSION_INVALIDATED.
        sessions.invalidateActive()
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        sessions.invalidateActive()
    }

    @PluginMethod
    fun openNfcSettings(call: PluginCall) {
        try {
            val intent = Intent(Settings.ACTION_NFC_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Some devices have no screen for the NFC settings action, so the wireless settings
            // screen is opened instead.
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
            } else {
                val fallback = Intent(Settings.ACTION_WIRELESS_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(fallback)
            }
        } catch (e: Throwable) {
            // Best-effort navigation.
        }
        // Resolves even when navigation failed, because the catch above swallows every error.
        call.resolve()
    }

    companion object {
        /** The main-thread body of cancelScan (k_2 case 18). */
        @JvmStatic
        fun runCancelScan(plugin: NativeNfcPlugin, call: PluginCall) {
            plugin.sessions.cancelActive()
            call.resolve()
        }
    }
}
