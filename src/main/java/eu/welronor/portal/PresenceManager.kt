/*
 * Keeps this device's presence at one venue in step with a server through form-encoded HTTPS
 * posts, with one SharedPreferences file holding credentials, the fetched venue config, geofence
 * status and the last event. registerPushToken posts the push token, may receive a presence
 * secret, and then calls sync. sync fetches the venue centre and radius, then either removes the
 * geofence or registers it and checks the current position at once. Geofence broadcasts reach
 * handleGeofenceTransition, where ENTER is posted directly but EXIT only after a fresh location
 * reading puts the device clearly outside. Both paths skip an event the server already accepted,
 * network work runs on plain threads, and caller callbacks are posted to the main looper.
 */
package eu.welronor.portal

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

object PresenceManager {
    /**
     * Name of the private preferences file used by every method here; the push token and
     * registration results live in a separate file, atlas_push.
     */
    private const val PREFS = "atlas_presence"
    private const val CONFIG_URL = "https://portal.example/app/api/presence/config.php"
    private const val EVENT_URL = "https://portal.example/app/api/presence/event.php"
    private const val REGISTER_URL = "https://portal.example/app/api/push/register.php"
    private const val GEOFENCE_ID = "atlas_club_venue"
    /**
     * Smallest fence radius in metres; sync raises a smaller server radius to this, and EXIT
     * handling floors the stored radius to it too.
     */
    private const val MIN_GEOFENCE_RADIUS = 150f
    /**
     * Extra metres beyond the radius a new reading must show before EXIT is posted, e.g. with a
     * 200 m radius EXIT needs a distance of at least 250 m.
     */
    private const val EXIT_CONFIRM_MARGIN = 50f
    /**
     * How long getCurrentLocationDistance waits for a position before reporting null.
     */
    private const val LOCATION_TIMEOUT_MS = 8_000L
    /**
     * Result of post: an HTTP status, or -1 with the exception message when the request failed
     * before a status was read.
     */
    private data class WebResponse(val code: Int, val body: String)

    private fun Context.prefs() = getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Writes only the token and leaves any stored secret in place, so hasCredentials stays true if
     * a secret was saved earlier.
     */
    fun storeToken(context: Context, token: String) {
        context.prefs()
            .edit { putString("token", token) }
    }

    /**
     * Both values must be non-blank; the same test gates sync and sendEventInternal.
     */
    fun hasCredentials(context: Context): Boolean {
        val prefs = context.prefs()
        val token = prefs.getString("token", "").orEmpty()
        val secret = prefs.getString("secret", "").orEmpty()
        return token.isNotBlank() && secret.isNotBlank()
    }

    fun storeCredentials(context: Context, token: String, secret: String) {
        context.prefs()
            .edit {
                putString("token", token)
                putString("secret", secret)
            }
    }

    /**
     * Fetches the venue config on a background thread and applies it. The callback gets false on
     * missing credentials, a non-2xx or unparsable answer, a disabled or incomplete config, and
     * after a completed setup; it gets true only when the config is usable but location
     * permissions are missing, after the fence is removed.
     */
    fun sync(context: Context, callback: ((Boolean) -> Unit)? = null) {
        val appContext = context.applicationContext
        val prefs = appContext.prefs()
        val token = prefs.getString("token", "").orEmpty()
        val secret = prefs.getString("secret", "").orEmpty()
        if (token.isBlank() || secret.isBlank()) {
            callbackOnMain(callback, false)
            return
        }

        Thread {
            val response = post(CONFIG_URL, mapOf("token" to token, "secret" to secret))
            // A failed request arrives from post as code -1, so it also ends here and leaves the
            // stored config untouched.
            if (response.code !in 200..299) {
                callbackOnMain(callback, false)
                return@Thread
            }

            try {
                val json = JSONObject(response.body)
                val enabled = json.optBoolean("enabled", false)
                val optedIn = json.optBoolean("opted_in", false)
                val lat = json.optDouble("lat", Double.NaN)
                val lng = json.optDouble("lng", Double.NaN)
                // A missing radius falls back to 150, and any value is clamped to 150..500 m, e.g.
                // 80 becomes 150 and 900 becomes 500.
                val radius = json.optDouble("radius", MIN_GEOFENCE_RADIUS.toDouble())
                    .toFloat()
                    .coerceIn(MIN_GEOFENCE_RADIUS, 500f)

                // Doubles are stored as raw long bits because SharedPreferences has no double
                // type; NaN survives the round trip, which handleGeofenceTransition tests. The
                // config is saved before the checks below, so diagnostics reflect it even when the
                // fence is then removed.
                prefs.edit {
                    putBoolean("config_received", true)
                    putBoolean("enabled", enabled)
                    putBoolean("opted_in", optedIn)
                    putLong("lat_bits", lat.toRawBits())
                    putLong("lng_bits", lng.toRawBits())
                    putFloat("radius", radius)
                }

                // Any of these removes the fence, so a server-side disable or opt-out stops
                // tracking on the next sync.
                if (!enabled || !optedIn || lat.isNaN() || lng.isNaN()) {
                    removeGeofence(appContext)
                    callbackOnMain(callback, false)
                    return@Thread
                }

                if (!hasRequiredLocationPermissions(appContext)) {
                    removeGeofence(appContext)
                    callbackOnMain(callback, true)
                    return@Thread
                }

                // Besides the fence's initial trigger, the current position is checked straight
                // away, and ENTER is sent when inside unless the server already has it. Nothing is
                // sent when outside.
                addGeofence(appContext, lat, lng, radius)
                // Runs asynchronously; the false callback below does not wait for the position
                // check.
                reconcileCurrentPresence(appContext, lat, lng, radius)
                callbackOnMain(callback, false)
            } catch (_: Exception) {
                // A body that is not JSON fails in the JSONObject constructor, before the edit, so
                // prefs keep their previous config.
                callbackOnMain(callback, false)
            }
        }.start()
    }

