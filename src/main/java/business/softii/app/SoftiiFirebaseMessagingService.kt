/*
 * Handles incoming Firebase Cloud Messaging messages by posting a chat-style notification for
 * those that name a sender, and passes every other message to the base MessagingService.
 * onMessageReceived needs a senderName, a title and a body before it goes further. If an avatar
 * URL is present, decodeSampledBitmap downloads and downsamples the picture. showRichNotification
 * then creates the support channel on Android 8.0 and later, points a tap at the app's launch
 * intent, and posts a MessagingStyle notification with the sender as a Person.
 */
package business.softii.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.google.firebase.messaging.RemoteMessage
import io.capawesome.capacitorjs.plugins.firebase.messaging.MessagingService
import java.net.URL
import kotlin.random.Random
import notifications.NotificationChannels

class SoftiiFirebaseMessagingService : MessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Only messages whose data carries senderName get the rich notification.
        val data = message.data
        val senderName = data["senderName"]
        // A missing or empty name leaves the message to the base service's default handling.
        if (senderName.isNullOrEmpty()) {
            super.onMessageReceived(message)
            return
        }

        // Resolve title/body: prefer the RemoteMessage.Notification if present, fall back to data.
        val title = message.notification?.title ?: data["title"]
        val body  = message.notification?.body ?: data["body"]
        // If either value cannot be found in the notification or the data, the base service
        // handles the message instead.
        if (title == null || body == null) {
            super.onMessageReceived(message)
            return
        }

        val avatarUrl = data["senderAvatarUrl"]

        // The download runs inside onMessageReceived, and a null result just leaves the sender
        // without an icon.
        val bitmap: Bitmap? = if (avatarUrl != null) {
            decodeSampledBitmap(avatarUrl, AVATAR_TARGET_SIZE_PX)
        } else null

        showRichNotification(
            title      = title,
            body       = body,
            senderName = senderName,
            senderIcon = bitmap
        )
    }

    /**
     * Downloads the image at [url] and returns it downsampled by a power of two toward [maxDim].
     * Returns null if downloading or decoding fails.
     */
    private fun decodeSampledBitmap(url: String, maxDim: Int): Bitmap? {
        return try {
            // The whole image is read into memory once, so both decode passes reuse the same
            // bytes.
            val bytes = URL(url).openStream().use { it.readBytes() }

            // First pass: read dimensions without loading pixels
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in. On
            // undecodable data they stay at -1, the sample size stays 1, and the second pass
            // returns null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)

            // Largest power-of-2 sample size that keeps both halved dimensions at least maxDim
            var inSampleSize = 1
            if (opts.outHeight > maxDim || opts.outWidth > maxDim) {
                val halfH = opts.outHeight / 2
                val halfW = opts.outWidth / 2
                // For a 1024×1024 image and maxDim 256, each half is 512, so 512 and 256 both pass
                // and the size doubles to 4; at 4 the halves become 128 and the loop stops,
                // decoding a 256×256 image.
                while ((halfH / inSampleSize) >= maxDim && (halfW / inSampleSize) >= maxDim) {
                    inSampleSize *= 2
                }
            }

            // Second pass: decode at sampled resolution
            val decodeOpts = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts)
        } catch (_: Throwable) {
            null
        }
    }

    private fun showRichNotification(
        title: String,
        body: String,
        senderName: String,
        senderIcon: Bitmap?
    ) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26, and prepare is called before
        // supportChannel is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.prepare()
            nm.createNotificationChannel(NotificationChannels.supportChannel())
        }

        // Tapping the notification opens the app
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        // CLEAR_TOP with SINGLE_TOP brings an existing activity forward instead of stacking a new
        // one; if there is no launch intent, the flags are skipped.
        launchIntent?.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Because request code 0 is shared, every notification reuses one PendingIntent whose
        // extras UPDATE_CURRENT replaces, and API 31 and later require an explicit mutability
        // flag.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val iconCompat = senderIcon?.let {
            // An adaptive bitmap is masked by the launcher's icon shape, so the outer edges of the
            // avatar may be cropped.
            IconCompat.createWithAdaptiveBitmap(it)
        }

        val sender = Person.Builder()
            .setName(senderName)
            .setIcon(iconCompat)
            .build()

        // On API 26 and later the notification is shown only if a channel with this ID exists.
        val builder = NotificationCompat.Builder(this, "softii_support")
            .setStyle(
                @Suppress("DEPRECATION")
                NotificationCompat.MessagingStyle("").apply<NotificationCompat.MessagingStyle> {
                    setConversationTitle(title)
                    addMessage(NotificationCompat.MessagingStyle.Message(body, System.currentTimeMillis(), sender))
                }
            )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        // A random ID gives each notification its own slot instead of replacing the previous one.
        nm.notify(Random.nextInt(), builder.build())
    }

    companion object {
        /**
         * Decoding only comes near this size, e.g. a 1000×1000 avatar samples by 2 to 500×500.
         */
        private const val AVATAR_TARGET_SIZE_PX = 256
    }
}
