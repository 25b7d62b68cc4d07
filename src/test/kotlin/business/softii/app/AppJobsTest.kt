/*
 * Tests the app host's background jobs under Robolectric: the once-per-version WebView cache
 * clear, safe-area injection, crash and JS-error reports, the bridge status flag and support push
 * notifications. WithWebhook runs a local HTTP server at the URL in the softii.crashWebhookUrl
 * system property, queues every posted body and installs a default uncaught-exception handler that
 * records what the app passes on. Tests drive the app through AppHost helpers, then poll the queue
 * with nextReport; a null after a short wait means nothing was sent. HostWebView and its companion
 * record evaluated scripts and cache clears, and init resets them for each test.
 */
package business.softii.app

import android.app.NotificationManager
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.app.NotificationCompat.MessagingStyle
import androidx.core.graphics.Insets
import business.softii.app.AppHost.idle
import business.softii.app.AppHost.push
import business.softii.app.AppHost.rendererGone
import business.softii.app.AppHost.start
import business.softii.app.AppHost.uncaught
import com.sun.net.httpserver.HttpServer
import io.capawesome.capacitorjs.plugins.firebase.messaging.MessagingService
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView

/** The crash webhook (the pom's URL) on this machine, and a default handler set before the app's. */
abstract class WithWebhook {
    /**
     * Filled on the server's handler thread and drained by nextReport, so a test can wait for a
     * post instead of sleeping a fixed time.
     */
    private val posts = LinkedBlockingQueue<String>()
    private val url = URL(System.getProperty("softii.crashWebhookUrl"))
    /**
     * Bound to the host and port of the webhook URL and answering only its path, so reports sent
     * to that URL arrive here; each body is read whole, answered 200 with -1 (no response body),
     * and the exchange is closed.
     */
    private val server = HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply {
        createContext(url.path) { posts += it.requestBody.reader().readText(); it.sendResponseHeaders(200, -1); it.close() }
    }
    /**
     * Kept so stopHost can put it back; the handler installed in init replaces it for the length
     * of the test.
     */
    private val before = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Whatever reached the default handler after the app's own handling; the crash test expects
     * main-thread crashes here and background ones not.
     */
    val handedOn = mutableListOf<Throwable>()

    /**
     * Runs once per test instance, so each test gets a fresh server and handler; the server must
     * be listening before the app can post a report.
     */
    init {
        server.start()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
    }

    @After
    fun stopHost() {
        // Stopping with no delay frees the address for the next test's server, which binds to the
        // same host and port.
        server.stop(0)
        Thread.setDefaultUncaughtExceptionHandler(before)
    }

    /**
     * The interface the page calls with JS error payloads, registered on the bridge's WebView
     * under that name.
     */
    fun jsErrors(a: MainActivity) = shadowOf(a.bridge.webView).getJavascriptInterface("AndroidErrorBridge") as JsErrorBridge

    /**
     * Gives null if nothing is posted within the wait; tests that expect silence pass 1 or 2
     * seconds to keep the run short.
     */
    fun nextReport(seconds: Long = 10): String? = posts.poll(seconds, TimeUnit.SECONDS)

    // Each of texts is a whole text of the body's blocks
    fun has(body: String?, vararg texts: String) = texts.all { JSONObject.quote(it) in body!! }
}

// xxhdpi: density 3, so 96 px are 32 CSS px
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class, AppJobsTest.HostWebView::class], qualifiers = "xxhdpi")
class AppJobsTest : WithWebhook() {
    // Keeps the page's scripts; counts (or fails) cache clears
    @Implements(WebView::class)
    class HostWebView : ShadowWebView() {
        /**
         * Calls super first so lastEvaluatedJavascript is still set, then records every script in
         * order for the safe-area test.
         */
        @Implementation
        override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
            super.evaluateJavascript(script, callback)
            scripts += script!!
        }