    /**
     * Registers the stored push token with the portal. A 2xx answer with a presence_secret gives
     * the presence credentials; any other answer keeps just the token. Then syncs.
     */
    fun registerPushToken(context: Context, callback: ((Boolean) -> Unit)? = null) {
        val appContext = context.applicationContext
        // The HTTP code and raw body are kept here whatever the outcome, for diagnosticSnapshot to
        // show.
        val pushPrefs = appContext.getSharedPreferences("atlas_push", Context.MODE_PRIVATE)
        val token = pushPrefs.getString("latest_fcm_token", "").orEmpty()

        Thread {
            val response = post(REGISTER_URL, mapOf("token" to token))
            pushPrefs.edit {
                putInt("last_register_http", response.code)
                putString("last_register_response", response.body)
            }
            val secret = if (response.code in 200..299) {
                // runCatching turns a non-JSON body into an empty secret, and optString yields an
                // empty string when the key is absent.
                runCatching { JSONObject(response.body).optString("presence_secret") }.getOrDefault("")
            } else {
                ""
            }
            if (secret.isNotBlank()) {
                storeCredentials(appContext, token, secret)
            } else {
                storeToken(appContext, token)
            }
            // Runs even without a secret; sync then reports false through the main looper.
            sync(appContext, callback)
        }.start()
    }

    /**
     * Dispatches a transition by name, and every branch, including unknown events and skipped
     * EXITs, invokes the callback exactly once.
     */
    fun handleGeofenceTransition(context: Context, event: String, callback: (() -> Unit)? = null) {
        val appContext = context.applicationContext
        when (event) {
            "ENTER" -> sendPresenceStateIfChanged(appContext, "ENTER") { _, _ ->
                callback?.invoke()
            }
            "EXIT" -> {
                val prefs = appContext.prefs()
                val lat = Double.fromBits(prefs.getLong("lat_bits", Double.NaN.toRawBits()))
                val lng = Double.fromBits(prefs.getLong("lng_bits", Double.NaN.toRawBits()))
                // Reads the config saved by sync; if no radius was stored, the default 150 is
                // used.
                val radius = prefs.getFloat("radius", MIN_GEOFENCE_RADIUS).coerceAtLeast(MIN_GEOFENCE_RADIUS)
                // With no stored centre there is nothing to measure against, so the EXIT is
                // dropped.
                if (lat.isNaN() || lng.isNaN()) {
                    callback?.invoke()
                } else {
                    confirmOutsideAndSendExit(appContext, lat, lng, radius, callback)
                }
            }
            else -> callback?.invoke()
        }
    }

    /**
     * Posts the event only when it differs from the last state the server accepted, so the fence's
     * initial ENTER and sync's own check don't both send ENTER.
     */
    private fun sendPresenceStateIfChanged(
        context: Context,
        event: String,
        callback: ((Int, String) -> Unit)? = null
    ) {
        // Compared with the last event the server accepted with a 2xx; an empty stored state never
        // matches, so the first event is always posted. Code 0 with "unchanged" tells the caller
        // nothing was sent.
        if (context.prefs().getString("server_presence_state", "") == event) {
            callbackOnMain(callback, 0, "unchanged")
            return
        }
        sendEventInternal(context, event, callback)
    }

