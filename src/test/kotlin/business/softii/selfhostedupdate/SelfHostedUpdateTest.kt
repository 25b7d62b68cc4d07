/*
 * Tests the SelfHostedUpdate plugin through Robolectric's package manager and activity shadows:
 * installing an APK, reading install info, and opening the install-permission settings and store
 * pages. started reads back the next launched intent's action, data, type and flags as one line,
 * so each check is one string comparison.
 */
package business.softii.selfhostedupdate

import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import business.softii.app.PageCalls
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SelfHostedUpdateTest : PageCalls() {
    /**
     * Gives the error code if there is one, else the message, else an empty string.
     */
    private fun shu(method: String, o: String = "{}") = call("SelfHostedUpdate", method, o).run { optString("code", optString("message")) }
    private val pm get() = shadowOf(activity.packageManager)
    private fun started() = shadowOf(activity).nextStartedActivity.run { "$action $data $type $flags" }

    @Test
    fun installApkOpensTheInstallerOnAFileProviderUri() {
        val apk = File(activity.filesDir, "u/app.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        // Without permission to request installs, the call rejects.
        assertEquals("INSTALL_PERMISSION_DENIED", shu("installApk", """{"path":"$apk"}"""))
        pm.setCanRequestPackageInstalls(true)
        shu("installApk", """{"path":"file://$apk"}""")
        // NEW_TASK and GRANT_READ_URI_PERMISSION
        assertEquals("android.intent.action.VIEW content://business.softii.app.fileprovider/files/u/app.apk application/vnd.android.package-archive 268435457", started())
        // A missing path and a path to no file give different codes.
        assertEquals("MISSING_PATH APK_NOT_FOUND", shu("installApk") + " " + shu("installApk", """{"path":"/x.apk"}"""))
    }

    @Test
    fun installInfoSettingsAndStore() {
        pm.setInstallSourceInfo(activity.packageName, null, "com.android.vending")
        assertEquals("""{"packageName":"business.softii.app","versionCode":214,"versionName":"3.114","canRequestInstall":false,"installerPackageName":"com.android.vending"}""",
            "${call("SelfHostedUpdate", "getInstallInfo")}")
        shu("openInstallPermissionSettings")
        // 268435456 is FLAG_ACTIVITY_NEW_TASK on its own.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES package:business.softii.app null 268435456", started())
        // Makes starting an intent that resolves to nothing throw, so with no store page
        // resolving, openStore rejects.
        shadowOf(activity.application).checkActivities(true)
        assertEquals("NO_STORE_AVAILABLE", shu("openStore"))
        // The web page is added first and is the one opened; once the market URI also resolves,
        // the market URI is opened instead.
        for (page in listOf("https://play.google.com/store/apps/details?id=", "market://details?id=")) {
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page + activity.packageName)), ResolveInfo())
            shu("openStore")
            assertEquals("android.intent.action.VIEW ${page}business.softii.app null 268435456", started())
        }
    }
}
