/*
 * Tests MainActivity under Robolectric: the home page load and progress handling, the offline view
 * and retry, how push intents choose the URL, the one-at-a-time permission queue against
 * PortalStandIn, and the AtlasApp diagnostics bridge. launch builds the activity from the package
 * launch intent by default. web gives the WebView's shadow for loaded URLs and reload counts.
 * answer delivers a permission result through the activity result path, so
 * onRequestPermissionsResult runs as it would on a device.
 */
package eu.welronor.portal

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun MainActivity.web() = shadowOf(findViewById<WebView>(R.id.webView))

    @Test
    fun startLoadsHomeAndAFinishedPageStopsProgressAndRefresh() {
        val activity = launch().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val swipeRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        assertEquals(MainActivity.HOME_URL, activity.web().lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)

        // Calls the client's callbacks directly to drive the progress view.
        activity.web().webViewClient.onPageStarted(webView, MainActivity.HOME_URL, null)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress).visibility)
        // Set by hand so that onPageFinished has a refresh to stop.
        swipeRefresh.isRefreshing = true
        activity.web().webViewClient.onPageFinished(webView, MainActivity.HOME_URL)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress).visibility)
        assertFalse(swipeRefresh.isRefreshing)
    }

    @Suppress("DEPRECATION")
    @Test
    fun aMainPageErrorShowsOfflineViewAndRetryReloads() {
        val activity = launch().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        // Drives the deprecated four-argument form, the one MainActivity overrides.
        activity.web().webViewClient.onReceivedError(webView, -2, "offline", MainActivity.HOME_URL)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.offlineView).visibility)

        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.offlineView).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.swipeRefresh).visibility)
        // The launch load is not a reload, so exactly one reload comes from the retry click.
        assertEquals(1, activity.web().reloadInvocations)
    }

    @Test
    fun aPushOpensItsTargetUrlElseItsNewsUrl() {
        val push = Intent(MainActivity.OPEN_PUSH)
            .putExtra("target_url", "https://portal.example/app/competitions/7")
            .putExtra("news_url", "https://portal.example/app/news/3")
        // Both extras are present, and target_url wins.
        val controller = launch(push)
        assertEquals("https://portal.example/app/competitions/7", controller.get().web().lastLoadedUrl)

        // newIntent goes through onNewIntent; with no target_url, the news_url is loaded.
        controller.newIntent(Intent(MainActivity.OPEN_PUSH).putExtra("news_url", "https://portal.example/app/news/4"))
        assertEquals("https://portal.example/app/news/4", controller.get().web().lastLoadedUrl)
    }

    @Test
    fun missingLocationPermissionIsAskedOneRequestAtATime() = PortalStandIn().use {
        // Registering first leaves credentials stored, so launch runs sync, which reports that
        // location permission is missing.
        registerPushToken()
        val activity = launch().get()
        val shadow = shadowOf(activity)
        // Waits for the config fetch, so the location request is queued behind the notification
        // one.
        waitUntil { presencePrefs().getBoolean("config_received", false) }

        // The notification request comes first; location waits for its answer.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadow.lastRequestedPermission.requestedPermissions)
        // Denying notifications does not set locationRefused, so the queued fine location request
        // goes out next.
        answer(activity, PackageManager.PERMISSION_DENIED)
        // Only the first entry is checked, since coarse location is requested along with fine.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadow.lastRequestedPermission.requestedPermissions[0])

        // Once fine location is granted, sync runs again and background location is asked on its own.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        answer(activity, PackageManager.PERMISSION_GRANTED)
        // The background request follows an asynchronous sync, so the test waits for the requested
        // permission to change.
        waitUntil { shadow.lastRequestedPermission.requestedPermissions[0] != Manifest.permission.ACCESS_FINE_LOCATION }
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), shadow.lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun atlasAppShowsPresenceDiagnostics() {
        val activity = launch().get()
        // The bridge object is fetched from the shadow WebView under the name MainActivity
        // registered.
        val atlasApp = activity.web().getJavascriptInterface("AtlasApp") as MainActivity.AtlasApp
        atlasApp.showPresenceDiagnostics()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // Compared with a fresh snapshot, so this assumes the snapshot has not changed since the
        // dialog was built.
        assertEquals(PresenceManager.diagnosticSnapshot(activity), shadowOf(dialog).message.toString())
    }

    /** Answers the pending permission request the way Android does, through the activity's result. */
    private fun answer(activity: MainActivity, result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        val data = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
        // Dispatches through the activity result path under the permission-request key instead of
        // calling onRequestPermissionsResult directly.
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data
        )
    }
}
