package com.capacitorjs.plugins.geolocation

import android.content.Intent
import androidx.activity.KeptCall
import androidx.activity.reply
import androidx.activity.serve
import com.capacitorjs.plugins.splashscreen.SplashScreen
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.k0_2
import com.google.firebase.messaging.y_2
import com.sun.net.httpserver.Headers
import compat.ContentHolder
import encoding.EncodingException
import io.capawesome.capacitorjs.plugins.firebase.messaging.GetTokenResultCallback
import json.EncoderConfig
import metrics.ClientMetrics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import payload.RequestPayload
import persistence.EventStore
import transport.HttpRequest
import transport.TransportBackend
import upload.Uploader
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.function.Function
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class B2Test {
    class Batch(val events: List<String>) : RequestPayload

    private val backend = TransportBackend(ContentHolder(EncoderConfig(
        mapOf(Batch::class.java to Function { mapOf("events" to (it as Batch).events, "note" to null) }),
        emptyMap(), Function { throw EncodingException("no encoder for " + it.javaClass.simpleName) }, true)), 5000)

    private fun gzip(text: String) = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(text.toByteArray()) } }.toByteArray()

    @Test
    fun sendPostsGzipJsonAndReadsTheAnswer() {
        var headers = Headers()
        var body = ""
        var method = ""
        serve { exchange ->
            headers = exchange.requestHeaders
            method = exchange.requestMethod
            body = GZIPInputStream(exchange.requestBody).reader().readText()
            when (exchange.requestURI.path) {
                "/gzip" -> exchange.reply(200, gzip("""{"qosTier":1,"nextRequestWaitMillis":"1234"}"""), "Content-Encoding" to "gzip")
                "/plain" -> exchange.reply(200, """{"nextRequestWaitMillis":99}""".toByteArray())
                "/moved" -> exchange.reply(302, ByteArray(0), "Location" to "https://elsewhere.example/log")
                else -> exchange.reply(503, ByteArray(0))
            }
        }.use { server ->
            val send = { path: String, payload: RequestPayload, key: String? -> b_2(0, backend).send(HttpRequest(server.url(path), payload, key)) }
            val ok = send("/gzip", Batch(listOf("a", "b")), "key-1")
            assertEquals(listOf(200L, 1234L), listOf(ok.code.toLong(), ok.nextRequestMillis))
            assertNull(ok.redirectUrl)
            assertEquals("""{"events":["a","b"]}""", body)
            assertEquals(listOf("POST", "gzip", "application/json", "gzip", "key-1"), listOf(method,
                headers.getFirst("Content-Encoding"), headers.getFirst("Content-Type"), headers.getFirst("Accept-Encoding"), headers.getFirst("X-Goog-Api-Key")))
            assertEquals(99L, send("/plain", Batch(emptyList()), null).nextRequestMillis)
            assertFalse(headers.containsKey("X-Goog-Api-Key"))
            val moved = send("/moved", Batch(emptyList()), null)
            assertEquals(302, moved.code)
            assertEquals(URL("https://elsewhere.example/log"), moved.redirectUrl)
            assertEquals(503, send("/busy", Batch(emptyList()), null).code)
            // A payload no encoder takes is a 400; nothing answers on a closed port, a 500.
            assertEquals(400, send("/gzip", object : RequestPayload {}, null).code)
        }
        val closed = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertEquals(500, b_2(0, backend).send(HttpRequest(URL("http://127.0.0.1:$closed/"), Batch(emptyList()), null)).code)
    }

    @Test
    fun executeRunsEachStepInOneTransaction() {
        val store = EventStore(RuntimeEnvironment.getApplication(), null, { 1_000_000L }, EventStore.Config(600_000L))
        val db = store.database
        for ((name, time) in listOf("cct" to 100_000L, "cct" to 300_000L, "fcm" to 200_000L, "cct" to 900_000L, "log" to 950_000L)) {
            db.execSQL("INSERT INTO events VALUES (?, ?)", arrayOf<Any>(name, time))
        }
        fun count(table: String) = db.rawQuery("SELECT COUNT(*) FROM $table", null).use { it.moveToFirst(); it.getLong(0) }

        // Events older than 1,000,000 - 600,000 go, and are counted as dropped per transport.
        assertEquals(3, b_2(7, store).execute())
        assertEquals(2L, count("events"))
        val metrics = b_2(6, store).execute() as ClientMetrics
        assertEquals(mapOf("cct" to mapOf(1 to 2L), "fcm" to mapOf(1 to 1L)), metrics.droppedEvents)
        assertEquals("", metrics.appNamespace)

        val scheduled = mutableListOf<String>()
        b_2(9, y_2().apply { c = store; d = androidx.biometric.e_2 { event, attempt, force -> scheduled += "${event.transportName} $attempt $force" } }).execute()
        assertEquals(setOf("cct 1 false", "log 1 false"), scheduled.toSet())

        assertNull(b_2(8, Uploader(store)).execute())
        assertEquals(0L, count("log_event_dropped"))
        assertEquals(1_000_000L, db.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state", null).use { it.moveToFirst(); it.getLong(0) })

        // A step that fails part way rolls back: the old event stays when its drop cannot be recorded.
        db.execSQL("INSERT INTO events VALUES (?, ?)", arrayOf<Any>("old", 1L))
        db.execSQL("DROP TABLE log_event_dropped")
        assertTrue(runCatching { b_2(7, store).execute() }.isFailure)
        assertEquals(3L, count("events"))
    }

    @Test
    fun completionResultFactoryAndSplashCallbacks() {
        // No wake lock was taken for this intent (play-services-stats is not bundled), so none is released.
        val intent = Intent("push").putExtra("com.google.firebase.iid.WakeLockHolder.wakefulintent", true)
        b_2(2, intent).onComplete(null)
        assertTrue(intent.getBooleanExtra("com.google.firebase.iid.WakeLockHolder.wakefulintent", false))

        val bind = k0_2()
        b_2(3, bind).onComplete(null)
        assertTrue(bind.b.task.isSuccessful)
        val timeout = Executors.newSingleThreadScheduledExecutor().schedule({}, 1, TimeUnit.HOURS)
        b_2(4, timeout).onComplete(null)
        assertTrue(timeout.isCancelled)
        val tokens = mutableListOf<String>()
        val callback = object : GetTokenResultCallback {
            override fun success(token: String) { tokens += "token $token" }
            override fun error(message: String) { tokens += "error $message" }
        }
        b_2(5, callback).onComplete(tasks.Task(Tasks.forResult("t-1")))
        b_2(5, callback).onComplete(tasks.Task(Tasks.forException<String>(IllegalStateException("offline"))))
        assertEquals(listOf("token t-1", "error offline"), tokens)

        val plugin = object : GeolocationPlugin() { override fun getContext(): android.content.Context = RuntimeEnvironment.getApplication() }
        val saved = KeptCall()
        plugin.saveCall(saved)
        b_2(1, plugin).onResult(result.ResultData())
        assertEquals(listOf("reject Location unavailable"), saved.answers)
        assertNull(plugin.savedCall)

        val product = Any()
        assertSame(product, b_2(0, product).create(null))
        val splash = SplashScreen()
        assertFalse(b_2(0, splash).shouldKeep())
        splash.isHiding = true
        assertTrue(b_2(0, splash).shouldKeep())
    }
}
