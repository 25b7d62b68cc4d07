/*
 * Holds at most one multicast lock, tagged with the token passed to acquire. acquire always drops
 * any previous lock before creating and acquiring a new one. release acts only when the token
 * matches by reference, while releaseCurrent drops whatever is held. Every public method is
 * synchronized on the instance.
 */
package business.softii.networkprinter

class MulticastLockOwner(
    private val lockFactory: () -> MulticastLockHandle?
) {
    private var lock: MulticastLockHandle? = null
    private var currentToken: Any? = null

    @Synchronized
    fun acquire(token: Any): Boolean {
        releaseInternal()

        val newLock = runCatching {
            lockFactory()
        }.getOrNull() ?: return false

        val acquired = runCatching { newLock.acquire() }.isSuccess

        // A failed acquire leaves nothing stored and nothing held, because the previous lock was
        // already dropped and a partly held new lock is released here.
        if (!acquired) {
            runCatching {
                if (newLock.isHeld) {
                    newLock.release()
                }
            }
            return false
        }

        lock = newLock
        currentToken = token
        return true
    }

    @Synchronized
    fun isHeld(): Boolean {
        return lock?.isHeld == true
    }

    @Synchronized
    fun release(token: Any) {
        if (token !== currentToken) {
            return
        }

        releaseInternal()
    }

    @Synchronized
    fun releaseCurrent() {
        releaseInternal()
    }

    // Errors while releasing are ignored; the lock is dropped either way.
    private fun releaseInternal() {
        val oldLock = lock
        lock = null
        currentToken = null

        if (oldLock != null) {
            runCatching {
                if (oldLock.isHeld) {
                    oldLock.release()
                }
            }
        }
    }
}
