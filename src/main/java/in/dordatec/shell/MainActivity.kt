/*
 * Hosts one WebView that shows a configured school portal and limits navigation, downloads and a
 * JavaScript bridge to URLs the config treats as trusted. Page requests for file upload, camera
 * capture, geolocation and notifications go through Android permission and activity-result
 * launchers. Results return to the page through WebView callbacks or by evaluating
 * window.DordaTecLocation and window.DordaTecPermission. Nullable fields carry a pending callback
 * from a request to its launcher result, and a new file chooser request first answers the older
 * one with null. The config must load in onCreate; if loading throws, the activity finishes before
 * any view is set up.
 */
package `in`.dordatec.shell

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

class MainActivity : AppCompatActivity() {
    private lateinit var config: SchoolConfig
    private lateinit var webView: WebView
    /**
     * Kept from onShowFileChooser until the fileChooser result and then cleared; WebView expects
     * exactly one onReceiveValue per chooser request.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Origin and callback of a WebView geolocation prompt, held while the permission dialog is
     * open and cleared in the locationPermission result.
     */
    private var geoOrigin: String? = null
    private var geoCallback: GeolocationPermissions.Callback? = null
    /**
     * Content URI the camera app writes to; it becomes the upload when the chooser returns OK
     * without data.
     */
    private var cameraUri: Uri? = null
    private var captureRequested = false
    /**
     * Set when readLocation had to ask for permission, so the result handler knows to read a
     * location or send null to the page.
     */
    private var pendingBridgeLocation = false

