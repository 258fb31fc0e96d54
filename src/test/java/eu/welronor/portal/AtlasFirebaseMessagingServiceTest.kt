/*
 * Tests AtlasFirebaseMessagingService under Robolectric: how an incoming message picks its
 * notification channel, title, text and target URL, and what a new token does with PortalStandIn
 * running, with presence on or off. receive clears all notifications first, so each call returns
 * exactly the one notification that its message posted. The extension properties read the title,
 * the text and the target_url extra of the tap intent.
 */
package eu.welronor.portal

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AtlasFirebaseMessagingServiceTest {
    private val service = Robolectric.setupService(AtlasFirebaseMessagingService::class.java)

    private fun receive(vararg fields: Pair<String, String>): Notification {
        val notifications = app.getSystemService(NotificationManager::class.java)
        // Without this, single() would fail from the second receive onward, as earlier
        // notifications stay posted.
        notifications.cancelAll()
        // Every field goes into one flat bundle; the gcm.n.* keys used below give the message a
        // notification part.
        service.onMessageReceived(RemoteMessage(Bundle().apply { fields.forEach { (key, value) -> putString(key, value) } }))
        return shadowOf(notifications).allNotifications.single()
    }

    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private val Notification.targetUrl get() = shadowOf(contentIntent).savedIntent.getStringExtra("target_url")

    @Test
    fun adminTypesAndTargetsPostOnTheAdminChannel() {
        assertEquals("atlas_admin", receive("type" to "COMPETITION_REGISTRATION").channelId)
        assertEquals("atlas_admin", receive("target_url" to "https://portal.example/app/member_accounts/5").channelId)
        // /competitions/ is looked for in the resolved URL, /member_accounts/ in target_url alone.
        assertEquals("atlas_admin", receive("url" to "https://portal.example/app/competitions/9").channelId)
        // A member_accounts path under news_url alone stays on the news channel.
        assertEquals("atlas_news", receive("news_url" to "https://portal.example/app/member_accounts/5").channelId)
    }

    @Test
    fun textComesFromTheDataElseTheNotificationElseTheFallback() {
        // Data title and body win over the notification title, and news_url becomes the tap
        // intent's target_url.
        val fromData = receive("title" to "Τίτλος", "body" to "Κείμενο", "gcm.n.e" to "1", "gcm.n.title" to "Άλλος", "news_url" to "https://portal.example/app/news/2")
        assertEquals("Τίτλος", fromData.title)
        assertEquals("Κείμενο", fromData.text)
        assertEquals("https://portal.example/app/news/2", fromData.targetUrl)

        val fromNotification = receive("gcm.n.e" to "1", "gcm.n.title" to "Ειδοποίηση", "gcm.n.body" to "Σώμα")
        assertEquals("Ειδοποίηση", fromNotification.title)
        assertEquals("Σώμα", fromNotification.text)

        val fallback = receive("type" to "member_registration")
        assertEquals("Νέα αίτηση Member Portal", fallback.title)
        // A message with no fields at all still posts, with this fallback title.
        assertEquals("ΑΤΛΑΣ – Νέα Συλλόγου", receive().title)
    }

    @Test
    fun aNewTokenRegistersAndFetchesTheConfig() = PortalStandIn().use {
        service.onNewToken("new-token")
        // Registration runs off the main thread; config_received turning true shows that
        // registration and the config fetch after it have both finished.
        waitUntil { presencePrefs().getBoolean("config_received", false) }

        assertEquals("new-token", pushPrefs().getString("latest_fcm_token", null))
        assertEquals(200, pushPrefs().getInt("last_register_http", 0))
        assertTrue(PresenceManager.hasCredentials(app))
    }

    @Test
    fun withPresenceOffOnlyTheTokenIsStored() = PortalStandIn(enabled = false).use {
        service.onNewToken("new-token")
        waitUntil { pushPrefs().getInt("last_register_http", 0) != 0 }
        // With presence disabled no secret is issued, so no credentials are stored, yet the token
        // is kept and the portal's reply shows in the diagnostics.
        waitUntil { presencePrefs().getString("token", "") == "new-token" }

        assertFalse(PresenceManager.hasCredentials(app))
        assertTrue(PresenceManager.diagnosticSnapshot(app).contains("Push response: {\"ok\":true}"))
    }
}
