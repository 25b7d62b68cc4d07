package notifications

import android.app.NotificationChannel
import android.app.NotificationManager

/** The app's notification channels, built once and handed to NotificationManager by callers. */
object NotificationChannels {
    private const val SUPPORT_CHANNEL_ID = "softii_support"
    private var support: NotificationChannel? = null

    @Synchronized
    fun prepare(): NotificationChannel =
        support ?: NotificationChannel(SUPPORT_CHANNEL_ID, "Support", NotificationManager.IMPORTANCE_HIGH).also { support = it }

    fun supportChannel(): NotificationChannel = prepare()
}
