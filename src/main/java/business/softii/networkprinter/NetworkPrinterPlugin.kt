/*
 * Exposes a Capacitor plugin that finds raw-TCP printers over DNS-SD, checks whether a host and
 * port accept a TCP connection, and sends base64-decoded bytes to them. Discovery keeps one
 * current NsdManager listener in discoveryListener. DiscoveryLifecycle holds the multicast lock
 * and tells each listener callback whether its session is still current. ResolutionCoordinator
 * gates resolves per service name and supplies the ids sent with events. Probe and write run on a
 * shared pool and register their socket in activeSockets under the caller's operationId, so cancel
 * can close it by id. Results return by resolving the call, and discovery events go out through
 * notifyListeners.
 */
package business.softii.networkprinter

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Base64
import business.softii.app.SwitchingSupplier
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

@CapacitorPlugin(name = "NetworkPrinter")
class NetworkPrinterPlugin : Plugin() {
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var nsdManager: NsdManager? = null
    /**
     * A cached pool grows as needed, and each write takes two of its threads at once: the job
     * thread waits with a timeout on the writer task it submits.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * Holds the socket of each probe or write while it is in flight, keyed by operationId; cancel
     * and destroy close the sockets found here.
     */
    private val activeSockets = ConcurrentHashMap<String, Socket>()
    /**
     * Holds ids marked by cancel. Write checks this set before connecting and again when it labels
     * a failure, then removes its own id when it finishes.
     */
    private val cancelledOperationIds = ConcurrentHashMap.newKeySet<String>()
    @Suppress("UNCHECKED_CAST")
    private val multicastLock = MulticastLockOwner(SwitchingSupplier(1, this) as () -> MulticastLockHandle?)
    /**
     * The lifecycle owns the multicast lock and reports failure codes through emitDiscoveryFailed.
     */
    private val lifecycle = DiscoveryLifecycle(
        multicastLock,
        { code -> emitDiscoveryFailed(code) },
    )
    /**
     * Resolution only honours callbacks from a listener the lifecycle still owns, and it takes new
     * ids from newDiscoveryId.
     */
    private val resolution = ResolutionCoordinator(
        { token -> lifecycle.isOwnedBy(token) },
        { newDiscoveryId() },
    )

