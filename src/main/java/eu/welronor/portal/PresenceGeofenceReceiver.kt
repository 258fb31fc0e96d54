/*
 * Turns a geofence broadcast into an ENTER or EXIT event for PresenceManager and keeps the
 * broadcast open until PresenceManager calls back.
 */
package eu.welronor.portal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

class PresenceGeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A null event or any other transition type returns before goAsync, so nothing is left
        // pending.
        val event = when (GeofencingEvent.fromIntent(intent)?.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "ENTER"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "EXIT"
            else -> return
        }

        // goAsync keeps the broadcast alive while the transition is confirmed and sent.
        val pendingResult = goAsync()
        // finish is called only from this callback.
        PresenceManager.handleGeofenceTransition(context, event) {
            pendingResult.finish()
        }
    }
}
