/*
 * Exposes a Capacitor plugin that mirrors a page of the app's bundled web assets onto an external
 * presentation display. A main-thread display listener tells JavaScript the number of presentation
 * displays through the displayChanged event. The show, postMessage and hide calls all work on one
 * shared presentation field, which is only written on the UI thread. Events raised by the
 * presented page come back to JavaScript as displayEvent.
 */
package business.softii.customerdisplay

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.hardware.display.DisplayManager
import android.view.Display
import androidx.activity.k_2
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.net.URI

/**
 * Capacitor plugin that shows the web app on an external presentation display.
 */
@CapacitorPlugin(name = "CustomerDisplay")
class CustomerDisplayPlugin : Plugin() {
  /**
   * Holds at most one presentation, cleared either by dismissPresentation or by that
   * presentation's own dismiss listener.
   */
  private var presentation: CustomerDisplayPresentation? = null
  private var displayListener: DisplayManager.DisplayListener? = null

  override fun load() {
    super.load()

    val listener = object : DisplayManager.DisplayListener {
      override fun onDisplayAdded(displayId: Int) {
        notifyListeners("displayChanged", countPayload())
      }

      override fun onDisplayChanged(displayId: Int) = Unit

      override fun onDisplayRemoved(displayId: Int) {
        // Dismissal is posted to the UI thread, but the count below is sent at once, read from
        // DisplayManager at call time.
        activity?.runOnUiThread {
          if (presentation?.display?.displayId == displayId) {
            dismissPresentation()
          }
        }
        notifyListeners("displayChanged", countPayload())
      }
    }
    displayListener = listener

    // The main-looper handler makes every listener callback above run on the main thread.
    displayManager().registerDisplayListener(listener, Handler(Looper.getMainLooper()))
  }

  override fun handleOnDestroy() {
    super.handleOnDestroy()

    displayListener?.let { displayManager().unregisterDisplayListener(it) }
    displayListener = null

    activity?.runOnUiThread { dismissPresentation() }
  }

  @PluginMethod
  fun getDisplayCount(call: PluginCall) {
    call.resolve(countPayload())
  }

  @PluginMethod
  fun show(call: PluginCall) {
    // Only the first presentation-category display is used; with none, the call is rejected.
    val display = presentationDisplays().firstOrNull()

    if (display == null) {
      call.reject("NO_EXTERNAL_DISPLAY")
      return
    }

    val currentActivity = activity
    if (currentActivity == null) {
      call.reject("No Activity available")
      return
    }

    val displayUrl = ASSET_BASE_URL.resolve(call.getString("path") ?: DEFAULT_DISPLAY_PATH).toString()

    currentActivity.runOnUiThread {
      try {
        val existingPresentation = presentation
        // A presentation already on the chosen display is kept as it is, so its page is not
        // reloaded with this call's URL.
        if (existingPresentation == null || existingPresentation.display?.displayId != display.displayId) {
          dismissPresentation()

          val nextPresentation = CustomerDisplayPresentation(currentActivity, display, displayUrl, this::notifyDisplayEvent)

          nextPresentation.setOnDismissListener {
            // The identity check stops a late dismiss of a replaced presentation from clearing its
            // successor.
            if (presentation === nextPresentation) {
              presentation = null
            }
          }

          nextPresentation.show()
          presentation = nextPresentation
        }

        // Resolving inside the UI block means the caller waits until showing has run or failed.
        call.resolve()
      } catch (error: Throwable) {
        call.reject("Failed to show customer display: ${error.message}")
      }
    }
  }

  @PluginMethod
  fun postMessage(call: PluginCall) {
    val message = call.getString("message")
    if (message == null) {
      call.reject("Missing message")
      return
    }

    activity?.runOnUiThread(k_2(2, this, message))

    // Resolves at once, whether or not a presentation exists to receive the message.
    call.resolve()
  }

  @PluginMethod
  fun hide(call: PluginCall) {
    activity?.runOnUiThread { dismissPresentation() }
    call.resolve()
  }

  private fun notifyDisplayEvent(event: String) {
    notifyListeners("displayEvent", JSObject().put("event", event))
  }

  private fun countPayload(): JSObject {
    return JSObject().put("externalDisplayCount", presentationDisplays().size)
  }

  private fun displayManager(): DisplayManager {
    return context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
  }

  private fun presentationDisplays(): Array<Display> {
    return displayManager().getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
  }

  private fun dismissPresentation() {
    // Errors from dismiss are ignored so the field is always cleared.
    try {
      presentation?.dismiss()
    } catch (_: Throwable) {}

    presentation = null
  }

  companion object {
    /** The UI-thread body of postMessage (k_2 case 2). */
    @JvmStatic
    fun forwardMessage(plugin: CustomerDisplayPlugin, message: String) {
      // Does nothing when no presentation is shown.
      plugin.presentation?.postMessage(message)
    }
  }
}

private const val DEFAULT_DISPLAY_PATH = "#/customer-display"
private val ASSET_BASE_URL: URI = URI.create("https://appassets.androidplatform.net/")
