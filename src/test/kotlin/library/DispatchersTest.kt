/*
 * Runs under Robolectric with one AppCompatActivity, host, and calls app and library classes
 * directly to check what each entry point reaches. Many checks construct a class with a target and
 * an integer, run or invoke it, then assert on what the target recorded. The helpers after the
 * test class supply the doubles. RecordingHost records window back callbacks and menu
 * invalidations, KeptCall keeps a plugin call's resolve and reject answers as strings, and Server
 * with reply serves local HTTP on a free port. Work posted to the main looper runs only when idle
 * is called.
 */
package library

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.content.*
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.*
import android.provider.Settings
import android.view.*
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.*
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.*
import androidx.lifecycle.*
import business.softii.app.*
import business.softii.customerdisplay.CustomerDisplayPlugin
import business.softii.nativenfc.*
import com.capacitorjs.community.plugins.bluetoothle.*
import com.capacitorjs.plugins.filesystem.*
import com.capacitorjs.plugins.geolocation.GeolocationPlugin
import com.capacitorjs.plugins.splashscreen.*
import com.getcapacitor.*
import com.getcapacitor.cordova.MockCordovaWebViewImpl
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.Tasks
import com.google.firebase.encoders.EncodingException
import com.google.firebase.events.Event
import com.google.firebase.events.EventHandler
import com.google.firebase.inject.Deferred.DeferredHandler
import com.google.firebase.inject.Provider
import com.google.firebase.messaging.k0_2
import com.google.firebase.messaging.y_2
import com.sun.net.httpserver.*
import compat.*
import components.*
import concurrent.ResolvableFuture
import executors.*
import fonts.FontCallback
import futures.FutureCompleter
import io.capawesome.capacitorjs.plugins.firebase.messaging.GetTokenResultCallback
import java.io.*
import java.net.*
import java.util.UUID
import java.util.concurrent.*
import java.util.function.Function
import java.util.zip.*
import json.EncoderConfig
import kotlinx.coroutines.CoroutineScope
import metrics.ClientMetrics
import org.apache.cordova.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import payload.RequestPayload
import pending.PendingResult
import persistence.EventStore
import splash.SplashController
import tasks.TaskCompletion
import transport.*
import upload.Uploader
import widget.InputView
import androidx.activity.e_2 as Runs
import com.capacitorjs.community.plugins.bluetoothle.a_2 as BleHandler
import com.capacitorjs.community.plugins.bluetoothle.b_2 as DeviceHandler
import com.capacitorjs.community.plugins.bluetoothle.e_2 as ScanRuns
import com.capacitorjs.community.plugins.bluetoothle.f_2 as DialogClicks
import com.capacitorjs.plugins.filesystem.a_2 as Download
import com.capacitorjs.plugins.geolocation.a_2 as Provides
import com.capacitorjs.plugins.geolocation.b_2 as Callbacks

/**
 * JUnit makes a new instance for each test method, so every test gets a freshly set up host
 * activity.
 */
