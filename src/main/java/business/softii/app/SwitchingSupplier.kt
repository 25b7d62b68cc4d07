/*
 * Produces one of four values from source, chosen by kind: 0, 1 and 2 pass source to static calls
 * on MainActivity, NetworkPrinterPlugin and FilesystemPlugin, and any other kind inflates the
 * updating layout without a parent.
 */
package business.softii.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.biometric.f0_2
import business.softii.networkprinter.NetworkPrinterPlugin
import com.capacitorjs.plugins.filesystem.FilesystemPlugin

// One supplier class for several values; kind selects which one is produced from source.
class SwitchingSupplier(@JvmField val kind: Int, @JvmField val source: Any) : () -> Any {
    /**
     * Each branch casts source to the type it needs, so a kind paired with the wrong source throws
     * ClassCastException.
     */
    override fun invoke(): Any = when (kind) {
        0 -> MainActivity.activityOf(source as MainActivity)
        1 -> NetworkPrinterPlugin.multicastLockHandle(source as NetworkPrinterPlugin)
        2 -> FilesystemPlugin.e(source as FilesystemPlugin)
        else -> View.inflate((source as f0_2).c as Activity, R.layout.f6v_updating, null) as ViewGroup
    }
}