    /**
     * Used only by the bridge's requestPermission("location"); it reports the new state but
     * neither reads a location nor answers a WebView prompt.
     */
    private val askLocation = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        reportPermission("location")
    }
    /**
     * Serves both the WebView prompt and the bridge. A grant of either fine or coarse counts, so a
     * user who allows only approximate location still gets a reading when pendingBridgeLocation is
     * set.
     */
    private val locationPermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        val granted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        geoCallback?.invoke(geoOrigin, granted, false)
        if (granted && pendingBridgeLocation) readLocation() else if (pendingBridgeLocation) deliverLocation(null)
        pendingBridgeLocation = false
        geoCallback = null
        reportPermission("location")
    }
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        reportPermission("notifications")
    }
    /**
     * A denial still opens the chooser, just without the camera entry.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        launchChooser(granted)
    }
    /**
     * When a camera app returns no data, parseResult yields null or empty, so the capture URI is
     * used but only on RESULT_OK; a cancel sends null. Both fields are cleared so the next chooser
     * starts fresh.
     */
    private val fileChooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val parsed = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        val values = if (parsed == null || parsed.isEmpty()) cameraUri?.takeIf { result.resultCode == Activity.RESULT_OK }?.let { arrayOf(it) } else parsed
        fileCallback?.onReceiveValue(values)
        fileCallback = null
        cameraUri = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before setContentView means webView is never initialised on this path.
        config = try { SchoolConfig.load(this) } catch (e: Exception) { finish(); return }
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.web)
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are refused for this WebView, while first-party cookies are kept.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = true
            allowFileAccess = false
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setGeolocationEnabled(config.locationEnabled)
            userAgentString = "$userAgentString DordaTecSchoolApp"
        }
        webView.webViewClient = client()
        webView.webChromeClient = chrome()
        // Downloads from untrusted URLs are ignored without notice. DownloadManager makes its own
        // request, so the WebView's user agent and cookies are copied in to keep the portal
        // session. The file name is guessed from Content-Disposition, the URL and the MIME type.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            if (!config.trusted(url)) return@setDownloadListener
            try {
                val request = DownloadManager.Request(Uri.parse(url)).apply {
                    addRequestHeader("User-Agent", userAgent)
                    setMimeType(mimeType)
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType))
                    CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotBlank() }?.let {
                        addRequestHeader("Cookie", it)
                    }
                }
                (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            } catch (e: Exception) {
                // Any exception while building or enqueueing the request only shows this toast.
                Toast.makeText(this, "The file could not be downloaded.", Toast.LENGTH_SHORT).show()
            }
        }
        // Every loaded page sees this object; requestLocation, requestPermission and openSettings
        // check the current URL themselves.
        webView.addJavascriptInterface(Bridge(), "DordaTec")
        // The "path" extra is filtered by safePath, and an empty result falls back to startUrl.
        webView.loadUrl(openUrl(safePath(intent.getStringExtra("path"))))
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the WebView history before closing the activity.
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })
        if (config.fcmEnabled && BuildConfig.FCM_ENABLED) {
            // Push support is optional and only started when its class is present
            try {
                // invoke is called with a null receiver, so start has to be static; a missing
                // class or method lands in the empty catch.
                Class.forName("in.dordatec.shell.SchoolPush")
                    .getMethod("start", Context::class.java, WebView::class.java)
                    .invoke(null, this, webView)
            } catch (e: Throwable) {}
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see this intent rather than the launching one.
        setIntent(intent)
        // Unlike onCreate, an empty or rejected path keeps the current page instead of loading
        // startUrl.
        safePath(intent.getStringExtra("path")).takeIf { it.isNotEmpty() }?.let { webView.loadUrl(openUrl(it)) }
    }

    /**
     * For example "/fees" becomes erpUrl + "/fees" by plain concatenation.
     */
    private fun openUrl(path: String): String = if (path.isEmpty()) config.startUrl else config.erpUrl + path

    /**
     * Accepts only one leading slash and no "..": "/fees" passes, while "//host/x", "/a/../b" and
     * "fees" all become "", so the path cannot switch host or climb directories.
     */
    private fun safePath(path: String?): String =
        path?.takeIf { it.isNotBlank() && it.startsWith("/") && !it.startsWith("//") && !it.contains("..") } ?: ""

    override fun onPause() {
        // Writes cookies to storage so the session survives if the process is killed while paused.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    private fun client(): WebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // A request without a URL is blocked.
            val target = request.url ?: return true
            if (config.trusted(target.toString())) return false
            // Trusted URLs load in place. Untrusted https links open in an external app, and any
            // other scheme is dropped.
            if (target.scheme.equals("https", true)) startActivity(Intent(Intent.ACTION_VIEW, target))
            return true
        }
        // Every certificate error cancels the load; there is no proceed path.
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError?) = handler?.cancel() ?: Unit
    }

    private fun chrome(): WebChromeClient = object : WebChromeClient() {
        override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
            // The older pending request is answered with null first so WebView is not left waiting
            // on it.
            fileCallback?.onReceiveValue(null)
            fileCallback = callback
            captureRequested = params?.isCaptureEnabled == true
            // Camera permission is requested only when the page asked for capture; the launcher
            // result then opens the chooser.
            if (captureRequested && ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                cameraPermission.launch(Manifest.permission.CAMERA)
            } else {
                launchChooser(captureRequested)
            }
            return true
        }
        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            // Denied without being remembered when location is off in the config, the origin is
            // untrusted or there is no callback.
            if (!config.locationEnabled || !config.trusted(origin) || callback == null) {
                callback?.invoke(origin, false, false)
                return
            }
            if (hasLocation()) callback.invoke(origin, true, false) else {
                geoOrigin = origin
                geoCallback = callback
                // Recorded before launching so permissionState can tell "never asked" from
                // "permanently denied".
                markAsked(Manifest.permission.ACCESS_FINE_LOCATION)
                locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }
        }
    }

    private fun launchChooser(allowCamera: Boolean) {
        val files = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        // The chooser lists any openable file type, and the camera intent is added only when
        // capture was requested and the camera is allowed.
        val chooser = Intent.createChooser(files, "Upload")
        if (allowCamera && captureRequested) {
            // A fixed name in cacheDir, so each capture overwrites the last. The authority must
            // match a FileProvider declared for this package.
            val output = File(cacheDir, "capture.jpg")
            cameraUri = FileProvider.getUriForFile(this, "${packageName}.files", output)
            val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(capture))
        }
        fileChooser.launch(chooser)
    }

    private fun hasLocation(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Without permission it asks and returns, and the pendingBridgeLocation flag makes the result
     * handler call back here.
     */
    private fun readLocation() {
        if (!hasLocation()) {
            pendingBridgeLocation = true
            markAsked(Manifest.permission.ACCESS_FINE_LOCATION)
            locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            return
        }
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is preferred over network; with neither enabled the page gets null.
        val provider = when {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> null
        } ?: run { deliverLocation(null); return }
        try {
            // API 30 and above use getCurrentLocation, older versions use requestSingleUpdate, and
            // both call back on the main thread. A permission revoked after the check raises
            // SecurityException, which also sends null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                manager.getCurrentLocation(provider, null, mainExecutor) { deliverLocation(it) }
            } else {
                manager.requestSingleUpdate(provider, { deliverLocation(it) }, Looper.getMainLooper())
            }
        } catch (e: SecurityException) {
            deliverLocation(null)
        }
    }

    private fun deliverLocation(location: Location?) {
        val latitude = location?.latitude
        val longitude = location?.longitude
        // The window.DordaTecLocation guard avoids a script error on pages without the hook. A fix
        // at 12.5, 77.25 becomes "window.DordaTecLocation(12.5, 77.25)".
        val callback = if (latitude == null || longitude == null) {
            "window.DordaTecLocation && window.DordaTecLocation(null, null)"
        } else "window.DordaTecLocation && window.DordaTecLocation($latitude, $longitude)"
        webView.evaluateJavascript(callback, null)
    }

    private fun notificationsAllowed(): Boolean = NotificationManagerCompat.from(this).areNotificationsEnabled()

    /**
     * Returns "granted", "denied" or "prompt", and unknown names get "prompt". Below API 33
     * notifications have no runtime permission, so disabled means "denied". Otherwise "prompt"
     * holds until the permission was marked asked and no rationale is due. After a first denial
     * the rationale is true, giving "prompt"; after a second the rationale is false, giving
     * "denied".
     */
    private fun permissionState(name: String): String {
        val stored = getSharedPreferences("permissions", MODE_PRIVATE)
        val (granted, permission) = when (name) {
            "notifications" -> notificationsAllowed() to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null
            "location" -> (config.locationEnabled && hasLocation()) to if (config.locationEnabled) Manifest.permission.ACCESS_FINE_LOCATION else null
            else -> return "prompt"
        }
        if (granted) return "granted"
        if (permission == null) return "denied"
        return if (!stored.getBoolean(permission, false) || shouldShowRequestPermissionRationale(permission)) "prompt" else "denied"
    }

    private fun markAsked(permission: String) {
        getSharedPreferences("permissions", MODE_PRIVATE).edit().putBoolean(permission, true).apply()
    }

    private fun reportPermission(name: String) {
        // For example window.DordaTecPermission('location', 'denied').
        webView.evaluateJavascript("window.DordaTecPermission && window.DordaTecPermission('$name', '${permissionState(name)}')", null)
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so calls that touch webView
     * or launch dialogs move to the UI thread.
     */
    private inner class Bridge {
        /**
         * Sends null at once when location is off in the config or the current page is untrusted.
         */
        @JavascriptInterface fun requestLocation() = runOnUiThread {
            if (!config.locationEnabled || !config.trusted(webView.url)) {
                deliverLocation(null)
                return@runOnUiThread
            }
            readLocation()
        }
        @JavascriptInterface fun requestNotifications() = requestPermission("notifications")
        @JavascriptInterface fun permissionState(name: String): String = this@MainActivity.permissionState(name)
        @JavascriptInterface fun requestPermission(name: String) = runOnUiThread {
            if (!config.trusted(webView.url)) return@runOnUiThread
            // Any state other than "prompt" is reported at once, so the page always gets an
            // answer. Below API 33 notifications never reach the launch below, because their state
            // there is only ever granted or denied.
            if (permissionState(name) != "prompt") {
                reportPermission(name)
                return@runOnUiThread
            }
            when (name) {
                "notifications" -> {
                    markAsked(Manifest.permission.POST_NOTIFICATIONS)
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                "location" -> {
                    markAsked(Manifest.permission.ACCESS_FINE_LOCATION)
                    askLocation.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                }
            }
        }
        /**
         * Opens this app's system details screen, the only way back once the state is "denied".
         */
        @JavascriptInterface fun openSettings() = runOnUiThread {
            if (!config.trusted(webView.url)) return@runOnUiThread
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }
    }
}
