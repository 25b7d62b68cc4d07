/*
 * Builds a Slack Block Kit message about a crash and posts it to an Incoming Webhook, blocking the
 * caller until the post ends or the wait runs out. Each of the three report methods reads the
 * webhook URL and stops at once if it is blank. Otherwise it passes its own headline and details
 * to buildPayload and gives the resulting JSON string to sendSync. buildPayload stacks a fixed
 * heading, app and device metadata, optional extra fields, and an exception chain or JS stack into
 * one "blocks" array. sendSync runs post on a daemon thread and waits on a latch that the thread
 * releases whether or not the post succeeds.
 */
package business.softii.app

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import android.webkit.WebView
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends crash reports to a Slack channel via an Incoming Webhook.
 *
 * Every report blocks the caller for at most [TIMEOUT_MS] milliseconds.
 */
object SlackCrashReporter {

    private const val TAG = "SlackCrashReporter"
    /**
     * Serves as the latch wait in sendSync and as both the connect and read timeout in post, so
     * the background post can still be running after the caller has stopped waiting.
     */
    private const val TIMEOUT_MS = 5_000

    // Longest stack trace put into a single code block.
    private const val MAX_STACK_CHARS = 2800

    // Incoming Webhook the reports are posted to; reporting is off while it is blank.
    private val WEBHOOK_URL = BuildConfig.SLACK_CRASH_WEBHOOK_URL

    // ── Public API ────────────────────────────────────────────────────────────

    fun reportUncaughtException(context: Context, throwable: Throwable, isFatal: Boolean = true) {
        val url = WEBHOOK_URL
        // Returning before buildPayload also skips the package, memory and screen lookups.
        if (url.isBlank()) return
        // The emoji text opens a bold span that the headline closes after the class name, e.g.
        // ":red_circle: *Uncaught Exception — IllegalStateException*".
        val emoji = if (isFatal) ":red_circle: *Uncaught Exception" else ":large_yellow_circle: *Swallowed Exception (process survived)"
        val headline = "$emoji — ${throwable.javaClass.simpleName}*"
        // Passing the throwable is what makes buildPayload add the exception chain section.
        val payload = buildPayload(headline, context, throwable = throwable)
        sendSync(url, payload)
    }

    /**
     * Type is always added to the extra fields, while a blank source or page URL is left out.
     */
    fun reportJsError(
        context: Context,
        type: String,
        message: String,
        source: String,
        stack: String,
        pageUrl: String
    ) {
        val url = WEBHOOK_URL
        if (url.isBlank()) return
        val extra = mutableMapOf<String, String>()
        extra["Type"] = type
        if (source.isNotBlank()) extra["Source"] = source
        if (pageUrl.isNotBlank()) extra["Page URL"] = pageUrl
        // Falls back to the message when no stack is given, and keeps only the first
        // MAX_STACK_CHARS characters, e.g. 2800 of a 5000-character stack.
        val stackTrace = (if (stack.isNotBlank()) stack else message).take(MAX_STACK_CHARS)
        // The cap of 150 characters applies to the whole headline, prefix included, so a long
        // message is clipped.
        val payload = buildPayload(
            headline = ":javascript: *JS Error — $message*".take(150),
            context = context,
            extra = extra,
            jsStack = stackTrace
        )
        sendSync(url, payload)
    }

    /**
     * Reports that the WebView renderer process has crashed.
     */
    fun reportWebViewCrash(context: Context, reason: String) {
        val url = WEBHOOK_URL
        if (url.isBlank()) return
        // The reason is the only extra field, and there is no code block because neither throwable
        // nor jsStack is passed.
        val payload = buildPayload(
            headline = ":boom: *WebView Renderer Crash*",
            context = context,
            extra = mapOf("Crash reason" to reason)
        )
        sendSync(url, payload)
    }

    // ── Payload builder ───────────────────────────────────────────────────────

