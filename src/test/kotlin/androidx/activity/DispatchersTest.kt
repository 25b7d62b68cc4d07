package androidx.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.o_2
import androidx.core.view.q_2
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.i0_2
import business.softii.app.JsErrorBridge
import business.softii.app.MainActivity
import business.softii.app.SwitchingSupplier
import business.softii.customerdisplay.CustomerDisplayPlugin
import business.softii.nativenfc.NativeNfcPlugin
import business.softii.nativenfc.NativeNfcScanOutcome
import business.softii.nativenfc.NativeNfcScanSession
import com.capacitorjs.plugins.filesystem.FilesystemPlugin
import com.capacitorjs.plugins.splashscreen.SplashScreen
import com.capacitorjs.plugins.splashscreen.c_2
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.cordova.MockCordovaWebViewImpl
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import compat.BackHandler
import compat.SerialExecutor
import components.DeferredValueProvider
import components.LazyValueSet
import concurrent.ResolvableFuture
import deferred.DeferredHandler
import dispatch.Dispatcher
import events.Event
import executors.PriorityThreadFactory
import executors.TaskFuture
import fonts.FontCallback
import futures.FutureCompleter
import inject.Provider
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.NativeToJsMessageQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import splash.SplashController
import tasks.TaskCompletion

@RunWith(RobolectricTestRunner::class)
class DispatchersTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun backPressesGoThroughTheHostAndTheWindow() {
        val controller = Robolectric.buildActivity(RecordingHost::class.java)
        val host = controller.get()
        var pressed = 0
        val component = f0_2(OnBackPressedDispatcher { fail("no fallback expected") })
        component.dispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { pressed++ }
        })
        assertSame(kotlin.Unit, a0_2(component, 1).invoke())
        assertTrue(component.g)

        // Case 0 sets the component up once the host is created: its callback goes to the host's window.
        k_2(0, host, component).run()
        assertNull(component.e)
        controller.setup()
        assertSame(host.onBackInvokedDispatcher, component.e)
        val registered = host.callbacks.single()
        assertEquals(OnBackInvokedDispatcher.PRIORITY_DEFAULT, registered.first)
        registered.second.onBackInvoked()
        b0_2(0, a0_2(component, 0)).onBackInvoked()
        a0_2(component, 7).invoke()
        assertEquals(3, pressed)

        var overlay = 0
        val handler = b0_2(1, BackHandler { overlay++ })
        t_2.l(host.onBackInvokedDispatcher, handler)
        assertEquals(OnBackInvokedDispatcher.PRIORITY_OVERLAY to handler, host.callbacks.last())
        host.callbacks.last().second.onBackInvoked()
        b0_2(2, Runnable { overlay++ }).onBackInvoked()
        assertEquals(2, overlay)
        assertSame(handler, t_2.f(handler))

        // e_2 kind 1 is the back fallback: the host's own back handling reaches its callbacks.
        var hostPressed = 0
        host.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { hostPressed++ }
        })
        e_2(host, 1).run()
        assertEquals(1, hostPressed)
        val invalidations = host.menuInvalidations
        e_2(host, 0).run()
        assertEquals(invalidations + 1, host.menuInvalidations)
    }

    @Test
    fun savedStateMenuHostsAndSuppliers() {
        val host = Robolectric.buildActivity(androidx.fragment.app.f0_2::class.java).setup().get()
        host.activityResultRegistry.register("picker", ActivityResultContracts.StartActivityForResult()) {}
        assertEquals(listOf("picker"), i_2(0, host).saveState().getStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS"))
        @Suppress("DEPRECATION")
        assertEquals(listOf("count"), i_2(1, i0_2(SavedStateHandle(mapOf("count" to 3)))).saveState().get("keys"))

        var invalidated = 0
        var created = 0
        val menuHost = o_2 { invalidated++ }
        val provider = menuProvider { created++ }
        menuHost.addMenuProvider(provider)
        g_2(1, menuHost, provider).onStateChanged(host, Lifecycle.Event.ON_STOP)
        val menu = PopupMenu(host, View(host)).menu
        menuHost.onCreateMenu(menu, host.menuInflater)
        g_2(1, menuHost, provider).onStateChanged(host, Lifecycle.Event.ON_DESTROY)
        menuHost.onCreateMenu(menu, host.menuInflater)
        assertEquals(1, created)
        assertEquals(2, invalidated)

        assertTrue(w_2(0).invoke() is x_2)
        assertTrue((w_2(1).invoke() as String).startsWith("discovery-"))
        assertTrue(w_2(2).invoke() is CoroutineScope)
        repeat(20) { assertTrue((w_2(3).invoke() as Int) >= 65536) }
    }

    @Test
    fun k2CasesReachTheirTargets() {
        ShadowLog.clear()
        k_2(1, "not json", JsErrorBridge(app)).run()
        assertTrue(ShadowLog.getLogsForTag("JsErrorBridge").any { it.msg == "Failed to parse JS error payload" })

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val webView = WebView(activity)
        val queue = NativeToJsMessageQueue()
        val mode = MockCordovaWebViewImpl.CapacitorEvalBridgeMode(webView, CordovaInterfaceImpl(activity))
        queue.addBridgeMode(mode)
        queue.setBridgeMode(0)
        queue.setPaused(true)
        queue.addJavaScript("window.x = 1")
        queue.setPaused(false)
        k_2(6, mode, queue).run()
        idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.x = 1"))

        val analytics = Bundle().apply { putString("google.c.a.e", "1"); putString("google.c.a.c_id", "campaign") }
        k_2(7, com.google.firebase.messaging.k_2(), Intent().putExtra("gcm.n.analytics_data", analytics)).run()
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").any { it.msg == "Notification opened: campaign" })

        var typeface: Typeface? = null
        k_2(9, object : FontCallback() {
            override fun onFontRetrieved(t: Typeface) { typeface = t }
            override fun onFontRetrievalFailed(reason: Int) {}
        }, Typeface.MONOSPACE).run()
        assertSame(Typeface.MONOSPACE, typeface)

        val events = mutableListOf<Event>()
        val event = Event()
        k_2(12, Dispatcher { events += it }, event).run()
        assertEquals(listOf(event), events)

        var priority = 0
        val thread = PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND, StrictMode.ThreadPolicy.LAX)
            .newThread { priority = Process.getThreadPriority(Process.myTid()) }
        thread.start()
        thread.join()
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, priority)

        val handedOn = ArrayDeque<Runnable>()
        val order = mutableListOf<Int>()
        val serial = SerialExecutor { handedOn.addLast(it) }
        serial.execute { order += 1 }
        serial.execute { order += 2 }
        assertEquals(1, handedOn.size)
        handedOn.removeFirst().run()
        handedOn.removeFirst().run()
        assertEquals(listOf(1, 2), order)
        assertTrue(handedOn.isEmpty())

        val service = Robolectric.buildService(JobInfoSchedulerService::class.java).create().get()
        val started = JobInfoSchedulerService.b
        assertTrue(service.onStartJob(null))
        val until = System.currentTimeMillis() + 5000
        while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < until) Thread.sleep(10)
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
        assertEquals(started + 1, JobInfoSchedulerService.b)

        val parent = FrameLayout(activity)
        val splashView = View(activity)
        parent.addView(splashView)
        parent.addView(View(activity))
        val screen = SplashScreen().apply { isVisible = true }
        k_2(17, SplashController(splashView), c_2(screen)).run()
        assertNull(splashView.parent)
        assertFalse(SplashScreen.i(screen))

        val call = KeptCall()
        k_2(18, NativeNfcPlugin(), call).run()
        assertEquals(listOf("resolve"), call.answers)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val outcomes = mutableListOf<NativeNfcScanOutcome>()
        val session = NativeNfcScanSession(NfcAdapter.getDefaultAdapter(app), activity, 1000, Handler(Looper.getMainLooper())) { outcomes += it }
        val outcome = NativeNfcScanOutcome.Failure("SCAN_CANCELLED", "cancelled")
        k_2(19, session, outcome).run()
        assertEquals(listOf(outcome), outcomes)
        // With no presentation shown, the customer display drops the message.
        k_2(2, CustomerDisplayPlugin(), "hello").run()
    }

    @Test
    fun switchingSupplierMakesEachValue() {
        val main = MainActivity()
        assertSame(main, SwitchingSupplier(0, main).invoke())
        val files = object : FilesystemPlugin() { override fun getContext(): Context = app }
        assertSame(app, SwitchingSupplier(2, files).invoke())
        val activity = Robolectric.buildActivity(androidx.fragment.app.f0_2::class.java).setup().get()
        assertTrue(SwitchingSupplier(3, androidx.biometric.f0_2(activity)).invoke() is ViewGroup)
    }

    @Test
    fun k2ProvidersAndFuturesKeepTheirRules() {
        val optional = DeferredValueProvider().apply { pendingHandler = object : DeferredHandler {} }
        val provider = Provider { "value" }
        k_2(10, optional, provider).run()
        assertSame(provider, optional.delegate)
        assertNull(optional.pendingHandler)
        assertEquals("value", optional.get())
        assertThrows<IllegalStateException> { k_2(10, optional, provider).run() }
        // With no handler pending, the provider is still installed before the null handler throws.
        val unhandled = DeferredValueProvider()
        assertThrows<NullPointerException> { k_2(10, unhandled, provider).run() }
        assertSame(provider, unhandled.delegate)

        val set = LazyValueSet()
        k_2(11, set, provider).run()
        assertEquals(setOf(provider), set.pending)
        set.values = mutableSetOf()
        k_2(11, set, Provider { 42 }).run()
        assertEquals(setOf<Any>(42), set.values)

        fun completed(task: Callable<Any?>): TaskFuture = TaskFuture().also { k_2(14, task, FutureCompleter(it)).run() }
        assertEquals("done", completed { "done" }.get(1, TimeUnit.SECONDS))
        val empty = completed { null }
        assertSame(ResolvableFuture.NULL_RESULT, empty.value.get())
        assertNull(empty.get(1, TimeUnit.SECONDS))
        val failed = completed { throw IllegalArgumentException("bad") }
        assertEquals("bad", assertThrows<ExecutionException> { failed.get(1, TimeUnit.SECONDS) }.cause!!.message)
        // The first value wins: a second run leaves it and completes nothing twice.
        val first = completed { "first" }
        k_2(14, Callable { "second" }, FutureCompleter(first)).run()
        assertEquals("first", first.get())
    }

    @Test
    fun k2DownloadsAnImageIntoTheTask() {
        val png = java.io.File("src/main/res/mipmap/ic_launcher.png").readBytes()
        serve { exchange ->
            if (exchange.requestURI.path == "/icon.png") exchange.reply(200, png) else exchange.reply(404, ByteArray(0))
        }.use { server ->
            val ok = TaskCompletion()
            k_2(8, com.google.firebase.messaging.t_2(server.url("/icon.png").toString()), ok).run()
            assertTrue(ok.task.task.result is android.graphics.Bitmap)
            val missing = TaskCompletion()
            k_2(8, com.google.firebase.messaging.t_2(server.url("/none.png").toString()), missing).run()
            assertTrue(missing.task.task.exception is java.io.IOException)
        }
    }

    private fun menuProvider(onCreate: () -> Unit) = object : q_2 {
        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) = onCreate()
        override fun onMenuItemSelected(menuItem: MenuItem) = false
    }
}

