package business.softii.nativenfc

import android.app.Activity
import android.nfc.NfcAdapter
import android.os.Handler
import com.getcapacitor.PluginCall
import java.util.concurrent.atomic.AtomicLong

/**
 * Owns the single active scan session.
 * Session generation gating prevents a stale callback from a disposed/superseded session from
 * ever resolving a newer request. One scan at a time: a second [start] while one is active is
 * rejected immediately.
 */
internal class NativeNfcSessionManager(private val mainHandler: Handler) {

    private val generationCounter = AtomicLong(0)
    /**
     * Read and written only on the main looper, because every caller is posted there.
     */
    private var activeSession: NativeNfcScanSession? = null
    private var activeGeneration: Long = 0

    fun start(adapter: NfcAdapter, activity: Activity, timeoutMs: Int, call: PluginCall) {
        if (activeSession != null) {
            call.reject("an NFC scan is already in progress", "SCAN_BUSY")
            return
        }

        // Generations start at 1, so the initial activeGeneration of 0 never matches a real
        // session.
        val generation = generationCounter.incrementAndGet()
        val session = NativeNfcScanSession(adapter, activity, timeoutMs, mainHandler) { outcome ->
            // Generation gate: ignore any completion from a session this manager no longer tracks.
            if (generation != activeGeneration) return@NativeNfcScanSession
            // Clears the slot before settling the call, so a new scan can be started from the
            // caller's result handler.
            activeSession = null
            when (outcome) {
                is NativeNfcScanOutcome.Success -> call.resolve(outcome.payload)
                is NativeNfcScanOutcome.Failure -> call.reject(outcome.message, outcome.code)
            }
        }
        // Registered before begin() so that any completion, including an enable failure, passes
        // the generation gate.
        activeGeneration = generation
        activeSession = session
        session.begin()
    }

    fun cancelActive() {
        // A no-op when idle. cancelScan still resolves.
        activeSession?.cancel()
    }

    fun invalidateActive() {
        activeSession?.invalidate()
    }
}