    /**
     * Missing credentials are recorded as code -1 without any request, so diagnostics show why
     * nothing was posted.
     */
    private fun sendEventInternal(context: Context, event: String, callback: ((Int, String) -> Unit)?) {
        val prefs = context.prefs()
        val token = prefs.getString("token", "").orEmpty()
        val secret = prefs.getString("secret", "").orEmpty()
        if (token.isBlank() || secret.isBlank()) {
            saveLastPresenceEvent(context, event, -1, "missing_credentials")
            callbackOnMain(callback, -1, "missing_credentials")
            return
        }

        Thread {
            val response = post(
                EVENT_URL,
                mapOf("token" to token, "secret" to secret, "event" to event)
            )
            saveLastPresenceEvent(context, event, response.code, response.body)
            if (response.code in 200..299) {
                // Only a 2xx updates the remembered server state, so a failed ENTER is tried again
                // on the next ENTER or sync check.
                prefs.edit { putString("server_presence_state", event) }
            }
            callbackOnMain(callback, response.code, response.body)
        }.start()
    }

    /**
     * Stores the measured distance for diagnostics and posts ENTER when within the radius. A null
     * distance, from missing permission, failure or timeout, leaves everything unchanged, and
     * being outside sends nothing, so EXIT comes only from the fence.
     */
    private fun reconcileCurrentPresence(context: Context, lat: Double, lng: Double, radius: Float) {
        getCurrentLocationDistance(context, lat, lng) { distance ->
            if (distance == null) return@getCurrentLocationDistance
            context.prefs().edit {
                putFloat("last_distance_m", distance)
                putLong("last_distance_at", System.currentTimeMillis())
            }
            if (distance <= radius) {
                sendPresenceStateIfChanged(context, "ENTER")
            }
        }
    }

    /**
     * A null distance counts as not confirmed, so EXIT is skipped; with radius 200, a reading at
     * 230 m also skips it. The callback runs in every case.
     */
    private fun confirmOutsideAndSendExit(
        context: Context,
        lat: Double,
        lng: Double,
        radius: Float,
        callback: (() -> Unit)?
    ) {
        // EXIT is only reported once the device is clearly beyond the fence edge.
        getCurrentLocationDistance(context, lat, lng) { distance ->
            if (distance != null && distance >= radius + EXIT_CONFIRM_MARGIN) {
                sendPresenceStateIfChanged(context, "EXIT") { _, _ -> callback?.invoke() }
            } else {
                callback?.invoke()
            }
        }
    }
    /**
     * Requests one high-accuracy position and reports its straight-line distance in metres to the
     * given point, or null on missing permission, null location, failure or timeout, with the
     * callback run once.
     */
    private fun getCurrentLocationDistance(
        context: Context,
        lat: Double,
        lng: Double,
        callback: (Float?) -> Unit
    ) {
        if (!hasRequiredLocationPermissions(context)) {
            callback(null)
            return
        }
        // Whichever comes first, the location result or the timeout, delivers the callback.
        val completed = AtomicBoolean(false)
        // Cancelled by the timeout so an outstanding position request is abandoned.
        val cancellation = CancellationTokenSource()

        val finish = { value: Float? ->
            if (completed.compareAndSet(false, true)) {
                callback(value)
            }
        }

        // The timeout runs on the main looper, and task listeners added without an executor also
        // run on the main thread, so both completions are serialised there.
        Handler(Looper.getMainLooper()).postDelayed({
            if (completed.compareAndSet(false, true)) {
                cancellation.cancel()
                callback(null)
            }
        }, LOCATION_TIMEOUT_MS)

        try {
            val client = LocationServices.getFusedLocationProviderClient(context)
            client.getCurrentLocation(
                Priority.PRIORITY_HIGH_ACCURACY,
                cancellation.token
            )
                .addOnSuccessListener { location ->
                    if (location == null) {
                        finish(null)
                    } else {
                        // distanceBetween writes the distance in metres into result[0]; bearings
                        // are written only when the array is longer.
                        val result = FloatArray(1)
                        Location.distanceBetween(
                            location.latitude,
                            location.longitude,
                            lat,
                            lng,
                            result
                        )
                        finish(result[0])
                    }
                }
                .addOnFailureListener { finish(null) }
        } catch (_: SecurityException) {
            // The timeout is already armed here, and the completed flag keeps the callback to a
            // single call whichever path finishes first.
            finish(null)
        } catch (_: Exception) {
            finish(null)
        }
    }