    @PluginMethod
    fun startDiscovery(call: PluginCall) {
        // Any earlier session is stopped first, so a repeated start replaces the old listener
        // instead of running two.
        stopDiscoveryInternal()

        val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
        if (manager == null) {
            call.reject("NSD service unavailable")
            return
        }

        nsdManager = manager

        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                try {
                    nsdManager?.stopServiceDiscovery(this)
                } catch (_: Throwable) {
                }
                // This is an identity check, so a listener already replaced by a newer start
                // cannot clear the newer one.
                if (discoveryListener === this) {
                    discoveryListener = null
                }
                // FAILURE_ALREADY_ACTIVE maps to ALREADY_ACTIVE, and every other code maps to
                // START_FAILED.
                lifecycle.onStartFailed(
                    this,
                    if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                        "ALREADY_ACTIVE"
                    } else {
                        "START_FAILED"
                    },
                )
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                try {
                    nsdManager?.stopServiceDiscovery(this)
                } catch (_: Throwable) {
                }
                lifecycle.onStopFailed(this)
            }

            override fun onDiscoveryStarted(serviceType: String) {}

            override fun onDiscoveryStopped(serviceType: String) {
                // When the lifecycle does not accept this stop, the field and the pending resolves
                // are left alone.
                if (!lifecycle.onStopped(this)) return
                if (discoveryListener === this) {
                    discoveryListener = null
                }
                resolution.clear()
            }

            override fun onServiceLost(service: NsdServiceInfo) {
                // A null id from the coordinator suppresses the lost event.
                val discoveryId = resolution.lost(this, service.serviceName) ?: return
                notifyListeners(
                    "discoveryLost",
                    JSObject().apply {
                        put("discoveryId", discoveryId)
                        put("serviceInstanceName", boundedString(service.serviceName))
                        put("serviceType", RAW_TCP_SERVICE_TYPE)
                    },
                )
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                // Callbacks from a listener that is no longer owned are dropped before any resolve
                // starts.
                if (!lifecycle.isOwnedBy(this)) return
                resolveAndNotify(this, service)
            }
        }

        discoveryListener = listener
        // When begin fails, the listener was never handed to NsdManager, so only the field is
        // reset.
        if (!lifecycle.begin(listener)) {
            discoveryListener = null
            call.reject("Unable to acquire multicast lock")
            return
        }

        try {
            manager.discoverServices(RAW_TCP_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
            call.resolve()
        } catch (_: Throwable) {
            // If discoverServices throws, the lifecycle is wound down the same way
            // stopDiscoveryInternal does it.
            lifecycle.stopExpected(listener)
            discoveryListener = null
            call.reject("Failed to start discovery")
        }
    }

    @PluginMethod
    fun stopDiscovery(call: PluginCall) {
        stopDiscoveryInternal()
        call.resolve()
    }

    @PluginMethod
    fun probe(call: PluginCall) {
        // call.reject returns Unit, so each elvis both rejects the call and ends the method.
        val host = call.getString("host") ?: return call.reject("Missing host")
        val port = call.getInt("port") ?: return call.reject("Missing port")
        val timeoutMs = call.getInt("timeoutMs") ?: 2000
        val operationId = call.getString("operationId") ?: return call.reject("Missing operationId")

        executor.execute {
            val socket = Socket()
            // The socket is registered before connect, so cancel can close it while it is still
            // connecting.
            activeSockets[operationId] = socket
            val start = System.nanoTime()
            try {
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                // Integer division truncates the result: 12_700_000 ns gives 12 ms.
                val latencyMs = (System.nanoTime() - start) / 1_000_000
                call.resolve(
                    JSObject().apply {
                        put("reachable", true)
                        put("latencyMs", latencyMs)
                    }
                )
            } catch (error: SocketTimeoutException) {
                call.resolve(probeUnreachable("TIMEOUT"))
            } catch (error: ConnectException) {
                call.resolve(probeUnreachable("CONNECTION_REFUSED"))
            } catch (error: NoRouteToHostException) {
                call.resolve(probeUnreachable("HOST_UNREACHABLE"))
            } catch (error: Throwable) {
                // All other errors land here, including the socket error raised when cancel closes
                // the socket mid-connect, and they all resolve as UNKNOWN.
                call.resolve(probeUnreachable("UNKNOWN"))
            } finally {
                // On every outcome the id is unregistered and the socket closed.
                activeSockets.remove(operationId)
                socket.closeQuietly()
            }
        }
    }

    @PluginMethod
    fun write(call: PluginCall) {
        val host = call.getString("host") ?: return call.reject("Missing host")
        val port = call.getInt("port") ?: return call.reject("Missing port")
        val dataBase64 = call.getString("dataBase64") ?: return call.reject("Missing dataBase64")
        val connectTimeoutMs = call.getInt("connectTimeoutMs") ?: 5000
        val writeTimeoutMs = call.getInt("writeTimeoutMs") ?: 10000
        val operationId = call.getString("operationId") ?: return call.reject("Missing operationId")

        // Decoding happens on the caller's thread, so bad input is rejected before any job is
        // queued.
        val bytes = try {
            Base64.decode(dataBase64, Base64.NO_WRAP)
        } catch (_: Throwable) {
            return call.reject("Invalid dataBase64")
        }
        // This counts decoded bytes, not base64 characters: "AAAA" gives 3.
        val bytesAttempted = bytes.size

        executor.execute {
            val socket = Socket()
            activeSockets[operationId] = socket
            // A cancel that came before the socket was registered found nothing to close, so the
            // socket is closed here and connect fails as a cancelled job.
            if (cancelledOperationIds.contains(operationId)) socket.closeQuietly()
            // Both atomics are shared between the writer task and this job thread, which reads
            // them after the wait.
            val bytesAccepted = AtomicInteger(0)
            val completed = AtomicBoolean(false)

            // The call is resolved at most once, even if several paths report a result.
            fun resolveOnce(result: JSObject) {
                if (completed.compareAndSet(false, true)) {
                    call.resolve(result)
                }
            }

            fun writeResult(done: Boolean, errorCode: String?): JSObject {
                return JSObject().apply {
                    put("completed", done)
                    put("bytesAttempted", bytesAttempted)
                    put("bytesAccepted", bytesAccepted.get())
                    if (errorCode != null) {
                        put("errorCode", errorCode)
                    }
                }
            }

            try {
                socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
                // The write runs as its own task, so the wait below can bound it by
                // writeTimeoutMs; connectTimeoutMs bounds only the connect.
                val writeTask = executor.submit {
                    socket.getOutputStream().let { output ->
                        var offset = 0
                        while (offset < bytes.size) {
                            // For 10000 bytes the chunks are 4096, 4096 and 1808, and
                            // bytesAccepted becomes 4096, 8192 and then 10000.
                            val chunkSize = minOf(WRITE_CHUNK_SIZE, bytes.size - offset)
                            output.write(bytes, offset, chunkSize)
                            offset += chunkSize
                            // This counts bytes handed to the stream, not bytes the printer has
                            // received.
                            bytesAccepted.set(offset)
                        }
                        output.flush()
                    }
                }
                try {
                    writeTask.get(writeTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
                    resolveOnce(writeResult(true, null))
                } catch (error: TimeoutException) {
                    // Along with the cancel, closing the socket ends a write still blocked in the
                    // stream.
                    writeTask.cancel(true)
                    socket.closeQuietly()
                    resolveOnce(
                        writeResult(
                            false,
                            when {
                                // Cancellation is checked first, so a cancelled job reports
                                // CANCELLED even after it has sent 4096 bytes.
                                cancelledOperationIds.contains(operationId) -> "CANCELLED"
                                bytesAccepted.get() > 0 -> "CONNECTION_LOST"
                                else -> "WRITE_TIMEOUT"
                            },
                        ),
                    )
                } catch (error: ExecutionException) {
                    // The writer's failure arrives wrapped here, for example the socket error
                    // raised after cancel closes the socket.
                    resolveOnce(
                        writeResult(
                            false,
                            when {
                                cancelledOperationIds.contains(operationId) -> "CANCELLED"
                                bytesAccepted.get() > 0 -> "CONNECTION_LOST"
                                else -> "CONNECTION_REFUSED"
                            },
                        ),
                    )
                }
            } catch (error: SocketTimeoutException) {
                // The specific socket errors are caught before IOException, their supertype, so
                // each keeps its own code.
                resolveOnce(writeResult(false, "CONNECT_TIMEOUT"))
            } catch (error: ConnectException) {
                resolveOnce(writeResult(false, "CONNECTION_REFUSED"))
            } catch (error: NoRouteToHostException) {
                resolveOnce(writeResult(false, "CONNECTION_REFUSED"))
            } catch (error: IOException) {
                // Other I/O errors, such as a connect cut short when cancel closes the socket, are
                // labelled by the same order as writer failures.
                resolveOnce(
                    writeResult(
                        false,
                        when {
                            cancelledOperationIds.contains(operationId) -> "CANCELLED"
                            bytesAccepted.get() > 0 -> "CONNECTION_LOST"
                            else -> "CONNECTION_REFUSED"
                        },
                    ),
                )
            } catch (error: Throwable) {
                resolveOnce(writeResult(false, "UNKNOWN"))
            } finally {
                // Clearing the id from both collections lets a later job reuse the same
                // operationId.
                activeSockets.remove(operationId)
                cancelledOperationIds.remove(operationId)
                socket.closeQuietly()
            }
        }
    }

    @PluginMethod
    fun cancel(call: PluginCall) {
        val operationId = call.getString("operationId") ?: return call.reject("Missing operationId")
        // The id is marked before the socket is closed, so the failing job sees the mark when it
        // labels its error. If no socket is registered yet, the mark lets write close its own
        // socket once it starts.
        cancelledOperationIds.add(operationId)
        activeSockets.remove(operationId)?.closeQuietly()
        call.resolve()
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        // Sockets are closed first, so threads blocked in connect or write fail before shutdownNow
        // interrupts them.
        activeSockets.values.forEach { it.closeQuietly() }
        activeSockets.clear()
        cancelledOperationIds.clear()
        stopDiscoveryInternal()
        lifecycle.destroy()
        executor.shutdownNow()
    }

    private fun probeUnreachable(errorCode: String): JSObject {
        return JSObject().apply {
            put("reachable", false)
            put("errorCode", errorCode)
        }
    }

    private fun boundedString(value: String, maxLength: Int = 255): String {
        // With the default limit, a 300-character name is cut to its first 255 characters.
        return value.take(maxLength)
    }

    private fun Socket.closeQuietly() {
        try {
            close()
        } catch (_: Throwable) {
        }
    }

    private fun resolveAndNotify(ownerToken: Any, service: NsdServiceInfo) {
        val manager = nsdManager ?: return
        // Nothing is resolved when the coordinator refuses this owner or service name.
        if (!resolution.beginResolve(ownerToken, service.serviceName)) return

        manager.resolveService(
            service,
            object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    // A failed resolve still reports the service, just without host or port.
                    emitFound(ownerToken, service, null, null)
                }

                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    // If reading the address throws, the host is simply left out of the event.
                    val host = try {
                        serviceInfo.host?.hostAddress
                    } catch (_: Throwable) {
                        null
                    }
                    emitFound(ownerToken, serviceInfo, host, serviceInfo.port)
                }
            },
        )
    }

    private fun emitFound(
        ownerToken: Any,
        service: NsdServiceInfo,
        host: String?,
        port: Int?,
    ) {
        // A null id means the coordinator no longer wants this result, so no event is sent.
        val discoveryId = resolution.completeResolve(ownerToken, service.serviceName) ?: return
        notifyListeners(
            "discoveryFound",
            JSObject().apply {
                put("discoveryId", discoveryId)
                put("serviceInstanceName", boundedString(service.serviceName))
                put("serviceType", RAW_TCP_SERVICE_TYPE)
                if (host != null) {
                    put("host", host)
                }
                if (port != null) {
                    put("port", port)
                }
                // TXT attribute reads are wrapped in runCatching, so a failure drops only the
                // remaining fields and not the event; a manufacturer already put stays.
                runCatching {
                    service.attributes?.get("manufacturer")?.let { value ->
                        put("manufacturer", boundedString(String(value, Charsets.UTF_8)))
                    }
                    service.attributes?.get("model")?.let { value ->
                        put("model", boundedString(String(value, Charsets.UTF_8)))
                    }
                }
            },
        )
    }

    private fun createMulticastLockHandle(): MulticastLockHandle? {
        val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return null
        val nativeLock = manager.createMulticastLock(MULTICAST_LOCK_TAG).apply {
            // Without reference counting, one release frees the lock however many times it was
            // acquired.
            setReferenceCounted(false)
        }
        return object : MulticastLockHandle {
            override val isHeld: Boolean
                get() = nativeLock.isHeld

            override fun acquire() {
                nativeLock.acquire()
            }

            override fun release() {
                nativeLock.release()
            }
        }
    }

    private fun emitDiscoveryFailed(code: String) {
        notifyListeners(
            "discoveryFailed",
            JSObject().apply {
                put("code", code)
            },
        )
    }

    private fun stopDiscoveryInternal() {
        // When no listener is current there is nothing to stop, and the pending resolves are left
        // as they are.
        val listener = discoveryListener ?: return
        // The field and the lifecycle are cleared before stopping, so the stop callbacks see this
        // listener as no longer current.
        discoveryListener = null
        lifecycle.stopExpected(listener)
        try {
            nsdManager?.stopServiceDiscovery(listener)
        } catch (_: Throwable) {
        }
        resolution.clear()
    }

    companion object {
        const val RAW_TCP_SERVICE_TYPE = "_pdl-datastream._tcp."
        const val WRITE_CHUNK_SIZE = 4096
        const val MULTICAST_LOCK_TAG = "business.softii.networkprinter.discovery"

        /**
         * JvmStatic lets Java callers invoke this without the Companion qualifier; each id is
         * "discovery-" followed by a random UUID.
         */
        @JvmStatic
        fun newDiscoveryId(): String = "discovery-" + UUID.randomUUID()

        // Without a Wi-Fi manager there is no lock; MulticastLockOwner takes the failure as none.
        fun multicastLockHandle(p: NetworkPrinterPlugin): MulticastLockHandle =
            p.createMulticastLockHandle() ?: throw IllegalStateException("Wi-Fi service unavailable")
    }

}
