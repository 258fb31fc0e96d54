// Stand-in for Google Play services location (com.google.android.gms.location), not the library:
// its real client talks only to the Play services app of a device. This one hands on to Android's
// own LocationManager, and holds only the members that the app calls. Tasks come from the real
// play-services-tasks.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    @JvmStatic
    fun getGeofencingClient(context: Context) = GeofencingClient(context)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
    /** One fix from the GPS provider; cancelling the token cancels the request. */
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> {
        val result = TaskCompletionSource<Location?>()
        val signal = CancellationSignal()
        cancellationToken?.onCanceledRequested { signal.cancel() }
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).getCurrentLocation(
            LocationManager.GPS_PROVIDER,
            signal,
            context.mainExecutor
        ) { location -> result.trySetResult(location) }
        return result.task
    }
}

class Geofence private constructor(
    val requestId: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
    val expirationDuration: Long
) {
    class Builder {
        private var requestId = ""
        private var latitude = 0.0
        private var longitude = 0.0
        private var radius = 0f
        private var expirationDuration = NEVER_EXPIRE

        fun setRequestId(requestId: String) = apply { this.requestId = requestId }

        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) = apply {
            this.latitude = latitude
            this.longitude = longitude
            this.radius = radius
        }

        fun setExpirationDuration(durationMillis: Long) = apply { expirationDuration = durationMillis }

        /** A proximity alert always reports both entering and leaving. */
        fun setTransitionTypes(transitionTypes: Int) = this

        fun build() = Geofence(requestId, latitude, longitude, radius, expirationDuration)
    }

    companion object {
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val GEOFENCE_TRANSITION_EXIT = 2
        const val NEVER_EXPIRE = -1L
    }
}

class GeofencingRequest private constructor(val geofences: List<Geofence>) {
    class Builder {
        private val geofences = mutableListOf<Geofence>()

        /** A proximity alert fires on entering already when the device is inside as it is added. */
        fun setInitialTrigger(initialTrigger: Int) = this

        fun addGeofence(geofence: Geofence) = apply { geofences += geofence }

        fun build() = GeofencingRequest(geofences.toList())
    }

    companion object {
        const val INITIAL_TRIGGER_ENTER = 1
    }
}

class GeofencingClient internal constructor(private val context: Context) {
    private val locationManager get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @SuppressLint("MissingPermission")
    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void?> {
        for (geofence in request.geofences) {
            locationManager.addProximityAlert(
                geofence.latitude,
                geofence.longitude,
                geofence.radius,
                geofence.expirationDuration,
                pendingIntent
            )
            alerts[geofence.requestId] = pendingIntent
        }
        return Tasks.forResult(null)
    }

    fun removeGeofences(requestIds: List<String>): Task<Void?> {
        for (requestId in requestIds) {
            alerts.remove(requestId)?.let { locationManager.removeProximityAlert(it) }
        }
        return Tasks.forResult(null)
    }

    private companion object {
        /** The PendingIntent of each added geofence, by request id, so that it can be removed. */
        val alerts = ConcurrentHashMap<String, PendingIntent>()
    }
}

class GeofencingEvent private constructor(val geofenceTransition: Int) {
    companion object {
        /** Reads a proximity alert's intent; null when the intent is not one. */
        @JvmStatic
        fun fromIntent(intent: Intent): GeofencingEvent? {
            if (!intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) return null
            val entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)
            return GeofencingEvent(
                if (entering) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT
            )
        }
    }
}