    /**
     * Builds a multi-line, mostly Greek status report from stored preferences and current
     * permission checks alone, with no network or location work.
     */
    fun diagnosticSnapshot(context: Context): String {
        val prefs = context.prefs()
        val hasFine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Below API level Q, background location is not a separate permission, so it counts as
        // granted.
        val hasBackground = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        val token = prefs.getString("token", "").orEmpty()
        val secret = prefs.getString("secret", "").orEmpty()
        val configReceived = prefs.getBoolean("config_received", false)
        val enabled = prefs.getBoolean("enabled", false)
        val optedIn = prefs.getBoolean("opted_in", false)
        val geofenceRegistered = prefs.getBoolean("geofence_registered", false)
        val geofenceStatus = prefs.getString("geofence_status", "unknown").orEmpty()
        // 0 means sync has stored no radius; the -1 default for distance marks that none was
        // measured and hides that line.
        val radius = prefs.getFloat("radius", 0f)
        val pushPrefs = context.getSharedPreferences("atlas_push", Context.MODE_PRIVATE)
        val pushRegisterCode = pushPrefs.getInt("last_register_http", 0)
        val pushRegisterResponse = pushPrefs.getString("last_register_response", "").orEmpty()
        val lastEvent = prefs.getString("last_event", "—").orEmpty()
        val lastEventCode = prefs.getInt("last_event_http", 0)
        val lastEventResponse = prefs.getString("last_event_response", "").orEmpty()
        val lastEventAt = prefs.getLong("last_event_at", 0L)
        val serverState = prefs.getString("server_presence_state", "—").orEmpty()
        val lastDistance = prefs.getFloat("last_distance_m", -1f)
        return buildString {
            append("Κεντρική λειτουργία: ")
            // Until a config has arrived, both server flags show as unknown rather than OFF.
            append(if (!configReceived) "ΑΓΝΩΣΤΟ" else if (enabled) "ON" else "OFF")
            append("\nΠροσωπική ενεργοποίηση: ")
            append(if (!configReceived) "ΑΓΝΩΣΤΟ" else if (optedIn) "ON" else "OFF")
            append("\nΑκριβής τοποθεσία: ")
            append(if (hasFine) "OK" else "ΟΧΙ")
            append("\nΤοποθεσία παρασκηνίου: ")
            append(if (hasBackground) "OK" else "ΟΧΙ")
            append("\nPresence credentials: ")
            append(if (token.isBlank() || secret.isBlank()) "ΛΕΙΠΟΥΝ" else "OK")
            append("\nPush registration HTTP: ")
            // A code of 0 means no registration was recorded and prints a dash; -1 from a failed
            // request prints as is.
            append(if (pushRegisterCode == 0) "—" else pushRegisterCode)
            append("\n")
            // The raw push response is shown only when registration failed or no secret is stored,
            // cut to 220 characters.
            if (pushRegisterResponse.isNotBlank() && (pushRegisterCode !in 200..299 || secret.isBlank())) {
                append("Push response: ")
                append(pushRegisterResponse.take(220))
                append("\n")
            }
            append("Geofence: ")
            append(if (geofenceRegistered) "REGISTERED" else "NOT REGISTERED")
            append("\nΚατάσταση geofence: ")
            append(geofenceStatus)
            append("\nΑκτίνα: ")
            append(radius.toInt())
            append(" m\n")
            if (lastDistance >= 0f) {
                append("Τελευταία απόσταση: ")
                append(lastDistance.toInt())
                append(" m\n")
            }
            append("Κατάσταση server: ")
            append(serverState)
            append("\nΤελευταίο event: ")
            append(lastEvent)
            append("\nEvent HTTP: ")
            append(if (lastEventCode == 0) "—" else lastEventCode)
            append("\n")
            if (lastEventAt > 0L) {
                append("Event timestamp: ")
                // Raw epoch milliseconds from System.currentTimeMillis, not formatted.
                append(lastEventAt)
                append("\n")
            }
            if (lastEventResponse.isNotBlank()) {
                append("Event response: ")
                append(lastEventResponse.take(220))
            }
        }
    }

    /**
     * Removes the single fence by its id; the result is written to prefs when the task completes,
     * and a synchronous throw records remove_failed.
     */
    @SuppressLint("MissingPermission")
    fun removeGeofence(context: Context) {
        try {
            LocationServices.getGeofencingClient(context.applicationContext)
                .removeGeofences(listOf(GEOFENCE_ID))
                .addOnCompleteListener {
                    saveGeofenceState(context, false, "removed")
                }
        } catch (_: Exception) {
            saveGeofenceState(context, false, "remove_failed")
        }
    }