    private fun buildPayload(
        headline: String,
        context: Context,
        throwable: Throwable? = null,
        extra: Map<String, String> = emptyMap(),
        jsStack: String? = null
    ): String {
        // Blocks are appended in the order Slack shows them, top to bottom.
        val blocks = JSONArray()

        // Main heading
        blocks.put(section(":mobile_phone_off: *SOFTII Android Crash Alert*"))
        blocks.put(divider())
        blocks.put(section(headline))

        // App + device metadata
        val appInfo = getAppInfo(context)
        // A section with fields lays out short label/value pairs in columns instead of one text
        // body.
        blocks.put(fields(
            mrkdwnField("*App version*",  appInfo.version),
            mrkdwnField("*Build code*",   appInfo.buildCode),
            mrkdwnField("*Package*",      context.packageName),
            mrkdwnField("*Time*",         nowFormatted())
        ))
        blocks.put(divider())

        blocks.put(section("*:iphone: Device*"))
        blocks.put(fields(
            mrkdwnField("*Brand*",        Build.BRAND),
            mrkdwnField("*Manufacturer*", Build.MANUFACTURER),
            mrkdwnField("*Model*",        Build.MODEL),
            mrkdwnField("*Product*",      Build.PRODUCT),
            mrkdwnField("*Hardware*",     Build.HARDWARE),
            mrkdwnField("*Board*",        Build.BOARD)
        ))
        // Eight fields, which stays under Block Kit's limit of ten per section;
        // getCurrentWebViewPackage exists only from API 26, so older devices and a null package
        // both give "unknown".
        blocks.put(fields(
            mrkdwnField("*Android*",      "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"),
            mrkdwnField("*WebView*",      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                              WebView.getCurrentWebViewPackage()?.versionName ?: "unknown"
                                          else "unknown"),
            mrkdwnField("*Codename*",     Build.VERSION.CODENAME),
            mrkdwnField("*Build ID*",     Build.DISPLAY),
            mrkdwnField("*Screen*",       getScreenInfo(context)),
            mrkdwnField("*RAM*",          getMemoryInfo(context)),
            mrkdwnField("*Locale*",       Locale.getDefault().toString())
        ))

        // Extra context
        if (extra.isNotEmpty()) {
            blocks.put(divider())
            // One field per entry, in the map's iteration order; reportJsError builds a
            // mutableMapOf, which keeps insertion order.
            blocks.put(fields(
                *extra.map { (k, v) -> mrkdwnField("*$k*", v) }.toTypedArray()
            ))
        }

        // Native exception chain
        if (throwable != null) {
            blocks.put(divider())
            blocks.put(section("*:scroll: Exception chain*"))
            // The whole chain is rendered first and then cut, so deep cause chains lose their
            // innermost causes.
            blocks.put(codeBlock(throwable.prettyThrowable().take(MAX_STACK_CHARS)))
        }

        // JavaScript error stack trace / body
        if (!jsStack.isNullOrBlank()) {
            blocks.put(divider())
            blocks.put(section("*:scroll: JS Stack trace*"))
            blocks.put(codeBlock(jsStack))
        }

        // The result is an object whose only key is "blocks", which post sends as the request
        // body.
        return JSONObject().apply { put("blocks", blocks) }.toString()
    }

    // ── Block Kit helpers ─────────────────────────────────────────────────────

    private fun section(markdownText: String): JSONObject = JSONObject().apply {
        put("type", "section")
        put("text", JSONObject().apply {
            put("type", "mrkdwn")
            put("text", markdownText)
        })
    }

    /**
     * Triple backticks inside mrkdwn text make Slack show the text as a monospaced block.
     */
    private fun codeBlock(text: String) = section("```$text```")

    private fun divider() = JSONObject().apply { put("type", "divider") }

    /**
     * Label and value share one text object, separated by a newline so they render on two lines.
     */
    private fun mrkdwnField(label: String, value: String) = JSONObject().apply {
        put("type", "mrkdwn")
        put("text", "$label\n$value")
    }

