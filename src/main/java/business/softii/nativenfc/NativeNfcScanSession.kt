package business.softii.nativenfc

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import androidx.activity.k_2
import com.getcapacitor.JSObject

/**
 * State machine for a single reader-mode scan. Guarded by [lock] so the reader-mode callback,
 * enable/disable calls, the main-loop timeout, and the hosting activity lifecycle cannot all
 * resolve or reject the same scan twice. Exactly one terminal state wins; every other transition
 * attempt after a terminal state is ignored.
 */
internal class NativeNfcScanSession(
    private val adapter: NfcAdapter,
    private val activity: Activity,
    private val timeoutMs: Int,
    private val mainHandler: Handler,
    private val onComplete: (NativeNfcScanOutcome) -> Unit
) {

    /**
     * Writes happen under lock. Volatile lets unlocked readers see the latest state.
     */
    @Volatile
    var state: NativeNfcScanState = NativeNfcScanState.IDLE
        private set

    private val lock = Any()
    private var timeoutRunnable: Runnable? = null

    private val readerCallback = NfcAdapter.ReaderCallback { tag -> handleTagDiscovered(tag) }

    fun begin() {
        // Only an IDLE session can start, so a repeated begin() is a no-op.
        val canStart = synchronized(lock) {
            if (state != NativeNfcScanState.IDLE) {
                false
            } else {
                state = NativeNfcScanState.STARTING
                true
            }
        }
        if (!canStart) return

        try {
            // Polls only NFC-A/B/F/V. Skipping the NDEF check hands the tag over without the
            // platform probing it first.
            adapter.enableReaderMode(
                activity,
                readerCallback,
                NfcAdapter.FLAG_READER_NFC_A or
                    NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_NFC_F or
                    NfcAdapter.FLAG_READER_NFC_V or
                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                Bundle()
            )
            synchronized(lock) {
                // Advances only if nothing ended the session while reader mode was being enabled.
                // An early cancel keeps its terminal state.
                if (state == NativeNfcScanState.STARTING) {
                    state = NativeNfcScanState.SCANNING
                }
            }
        } catch (e: Throwable) {
            // No timeout is scheduled on this path, because the session is already terminal.
            finish(
                NativeNfcScanState.FAILED,
                NativeNfcScanOutcome.Failure("SCAN_FAILED", e.message ?: "failed to start NFC reader mode")
            )
            return
        }

        if (timeoutMs > 0) {
            val runnable = Runnable {
                finish(
                    NativeNfcScanState.TIMED_OUT,
                    NativeNfcScanOutcome.Failure("TIMEOUT", "no card was presented in time")
                )
            }
            timeoutRunnable = runnable
            mainHandler.postDelayed(runnable, timeoutMs.toLong())
        }
    }

    fun cancel() {
        finish(NativeNfcScanState.CANCELLED, NativeNfcScanOutcome.Failure("CANCELLED", "NFC scan cancelled"))
    }

    /** Ends the session when the host is backgrounded or destroyed. */
    fun invalidate() {
        finish(
            NativeNfcScanState.INVALIDATED,
            NativeNfcScanOutcome.Failure("SESSION_INVALIDATED", "the NFC session ended unexpectedly")
        )
    }

    private fun finish(terminal: NativeNfcScanState, outcome: NativeNfcScanOutcome) {
        val shouldDeliver = synchronized(lock) {
            // The first terminal transition wins. Every later cancel, timeout or invalidation
            // delivers nothing.
            if (state in TERMINAL_STATES) {
                false
            } else {
                state = terminal
                true
            }
        }
        if (!shouldDeliver) return
        // On the main thread: drop the pending timeout, stop reader mode, then report the outcome.
        mainHandler.post(k_2(19, this, outcome))
    }

    private fun handleTagDiscovered(tag: Tag) {
        // Claim the tag only once per session; ignore duplicate detections after the first one.
        val shouldProcess = synchronized(lock) {
            // Tags seen while still STARTING, or after the first tag was claimed, are dropped.
            if (state != NativeNfcScanState.SCANNING) {
                false
            } else {
                state = NativeNfcScanState.TAG_DETECTED
                true
            }
        }
        if (!shouldProcess) return

        synchronized(lock) {
            if (state == NativeNfcScanState.TAG_DETECTED) {
                state = NativeNfcScanState.READING_IDENTIFIER
            }
        }

        val classification = NativeNfcTagReading.classify(tag.techList.toList())
        // An unrecognised technology list fails the scan with UNSUPPORTED_TAG rather than
        // returning a bare identifier.
        if (classification == null) {
            finish(NativeNfcScanState.FAILED, NativeNfcScanOutcome.Failure("UNSUPPORTED_TAG", "the presented card is not supported"))
            return
        }

        val rawUid = tag.id
        if (rawUid == null || rawUid.isEmpty()) {
            finish(NativeNfcScanState.FAILED, NativeNfcScanOutcome.Failure("SCAN_FAILED", "card returned an empty identifier"))
            return
        }

        val uidBytes = NativeNfcTagReading.canonicalUidBytes(rawUid, classification.technology)
        val payload = JSObject().apply {
            put("uid", NativeNfcTagReading.hexString(uidBytes))
            put("technology", classification.technology)
            // "family" is present only for mifare classifications.
            classification.mifareFamily?.let { put("family", it) }
        }
        finish(NativeNfcScanState.COMPLETED, NativeNfcScanOutcome.Success(payload))
    }

    companion object {
        /** The main-thread body that finish() posts (k_2 case 19). */
        @JvmStatic
        fun deliverOutcome(session: NativeNfcScanSession, outcome: NativeNfcScanOutcome) {
            // Cleanup runs on the main looper even when finish() is called from the reader
            // callback thread.
            session.timeoutRunnable?.let { session.mainHandler.removeCallbacks(it) }
            session.timeoutRunnable = null
            try {
                session.adapter.disableReaderMode(session.activity)
            } catch (e: Throwable) {
                // Already disabled / activity gone — nothing more to do.
            }
            // The outcome is reported only after reader mode has been disabled.
            session.onComplete(outcome)
        }
    }
}