        /**
         * When clearFails is set it throws, standing for a WebView that refuses the clear, so the
         * test can check that the launch goes unrecorded; otherwise it only counts.
         */
        @Implementation
        override fun clearCache(includeDiskFiles: Boolean) {
            check(!clearFails) { "WebView provider is updating" }
            clears++
        }
    }

    /**
     * Kept in the companion because Robolectric creates the shadow instances itself; the values
     * outlive a single test, so the class's init resets all three.
     */
    companion object {
        val scripts = mutableListOf<String>()
        var clears = 0
        var clearFails = false
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read fetches the notification manager's shadow afresh.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    init {
        scripts.clear()
        clears = 0
        clearFails = false
    }

    @Test
    fun webViewCacheIsClearedOncePerVersionCode() {
        val prefs = app.getSharedPreferences("softii_app_state", 0)
        val key = "last_launched_version_code"
        // The first launch's clear throws, so the version code must stay unrecorded and the next
        // launch tries again.
        clearFails = true
        start()
        assertFalse(prefs.contains(key))
        clearFails = false
        // This start clears once and records the version; the next sees the same code and skips,
        // so clears ends at 1.
        start()
        start()
        assertEquals(1 to BuildConfig.VERSION_CODE, clears to prefs.getInt(key, 0))
        // Stands for an upgrade: a stored code one below the current one triggers a second clear,
        // which brings clears to 2.
        prefs.edit().putInt(key, BuildConfig.VERSION_CODE - 1).commit()
        start()
        assertEquals(2 to BuildConfig.VERSION_CODE, clears to prefs.getInt(key, 0))
    }

    @Test
    fun safeAreaIsInjectedInCssPixelsOnInsetChangesAndPageLoads() {
        val activity = start().get()
        // Top, right, bottom, left as injected
        fun injected() = scripts.filter { "--safe-area-inset" in it }.map { Regex("""(\d+)px""").findAll(it).joinToString(" ") { m -> m.groupValues[1] } }
        // Exactly one injection happens at start.
        val atStart = injected().single()
        // The host's insets again, for the newly loaded document
        AppHost.pageFinished(activity)
        idle()
        assertEquals(listOf(atStart, atStart), injected())
        // Insets.of takes left, top, right and bottom; 30, 96, 60 and 144 px divided by density 3
        // give 10, 32, 20 and 48 CSS px, injected top-right-bottom-left as "32 20 48 10". The
        // second, identical call adds no script, and the third, with the keyboard shown, sets the
        // bottom to 0.
        for (ime in listOf(false, false, true)) AppHost.insets(activity, Insets.of(30, 96, 60, 144), ime).also { idle() }
        // drop(2) skips the injections made at start and after pageFinished.
        assertEquals(listOf("32 20 48 10", "32 20 0 10"), injected().drop(2))
    }

    @Test
    fun mainThreadAndRendererCrashesAreReportedOtherThreadsOnlyLogged() {
        val activity = start().get()
        // Empty stack traces keep the report text fixed, with no frame lines to match.
        fun <T : Throwable> T.bare() = apply { stackTrace = emptyArray() }
        val crash = IllegalStateException("drawer closed", IOException("disk full").bare()).bare()
        crash.addSuppressed(IllegalArgumentException("late").bare())
        uncaught(crash, main = true)
        // Within one code block the report lists the suppressed exception before the cause, each
        // on its own line.
        assertTrue(has(nextReport(), ":red_circle: *Uncaught Exception — IllegalStateException*", "```java.lang.IllegalStateException: drawer closed\n" +
            "  Suppressed[0]:     java.lang.IllegalArgumentException: late\nCaused by: java.io.IOException: disk full\n```"))
        // After reporting, a main-thread crash is passed on to the handler that was set before the
        // app's.
        assertEquals(listOf<Throwable>(crash), handedOn)

        // A background-thread exception is neither posted within 2 s nor passed on; only the log
        // line shows it.
        uncaught(IllegalStateException("socket closed"), main = false)
        assertNull(nextReport(2))
        assertEquals(1, handedOn.size)
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg == "Swallowed background-thread exception on worker" })

        // crashed selects which of the two crash reasons the report carries.
        rendererGone(activity, crashed = true)
        assertTrue(has(nextReport(), ":boom: *WebView Renderer Crash*", "*Crash reason*\nrenderer process crashed"))
        rendererGone(activity, crashed = false)
        assertTrue(has(nextReport(), "*Crash reason*\nrenderer killed by OS (low memory)"))
    }

    @Test
    fun jsErrorsAreReportedWithDefaultsAndBadJsonIsLogged() {
        val errors = jsErrors(start().get())
        // With a full payload each field gets its own block, and the stack goes in a code block.
        errors.report("""{"type":"TypeError","message":"x","source":"a.js","stack":"at f (a.js:1)","url":"https://localhost/"}""")
        assertTrue(has(nextReport(), ":javascript: *JS Error — x*", "*Type*\nTypeError", "*Source*\na.js", "*Page URL*\nhttps://localhost/", "```at f (a.js:1)```"))
        val long = "m".repeat(200)
        // With only a 200-character message, the whole title text is cut to 150 characters, while
        // the code block keeps all 200 and the type falls back to unknown.
        errors.report("""{"message":"$long"}""")
        assertTrue(has(nextReport(), ":javascript: *JS Error — $long".take(150), "*Type*\nunknown", "```$long```"))

        // An unparseable payload posts nothing within 2 s and leaves only a log line.
        errors.report("{not json")
        assertNull(nextReport(2))
        assertTrue(ShadowLog.getLogsForTag("JsErrorBridge").any { it.msg == "Failed to parse JS error payload" })
    }

    @Test
    fun bridgeStatusIsReadyOnlyWhileTheActivityLives() {
        fun status(a: MainActivity) = shadowOf(a.bridge.webView).getJavascriptInterface("NativeBridgeStatus") as NativeBridgeStatus
        val finishing = start().get()
        assertTrue(status(finishing).isReady())
        // finish() alone, before any destroy, already makes the status not ready.
        finishing.finish()
        assertFalse(status(finishing).isReady())
        // An activity taken through pause, stop and destroy reports not ready as well.
        assertFalse(status(start().pause().stop().destroy().get()).isReady())
    }

    @Test
    fun supportPushPostsAConversationWithTheSendersAvatar() {
        // A 1000×800 black PNG, deleted when the JVM exits, which the app reads through its file:
        // URI.
        val avatar = File.createTempFile("avatar", ".png").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB), "png", avatar)
        // The data map carries the notification keys under their gcm.n. names.
        push("""{"gcm.n.e":"1","gcm.n.title":"Order 12","gcm.n.body":"Ready","senderName":"Ana","senderAvatarUrl":"${avatar.toURI()}"}""")

        val n = posted.allNotifications.single()
        // Both the notification's channel and the only registered channel are softii_support.
        assertEquals(listOf("softii_support", "softii_support"), listOf(n.channelId, posted.notificationChannels.single().id))
        assertEquals(R.mipmap.ic_launcher, n.smallIcon.resId)
        // Tapping the notification must open MainActivity.
        val tap = shadowOf(n.contentIntent)
        assertEquals(true to MainActivity::class.java.name, tap.isActivityIntent to tap.savedIntent.component!!.className)
        val style = MessagingStyle.extractMessagingStyleFromNotification(n)!!
        val m = style.messages.single()
        assertEquals(listOf("Order 12", "Ready", "Ana"), listOf(style.conversationTitle, m.text, m.person!!.name))
        // 1000×800 halves once toward 256 px
        val icon = shadowOf(m.person!!.icon!!.toIcon(app)).bitmap
        assertEquals(500 to 400, icon.width to icon.height)
    }

    @Test
    fun failedAvatarStillPostsAndIncompletePushesGoToTheBaseService() {
        // The avatar file doesn't exist, yet the notification still posts, its person without an
        // icon; title and body use plain keys here instead of gcm.n. ones.
        push("""{"senderName":"Ana","title":"Order 12","body":"Ready","senderAvatarUrl":"file:/nonexistent.png"}""")
        val m = MessagingStyle.extractMessagingStyleFromNotification(posted.allNotifications.single())!!.messages.single()
        assertEquals(listOf("Ready", "Ana", null), listOf(m.text, m.person!!.name, m.person!!.icon))
        // Each of these three pushes lacks one of title, body or senderName, so none of them posts
        // a notification.
        push("""{"title":"Order 12","body":"Ready"}""")
        push("""{"senderName":"Ana","body":"Ready"}""")
        push("""{"senderName":"Ana","title":"Order 12"}""")
        assertEquals(1, posted.allNotifications.size)
        // The three incomplete pushes reach the base messaging service in order; the complete one
        // doesn't show up there.
        assertEquals(listOf(null, "Ana", "Ana"), MessagingService.receivedMessages.map { it.data["senderName"] })
    }
}

// BuildConfig reads the setting once per sandbox: an instrumented package no other test names gives this class its own.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class], instrumentedPackages = ["business.softii.blankwebhook"])
class BlankWebhookTest : WithWebhook() {
    @Test
    fun blankWebhookSendsNothing() {
        // setProperty returns the previous value, the URL the inherited server already listens on,
        // so any post would still land in the queue.
        val url = System.setProperty("softii.crashWebhookUrl", "")
        try {
            val activity = start().get()
            jsErrors(activity).report("{}")
            uncaught(IllegalStateException("drawer closed"), main = true)
            rendererGone(activity, crashed = true)
            // A JS error, a main-thread crash and a renderer crash all go unsent within 1 s, and
            // the reporter logs nothing.
            assertNull(nextReport(1))
            assertEquals(emptyList<Any>(), ShadowLog.getLogsForTag("SlackCrashReporter"))
        } finally {
            // Restored even when an assertion fails, so other test classes read the real URL.
            System.setProperty("softii.crashWebhookUrl", url)
        }
    }
}
