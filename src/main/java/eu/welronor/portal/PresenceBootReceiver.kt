/*
 * After boot completes, goAsync keeps the receiver alive until PresenceManager.sync runs its
 * callback, which finishes the broadcast.
 */
package eu.welronor.portal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PresenceBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return

        val pendingResult = goAsync()
        PresenceManager.sync(context) {
            pendingResult.finish()
        }
    }
}
