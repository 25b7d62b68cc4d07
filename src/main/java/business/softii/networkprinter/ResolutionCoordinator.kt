/*
 * Tracks network service resolution by service name under one lock. A resolve can begin only once
 * per name while it is pending, completing it assigns or reuses a discovery id, and losing the
 * service drops that id. Calls whose token isOwned rejects change nothing and return false or
 * null.
 */
package business.softii.networkprinter

class ResolutionCoordinator(
    private val isOwned: (Any) -> Boolean,
    private val idFactory: () -> String
) {
    private val resolvingServiceNames = HashSet<String>()
    private val discoveryIdsByServiceName = HashMap<String, String>()

    @Synchronized
    fun beginResolve(token: Any, serviceName: String): Boolean {
        if (!isOwned(token)) return false
        return resolvingServiceNames.add(serviceName)
    }

    @Synchronized
    fun clear() {
        resolvingServiceNames.clear()
        discoveryIdsByServiceName.clear()
    }

    @Synchronized
    fun completeResolve(token: Any, serviceName: String): String? {
        if (!isOwned(token)) return null
        resolvingServiceNames.remove(serviceName)
        // A name keeps its id across repeated resolves until lost or clear removes it.
        return discoveryIdsByServiceName.getOrPut(serviceName) { idFactory() }
    }

    @Synchronized
    fun lost(token: Any, serviceName: String): String? {
        if (!isOwned(token)) return null
        return discoveryIdsByServiceName.remove(serviceName)
    }
}
