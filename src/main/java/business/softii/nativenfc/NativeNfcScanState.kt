package business.softii.nativenfc

/** States of one [NativeNfcScanSession]; a session ends in exactly one of [TERMINAL_STATES]. */
internal enum class NativeNfcScanState {
    IDLE,
    STARTING,
    SCANNING,
    TAG_DETECTED,
    READING_IDENTIFIER,
    COMPLETED,
    FAILED,
    TIMED_OUT,
    CANCELLED,
    INVALIDATED
}

/** Once a session is in one of these, no other transition or outcome follows. */
internal val TERMINAL_STATES: Set<NativeNfcScanState> = setOf(
    NativeNfcScanState.COMPLETED,
    NativeNfcScanState.FAILED,
    NativeNfcScanState.TIMED_OUT,
    NativeNfcScanState.CANCELLED,
    NativeNfcScanState.INVALIDATED
)
