/*
 * Gives a Capacitor web layer USB host access: it lists attached devices, asks the user for
 * permission, opens a device by claiming one interface, and runs bulk and control transfers on it.
 * A broadcast receiver set up in load turns attach, detach and permission-result intents into
 * "connect", "disconnect" and "permission" events. The same receiver settles calls parked in the
 * pending maps while the system permission prompt was up. Open connections live in one map keyed
 * by deviceId: open fills it, while close, detach and destroy empty it. Every transfer looks its
 * device up there first, so open must succeed before any transfer, and the blocking USB work is
 * handed to bridge.execute, which also answers the call.
 */
package business.softii.usb

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import b0.c_2
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

@CapacitorPlugin(name = "Usb")
class UsbPlugin : Plugin() {

  /**
   * Assigned in load; a plugin method that runs before load would fail on this uninitialized
   * property.
   */
  private lateinit var usbManager: UsbManager
  /**
   * Kept so handleOnDestroy can unregister the same instance.
   */
  private var receiver: UsbBroadcastReceiver? = null

  // Llamadas de permiso pendientes
  private val pendingPermissionCallsByDeviceId = ConcurrentHashMap<Int, PluginCall>()
  /**
   * Single slot for the plain requestPermission call. A newer call overwrites it, and the next
   * permission broadcast, whatever its deviceId, resolves it and clears it.
   */
  private var pendingPermissionCall: PluginCall? = null

  // Llamadas de open pendientes (abrir tras dar permiso)
  private val pendingOpenCallsByDeviceId = ConcurrentHashMap<Int, PluginCall>()
  /**
   * Used only to post the device chooser dialog onto the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  // Conexiones abiertas
  data class ConnectionCtx(
    val connection: UsbDeviceConnection,
    val iface: UsbInterface,
    val outEndpoint: UsbEndpoint?,
    val inEndpoint: UsbEndpoint?,
    val endpoints: List<UsbEndpoint> = emptyList()
  )

  /**
   * Plugin calls, receiver callbacks and bridge.execute tasks all read or change this map, so it
   * must tolerate concurrent access.
   */
  private val connections = ConcurrentHashMap<Int, ConnectionCtx>()

