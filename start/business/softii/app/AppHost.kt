/*
 * Drives MainActivity under Robolectric by acting out what the system does to it: starting it,
 * running pending main-looper work, window insets, page-load and renderer-gone callbacks on the
 * bridge WebView, uncaught exceptions and incoming push messages. play maps a command's first two
 * words onto one of these. start must run first, because every other call takes the activity it
 * builds.
 */
package business.softii.app

import android.app.NotificationManager
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import androidx.core.app.NotificationCompat.MessagingStyle
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.firebase.messaging.RemoteMessage
import io.capawesome.capacitorjs.plugins.firebase.messaging.MessagingService
import kotlin.concurrent.thread
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** What Android, not the page, does to the app, as Android does it: for tests and the start. */
object AppHost {
    /**
     * The WebView package is set on the controller before setup, so the WebView created during
     * setup finds one; pending main-looper work then runs.
     */
    fun start() = Robolectric.buildActivity(MainActivity::class.java).also {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.6723.58" })
    }.setup().also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The insets are dispatched from the decor view, so every listener in the tree receives them;
     * ime sets only IME visibility, not its size.
     */
    fun insets(a: MainActivity, px: Insets, ime: Boolean) = ViewCompat.dispatchApplyWindowInsets(a.window.decorView,
        WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), px).setVisible(WindowInsetsCompat.Type.ime(), ime).build())

    /**
     * Passes the view's current URL, so the callback reports whatever the view last loaded.
     */
    fun pageFinished(a: MainActivity) = a.bridge.webView.let { shadowOf(it).webViewClient.onPageFinished(it, it.url) }

    fun rendererGone(a: MainActivity, crashed: Boolean) = a.bridge.webView.let {
        // The detail's didCrash follows the crashed flag, which is how crashed and killed are told
        // apart.
        shadowOf(it).webViewClient.onRenderProcessGone(it, object : RenderProcessGoneDetail() {
            override fun didCrash() = crashed
            override fun rendererPriorityAtExit() = 0
        })
    }

    /** An exception leaves the main thread's loop or another thread: the JVM hands it to the thread's handler. */
    fun uncaught(e: Throwable, main: Boolean) = if (main) Looper.getMainLooper().thread.let { it.uncaughtExceptionHandler.uncaughtException(it, e) }
        else thread(name = "worker") { throw e }.join()

    /** FCM hands the service a message whose bundle holds [json]'s members. */
    fun push(json: String) = Robolectric.buildService(SoftiiFirebaseMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage(Bundle().apply { JSONObject(json).let { j -> j.keys().forEach { putString(it, j.getString(it)) } } }))

    /** The start's `host window|page|renderer|crash|push` lines (see the README). */
    fun play(a: MainActivity, w: List<String>) {
        // The words after the command, joined with spaces: the message of a crash or the JSON of a
        // push.
        val rest = w.drop(2).joinToString(" ")
        // Pairs not listed here do nothing. Example: "window insets 0 24 0 48 ime" gives
        // Insets.of(0, 24, 0, 48) with the IME visible.
        when (w[0] + " " + w[1]) {
            "window insets" -> w.drop(2).take(4).map { it.toInt() }.let { (l, t, r, b) -> insets(a, Insets.of(l, t, r, b), "ime" in w) }
            "page finished" -> pageFinished(a)
            "renderer crashed", "renderer killed" -> rendererGone(a, w[1] == "crashed")
            "crash main", "crash background" -> uncaught(IllegalStateException(rest), w[1] == "main")
            "push message" -> push(rest).also {
                // Prints each posted notification's channel and its messages, with each sender's
                // avatar width. The non-null assertion requires every notification to carry a
                // messaging style.
                for (n in shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications) println("= ${n.channelId} " +
                    MessagingStyle.extractMessagingStyleFromNotification(n)!!.messages.map { "${it.person?.name}: ${it.text} ${it.person?.icon?.toIcon(a)?.let { i -> shadowOf(i).bitmap.width }}" })
                // Prints how many messages the plugin's MessagingService has in receivedMessages.
                println("= base service: ${MessagingService.receivedMessages.size}")
            }
        }
    }
}