@RunWith(RobolectricTestRunner::class)
class DispatchersTest {
    private val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Runs everything queued on the main looper; answers posted there, such as download results
     * and location fixes, appear only after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun backPressesGoThroughTheHostAndTheWindow() {
        // The controller is not set up yet, so the component can be wired before the host is
        // created and checked again after setup.
        val controller = Robolectric.buildActivity(RecordingHost::class.java)
        val fragmentHost = controller.get()
        var pressed = 0
        // The dispatcher's fallback calls fail, so any back press that no enabled callback takes
        // ends the test.
        val component = f0_2(OnBackPressedDispatcher { fail() })
        component.dispatcher.addCallback(object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { pressed++ } })
        a0_2(component, 1).invoke()
        assertTrue(component.g)
        // Case 0 sets the component up once the host is created: its callback goes to the host's window.
        k_2(0, fragmentHost, component).run()
        assertNull(component.e)
        controller.setup()
        assertSame(fragmentHost.onBackInvokedDispatcher, component.e)
        // Exactly one callback must have been registered, at default priority; single throws
        // otherwise.
        val (priority, callback) = fragmentHost.callbacks.single()
        assertEquals(OnBackInvokedDispatcher.PRIORITY_DEFAULT, priority)
        callback.onBackInvoked()
        b0_2(0, a0_2(component, 0)).onBackInvoked()
        val overlay = b0_2(1, BackHandler { pressed++ })
        t_2.l(fragmentHost.onBackInvokedDispatcher, overlay)
        // callbacks keeps registration order, so last is the overlay just added, with overlay
        // priority.
        assertEquals(OnBackInvokedDispatcher.PRIORITY_OVERLAY to overlay, fragmentHost.callbacks.last())
        overlay.onBackInvoked()
        b0_2(2, Runnable { pressed++ }).onBackInvoked()
        // e_2 kind 1 is the back fallback, through the host's own dispatcher; kind 0 invalidates its menu.
        fragmentHost.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { pressed++ } })
        Runs(fragmentHost, 1).run()
        // Five presses were counted, one each from the window callback, the b0_2 case 0 call, the
        // overlay, the Runnable and the host dispatcher's own callback.
        assertEquals(5, pressed)
        // Compared relatively, so only the invalidation caused by this run counts, whatever setup
        // already did.
        val invalidations = fragmentHost.menuInvalidations
        Runs(fragmentHost, 0).run()
        assertEquals(invalidations + 1, fragmentHost.menuInvalidations)
    }

    @Test
    fun savedStateMenuHostsAndSuppliers() {
        val fragmentHost = Robolectric.buildActivity(androidx.fragment.app.f0_2::class.java).setup().get()
        // Registering a key makes it appear in the saved bundle's list of registered keys.
        fragmentHost.activityResultRegistry.register("picker", ActivityResultContracts.StartActivityForResult()) {}
        assertEquals(listOf("picker"), i_2(0, fragmentHost).saveState().getStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS"))
        @Suppress("DEPRECATION")
        assertEquals(listOf("count"), i_2(1, i0_2(SavedStateHandle(mapOf("count" to 3)))).saveState().get("keys"))
        var invalidated = 0
        var created = 0
        val menuHost = o_2 { invalidated++ }
        val provider = object : MenuProvider {
            override fun onCreateMenu(menu: Menu, inflater: MenuInflater) { created++ }
            override fun onMenuItemSelected(item: MenuItem) = false
        }
        menuHost.addMenuProvider(provider)
        // Each lifecycle event is followed by a menu rebuild. After ON_STOP the provider still
        // builds its menu, and after ON_DESTROY it does not, while each event invalidates once,
        // giving created 1 and invalidated 2.
        for (event in listOf(Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY)) {
            g_2(1, menuHost, provider).onStateChanged(host, event)
            menuHost.onCreateMenu(PopupMenu(host, View(host)).menu, host.menuInflater)
        }
        assertEquals(listOf(1, 2), listOf(created, invalidated))
        assertTrue(w_2(0).invoke() is x_2 && w_2(2).invoke() is CoroutineScope)
        assertTrue((w_2(1).invoke() as String).startsWith("discovery-"))
        // Checked twenty times, since a single call could meet the bound by chance.
        repeat(20) { assertTrue((w_2(3).invoke() as Int) >= 65536) }

        // The integer picks the value returned: the given activity, the plugin context's
        // application context, or a view group.
        MainActivity().let { assertSame(it, SwitchingSupplier(0, it).invoke()) }
        assertSame(host.applicationContext, SwitchingSupplier(2, object : FilesystemPlugin() { override fun getContext(): Context = host }).invoke())
        assertTrue(SwitchingSupplier(3, androidx.biometric.f0_2(host)).invoke() is ViewGroup)
    }

    @Test
    fun k2CasesReachTheirTargets() {
        // Logs are cleared first so that the tag lookups below see only this test's entries.
        ShadowLog.clear()
        // Invalid JSON must not throw; the parse failure is logged under the bridge's tag instead.
        k_2(1, "not json", JsErrorBridge(host)).run()
        assertTrue(ShadowLog.getLogsForTag("JsErrorBridge").any { it.msg == "Failed to parse JS error payload" })
        // With no presentation shown, the customer display drops the message.
        k_2(2, CustomerDisplayPlugin(), "hello").run()

        val webView = WebView(host)
        val queue = NativeToJsMessageQueue()
        val mode = MockCordovaWebViewImpl.CapacitorEvalBridgeMode(webView, CordovaInterfaceImpl(host))
        // The script is added while the queue is paused and the queue is then unpaused; the check
        // below needs it in the web view's evaluated JavaScript after case 6 runs and the looper
        // idles.
        queue.apply { addBridgeMode(mode); setBridgeMode(0); setPaused(true); addJavaScript("window.x = 1"); setPaused(false) }
        k_2(6, mode, queue).run()
        idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.x = 1"))

        // The analytics bundle is nested in the intent under gcm.n.analytics_data, and its
        // campaign id must show up in the Notification opened log line.
        val analytics = Bundle().apply { putString("google.c.a.e", "1"); putString("google.c.a.c_id", "campaign") }
        k_2(7, com.google.firebase.messaging.k_2(), Intent().putExtra("gcm.n.analytics_data", analytics)).run()
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").any { it.msg == "Notification opened: campaign" })

        val seen = mutableListOf<Any>()
        k_2(9, object : FontCallback() {
            override fun onFontRetrieved(typeface: Typeface) { seen += typeface }
            override fun onFontRetrievalFailed(reason: Int) {}
        }, Typeface.MONOSPACE).run()
        val event = Event(String::class.java, "changed")
        k_2(12, EventHandler<String> { seen += it }, event).run()
        // The new thread records its own priority, which must equal the background priority given
        // to the factory; join waits so that seen is complete before the check.
        PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND, StrictMode.ThreadPolicy.LAX)
            .newThread { seen += Process.getThreadPriority(Process.myTid()) }.apply { start(); join() }
        assertEquals(listOf(Typeface.MONOSPACE, event, Process.THREAD_PRIORITY_BACKGROUND), seen)

        val handedOn = ArrayDeque<Runnable>()
        // Two tasks are submitted but only one is handed on at once; running the first must hand
        // on the second, or the second removeFirst would throw, so both run in order.
        SerialExecutor { handedOn.addLast(it) }.apply { execute { seen += 1 }; execute { seen += 2 } }
        assertEquals(1, handedOn.size)
        repeat(2) { handedOn.removeFirst().run() }
        assertEquals(listOf(1, 2), seen.takeLast(2))

        val service = Robolectric.buildService(JobInfoSchedulerService::class.java).create().get()
        k_2(16, service, null).run()
        // The job must end as finished with no reschedule requested.
        assertTrue(shadowOf(service).isJobFinished && !shadowOf(service).isRescheduleNeeded)

        val splashView = View(host).also { FrameLayout(host).addView(it) }
        // A visible splash screen asks to be kept; after case 17 the view must have left its
        // parent and the keep check must turn false.
        val screen = SplashScreen().apply { isVisible = true }
        assertTrue(Callbacks(0, screen).shouldKeep())
        k_2(17, SplashController(splashView), c_2(screen)).run()
        assertFalse(splashView.parent != null || Callbacks(0, screen).shouldKeep())

        // This runs before the NFC feature is enabled, and the call must still resolve exactly
        // once with no data.
        assertEquals(listOf("resolve"), KeptCall().also { k_2(18, NativeNfcPlugin(), it).run() }.answers)
        // Enabled before getDefaultAdapter is asked for the adapter the scan session uses.
        shadowOf(host.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val session = NativeNfcScanSession(NfcAdapter.getDefaultAdapter(host), host, 1000, Handler(Looper.getMainLooper())) { seen += it }
        val outcome = NativeNfcScanOutcome.Failure("SCAN_CANCELLED", "cancelled")
        k_2(19, session, outcome).run()
        assertEquals(outcome, seen.last())

        // The icon is read by a path relative to the working directory, so the test must run from
        // the module directory.
        val png = File("src/main/res/mipmap/ic_launcher.png").readBytes()
        Server { if (it.requestURI.path == "/icon.png") it.reply(200, png) else it.reply(404, ByteArray(0)) }.use { server ->
            val (ok, missing) = listOf("/icon.png", "/none.png").map { path ->
                TaskCompletion().also { k_2(8, com.google.firebase.messaging.t_2(server.url(path).toString()), it).run() }.task.task
            }
            // A 404 must end as an IOException on the task rather than as a result.
            assertTrue(ok.result is android.graphics.Bitmap && missing.exception is IOException)
        }
    }

    @Test
    fun k2ProvidersAndFuturesKeepTheirRules() {
        val handed = mutableListOf<Provider<*>>()
        val optional = DeferredValueProvider().apply { pendingHandler = DeferredHandler<Any> { handed += it } }
        val provider = Provider<Any> { "value" }
        k_2(10, optional, provider).run()
        // The first run hands the provider to the pending handler, clears the handler, sets the
        // delegate and makes get return the provider's value.
        assertEquals(listOf(provider, null, "value", listOf(provider)), listOf(optional.delegate, optional.pendingHandler, optional.get(), handed))
        // A second run finds a delegate already set and throws IllegalStateException.
        assertTrue(runCatching { k_2(10, optional, provider).run() }.exceptionOrNull() is IllegalStateException)
        // With no handler pending, the provider is still installed before the null handler throws.
        val unhandled = DeferredValueProvider()
        assertTrue(runCatching { k_2(10, unhandled, provider).run() }.exceptionOrNull() is NullPointerException)
        assertSame(provider, unhandled.delegate)
        val set = LazyValueSet()
        // Before values exist the provider waits in pending; once values is set, the next
        // provider's result, 42, goes straight into values.
        k_2(11, set, provider).run()
        set.values = mutableSetOf()
        k_2(11, set, Provider<Any> { 42 }).run()
        assertEquals(listOf(setOf(provider), setOf(42)), listOf(set.pending, set.values))

        // Each call completes a fresh future with the callable's outcome.
        fun completed(task: Callable<Any?>) = TaskFuture().also { k_2(14, task, FutureCompleter(it)).run() }
        assertEquals("done", completed { "done" }.get(1, TimeUnit.SECONDS))
        // A null result is stored as ResolvableFuture.NULL_RESULT rather than as null.
        assertSame(ResolvableFuture.NULL_RESULT, completed { null }.value.get())
        val failed = runCatching { completed { throw IllegalArgumentException("bad") }.get() }.exceptionOrNull()
        // get wraps the callable's exception in an ExecutionException whose cause keeps the
        // original message.
        assertEquals("bad", (failed as ExecutionException).cause!!.message)
        // The first value wins.
        val first = completed { "first" }
        k_2(14, Callable { "second" }, FutureCompleter(first)).run()
        assertEquals("first", first.get())
    }

    /**
     * Listeners are keyed by eventName, so the name must equal the one built from the device
     * address and UUIDs.
     */
    private fun listen(plugin: BluetoothLe, event: String) = KeptCall(JSObject().put("eventName", event)).also { plugin.addListener(it) }

    @Test
    fun bluetoothHandlersScannerAndDialog() {
        val plugin = BluetoothLe()
        // Indices 0 to 12 each get one response. Indices 9 and 12 take a ScanResponse; the rest
        // take a CallbackResponse whose success flag holds for even indices. Each invoke must
        // return Unit and answer exactly once.
        val answers = (0..12).map { index ->
            val response: Any = if (index == 9 || index == 12) ScanResponse(false, "scan $index", null) else CallbackResponse(index % 2 == 0, "v$index")
            KeptCall().also { assertEquals(kotlin.Unit, BleHandler(plugin, it, index).invoke(response)) }.answers.single()
        }
        // A successful response resolves with its value, and a failed one rejects with its text.
        assertEquals(listOf("resolve {\"value\":\"v0\"}", "reject v1", "reject scan 9", "reject scan 12"), answers.slice(listOf(0, 1, 9, 12)))
        val notified = listen(plugin, "notification|AA:BB|${UUID(1, 2)}|${UUID(3, 4)}")
        DeviceHandler(plugin, Device("AA:BB"), PendingResult(UUID(1, 2), UUID(3, 4)), 0).invoke(CallbackResponse(true, "0a"))
        val connect = KeptCall()
        DeviceHandler(plugin, Device("AA:BB"), connect, 1).invoke(CallbackResponse(false, "timeout"))
        val disconnected = listen(plugin, "disconnected|AA:BB")
        Provides(plugin, "AA:BB", 6).invoke()
        assertEquals(listOf("resolve {\"value\":\"0a\"}", "reject timeout", "resolve {}"), notified.answers + connect.answers + disconnected.answers)

        // The scanner: found devices (k_2 case 3), the picker dialog (e_2, f_2), its answers (a_2 case 9).
        val request = KeptCall()
        val scanner = DeviceScanner(host, BleHandler(plugin, request, 9))
        @Suppress("DEPRECATION")
        val remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        @Suppress("DEPRECATION")
        repeat(2) { k_2(3, scanner, ScanResult(remote, null, -50, 0L)).run() }
        assertEquals(listOf(remote), scanner.devices)
        ScanRuns(scanner, 1).run()
        ScanRuns(scanner, 2).run()
        // Item 0 is the only device found, so the request resolves with its address.
        DialogClicks(scanner, 0).onClick(ShadowAlertDialog.getLatestAlertDialog(), 0)
        val cancelled = KeptCall()
        // -2 is DialogInterface.BUTTON_NEGATIVE, so the request is rejected as cancelled.
        DialogClicks(DeviceScanner(host, BleHandler(plugin, cancelled, 12)), 1).onClick(null, -2)
        val empty = KeptCall()
        // With no devices found, the request is rejected with No device found.
        ScanRuns(DeviceScanner(host, BleHandler(plugin, empty, 9)), 0).run()
        assertEquals(listOf("resolve {\"deviceId\":\"00:11:22:33:44:55\"}", "reject requestDevice cancelled.", "reject No device found."),
            request.answers + cancelled.answers + empty.answers)
    }

    @Test
    fun filesystemDownloadAnswersOnTheHandler() {
        Server { if (it.requestURI.path == "/file.txt") it.reply(200, "hello".toByteArray()) else it.reply(404, ByteArray(0)) }.use { server ->
            val results = mutableListOf<Any>()
            val progress = mutableListOf<Int>()
            val callback = object : LegacyFilesystemImplementation.FilesystemDownloadCallback {
                override fun onSuccess(result: JSObject) { results += result.getString("path")!! }
                override fun onError(error: Exception) { results += error }
            }
            for (path in listOf("/file.txt", "/missing.txt")) {
                // Both downloads target copy.txt and report to a handler on the main looper.
                Download(LegacyFilesystemImplementation(host), server.url(path).toString(), KeptCall(JSObject().put("path", "copy.txt")),
                    null, { bytes, _ -> progress += bytes }, Handler(Looper.getMainLooper()), callback).invoke()
            }
            // Nothing has arrived yet, because results are posted to the main looper handler.
            assertTrue(results.isEmpty())
            idle()
            val copy = File(host.filesDir, "copy.txt")
            // The five bytes of hello arrive in a single progress call.
            assertEquals(listOf(copy.path, "hello", 5), listOf(results[0], copy.readText(), progress.single()))
            // HttpURLConnection throws FileNotFoundException when the body of a 404 is read.
            assertTrue(results[1] is FileNotFoundException)
        }
    }

    @Test
    fun geolocationHandlersReachThePlugin() {
        val manager = host.getSystemService(LocationManager::class.java)!!
        // Only coarse location is granted, which run(3) later reports as location denied and
        // coarseLocation granted.
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val plugin = object : GeolocationPlugin() {
            override fun getContext(): Context = host
            override fun getActivity(): AppCompatActivity = host
        }
        fun run(index: Int, data: JSObject = JSObject(), id: String = "c") = KeptCall(data, id).also { Provides(plugin, it, index).invoke() }.answers
        // Each fix carries time 5, which becomes timestamp 5 in the answer; longitude and accuracy
        // stay 0.
        fun fix(latitude: Double) = shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; time = 5 })

        // With no fix yet, the position request rejects.
        assertEquals(listOf("reject Location unavailable"), run(0))
        fix(1.5)
        assertEquals(listOf("resolve {\"timestamp\":5,\"coords\":{\"latitude\":1.5,\"longitude\":0,\"accuracy\":0}}"), run(0))
        // watch is the call's own answer list, so later fixes can still append to it.
        val watch = run(1, id = "watch-1")
        fix(2.5)
        idle()
        assertEquals(listOf("resolve"), run(2, JSObject().put("id", "watch-1")))
        fix(3.5)
        idle()
        // The fix at 3.5 came after watch-1 was cleared, so the watch's one answer is the 2.5 fix.
        assertTrue(watch.single().contains("2.5"))
        assertEquals(listOf("resolve {\"location\":\"denied\",\"coarseLocation\":\"granted\"}"), run(3))
        // The latest fix, 3.5, is the one returned.
        assertTrue(run(4).single().contains("3.5"))
        // The location settings open; their answer (b_2.onResult) completes the saved call.
        val saved = run(5)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host).nextStartedActivityForResult.intent.action)
        // Location is turned off before the settings answer comes, so the saved call is rejected.
        shadowOf(manager).setLocationEnabled(false)
        Callbacks(1, plugin).onActivityResult(ActivityResult(android.app.Activity.RESULT_OK, null))
        assertEquals(listOf("reject Location services are not enabled"), saved)
    }

    /**
     * The encoder config maps this payload to its events plus a null note, and the sent JSON
     * leaves the null note out.
     */
    class Batch(val events: List<String>) : RequestPayload

    @Test
    fun sendPostsGzipJsonAndReadsTheAnswer() {
        // The third Function is the fallback encoder and it throws, so a payload with no mapping
        // cannot be encoded.
        val backend = TransportBackend(ContentHolder(EncoderConfig(mapOf(Batch::class.java to Function { mapOf("events" to (it as Batch).events, "note" to null) }),
            emptyMap(), Function { throw EncodingException("no encoder") }, true)), 5000)
        var request = listOf<String?>()
        // Each request overwrites request with the method, the gunzipped body and four header
        // values.
        Server { exchange ->
            request = listOf(exchange.requestMethod, GZIPInputStream(exchange.requestBody).reader().readText()) +
                listOf("Content-Encoding", "Content-Type", "Accept-Encoding", "X-Goog-Api-Key").map { exchange.requestHeaders.getFirst(it) }
            when (exchange.requestURI.path) {
                "/gzip" -> exchange.reply(200, ByteArrayOutputStream().also { out ->
                    GZIPOutputStream(out).use { it.write("""{"qosTier":1,"nextRequestWaitMillis":"1234"}""".toByteArray()) }
                }.toByteArray(), "Content-Encoding" to "gzip")
                "/plain" -> exchange.reply(200, """{"nextRequestWaitMillis":99}""".toByteArray())
                "/moved" -> exchange.reply(302, ByteArray(0), "Location" to "https://elsewhere.example/log")
                else -> exchange.reply(503, ByteArray(0))
            }
        }.use { server ->
            fun send(path: String, payload: RequestPayload = Batch(emptyList()), key: String? = null) = Callbacks(0, backend).send(HttpRequest(server.url(path), payload, key))
            val ok = send("/gzip", Batch(listOf("a", "b")), "key-1")
            // nextRequestWaitMillis arrives gzipped, as the string 1234, and is read as 1234L; a
            // 200 carries no redirect.
            assertEquals(listOf<Any?>(200, 1234L, null), listOf(ok.code, ok.nextRequestMillis, ok.redirectUrl))
            assertEquals(listOf("POST", """{"events":["a","b"]}""", "gzip", "application/json", "gzip", "key-1"), request)
            assertEquals(99L, send("/plain").nextRequestMillis)
            // No key was given, so no X-Goog-Api-Key header was sent.
            assertNull(request.last())
            val moved = send("/moved")
            assertEquals(listOf(302, URL("https://elsewhere.example/log")), listOf(moved.code, moved.redirectUrl))
            assertEquals(503, send("/busy").code)
            // A payload no encoder takes is a 400; nothing answering on a closed port is a 500.
            assertEquals(400, send("/gzip", object : RequestPayload {}).code)
        }
        // Binding to port 0 and then closing yields a port with nothing listening on it.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertEquals(500, Callbacks(0, backend).send(HttpRequest(URL("http://127.0.0.1:$closed/"), Batch(emptyList()), null)).code)
    }

    @Test
    fun executeRunsEachStepInOneTransaction() {
        val store = EventStore(host, null, { 1_000_000L }, EventStore.Config(600_000L))
        val db = store.database
        for ((name, time) in listOf("cct" to 100_000L, "cct" to 300_000L, "fcm" to 200_000L, "cct" to 900_000L, "log" to 950_000L)) {
            db.execSQL("INSERT INTO events VALUES (?, ?)", arrayOf<Any>(name, time))
        }
        fun count(table: String) = db.rawQuery("SELECT COUNT(*) FROM $table", null).use { it.moveToFirst(); it.getLong(0) }
        // Events older than 1,000,000 - 600,000 go, counted as dropped per transport.
        assertEquals(listOf<Any>(3, 2L), listOf(Callbacks(7, store).execute(), count("events")))
        assertEquals(mapOf("cct" to mapOf(1 to 2L), "fcm" to mapOf(1 to 1L)), (Callbacks(6, store).execute() as ClientMetrics).droppedEvents)
        val scheduled = mutableListOf<String>()
        // The two remaining events, cct and log, are each scheduled once with attempt 1 and no
        // force.
        Callbacks(9, y_2().apply { c = store; d = androidx.biometric.e_2 { event, attempt, force -> scheduled += "${event.transportName} $attempt $force" } }).execute()
        assertEquals(setOf("cct 1 false", "log 1 false"), scheduled.toSet())
        // Step 8 returns null, empties the dropped-event table and stamps the metrics upload time
        // with the fixed clock.
        assertNull(Callbacks(8, Uploader(store)).execute())
        assertEquals(0L, count("log_event_dropped"))
        assertEquals(1_000_000L, db.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state", null).use { it.moveToFirst(); it.getLong(0) })
        // A step that fails part way rolls back: the old event stays when its drop cannot be recorded.
        db.execSQL("INSERT INTO events VALUES (?, ?)", arrayOf<Any>("old", 1L))
        // Without this table, recording the drop fails after the old event is found, and the whole
        // step must roll back.
        db.execSQL("DROP TABLE log_event_dropped")
        assertTrue(runCatching { Callbacks(7, store).execute() }.isFailure)
        assertEquals(3L, count("events"))
    }

    @Test
    fun completionFactoryAndCommitContent() {
        // An intent made wakeful by firebase-messaging takes and holds its wake lock; case 2 completes it.
        val holder = Class.forName("com.google.firebase.messaging.WakeLockHolder")
        // Reaches the library's non-public static methods by reflection, taking the first declared
        // method with the given name.
        fun call(name: String, vararg args: Any) = holder.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(null, *args)
        val push = Intent("push").setClassName(host, "business.softii.app.SoftiiFirebaseMessagingService")
        assertNotNull(call("startWakefulService", host, push))
        val lock = ShadowPowerManager.getLatestWakeLock()
        // The wake lock is held while the intent is marked as wakeful.
        assertTrue(lock.isHeld && call("isWakefulIntent", push) == true)
        Callbacks(2, push).onComplete(Tasks.forResult(null))
        assertFalse(lock.isHeld || call("isWakefulIntent", push) == true)
        val bind = k0_2()
        Callbacks(3, bind).onComplete(Tasks.forResult(null))
        // A task an hour away never runs in the test; completing the task must cancel it.
        val timeout = Executors.newSingleThreadScheduledExecutor().schedule({}, 1, TimeUnit.HOURS)
        Callbacks(4, timeout).onComplete(Tasks.forResult(null))
        assertTrue(bind.b.task.isSuccessful && timeout.isCancelled)
        val tokens = mutableListOf<String>()
        val callback = object : GetTokenResultCallback {
            override fun success(token: String) { tokens += "token $token" }
            override fun error(message: String) { tokens += "error $message" }
        }
        Callbacks(5, callback).onComplete(Tasks.forResult("t-1"))
        Callbacks(5, callback).onComplete(Tasks.forException<String>(IllegalStateException("offline")))
        assertEquals(listOf("token t-1", "error offline"), tokens)
        // create hands back the object it was constructed with.
        assertSame(tokens, Callbacks(0, tokens).create(null))

        val received = mutableListOf<ContentInfoCompat>()
        val view = InputView(host)
        // Accepts only image types; returning null tells ViewCompat that all the content was
        // consumed.
        ViewCompat.setOnReceiveContentListener(view, arrayOf("image/*")) { _, payload -> received += payload; null }
        val info = input.InputContentInfo(Uri.parse("content://images/1"), ClipDescription("gif", arrayOf("image/gif")), Uri.parse("https://link"))
        // Both commits report true once a listener exists.
        assertTrue(Callbacks(0, view).commitContent(info, 1, null) && Callbacks(0, view).commitContent(info, 0, null))
        assertEquals(listOf(Uri.parse("content://images/1"), Uri.parse("https://link"), ContentInfoCompat.SOURCE_INPUT_METHOD),
            listOf(received[0].clip.getItemAt(0).uri, received[0].linkUri, received[0].source))
        // Flag 1 asks for read permission and carries the IME's content info; without it there are no extras.
        assertTrue(received[0].extras!!.containsKey("androidx.core.view.extra.INPUT_CONTENT_INFO"))
        assertNull(received[1].extras)
        // A view with no listener refuses the commit.
        assertFalse(Callbacks(0, InputView(host)).commitContent(info, 0, null))
    }
}

