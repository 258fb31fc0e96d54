/*
 * Hosts the portal's web pages in a WebView with pull-to-refresh, a progress indicator and an
 * offline view, and opens the home page or the URL carried by a push intent. On start it asks for
 * notification permission on Android 13 and later. It then syncs presence through PresenceManager
 * when credentials are stored, or registers the stored push token otherwise. Sync results come
 * back to onPresenceSynced, which may queue a location permission. askPermission and
 * askNextPermission keep at most one system request in flight, and onRequestPermissionsResult
 * clears it, syncs again after a granted location answer and starts the next queued one.
 */
package eu.welronor.portal

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progress: View
    private lateinit var offlineView: View

    // Android shows one permission request at a time; the others wait here.
    private val pendingPermissions = ArrayDeque<String>()
    /**
     * The permission whose request is in flight, or null; while it is set, askNextPermission
     * starts nothing, so a second request never replaces the first.
     */
    private var askingPermission: String? = null
    /**
     * Set when a location answer is not a grant; from then on onPresenceSynced asks for no
     * location permission for the life of this activity instance.
     */
    private var locationRefused = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progress = findViewById(R.id.progress)
        offlineView = findViewById(R.id.offlineView)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Page scripts see AtlasApp under the same name; only its @JavascriptInterface method can
        // be called from JavaScript.
        webView.addJavascriptInterface(AtlasApp(), "AtlasApp")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progress.visibility = View.GONE
                // A pull starts the spinner and reload alone leaves it running, so it is stopped
                // once the page finishes.
                swipeRefresh.isRefreshing = false
            }

            // WebView calls this form for the main page only.
            @Suppress("OVERRIDE_DEPRECATION")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                // Hides the whole refreshable page area, not just the WebView; the retry button is
                // the way back.
                swipeRefresh.visibility = View.GONE
                offlineView.visibility = View.VISIBLE
            }
        }
        swipeRefresh.setOnRefreshListener { webView.reload() }
        findViewById<View>(R.id.retryButton).setOnClickListener {
            offlineView.visibility = View.GONE
            swipeRefresh.visibility = View.VISIBLE
            webView.reload()
        }

        // The page starts loading before any permission or presence work begins.
        openPage(intent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            askPermission(Manifest.permission.POST_NOTIFICATIONS)
        }

        // A missing token becomes an empty string, so a first start with neither credentials nor
        // token does no sync and no registration.
        val pushToken = getSharedPreferences("atlas_push", MODE_PRIVATE)
            .getString("latest_fcm_token", "")
            .orEmpty()
        // Stored credentials take priority: sync runs directly and the token is not registered
        // again here.
        if (PresenceManager.hasCredentials(this)) {
            PresenceManager.sync(this, ::onPresenceSynced)
        } else if (pushToken.isNotBlank()) {
            PresenceManager.registerPushToken(this, ::onPresenceSynced)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current; only OPEN_PUSH intents load a page, so any other new
        // intent leaves the current page as it is.
        setIntent(intent)
        if (intent.action == OPEN_PUSH) openPage(intent)
    }

    // A push opens its target_url, else its news_url; anything else opens the home page.
    private fun openPage(intent: Intent?) {
        // With target_url A and news_url B this gives A; with only news_url B it gives B; with
        // neither, or for a non-push intent, null, so HOME_URL is loaded.
        val pushUrl = if (intent?.action == OPEN_PUSH) {
            intent.getStringExtra("target_url") ?: intent.getStringExtra("news_url")
        } else {
            null
        }
        webView.loadUrl(pushUrl ?: HOME_URL)
    }

    // sync passes true only when the venue config is valid and location permission is missing.
    private fun onPresenceSynced(needsLocationPermission: Boolean) {
        // After a refusal in this activity, later syncs prompt for location no more.
        if (!needsLocationPermission || locationRefused) return
        val hasFine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Background location is asked on its own, once fine location is granted.
        askPermission(
            if (hasFine) Manifest.permission.ACCESS_BACKGROUND_LOCATION else Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    private fun askPermission(permission: String) {
        // A permission already being asked or already queued is not added again, so two syncs that
        // each want fine location give one request.
        if (permission != askingPermission && permission !in pendingPermissions) {
            pendingPermissions.addLast(permission)
        }
        askNextPermission()
    }

    private fun askNextPermission() {
        if (askingPermission != null) return
        val permission = pendingPermissions.removeFirstOrNull() ?: return
        askingPermission = permission
        // Android 12 and later ignore a request for fine location without coarse.
        val permissions = if (permission == Manifest.permission.ACCESS_FINE_LOCATION) {
            arrayOf(permission, Manifest.permission.ACCESS_COARSE_LOCATION)
        } else {
            arrayOf(permission)
        }
        // Every request shares one request code; the answer is matched to askingPermission, not to
        // the code or the result arrays.
        requestPermissions(permissions, PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val permission = askingPermission
        askingPermission = null
        // The notification answer, granted or not, only moves the queue on; it never triggers sync
        // or sets locationRefused.
        if (permission != Manifest.permission.POST_NOTIFICATIONS) {
            // Only the first result counts: for fine location that is the fine entry, since
            // askNextPermission puts it first. An empty result array counts as refused.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                // After a grant, sync runs again, and its callback may queue background location
                // next.
                PresenceManager.sync(this, ::onPresenceSynced)
            } else {
                locationRefused = true
            }
        }
        // Runs after askingPermission is cleared, so the next queued permission, if any, is
        // requested now.
        askNextPermission()
    }

    /** The portal's pages call window.AtlasApp.showPresenceDiagnostics(). */
    inner class AtlasApp {
        @JavascriptInterface
        fun showPresenceDiagnostics() {
            // Bridge calls arrive off the main thread, so the dialog is built and shown on the UI
            // thread.
            runOnUiThread {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Διαγνωστικά παρουσίας")
                    .setMessage(PresenceManager.diagnosticSnapshot(this@MainActivity))
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }

    companion object {
        const val HOME_URL = "https://portal.example/app/"
        const val OPEN_PUSH = "eu.welronor.portal.OPEN_PUSH"
        private const val PERMISSION_REQUEST = 1300
    }
}
