package com.capacitorjs

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.content.ClipDescription
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.activity.KeptCall
import androidx.activity.k_2
import androidx.activity.reply
import androidx.activity.serve
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import com.capacitorjs.community.plugins.bluetoothle.BluetoothLe
import com.capacitorjs.community.plugins.bluetoothle.CallbackResponse
import com.capacitorjs.community.plugins.bluetoothle.Device
import com.capacitorjs.community.plugins.bluetoothle.DeviceScanner
import com.capacitorjs.community.plugins.bluetoothle.ScanResponse
import com.capacitorjs.community.plugins.bluetoothle.e_2
import com.capacitorjs.community.plugins.bluetoothle.f_2
import com.capacitorjs.plugins.filesystem.LegacyFilesystemImplementation
import com.capacitorjs.plugins.geolocation.GeolocationPlugin
import com.capacitorjs.plugins.geolocation.a_2
import com.getcapacitor.JSObject
import functions.ResponseHandler
import input.InputContentInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pending.PendingResult
import result.ResultData
import widget.InputView
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PluginPiecesTest {
    private val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun listen(plugin: BluetoothLe, event: String) = KeptCall(JSObject().put("eventName", event)).also { plugin.addListener(it) }

    @Test
    fun bluetoothHandlersScannerAndDialogReachTheirTargets() {
        val plugin = BluetoothLe()
        val answers = (0..12).map { index ->
            val call = KeptCall()
            val response: Any = if (index == 9 || index == 12) ScanResponse(false, "scan $index", null) else CallbackResponse(index % 2 == 0, "v$index")
            assertEquals(kotlin.Unit, com.capacitorjs.community.plugins.bluetoothle.a_2(plugin, call, index).invoke(response))
            call.answers.single()
        }
        assertEquals("resolve {\"value\":\"v0\"}", answers[0])
        assertEquals("reject v1", answers[1])
        assertEquals("reject scan 9", answers[9])
        assertEquals("reject scan 12", answers[12])

        val device = Device("AA:BB")
        val service = UUID(1, 2)
        val notified = listen(plugin, "notification|AA:BB|$service|${UUID(3, 4)}")
        com.capacitorjs.community.plugins.bluetoothle.b_2(plugin, device, PendingResult(service, UUID(3, 4)), 0).invoke(CallbackResponse(true, "0a"))
        assertEquals(listOf("resolve {\"value\":\"0a\"}"), notified.answers)
        val connect = KeptCall()
        com.capacitorjs.community.plugins.bluetoothle.b_2(plugin, device, connect, 1).invoke(CallbackResponse(false, "timeout"))
        assertEquals(listOf("reject timeout"), connect.answers)

        // The scanner: found devices (k_2 case 3), the picker dialog (e_2, f_2), the answers (a_2 case 9).
        val request = KeptCall()
        val scanner = DeviceScanner(host, com.capacitorjs.community.plugins.bluetoothle.a_2(plugin, request, 9))
        val remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        repeat(2) { k_2(3, scanner, ScanResult(remote, null, -50, 0L)).run() }
        assertEquals(listOf(remote), scanner.devices)
        e_2(scanner, 1).run()
        e_2(scanner, 2).run()
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().listView.adapter.count)
        f_2(scanner, 0).onClick(ShadowAlertDialog.getLatestAlertDialog(), 0)
        assertEquals(listOf("resolve {\"deviceId\":\"00:11:22:33:44:55\"}"), request.answers)
        val cancelled = KeptCall()
        f_2(DeviceScanner(host, com.capacitorjs.community.plugins.bluetoothle.a_2(plugin, cancelled, 12)), 1).onClick(null, -2)
        val empty = KeptCall()
        e_2(DeviceScanner(host, ResponseHandler { BluetoothLe.e(plugin, empty, it as ScanResponse) }), 0).run()
        assertEquals(listOf("reject requestDevice cancelled."), cancelled.answers)
        assertEquals(listOf("reject No device found."), empty.answers)
    }

    @Test
    fun filesystemDownloadRunsInTheBackgroundAndAnswersOnTheHandler() {
        serve { it.reply(if (it.requestURI.path == "/file.txt") 200 else 404, if (it.requestURI.path == "/file.txt") "hello".toByteArray() else ByteArray(0)) }.use { server ->
            val results = mutableListOf<Any>()
            val progress = mutableListOf<Int>()
            val callback = object : LegacyFilesystemImplementation.FilesystemDownloadCallback {
                override fun onSuccess(result: JSObject) { results += result.getString("path")!! }
                override fun onError(error: Exception) { results += error }
            }
            val implementation = LegacyFilesystemImplementation(host)
            for (path in listOf("/file.txt", "/missing.txt")) {
                com.capacitorjs.plugins.filesystem.a_2(implementation, server.url(path).toString(), KeptCall(JSObject().put("path", "copy.txt")),
                    null, { bytes, _ -> progress += bytes }, android.os.Handler(Looper.getMainLooper()), callback).provide()
            }
            assertTrue(results.isEmpty())
            idle()
            assertEquals(File(host.filesDir, "copy.txt").path, results[0])
            assertEquals("hello", File(host.filesDir, "copy.txt").readText())
            assertEquals(listOf(5), progress)
            assertTrue(results[1] is java.io.FileNotFoundException)
        }
    }

    @Test
    fun geolocationHandlersReachThePlugin() {
        val manager = host.getSystemService(LocationManager::class.java)!!
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val plugin = object : GeolocationPlugin() {
            override fun getContext(): android.content.Context = host
            override fun getActivity(): AppCompatActivity = host
        }
        fun run(index: Int, data: JSObject = JSObject(), id: String = "call") = KeptCall(data, id).also { a_2(plugin, it, index).provide() }
        fun fix(latitude: Double) = Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; time = 5 }

        assertEquals(listOf("reject Location unavailable"), run(0).answers)
        shadowOf(manager).simulateLocation(fix(1.5))
        assertEquals("resolve {\"timestamp\":5,\"coords\":{\"latitude\":1.5,\"longitude\":0,\"accuracy\":0}}", run(0).answers.single())
        val watch = run(1, id = "watch-1")
        shadowOf(manager).simulateLocation(fix(2.5))
        idle()
        assertTrue(watch.isKeptAlive && watch.answers.single().contains("2.5"))
        assertEquals(listOf("resolve"), run(2, JSObject().put("id", "watch-1")).answers)
        shadowOf(manager).simulateLocation(fix(3.5))
        idle()
        assertEquals(1, watch.answers.size)
        assertEquals(listOf("resolve {\"location\":\"denied\",\"coarseLocation\":\"granted\"}"), run(3).answers)
        assertTrue(run(4).answers.single().contains("3.5"))

        // With location off: the settings open, and their answer (b_2.onResult) completes the saved call.
        val saved = run(5)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host).nextStartedActivityForResult.intent.action)
        shadowOf(manager).setLocationEnabled(false)
        com.capacitorjs.plugins.geolocation.b_2(1, plugin).onResult(ResultData())
        assertEquals(listOf("reject Location services are not enabled"), saved.answers)

        val bluetooth = BluetoothLe()
        val disconnected = listen(bluetooth, "disconnected|AA:BB")
        assertEquals(kotlin.Unit, a_2(bluetooth, "AA:BB", 6).provide())
        assertEquals(listOf("resolve {}"), disconnected.answers)
    }

    @Test
    fun commitContentHandsTheContentToTheView() {
        val received = mutableListOf<ContentInfoCompat>()
        val view = InputView(host)
        ViewCompat.setOnReceiveContentListener(view, arrayOf("image/*")) { _, payload -> received += payload; null }
        val info = InputContentInfo(Uri.parse("content://images/1"), ClipDescription("gif", arrayOf("image/gif")), Uri.parse("https://link"))
        val commit = com.capacitorjs.plugins.geolocation.b_2(0, view)
        assertTrue(commit.commitContent(info, 1, null))
        assertTrue(commit.commitContent(info, 0, null))
        assertEquals(Uri.parse("content://images/1"), received[0].clip.getItemAt(0).uri)
        assertEquals(Uri.parse("https://link"), received[0].linkUri)
        assertTrue(received[0].extras!!.containsKey("androidx.core.view.extra.INPUT_CONTENT_INFO"))
        assertEquals(null, received[1].extras)
        assertEquals(ContentInfoCompat.SOURCE_INPUT_METHOD, received[1].source)
        assertTrue(!com.capacitorjs.plugins.geolocation.b_2(0, InputView(host)).commitContent(info, 0, null))
    }
}
