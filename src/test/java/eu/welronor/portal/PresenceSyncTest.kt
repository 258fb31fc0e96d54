/*
 * Tests PresenceManager.sync end to end against PortalStandIn. Inside the radius, sync registers
 * the geofence, stores the radius and sends ENTER. An opted-out config removes the geofence and
 * sends nothing. Credentials with a secret the portal never issued leave the config unreceived.
 */
package eu.welronor.portal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresenceSyncTest {
    @Test
    fun insideTheVenueRegistersTheGeofenceAndSendsEnter() = PortalStandIn(radius = 200.0).use { portal ->
        enterVenue(portal, 120.0)
        assertTrue(presencePrefs().getBoolean("geofence_registered", false))
        // The config's radius is stored as a Float.
        assertEquals(200f, presencePrefs().getFloat("radius", 0f))
    }

    @Test
    fun optedOutRemovesTheGeofenceAndSendsNothing() = PortalStandIn(optedIn = false).use { portal ->
        grantLocation()
        placeDevice(0.0)
        registerPushToken()

        waitUntil { presencePrefs().getString("geofence_status", "") == "removed" }
        assertFalse(presencePrefs().getBoolean("geofence_registered", true))
        assertTrue(portal.states.isEmpty())
    }

    @Test
    fun aWrongSecretLeavesTheConfigUnreceived() = PortalStandIn().use { portal ->
        registerPushToken()
        // Clearing the presence prefs drops the issued secret, so only the wrong secret stored
        // next remains.
        presencePrefs().edit().clear().commit()
        PresenceManager.storeCredentials(app, "push-token", "not-the-issued-secret")

        var needsPermission: Boolean? = null
        PresenceManager.sync(app) { needsPermission = it }
        waitUntil { needsPermission != null }
        // The config request is refused, and sync reports false, so no location permission is
        // asked.
        assertEquals(false, needsPermission)
        assertFalse(presencePrefs().getBoolean("config_received", false))
    }
}