/** A fragment host that records what its window back dispatcher gets, and menu invalidations. */
class RecordingHost : androidx.fragment.app.f0_2() {
    /**
     * Priority and callback pairs, kept in registration order.
     */
    val callbacks = mutableListOf<Pair<Int, OnBackInvokedCallback>>()
    var menuInvalidations = 0
    private val window = object : OnBackInvokedDispatcher {
        override fun registerOnBackInvokedCallback(priority: Int, callback: OnBackInvokedCallback) { callbacks += priority to callback }
        // Removes every entry registered for that callback.
        override fun unregisterOnBackInvokedCallback(callback: OnBackInvokedCallback) { callbacks.removeAll { it.second == callback } }
    }

    /**
     * Overridden so that registrations land in callbacks instead of the platform window.
     */
    override fun getOnBackInvokedDispatcher(): OnBackInvokedDispatcher = window

    /**
     * Counts the call, then forwards to the normal invalidation.
     */
    override fun invalidateOptionsMenu() {
        menuInvalidations++
        super.invalidateOptionsMenu()
    }
}

/** A PluginCall that keeps its answers instead of sending them to a page. */
class KeptCall(data: JSObject = JSObject(), id: String = "call") : PluginCall(null, "test", id, "method", data) {
    /**
     * Resolve with data is stored as resolve followed by its JSON; reject keeps only its message,
     * and code, exception and data are dropped.
     */
    val answers = mutableListOf<String>()
    override fun resolve(data: JSObject?) { answers += "resolve $data" }
    override fun resolve() { answers += "resolve" }
    override fun reject(msg: String?, code: String?, ex: Exception?, data: JSObject?) { answers += "reject $msg" }
}

/** A local HTTP server on 127.0.0.1 that answers with handler; closing it stops it. */
class Server(handler: (HttpExchange) -> Unit) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // use closes the exchange after the handler returns, which ends the response.
        createContext("/") { exchange -> exchange.use(handler) }
        start()
    }

    fun url(path: String) = URL("http://127.0.0.1:${server.address.port}$path")

    /**
     * stop(0) shuts the server down without waiting for open exchanges.
     */
    override fun close() = server.stop(0)
}

fun HttpExchange.reply(code: Int, body: ByteArray, vararg headers: Pair<String, String>) {
    // Headers must be added before sendResponseHeaders, which sends them.
    headers.forEach { (name, value) -> responseHeaders.add(name, value) }
    // A length of -1 tells HttpServer there is no body; otherwise the exact size is sent as the
    // content length.
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.write(body)
}
