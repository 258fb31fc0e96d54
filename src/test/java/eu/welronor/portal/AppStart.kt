package eu.welronor.portal

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README), not a test: launches MainActivity as Android does, with the portal
 * stand-in running and a first push token handed in as Firebase does, and writes the window to
 * target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() = PortalStandIn().use {
        Robolectric.setupService(AtlasFirebaseMessagingService::class.java).onNewToken("device-token")
        waitUntil { presencePrefs().getBoolean("config_received", false) }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        waitUntil { activity.window.decorView.width > 0 }

        val window = activity.window.decorView
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        File("target/app-start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(PresenceManager.diagnosticSnapshot(activity))
    }
}
