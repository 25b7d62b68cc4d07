/*
 * Receives USB attach, detach and permission-result broadcasts and passes the device from each to
 * the matching callback given at construction. The permission action is built from the package
 * name by actionUsbPermission, so the permission request and the receiver registration must both
 * use that string. Work runs inside a goAsync window that is always finished, and any error is
 * logged rather than thrown.
 */
package business.softii.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log

class UsbBroadcastReceiver(
    private val onAttached: (UsbDevice) -> Unit,
    private val onDetached: (UsbDevice) -> Unit,
    private val onPermission: (UsbDevice, Boolean) -> Unit
) : BroadcastReceiver() {

    companion object {
        fun actionUsbPermission(context: Context) = "${context.packageName}.USB_PERMISSION"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Keep the receiver alive while we do any work.
        val pending = goAsync()
        try {
            // An intent without an action returns here, and the finally block still finishes the
            // pending result.
            val action = intent.action ?: return
            // Android Tiramisu added the typed getParcelableExtra; older versions only have the
            // untyped form.
            val device: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            }
            // Actions not listed here are ignored.
            when (action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    if (device != null) onAttached(device) else Log.w("UsbBroadcastReceiver", "No device in ATTACHED intent")
                }

                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    if (device != null) onDetached(device) else Log.w("UsbBroadcastReceiver", "No device in DETACHED intent")
                }

                actionUsbPermission(context) -> {
                    // A missing grant extra counts as denied.
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    if (device != null) onPermission(device, granted) else Log.w("UsbBroadcastReceiver", "No device in PERMISSION intent")
                }
            }
        } catch (t: Throwable) {
            // Throwable is caught so that even errors from a callback are logged here and never
            // reach the system.
            Log.e("UsbBroadcastReceiver", "Receiver error", t)
        } finally {
            // Always release the PendingResult so the broadcast queue does not stall.
            pending.finish()
        }
    }
}