inline fun <reified T : Throwable> assertThrows(block: () -> Unit): T {
    try {
        block()
    } catch (e: Throwable) {
        if (e is T) return e
        throw e
    }
    throw AssertionError("expected " + T::class.java.simpleName)
}

/** A fragment host that records what its window back dispatcher gets, and menu invalidations. */
class RecordingHost : androidx.fragment.app.f0_2() {
    val callbacks = mutableListOf<Pair<Int, OnBackInvokedCallback>>()
    private val window = object : OnBackInvokedDispatcher {
        override fun registerOnBackInvokedCallback(priority: Int, callback: OnBackInvokedCallback) { callbacks += priority to callback }
        override fun unregisterOnBackInvokedCallback(callback: OnBackInvokedCallback) { callbacks.removeAll { it.second == callback } }
    }

    var menuInvalidations = 0

    override fun getOnBackInvokedDispatcher(): OnBackInvokedDispatcher = window

    override fun invalidateOptionsMenu() {
        menuInvalidations++
        super.invalidateOptionsMenu()
    }
}

/** A PluginCall that keeps its answers instead of sending them to a page. */
open class KeptCall(data: JSObject = JSObject(), id: String = "call") : PluginCall(null, "test", id, "method", data) {
    val answers = mutableListOf<String>()
    override fun resolve(data: JSObject?) { answers += "resolve $data" }
    override fun resolve() { answers += "resolve" }
    override fun reject(msg: String?, code: String?, ex: Exception?, data: JSObject?) { answers += "reject $msg" }
}

/** A local HTTP server on 127.0.0.1; closing it stops it. */
class LocalServer(handler: (HttpExchange) -> Unit) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use(handler) }
        start()
    }

    fun url(path: String) = URL("http://127.0.0.1:${server.address.port}$path")

    override fun close() = server.stop(0)
}

fun serve(handler: (HttpExchange) -> Unit) = LocalServer(handler)

fun HttpExchange.reply(code: Int, body: ByteArray, vararg headers: Pair<String, String>) {
    headers.forEach { (name, value) -> responseHeaders.add(name, value) }
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.write(body)
}
