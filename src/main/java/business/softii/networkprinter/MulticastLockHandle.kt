package business.softii.networkprinter

/** A Wi-Fi multicast lock as [MulticastLockOwner] uses it. */
interface MulticastLockHandle {
    val isHeld: Boolean

    fun acquire()

    fun release()
}