    /**
     * Registers one never-expiring circular fence for ENTER and EXIT. Reusing GEOFENCE_ID replaces
     * any fence added earlier, so repeated syncs do not stack fences. The annotation only silences
     * lint; the runtime check below guards the call.
     */
    @SuppressLint("MissingPermission")
    private fun addGeofence(context: Context, lat: Double, lng: Double, radius: Float) {
        if (!hasRequiredLocationPermissions(context)) {
            saveGeofenceState(context, false, "missing_location_permission")
            return
        }

        val geofence = Geofence.Builder()
            .setRequestId(GEOFENCE_ID)
            .setCircularRegion(lat, lng, radius)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
            .build()

        // INITIAL_TRIGGER_ENTER fires ENTER right away when the device is already inside the new
        // fence.
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofence(geofence)
            .build()

        try {
            LocationServices.getGeofencingClient(context.applicationContext)
                .addGeofences(request, geofencePendingIntent(context))
                .addOnSuccessListener { saveGeofenceState(context, true, "registered") }
                .addOnFailureListener { error ->
                    saveGeofenceState(context, false, error.message ?: error.javaClass.simpleName)
                }
        } catch (error: SecurityException) {
            saveGeofenceState(context, false, error.message ?: "security_exception")
        } catch (error: Exception) {
            saveGeofenceState(context, false, error.message ?: error.javaClass.simpleName)
        }
    }

    /**
     * Overwrites the single last-event record each time, including local failures with code -1.
     */
    private fun saveLastPresenceEvent(context: Context, event: String, httpCode: Int, response: String) {
        context.prefs().edit {
            putString("last_event", event)
            putInt("last_event_http", httpCode)
            putString("last_event_response", response)
            putLong("last_event_at", System.currentTimeMillis())
        }
    }

    /**
     * Overwritten on every add or remove; the timestamp is stored but not shown by
     * diagnosticSnapshot.
     */
    private fun saveGeofenceState(context: Context, registered: Boolean, detail: String) {
        context.prefs().edit {
            putBoolean("geofence_registered", registered)
            putString("geofence_status", detail)
            putLong("geofence_status_at", System.currentTimeMillis())
        }
    }

    private fun geofencePendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, PresenceGeofenceReceiver::class.java)
        // Geofencing fills in the transition details on delivery, which on newer Android releases
        // needs FLAG_MUTABLE; FLAG_UPDATE_CURRENT keeps one PendingIntent for this receiver and
        // request code across calls.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        return PendingIntent.getBroadcast(context, 1200, intent, flags)
    }

    /**
     * Requires fine location and, from API level Q, background location; sync, addGeofence and
     * getCurrentLocationDistance all gate on this.
     */
    private fun hasRequiredLocationPermissions(context: Context): Boolean {
        val hasFine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasBackground = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        return hasFine && hasBackground
    }

    /**
     * Sends fields as a form-encoded POST and does not let exceptions escape: any exception
     * becomes code -1 with its message, and non-2xx bodies are read from the error stream.
     */
    private fun post(endpoint: String, fields: Map<String, String>): WebResponse {
        var active: HttpURLConnection? = null
        return try {
            // Keys and values are encoded as UTF-8 form data, e.g. a token "a b&c" becomes
            // token=a+b%26c.
            val body = fields.entries.joinToString("&") { (key, value) ->
                "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
            }

            val connection = URL(endpoint).openConnection() as HttpURLConnection
            connection.connectTimeout = 7000
            connection.readTimeout = 7000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.useCaches = false
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "ATLASPORTAL/1.3.3")
            // Assigned only after setup so finally can disconnect even if writing or reading
            // throws.
            active = connection

            connection.outputStream.use { stream ->
                stream.write(body.toByteArray(Charsets.UTF_8))
            }

            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, in which case the body is empty.
            val response = stream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                reader.readText()
            }.orEmpty()
            WebResponse(code, response)
        } catch (error: Exception) {
            WebResponse(-1, error.message ?: error.javaClass.simpleName)
        } finally {
            active?.disconnect()
        }
    }

    /**
     * Posts to the main looper even from the main thread, so the callback runs after the current
     * call returns; a null callback is skipped.
     */
    private fun callbackOnMain(callback: ((Boolean) -> Unit)?, value: Boolean) {
        callback ?: return
        Handler(Looper.getMainLooper()).post { callback(value) }
    }

    private fun callbackOnMain(callback: ((Int, String) -> Unit)?, code: Int, response: String) {
        callback ?: return
        Handler(Looper.getMainLooper()).post { callback(code, response) }
    }
}
