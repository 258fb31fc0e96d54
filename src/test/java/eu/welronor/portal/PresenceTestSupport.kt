package eu.welronor.portal

import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

fun presencePrefs() = app.getSharedPreferences("atlas_presence", Context.MODE_PRIVATE)

fun pushPrefs() = app.getSharedPreferences("atlas_push", Context.MODE_PRIVATE)

/** Runs the main looper until [condition] holds: the app's requests run on threads of their own. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

fun grantLocation() = shadowOf(app).grantPermissions(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_BACKGROUND_LOCATION
)

/** Puts the device this many metres north of the venue. */
fun placeDevice(metresNorth: Double) {
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = PortalStandIn.VENUE_LAT + metresNorth / 111_195.0
        longitude = PortalStandIn.VENUE_LNG
        accuracy = 5f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
}

/** Registers a push token with the portal as a new token does, and waits for the sync after it. */
fun registerPushToken(token: String = "push-token") {
    pushPrefs().edit().putString("latest_fcm_token", token).commit()
    var synced = false
    PresenceManager.registerPushToken(app) { synced = true }
    waitUntil { synced }
}

/** With location permission and the device this far from the venue, registers and waits for ENTER. */
fun enterVenue(portal: PortalStandIn, metresNorth: Double) {
    grantLocation()
    placeDevice(metresNorth)
    registerPushToken()
    waitUntil { portal.states["push-token"] == "ENTER" }
}

/** Hands [intent] to [receiver] as Android does; the result tells whether the receiver has finished. */
fun deliver(receiver: BroadcastReceiver, intent: Intent): () -> Boolean {
    val result = BroadcastReceiver.PendingResult(
        0, null, null, BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, false, false, null, 0, 0
    )
    receiver.setPendingResult(result)
    receiver.onReceive(app, intent)
    return { shadowOf(result).future.isDone }
}
