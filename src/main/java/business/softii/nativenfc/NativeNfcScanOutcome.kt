/*
 * Holds a scan's result: a payload to resolve with, or a code and message to reject.
 */
package business.softii.nativenfc

import com.getcapacitor.JSObject

internal sealed class NativeNfcScanOutcome {
    data class Success(val payload: JSObject) : NativeNfcScanOutcome()
    data class Failure(val code: String, val message: String) : NativeNfcScanOutcome()
}
