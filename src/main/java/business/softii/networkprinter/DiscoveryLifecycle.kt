/*
 * Tracks which discovery run, identified by a token compared by reference, currently owns
 * discovery, and acquires and releases the multicast lock through MulticastLockOwner. begin must
 * succeed for a token before its callbacks have any effect. Callbacks from a replaced token only
 * release their own lock and report nothing.
 */
package business.softii.networkprinter

class DiscoveryLifecycle(
    private val lock: MulticastLockOwner,
    private val emitFailed: (String) -> Unit
) {
    private var currentToken: Any? = null

    @Synchronized
    fun begin(token: Any): Boolean {
        currentToken = token

        return if (lock.acquire(token)) {
            true
        } else {
            currentToken = null
            false
        }
    }

    @Synchronized
    fun destroy() {
        currentToken = null
        lock.releaseCurrent()
    }

    @Synchronized
    fun isOwnedBy(token: Any): Boolean = currentToken === token

    @Synchronized
    fun onStartFailed(token: Any, code: String) {
        // Release comes first and does nothing unless the lock was acquired for this token, so a
        // stale run's failure cannot drop a newer run's lock.
        lock.release(token)

        if (!isOwnedBy(token)) {
            return
        }

        currentToken = null
        emitFailed(code)
    }

    @Synchronized
    fun onStopFailed(token: Any) {
        lock.release(token)
    }

    @Synchronized
    fun onStopped(token: Any): Boolean {
        if (!isOwnedBy(token)) {
            return false
        }

        currentToken = null
        lock.release(token)
        emitFailed("STOPPED_UNEXPECTEDLY")

        return true
    }

    @Synchronized
    fun stopExpected(token: Any) {
        lock.release(token)

        if (isOwnedBy(token)) {
            currentToken = null
        }
    }
}
