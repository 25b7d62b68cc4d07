/*
 * A Capacitor plugin for updating the app outside a store. It reports the installed package's
 * version, installer and install permission, launches the system installer for an APK file through
 * a FileProvider URI, and opens the install-permission settings or the store listing. Failures
 * reject with error codes that JavaScript callers can match on.
 */
package business.softii.selfhostedupdate

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File

@CapacitorPlugin(name = "SelfHostedUpdate")
class SelfHostedUpdatePlugin : Plugin() {

    /**
     * Before Android O there is no per-app install permission, so this is true there; from O on it
     * reflects whether the user lets this package install apps.
     */
    private fun canRequestInstall(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()
    }

    @PluginMethod
    @Throws(PackageManager.NameNotFoundException::class)
    fun getInstallInfo(call: PluginCall) {
        val packageManager = context.packageManager
        val packageName = context.packageName
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val installerPackageName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            packageManager.getInstallSourceInfo(packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstallerPackageName(packageName)
        }
        // longVersionCode exists from API P; older devices only have the int versionCode, which is
        // widened so the field has one type.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }

        val result = JSObject()
            .put("packageName", packageName)
            .put("versionCode", versionCode)
            .put("versionName", packageInfo.versionName ?: "")
            .put("canRequestInstall", canRequestInstall())

        // The installer name can be null, and then the key is left out of the result instead of
        // being sent as null.
        installerPackageName?.let { result.put("installerPackageName", it) }
        call.resolve(result)
    }

    @PluginMethod
    fun installApk(call: PluginCall) {
        // A missing path rejects with MISSING_PATH before any permission or file check.
        val rawPath = call.getString("path") ?: run {
            call.reject("path is required", "MISSING_PATH")
            return
        }

        if (!canRequestInstall()) {
            call.reject("The app is not allowed to install packages", "INSTALL_PERMISSION_DENIED")
            return
        }

        val file = File(Uri.parse(rawPath).path ?: rawPath)
        if (!file.isFile) {
            call.reject("No APK at $rawPath", "APK_NOT_FOUND")
            return
        }

        // The authority must match a FileProvider registered as the package name plus
        // ".fileprovider", and the file must lie under one of its configured paths, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            file
        )

        // NEW_TASK lets the activity start from a non-Activity context, and the read grant lets
        // the installer open the content URI.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME_TYPE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // The return inside onFailure leaves installApk, so resolve is not also called after a
        // rejection.
        runCatching {
            context.startActivity(intent)
        }.onFailure { e ->
            call.reject("The system package installer could not be opened", "INSTALLER_UNAVAILABLE", e as? Exception)
            return
        }
        call.resolve()
    }

    @PluginMethod
    fun openInstallPermissionSettings(call: PluginCall) {
        // Before O there is no such settings screen, so the call just succeeds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.resolve()
            return
        }
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + context.packageName)
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        call.resolve()
    }

    @PluginMethod
    fun openStore(call: PluginCall) {
        val marketIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + context.packageName)
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val webIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName)
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // The market URI is tried first; if it throws, the web listing is tried, and the call
        // rejects only when both launches fail.
        runCatching {
            context.startActivity(marketIntent)
        }.recoverCatching {
            context.startActivity(webIntent)
        }.onFailure { e ->
            call.reject("No store or browser is available on this device", "NO_STORE_AVAILABLE", e as? Exception)
            return
        }
        call.resolve()
    }

    private companion object {
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