  /**
   * Gets the UsbManager and registers one receiver for attach, detach and permission results
   * before any plugin method can use the manager.
   */
  override fun load() {
    super.load()
    Log.d("UsbPlugin", "✅ UsbPlugin loaded")
    usbManager = context.getSystemService(UsbManager::class.java)

    val filter = IntentFilter().apply {
      addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
      addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
      // The same action string is put into every permission PendingIntent below, which is how the
      // system's answer comes back to this receiver.
      addAction(UsbBroadcastReceiver.actionUsbPermission(context))
    }

    receiver = UsbBroadcastReceiver(
      onAttached = { dev -> notifyListeners("connect", serializeDeviceSafe(dev)) },
      onDetached = { dev ->
        val ctx = connections.remove(dev.deviceId)
        val wasOpen = ctx != null
        val data = serializeDeviceSafe(dev).apply { put("wasOpened", wasOpen) }
        notifyListeners("disconnect", data)

        if (ctx != null) {
          // The entry was already removed above, so transfers started after the detach get "Not
          // opened". Release and close each sit in their own try, so a failing release still lets
          // close run.
          bridge.execute {
            try {
              ctx.connection.releaseInterface(ctx.iface)
            } catch (_: Throwable) {
            }
            try {
              ctx.connection.close()
            } catch (_: Throwable) {
            }
          }
        }
      },
      onPermission = { dev, granted ->
        val data = JSObject().apply {
          put("deviceId", dev.deviceId)
          put("granted", granted)
        }

        notifyListeners("permission", data)

        // Si hay una llamada asociada (por deviceId)
        pendingPermissionCallsByDeviceId.remove(dev.deviceId)?.let { pending ->
          val resp = JSObject().apply {
            put("granted", granted)
            // Manda el device serializado usando tu helper
            put("device", if (granted) serializeDeviceSafe(dev) else JSONObject.NULL)
          }
          // This answers a requestDevice call with the granted flag and the serialized device, or
          // null when refused.
          pending.resolve(resp)
        }

        // Compatibilidad con requestPermission() tradicional
        pendingPermissionCall?.let { pending ->
          val resp = JSObject().apply {
            put("deviceId", dev.deviceId)
            put("granted", granted)
          }
          // This answers the plain requestPermission call with only deviceId and granted.
          pending.resolve(resp)
        }
        pendingPermissionCall = null

        // Si había un open esperando este dev
        pendingOpenCallsByDeviceId.remove(dev.deviceId)?.let { call ->
          if (granted) openInternal(dev, call) else call.reject("No permission")
        }
      }
    )
    // From Android 13 (TIRAMISU) on, registration goes through c_2.d with this receiver and
    // filter; older versions call registerReceiver directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) receiver?.let {
      c_2.d(
        context,
        it,
        filter
      )
    }
    else context.registerReceiver(receiver, filter)
  }

  @PluginMethod
  fun getDevices(call: PluginCall) {
    // Lists every attached device whatever its permission state; serialNumber comes out null for
    // devices without permission.
    val arr = usbManager.deviceList.values.map { serializeDeviceSafe(it) }
    call.resolve(JSObject().apply { put("devices", JSArray(arr)) })
  }

  @PluginMethod
  fun requestPermission(call: PluginCall) {
    val deviceId = call.getInt("deviceId") ?: run {
      call.reject("Missing deviceId"); return
    }
    val dev =
      usbManager.deviceList.values.firstOrNull { it.deviceId == deviceId } ?: run {
        call.reject("Device not found"); return
      }

    // The call stays pending until a permission broadcast arrives. This PendingIntent uses request
    // code 0 for every device.
    pendingPermissionCall = call
    // The intent must be mutable so UsbManager can add the device and granted extras to it.
    // setPackage keeps the broadcast inside this app.
    val pi = PendingIntent.getBroadcast(
      context,
      0,
      Intent(UsbBroadcastReceiver.actionUsbPermission(context)).apply { setPackage(context.packageName) },
      PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    usbManager.requestPermission(dev, pi)
  }

  @PluginMethod
  fun open(call: PluginCall) {
    val deviceId = call.getInt("deviceId") ?: run {
      call.reject("Missing deviceId"); return
    }
    val dev =
      usbManager.deviceList.values.firstOrNull { it.deviceId == deviceId } ?: run {
        call.reject("Device not found"); return
      }

    // Si ya tenemos permiso, abrir directo
    if (usbManager.hasPermission(dev)) {
      // With permission already held, open resolves or rejects at once without a broadcast round
      // trip.
      openInternal(dev, call)
      return
    }

    // Sin permiso → guardar call y pedir permiso
    pendingOpenCallsByDeviceId[deviceId] = call
    // The request code is the deviceId, so under FLAG_UPDATE_CURRENT each device gets its own
    // PendingIntent instead of sharing one.
    val pi = PendingIntent.getBroadcast(
      context,
      deviceId,
      Intent(UsbBroadcastReceiver.actionUsbPermission(context)).apply { setPackage(context.packageName) },
      PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    usbManager.requestPermission(dev, pi)
  }

  /**
   * Opens the device and claims one interface, then records its endpoints in connections. It
   * resolves with no payload; each failure rejects and closes the connection that was opened.
   */
  private fun openInternal(dev: UsbDevice, call: PluginCall) {
    val deviceId = dev.deviceId
    val conn = usbManager.openDevice(dev) ?: run {
      call.reject("Cannot open connection"); return
    }

    val interfaces = (0 until dev.interfaceCount).map { dev.getInterface(it) }

    // Picks the first interface with a bulk OUT endpoint, else the first with any bulk endpoint,
    // else interface 0. Example: interface 0 has only an interrupt IN and interface 1 has bulk IN
    // and OUT, so interface 1 wins.
    val iface =
      interfaces.firstOrNull { iface ->
        (0 until iface.endpointCount).any {
          iface.getEndpoint(it).type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
            iface.getEndpoint(it).direction == UsbConstants.USB_DIR_OUT
        }
      } ?: interfaces.firstOrNull { iface ->
        (0 until iface.endpointCount).any {
          iface.getEndpoint(it).type == UsbConstants.USB_ENDPOINT_XFER_BULK
        }
      } ?: interfaces.firstOrNull() ?: run {
        // A device reporting no interfaces lands here; the connection is closed before rejecting
        // so the handle is not left open.
        conn.close(); call.reject("No usable interface found"); return
      }

    // force = true lets Android detach a kernel driver that holds the interface.
    if (!conn.claimInterface(iface, true)) {
      conn.close(); call.reject("Cannot claim interface"); return
    }

    var out: UsbEndpoint? = null;
    var `in`: UsbEndpoint? = null
    val endpoints = mutableListOf<UsbEndpoint>()
    // All endpoints are kept for transferIn's lookup by number. out and in end up as the last bulk
    // endpoint of each direction, and either stays null if the interface has none.
    for (i in 0 until iface.endpointCount) {
      val ep = iface.getEndpoint(i)
      endpoints.add(ep) // guarda todos
      if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
        if (ep.direction == UsbConstants.USB_DIR_OUT) out = ep
        if (ep.direction == UsbConstants.USB_DIR_IN) `in` = ep
      }
    }

    // An entry exists only after a successful claim, and every transfer and isOpen rely on that.
    // A second open of the device replaces its entry, so the connection it held is released.
    connections.put(deviceId, ConnectionCtx(conn, iface, out, `in`, endpoints))?.let { old ->
      runCatching { old.connection.releaseInterface(old.iface) }
      runCatching { old.connection.close() }
    }
    call.resolve()
  }

  /**
   * Resolves with device null and granted false when nothing is attached, nothing matches or the
   * user cancels. It rejects only when there is no Activity or the dialog fails to show.
   */
  @PluginMethod
  fun requestDevice(call: PluginCall) {
    // 1) Obtén la lista de dispositivos conectados
    val devices = usbManager.deviceList.values.toList()
    if (devices.isEmpty()) {
      call.resolve(JSObject().apply {
        put("device", JSONObject.NULL)
        put("granted", false)
      })
      return
    }

    // 2) Aplica filtros opcionales (vendorId/productId) si llegaron
    val filtersArr: JSONArray? = call.getArray("filters") // p.ej. [{vendorId, productId}]
    // A device passes if it matches any filter, and a key missing from a filter matches
    // everything. Example: [{vendorId: 0x1234}] keeps every product from that vendor, and [{}]
    // keeps all devices.
    val filtered = if (filtersArr != null && filtersArr.length() > 0) {
      devices.filter { dev ->
        // true si el dispositivo coincide con ALGUNO de los filtros
        (0 until filtersArr.length()).any { i ->
          val f = filtersArr.getJSONObject(i)
          val vid = if (f.has("vendorId")) f.getInt("vendorId") else null
          val pid = if (f.has("productId")) f.getInt("productId") else null
          (vid == null || vid == dev.vendorId) &&
            (pid == null || pid == dev.productId)
        }
      }
    } else devices

    if (filtered.isEmpty()) {
      call.resolve(JSObject().apply {
        put("device", JSONObject.NULL)
        put("granted", false)
      })
      return
    }

    // 3) Si solo hay uno, solicita permiso directamente
    if (filtered.size == 1) {
      // With exactly one match the chooser is skipped and permission is requested for it straight
      // away.
      requestPermissionInternal(filtered[0], call)
      return
    }

    // 4) Si hay varios, muestra un selector (chooser simple)
    val activity =
      activity ?: run {
        call.reject("No Activity available"); return
      }
    // The IDs are shown as uppercase hex without padding. Example: vendorId 1155 and productId
    // 22336 with no product name give "USB Device (0x483:0x5740)".
    val labels = filtered.map {
      val name = safeProductName(it) ?: "USB Device"
      val vid = "0x" + it.vendorId.toString(16).uppercase()
      val pid = "0x" + it.productId.toString(16).uppercase()
      "$name ($vid:$pid)"
    }.toTypedArray()

    // Debe ejecutarse en el hilo de UI
    mainHandler.post {
      try {
        AlertDialog.Builder(activity)
          .setTitle("Selecciona un dispositivo USB")
          .setItems(labels) { dialog, which ->
            val chosen = filtered[which]
            // `which` indexes labels, which were built from filtered in the same order, so it
            // picks the matching device.
            dialog.dismiss()
            // 5) Tras elegir, pide permiso al Android USB
            requestPermissionInternal(chosen, call)
          }
          .setNegativeButton("Cancelar") { dialog, _ ->
            dialog.dismiss()
            // Resolver "cancelado"
            val resp = JSObject().apply {
              put("device", JSONObject.NULL)
              put("granted", false)
            }
            call.resolve(resp)
          }
          // The back key or a tap outside cancels the chooser, which answers as "Cancelar" does.
          .setOnCancelListener {
            call.resolve(JSObject().apply {
              put("device", JSONObject.NULL)
              put("granted", false)
            })
          }
          .show()
      } catch (e: Throwable) {
        // The call must still be answered if the dialog cannot be built or shown.
        call.reject("Failed to show chooser: ${e.message}")
      }
    }
  }

  /**
   * Resolves at once when permission is already held. Otherwise it parks the call by deviceId
   * until the receiver's onPermission answers it with the same response shape.
   */
  private fun requestPermissionInternal(dev: UsbDevice, call: PluginCall) {
    // Si ya tenemos permiso, resolvemos inmediatamente
    if (usbManager.hasPermission(dev)) {
      val resp = JSObject().apply {
        put("granted", true)
        put("device", serializeDeviceSafe(dev))
      }
      call.resolve(resp)
      return
    }

    // Asocia call por deviceId y pide permiso con PendingIntent
    pendingPermissionCallsByDeviceId[dev.deviceId] = call
    val pi = PendingIntent.getBroadcast(
      context,
      dev.deviceId,
      Intent(UsbBroadcastReceiver.actionUsbPermission(context)).apply { setPackage(context.packageName) },
      PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    usbManager.requestPermission(dev, pi)
  }

  /**
   * Reads up to length bytes (default 64, timeout 1000 ms per read) and returns them as base64.
   * endpointNumber selects an IN endpoint by number; without it the bulk IN endpoint chosen at
   * open is used.
   */
  @PluginMethod
  fun transferIn(call: PluginCall) {
    val deviceId = call.getInt("deviceId") ?: run { call.reject("Missing deviceId"); return }
    val endpointNum = call.getInt("endpointNumber")
    val length = call.getInt("length") ?: 64
    val timeout = call.getInt("timeout") ?: 1000

    val ctx = connections[deviceId] ?: run { call.reject("Not opened"); return }

    val inEp =
      if (endpointNum != null)
        // The endpoint number is the low four bits of the address. Example: address 0x82 is IN
        // endpoint 2, matched by endpointNumber 2.
        ctx.endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN && (it.address and 0x0F) == endpointNum }
      else
        ctx.inEndpoint

    if (inEp == null) { call.reject("No IN endpoint ${endpointNum ?: ""}"); return }

    bridge.execute {
      val buffer = java.io.ByteArrayOutputStream()
      var timedOutFirst = false
      var remaining = length

      // Reads in chunks of at most 16 KiB until length is met, a read fails, or a read comes back
      // short. Example: length 40000 asks for 16384, 16384, then 7232; if the second read returns
      // 500 the loop stops at 16884 bytes.
      while (remaining > 0) {
        val want = minOf(16384, remaining) // lee en trozos de hasta 16 KiB
        val buf = ByteArray(want)
        val n = ctx.connection.bulkTransfer(inEp, buf, want, timeout)

        if (n < 0) {
          // timedOut is set only when the very first read fails. A failure after some data returns
          // what was read with timedOut false. A negative result marks any transfer error, not
          // only a timeout.
          if (buffer.size() == 0) timedOutFirst = true
          break
        }

        buffer.write(buf, 0, n)
        remaining -= n
        if (n < want) break
      }

      val got = buffer.toByteArray()

      // devolvemos base64; timedOut es true si no se leyó nada
      val ret = JSObject().apply {
        put("data", Base64.encodeToString(got, Base64.NO_WRAP))
        put("bytesRead", got.size)
        put("timedOut", timedOutFirst)
      }
      call.resolve(ret)
    }
  }

  /**
   * Makes a single bulk read on the IN endpoint chosen at open (default timeout 200 ms). Unlike
   * transferIn it rejects on error and returns bytes as a number array.
   */
  @PluginMethod
  fun bulkTransferIn(call: PluginCall) {
    val deviceId = call.getInt("deviceId") ?: run { call.reject("Missing deviceId"); return }
    val length = call.getInt("length") ?: 64
    val timeout = call.getInt("timeout") ?: 200

    val ctx = connections[deviceId] ?: run { call.reject("Not opened"); return }
    val inEp = ctx.inEndpoint ?: run { call.reject("No IN endpoint"); return }

    bridge.execute {
      val buf = ByteArray(length)
      val n = ctx.connection.bulkTransfer(inEp, buf, length, timeout)
      if (n < 0) { call.reject("bulkTransferIn failed"); return@execute }
      // The mask turns each signed byte into 0..255; byte -1 becomes 255.
      val out = JSArray(); for (i in 0 until n) out.put(buf[i].toInt() and 0xFF)
      call.resolve(JSObject().apply { put("data", out); put("bytesRead", n) })
    }
  }

  @PluginMethod
  fun bulkTransferOut(call: PluginCall) {
    val deviceId = call.getInt("deviceId") ?: run { call.reject("Missing deviceId"); return }
    val b64 = call.getString("dataBase64")
    // dataBase64 takes precedence over data. Array values keep only their low 8 bits, so 255 sends
    // 0xFF and 256 sends 0x00.
    val data = if (b64 != null) Base64.decode(b64, Base64.NO_WRAP) else {
      val arr = call.getArray("data") ?: run { call.reject("Missing 'data'"); return }
      ByteArray(arr.length()) { i -> arr.getInt(i).toByte() }
    }

    val perChunkTimeout = call.getInt("timeout") ?: 5000
    val deadlineMs = call.getInt("deadlineMs")?.toLong() ?: 60_000L

    val ctx = connections[deviceId] ?: run { call.reject("Not opened"); return }
    val outEp = ctx.outEndpoint ?: run { call.reject("No OUT endpoint"); return }

    bridge.execute {
      val start = SystemClock.elapsedRealtime()
      var total = 0
      // Each pass sends what is left from offset total, with its own per-chunk timeout. The
      // deadline is checked only between passes, so the last pass can run up to perChunkTimeout
      // past it.
      while (total < data.size && (SystemClock.elapsedRealtime() - start) < deadlineMs) {
        val n = ctx.connection.bulkTransfer(outEp, data, total, data.size - total, perChunkTimeout)
        if (n < 0) break
        total += n
      }
      // A partial write still resolves, with the smaller bytesWritten; only zero bytes rejects.
      // Empty data also ends here, since the loop never runs.
      if (total <= 0) { call.reject("bulkTransferOut failed"); return@execute }
      call.resolve(JSObject().apply { put("bytesWritten", total) })
    }
  }

  /**
   * The request fields pass straight to controlTransfer. length defaults to 0, which sends a
   * request with no data stage and resolves with an empty array.
   */
  @PluginMethod
  fun controlTransferIn(call: PluginCall) {
    val deviceId = call.getInt("deviceId") ?: run { call.reject("Missing deviceId"); return }
    val bmRequestType = call.getInt("bmRequestType") ?: run { call.reject("Missing bmRequestType"); return }
    val bRequest = call.getInt("bRequest") ?: run { call.reject("Missing bRequest"); return }
    val wValue = call.getInt("wValue") ?: 0
    val wIndex = call.getInt("wIndex") ?: 0
    val length = call.getInt("length") ?: 0
    val timeout = call.getInt("timeout") ?: 5000

    val ctx = connections[deviceId] ?: run { call.reject("Not opened"); return }
    bridge.execute {
      val buf = ByteArray(length)
      val n = ctx.connection.controlTransfer(bmRequestType, bRequest, wValue, wIndex, buf, length, timeout)
      if (n < 0) { call.reject("controlTransferIn failed"); return@execute }
      val out = JSArray(); for (i in 0 until n) out.put(buf[i].toInt() and 0xFF)
      call.resolve(JSObject().apply { put("data", out); put("bytesRead", n) })
    }
  }

  @PluginMethod
  fun controlTransferOut(call: PluginCall) {
    val deviceId = call.getInt("deviceId") ?: run { call.reject("Missing deviceId"); return }
    val bmRequestType = call.getInt("bmRequestType") ?: run { call.reject("Missing bmRequestType"); return }
    val bRequest = call.getInt("bRequest") ?: run { call.reject("Missing bRequest"); return }
    val wValue = call.getInt("wValue") ?: 0
    val wIndex = call.getInt("wIndex") ?: 0
    val timeout = call.getInt("timeout") ?: 5000
    val dataArr = call.getArray("data")
    // Without data the OUT request is sent with no payload; values keep their low 8 bits as in
    // bulkTransferOut.
    val data = if (dataArr != null) ByteArray(dataArr.length()) { i -> dataArr.getInt(i).toByte() } else ByteArray(0)

    val ctx = connections[deviceId] ?: run { call.reject("Not opened"); return }
    bridge.execute {
      val n = ctx.connection.controlTransfer(bmRequestType, bRequest, wValue, wIndex, data, data.size, timeout)
      if (n < 0) { call.reject("controlTransferOut failed"); return@execute }
      call.resolve(JSObject().apply { put("bytesWritten", n) })
    }
  }

  /**
   * An unknown or already closed deviceId still resolves, so closing twice does no harm. Removing
   * the entry first makes later transfers see "Not opened".
   */
  @PluginMethod
  fun close(call: PluginCall) {
    val deviceId = call.getInt("deviceId") ?: run { call.reject("Missing deviceId"); return }
    val ctx = connections.remove(deviceId) ?: run { call.resolve(); return }
    try {
      try {
        ctx.connection.releaseInterface(ctx.iface)
      } catch (_: Throwable) {
      }
      ctx.connection.close()
    } catch (_: Throwable) {
    }
    call.resolve()
  }

  /**
   * Reflects only the connections map, which a detach also clears, so a device unplugged after
   * opening reports false.
   */
  @PluginMethod
  fun isOpen(call: PluginCall) {
    val deviceId = call.getInt("deviceId") ?: run { call.reject("Missing deviceId"); return }
    val opened = connections.containsKey(deviceId)
    call.resolve(JSObject().apply { put("opened", opened) })
  }

  // ===== Helpers =====
  private fun safeProductName(device: UsbDevice): String? = runCatching { device.productName }.getOrNull()
  /**
   * Any exception from the getter becomes null, so one unreadable field does not fail the whole
   * serialization.
   */
  private fun safeManufacturerName(dev: UsbDevice): String? = runCatching { dev.manufacturerName }.getOrNull()

  /**
   * Without permission the serial is never read and comes back null.
   */
  @SuppressLint("HardwareIds")
  private fun safeSerialNumber(dev: UsbDevice): String? {
    // Solo se lee si hay permiso sobre el dispositivo.
    val hasPerm = usbManager.hasPermission(dev)
    return if (!hasPerm) null else runCatching { dev.serialNumber }.getOrNull()
  }

  /**
   * Same output as serializeDeviceSafe.
   */
  private fun serializeDevice(device: UsbDevice): JSObject = serializeDeviceSafe(device)

  /**
   * Builds the device object that every event and response uses. Name and serial fields may be
   * null, and hasPermission is read at the moment of the call.
   */
  private fun serializeDeviceSafe(device: UsbDevice): JSObject {
    val hasPerm = usbManager.hasPermission(device)
    return JSObject().apply {
      put("deviceId", device.deviceId)
      put("vendorId", device.vendorId)
      put("productId", device.productId)
      put("productName",safeProductName(device))
      put("manufacturerName", safeManufacturerName(device))
      put("serialNumber", safeSerialNumber(device))
      put("hasPermission", hasPerm)
    }
  }

  /**
   * Unregisters the receiver, then releases and closes every open connection. It iterates over a
   * copy of the keys; a null from remove means a detach already took that entry, so it is skipped.
   * The release, which may fail, comes before the close.
   */
  override fun handleOnDestroy() {
    super.handleOnDestroy()
    receiver?.let { r -> runCatching { context.unregisterReceiver(r) } }
    receiver = null
    for (deviceId in connections.keys.toList()) {
      val ctx = connections.remove(deviceId) ?: continue
      runCatching {
        try {
          ctx.connection.releaseInterface(ctx.iface)
        } catch (_: Throwable) {
        }
        ctx.connection.close()
      }
    }
    pendingPermissionCallsByDeviceId.clear()
    pendingPermissionCall = null
  }
}
