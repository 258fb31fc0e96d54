/*
 * Tests PresenceBootReceiver and PresenceGeofenceReceiver against PortalStandIn. The boot receiver
 * acts only on BOOT_COMPLETED, and geofence intents lead to ENTER or EXIT events at the portal.
 * transition builds an intent that GeofencingEvent.fromIntent reads as entering or leaving.
 */
package eu.welronor.portal

import android.content.Intent
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PresenceReceiversTest {
    @Test
    fun bootReceiverSyncsOnBootCompletedOnly() = PortalStandIn().use {
        registerPushToken()
        // Removing config_received lets the test see that the boot sync fetched the config again.
        presencePrefs().edit().remove("config_received").commit()

        val other = PresenceBootReceiver()
        other.onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        // Any other action returns without goAsync, so nothing is left pending.
        assertFalse(shadowOf(other).wentAsync())

        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        app.sendBroadcast(boot)
        waitUntil { shadowOf(app).getReceiversForIntent(boot).isNotEmpty() }
        val receiver = shadowOf(app).getReceiversForIntent(boot).single()
        waitUntil { shadowOf(receiver).wentAsync() && shadowOf(shadowOf(receiver).originalPendingResult).future.isDone }
        assertTrue(presencePrefs().getBoolean("config_received", false))
    }

    @Test
    fun enteringTransitionSendsEnter() = PortalStandIn().use { portal ->
        // Without location permission sync registers nothing and sends nothing itself.
        registerPushToken()
        assertTrue(portal.states.isEmpty())

        val finished = deliver(PresenceGeofenceReceiver(), transition(entering = true))
        waitUntil(finished)
        // ENTER reaches the portal even though location permission was never granted.
        assertEquals("ENTER", portal.states["push-token"])
    }

    @Test
    fun exitIsSentOnlyWhenClearlyOutside() = PortalStandIn(radius = 200.0).use { portal ->
        enterVenue(portal, 0.0)

        // 240 m from a venue with a 200 m radius is not clearly outside, so no EXIT is sent and
        // ENTER stays.
        placeDevice(240.0)
        waitUntil(deliver(PresenceGeofenceReceiver(), transition(entering = false)))
        assertEquals("ENTER", portal.states["push-token"])

        // At 260 m the EXIT is confirmed and sent.
        placeDevice(260.0)
        waitUntil(deliver(PresenceGeofenceReceiver(), transition(entering = false)))
        assertEquals("EXIT", portal.states["push-token"])
    }

    private fun transition(entering: Boolean) = Intent(app, PresenceGeofenceReceiver::class.java)
        .putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering)
}
