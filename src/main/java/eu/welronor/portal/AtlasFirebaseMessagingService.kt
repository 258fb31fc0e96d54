/*
 * Turns each incoming push message into a system notification, sorted into an admin or a news
 * category, whose tap opens MainActivity with the chosen link as an extra. onMessageReceived picks
 * the link, decides the category, fills in title and body, ensures the matching channel exists and
 * then posts. onNewToken saves each new token in private preferences before calling
 * PresenceManager.registerPushToken.
 */
package eu.welronor.portal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AtlasFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        getSharedPreferences("atlas_push", MODE_PRIVATE)
            .edit()
            .putString("latest_fcm_token", token)
            .apply()
        // The token is saved before this call, so it stays stored even if registration does not
        // finish.
        PresenceManager.registerPushToken(this)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val type = remoteMessage.data["type"].orEmpty()
        val targetUrlRaw = remoteMessage.data["target_url"].orEmpty()
        val newsUrl = remoteMessage.data["news_url"].orEmpty()
        val pushUrl = remoteMessage.data["url"].orEmpty()
        // The link is target_url, then news_url, then url. For example, a blank target_url,
        // news_url "/news/5" and url "/x" give "/news/5".
        val targetUrl = targetUrlRaw.ifBlank {
            newsUrl.ifBlank { pushUrl }
        }

        // The member-accounts check uses only the raw target_url, but the competitions check uses
        // the resolved link, so a competitions link sent only as news_url or url also counts as
        // admin.
        val isAdminNotification =
            type == "member_registration"
                || type == "COMPETITION_REGISTRATION"
                || type == "COMPETITION_REGISTRATION_CANCELLED"
                || targetUrlRaw.contains("/member_accounts/")
                || targetUrl.contains("/competitions/")

        // A title in the data payload beats the notification payload; the fixed fallback text
        // depends on the category.
        val title = remoteMessage.data["title"]
            ?: remoteMessage.notification?.title
            ?: if (isAdminNotification) {
                "Νέα αίτηση Member Portal"
            } else {
                "ΑΤΛΑΣ – Νέα Συλλόγου"
            }

        val body = remoteMessage.data["body"]
            ?: remoteMessage.notification?.body
            ?: if (isAdminNotification) {
                "Υπάρχει νέα αίτηση εγγραφής. Πατήστε για έλεγχο."
            } else {
                "Υπάρχει νέα ανακοίνωση του Συλλόγου."
            }

        val notificationChannelId = if (isAdminNotification) {
            ADMIN_CHANNEL_ID
        } else {
            NEWS_CHANNEL_ID
        }

        // Runs for every message; creating a channel whose id already exists only updates its name
        // and description, so repeating it is harmless.
        createNotificationChannel(notificationChannelId, isAdminNotification)

        // Masking to 31 bits keeps the id a non-negative Int, e.g. 0x18FABCD1234 ms gives
        // 0x2BCD1234. The same value is the PendingIntent request code, so FLAG_UPDATE_CURRENT
        // does not overwrite an earlier notification's extras.
        val notificationId = (System.currentTimeMillis() and 0x7FFFFFFF).toInt()

        val intent = Intent(this, MainActivity::class.java).apply {
            action = "eu.welronor.portal.OPEN_PUSH"
            // NEW_TASK is needed to start an activity from a service; CLEAR_TOP with SINGLE_TOP
            // hands the intent to an existing MainActivity instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Extras are set only when non-blank, and news_url is sent as well even when it
            // already became target_url.
            if (targetUrl.isNotBlank()) putExtra("target_url", targetUrl)
            if (newsUrl.isNotBlank()) putExtra("news_url", newsUrl)
        }

        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val largeIcon = BitmapFactory.decodeResource(
            resources,
            R.drawable.atlas_logo
        )

        val notification = NotificationCompat.Builder(this, notificationChannelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(largeIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, notification)
    }

    /**
     * The name and description depend only on the category, so each of the two channel ids always
     * gets the same settings.
     */
    private fun createNotificationChannel(channelId: String, isAdminNotification: Boolean) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channel = NotificationChannel(
            channelId,
            if (isAdminNotification) {
                "Διαχείριση ΑΤΛΑΣ"
            } else {
                "Νέα ΑΤΛΑΣ"
            },
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = if (isAdminNotification) {
                "Ιδιωτικές ειδοποιήσεις διαχείρισης και αιτήσεων Member Portal"
            } else {
                "Ειδοποιήσεις για νέα και ανακοινώσεις του Συλλόγου"
            }
        }

        notificationManager.createNotificationChannel(channel)
    }

    companion object {
        const val ADMIN_CHANNEL_ID = "atlas_admin"
        const val NEWS_CHANNEL_ID = "atlas_news"
    }
}