    /**
     * Fields are appended in argument order, which sets their order in the Slack layout.
     */
    private fun fields(vararg fieldObjects: JSONObject) = JSONObject().apply {
        put("type", "section")
        put("fields", JSONArray().also { arr -> fieldObjects.forEach { arr.put(it) } })
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    data class AppInfo(val version: String, val buildCode: String)

    /**
     * Both values fall back to "unknown" when the package is not found, and a null versionName
     * becomes "unknown" alone.
     */
    private fun getAppInfo(context: Context): AppInfo = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        AppInfo(
            version   = info.versionName ?: "unknown",
            buildCode = info.longVersionCode.toString()
        )
    } catch (e: PackageManager.NameNotFoundException) {
        AppInfo("unknown", "unknown")
    }

    private fun getMemoryInfo(context: Context): String = try {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // Dividing by 1,048,576 (1024 × 1024) converts bytes to MB, e.g. totalMem 4,294,967,296
        // gives 4096.
        val totalMb = mi.totalMem / 1_048_576L
        // Used memory is total minus available, each floored to whole MB first; with 1,610,612,736
        // bytes available, 4096 − 1536 gives "2560MB used / 4096MB total".
        val usedMb  = totalMb - mi.availMem / 1_048_576L
        "${usedMb}MB used / ${totalMb}MB total${if (mi.lowMemory) " ⚠️ LOW MEMORY" else ""}"
    } catch (_: Exception) { "unknown" }

    private fun getScreenInfo(context: Context): String = try {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION")
        val metrics = DisplayMetrics().also {
            wm.defaultDisplay.getRealMetrics(it)
        }
        "${metrics.widthPixels}×${metrics.heightPixels} @${metrics.densityDpi}dpi (${metrics.density}x)"
    } catch (_: Exception) { "unknown" }

    /**
     * A fresh formatter is made on each call because SimpleDateFormat is not thread-safe, and it
     * uses the device's default zone.
     */
    private fun nowFormatted(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault()).format(Date())

    /**
     * Recursively prints a Throwable (including suppressed and cause chains)
     * with full stack traces.
     */
    private fun Throwable.prettyThrowable(indent: String = ""): String {
        val sb = StringBuilder()
        sb.appendLine("$indent${javaClass.name}: ${message ?: "(no message)"}")
        stackTrace.forEach { sb.appendLine("$indent  at $it") }
        // Each suppressed throwable is labelled with its index and printed recursively, indented
        // four more spaces than its parent.
        suppressed.forEachIndexed { i, s -> sb.append("$indent  Suppressed[$i]: ").append(s.prettyThrowable("$indent    ")) }
        // The cause stays at the same indent behind "Caused by: ", and recursion continues until a
        // throwable has no cause.
        cause?.let { sb.append("${indent}Caused by: ").append(it.prettyThrowable(indent)) }
        return sb.toString()
    }

    /**
     * Posts on a daemon thread and waits up to [TIMEOUT_MS] milliseconds
     * for it to finish.
     */
    private fun sendSync(url: String, payload: String) {
        // The count of one is released in the finally block, so the wait ends early on both
        // success and failure.
        val latch = CountDownLatch(1)
        val t = Thread({
            try {
                post(url, payload)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send crash report", e)
            } finally {
                latch.countDown()
            }
        })
        // A daemon thread does not keep the process alive once the crashing thread finishes.
        t.isDaemon = true
        t.start()
        // The result of await is ignored, so after the timeout the caller returns while the post
        // may still be in progress.
        latch.await(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
    }

    private fun post(url: String, payload: String) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod  = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                doOutput       = true
                connectTimeout = TIMEOUT_MS
                readTimeout    = TIMEOUT_MS
            }
            // Writing the body as UTF-8 matches the charset in the Content-Type header, and use
            // closes the stream once the payload is written.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload) }
            // Reading responseCode completes the request; a status other than 200 is only logged,
            // and exceptions pass up to sendSync's catch.
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Slack webhook returned HTTP $code")
            }
        } finally {
            // Disconnecting in finally releases the connection even when writing or reading
            // throws.
            conn.disconnect()
        }
    }
}
