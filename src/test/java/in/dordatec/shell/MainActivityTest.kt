/*
 * Drives MainActivity under Robolectric the way a user and the portal page would. Each test opens
 * the activity through the splash's intent, then plays link clicks, downloads, file choosers,
 * geolocation prompts and bridge calls through the shadowed WebView's clients and its "DordaTec"
 * interface. Permission dialogs are answered by hand through answer. Replies to the page arrive as
 * evaluated scripts, which ScriptLog records and scripts() reads and clears between steps. The
 * fields picked and geolocation collect, in call order, what the app passes to chooser and
 * geolocation callbacks, and tests needing another config start the activity through startWith
 * instead of open.
 */
package `in`.dordatec.shell

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.util.Pair
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.RoboCookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.mockito.Mockito.spy
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** Keeps every script that the app evaluates in the page, where ShadowWebView keeps only the last. */
@Implements(WebView::class)
class ScriptLog : ShadowWebView() {
    /**
     * Grows in evaluation order for the life of the shadowed WebView; only the test's scripts()
     * clears it.
     */
    val scripts = mutableListOf<String>()
    /**
     * Records the script before delegating, so the base shadow still keeps the last script and
     * handles the callback as usual.
     */
    @Implementation override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/**
 * Registers ScriptLog as the WebView shadow for this class only, so Shadow.extract on the
 * activity's WebView yields a ScriptLog.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLog::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The portal origin that the tests expect the packaged config's login URL to sit under; loaded
     * URLs and trusted origins are compared against it.
     */
    private val erp = "https://portal.example-school.in"
    private val login = "$erp/login"
    /**
     * The script expected whenever the app reports no location; the && guard makes it do nothing
     * on a page that defines no DordaTecLocation.
     */
    private val nulls = "window.DordaTecLocation && window.DordaTecLocation(null, null)"
    private lateinit var activity: MainActivity
    /**
     * These getters are re-read on each use, so they follow whichever activity open or startWith
     * stored last.
     */
    private val web get() = activity.findViewById<WebView>(R.id.web)
    private val loaded get() = shadowOf(web).lastLoadedUrl
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * One entry per chooser callback; a null entry means the callback got null, from a cancel or a
     * released chooser.
     */
    private val picked = mutableListOf<List<Uri>?>()
    /**
     * The allow flag of each geolocation prompt callback, in order.
     */
    private val geolocation = mutableListOf<Boolean>()

    /** MainActivity from the intent that the splash sends, with the extra "path". */
    private fun open(path: String? = null): ActivityController<MainActivity> {
        // Creates the splash without resuming it; 700 ms of main looper time is the delay
        // SplashActivityTest shows before the splash starts MainActivity.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        ShadowLooper.idleMainLooper(700, MILLISECONDS)
        // With path null the extra is still added, holding null, and the tests expect that to load
        // the login URL like a plain launch.
        val intent = shadowOf(splash).nextStartedActivity.putExtra("path", path)
        // setup runs the full start-up; the activity is also stored so that web, loaded and answer
        // act on it.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activity = it.get() }
    }

    /** The scripts evaluated since the last call. */
    private fun scripts() = Shadow.extract<ScriptLog>(web).scripts.run { toList().also { clear() } }

    /** The page calling the bridge, as the WebView engine does. */
    private fun call(name: String, vararg args: String): Any? {
        // The method is found by name through reflection, as the page reaches it, so no
        // compile-time type for the bridge is needed. first takes the first method with that name
        // and throws if there is none; all arguments pass as strings.
        val bridge = shadowOf(web).getJavascriptInterface("DordaTec")
        return bridge.javaClass.methods.first { it.name == name }.apply { isAccessible = true }.invoke(bridge, *args)
    }

    /** The user answering the last permission dialog. */
    private fun answer(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // Grants come before the result is delivered, so any permission check the activity makes
        // while handling it sees the new grant; a refusal leaves grants as they were.
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED, one per requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (granted) 0 else -1 })
    }

    /**
     * The script expected when the app tells the page a permission's new state, e.g.
     * report("location", "granted").
     */
    private fun report(name: String, state: String) = "window.DordaTecPermission && window.DordaTecPermission('$name', '$state')"
    /**
     * Idles the main looper after the fix so listener callbacks posted there run before the
     * assertions.
     */
    private fun simulate(provider: String, lat: Double, lon: Double) {
        locations.simulateLocation(Location(provider).apply { latitude = lat; longitude = lon })
        ShadowLooper.idleMainLooper()
    }
    /**
     * Calls the chrome client as the engine does when a page asks for geolocation; each allow
     * value passed back is appended to geolocation.
     */
    private fun prompt(origin: String) = shadowOf(web).webChromeClient.onGeolocationPermissionsShowPrompt(origin,
        GeolocationPermissions.Callback { _, allow, _ -> geolocation += allow })
    /**
     * The mocked params stub only isCaptureEnabled; the callback appends a list copy of the URIs,
     * or null.
     */
    private fun choose(capture: Boolean) = shadowOf(web).webChromeClient.onShowFileChooser(web, { picked += it?.toList() },
        mock(FileChooserParams::class.java).also { doReturn(capture).`when`(it).isCaptureEnabled })
    /**
     * Takes the most recent startActivityForResult off the queue and returns code and data to it,
     * as the chooser activity would.
     */
    private fun reply(code: Int, data: Intent?) =
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, code, data)

    /**
     * Back goes back in WebView history while canGoBack is true, and finishes the activity only
     * once there is no history.
     */
    @Test fun portalOpensWithItsSettingsAndBackWalksHistory() {
        open()
        // RoboWebSettings keeps whatever is set on it, so these assertions read back what the
        // activity configured.
        val settings = web.settings as RoboWebSettings
        assertEquals(login, loaded)
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.geolocationEnabled)
        assertTrue(settings.userAgentString.endsWith(" DordaTecSchoolApp"))
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test fun unloadableConfigFinishes() {
        // "{" is not valid JSON, so the activity is expected to finish during setup instead of
        // showing the portal.
        assertTrue(startWith(MainActivity::class.java, "{", Intent()).get().isFinishing)
    }

    /**
     * Only a path with one leading slash and no dot segments is appended to the origin. A path
     * starting with two slashes (which a browser reads as a host), one with "..", and a blank one
     * each fall back to login.
     */
    @Test fun deepPathAtLaunchOpensOnlyRootedPaths() {
        open("/fees?id=3")
        assertEquals("$erp/fees?id=3", loaded)
        for (path in listOf("//evil.com/x", "/a/../b", " ")) {
            open(path)
            assertEquals(login, loaded)
        }
    }

    /**
     * A refused path in a later intent leaves the current page, here the timetable, instead of
     * returning to login.
     */
    @Test fun deepPathInNewIntentLeavesPageAloneWhenRefused() {
        val controller = open()
        controller.newIntent(Intent().putExtra("path", "/timetable"))
        assertEquals("$erp/timetable", loaded)
        controller.newIntent(Intent().putExtra("path", "/a/../b"))
        assertEquals("$erp/timetable", loaded)
    }

    /**
     * Links on the login host over https load in the WebView (false), whatever their case or port,
     * as the 8443 link shows. Other https links return true and start ACTION_VIEW. intent: and
     * plain http links return true but start nothing.
     */
    @Test fun linksStayInAppWhenTrustedOpenElsewhereWhenHttpsAndSslErrorsCancel() {
        open()
        val client = shadowOf(web).webViewClient
        fun go(url: String) = client.shouldOverrideUrlLoading(web, mock(WebResourceRequest::class.java).also {
            doReturn(Uri.parse(url)).`when`(it).url
        })
        assertFalse(go("https://PORTAL.example-school.in:8443/fees"))
        assertTrue(go("https://maps.example.com/x"))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "https://maps.example.com/x"), listOf(view.action, view.dataString))
        assertTrue(go("intent://x#Intent;end"))
        assertTrue(go("http://portal.example-school.in/"))
        // nextStartedActivity pops the queue, so null here means nothing started after the
        // ACTION_VIEW read above.
        assertNull(shadowOf(activity).nextStartedActivity)
        // An SSL error is cancelled rather than proceeded; a null error object is enough to reach
        // that path.
        val handler = mock(SslErrorHandler::class.java)
        client.onReceivedSslError(web, handler, null)
        verify(handler).cancel()
    }

    /**
     * An untrusted download is dropped with no request. A trusted one becomes a DownloadManager
     * request carrying the page's user agent, the cookie stored for that URL, and the
     * Content-Disposition file name. The last URL, with its scheme upper-cased, ends in the
     * failure toast.
     */
    @Test fun trustedDownloadGoesToDownloadManagerWithSessionCookie() {
        open()
        val url = "$erp/files/report.pdf"
        // The cookie is set on the download's own URL, so looking it up for that URL gives
        // "sid=42".
        CookieManager.getInstance().setCookie(url, "sid=42")
        val listener = shadowOf(web).downloadListener
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        listener.onDownloadStart("https://evil.com/report.pdf", "UA", null, "application/pdf", 1)
        assertEquals(0, manager.requestCount)
        listener.onDownloadStart(url, "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 1)
        val request = shadowOf(manager.getRequest(0))
        assertTrue(request.requestHeaders.containsAll(listOf(Pair("User-Agent", "UA"), Pair("Cookie", "sid=42"))))
        assertEquals("application/pdf", request.mimeType)
        assertTrue(request.destination.path!!.endsWith("Download/report.pdf"))
        listener.onDownloadStart("HTTPS://portal.example-school.in/x.pdf", "UA", null, "application/pdf", 1)
        assertEquals("The file could not be downloaded.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Without capture the chooser has no initial intents, so there is no camera option; the data
     * URI reaches the callback as a one-element list.
     */
    @Test fun uploadPassesPickedFile() {
        open()
        val file = Uri.parse("content://docs/1")
        choose(false)
        assertNull(shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        reply(RESULT_OK, Intent().setData(file))
        assertEquals(listOf(listOf(file)), picked)
    }

    /**
     * Capture asks for CAMERA first and only then starts a chooser whose first initial intent
     * writes the photo to a content URI of the app's file provider. A cancel gives null. An OK
     * result with no data still yields the photo URI, as a camera intent writes to EXTRA_OUTPUT
     * rather than returning data.
     */
    @Test fun captureAsksCameraThenPassesThePhotoOrNullOnCancel() {
        open()
        choose(true)
        assertArrayEquals(arrayOf(CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answer(true)
        val chooser = shadowOf(activity).peekNextStartedActivityForResult().intent
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        val photo = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("in.dordatec.shell.files", photo.authority)
        reply(RESULT_CANCELED, null)
        choose(true)
        reply(RESULT_OK, null)
        assertEquals(listOf(null, listOf(photo)), picked)
    }

    /**
     * A second chooser opened while the first is unanswered releases the first with null; the
     * second stays pending, so only one entry is recorded.
     */
    @Test fun unansweredChooserIsReleasedWithNull() {
        open()
        choose(false)
        choose(false)
        assertEquals(listOf(null), picked)
    }

    /**
     * An untrusted origin is refused at once. The trusted origin waits for the location dialog;
     * after the grant, both that pending prompt and a new one are allowed, giving false, true,
     * true.
     */
    @Test fun pageGeolocationOnlyForTrustedOriginAndAsksFirst() {
        open()
        prompt("https://evil.com")
        prompt(erp)
        assertEquals(listOf(false), geolocation)
        answer(true)
        prompt(erp)
        assertEquals(listOf(false, true, true), geolocation)
    }

    /**
     * With both providers on, after the grant the network fix is passed over and the GPS fix is
     * reported, after the permission report. With GPS off the network fix is used; with no
     * provider on, the page gets nulls straight away.
     */
    @Test fun bridgeLocationAsksThenPrefersGpsOverNetwork() {
        open()
        locations.setProviderEnabled(GPS_PROVIDER, true)
        locations.setProviderEnabled(NETWORK_PROVIDER, true)
        call("requestLocation")
        answer(true)
        simulate(NETWORK_PROVIDER, 1.0, 2.0)
        simulate(GPS_PROVIDER, 12.5, 77.25)
        assertEquals(listOf(report("location", "granted"), "window.DordaTecLocation && window.DordaTecLocation(12.5, 77.25)"), scripts())
        locations.setProviderEnabled(GPS_PROVIDER, false)
        call("requestLocation")
        simulate(NETWORK_PROVIDER, 1.0, 2.0)
        assertEquals(listOf("window.DordaTecLocation && window.DordaTecLocation(1.0, 2.0)"), scripts())
        locations.setProviderEnabled(NETWORK_PROVIDER, false)
        call("requestLocation")
        assertEquals(listOf(nulls), scripts())
    }

    /**
     * A refusal sends nulls before the denied report. Once the WebView shows an outside page, even
     * a granted permission gives nulls.
     */
    @Test fun bridgeLocationGivesNullsOnRefusalOrUntrustedPage() {
        open()
        locations.setProviderEnabled(GPS_PROVIDER, true)
        call("requestLocation")
        answer(false)
        assertEquals(listOf(nulls, report("location", "denied")), scripts())
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        web.loadUrl("https://evil.com/")
        call("requestLocation")
        assertEquals(listOf(nulls), scripts())
    }

    /**
     * location_enabled false turns off WebView geolocation, refuses page prompts, reports "denied"
     * and gives nulls, despite the granted permission.
     */
    @Test fun locationOffInConfigRefusesPageAndBridge() {
        activity = startWith(MainActivity::class.java, """{"login_url": "$login", "location_enabled": false}""", Intent()).get()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        assertFalse((web.settings as RoboWebSettings).geolocationEnabled)
        prompt(erp)
        assertEquals(listOf(false), geolocation)
        assertEquals("denied", call("permissionState", "location"))
        call("requestLocation")
        assertEquals(listOf(nulls), scripts())
    }

    /**
     * Notifications read "prompt" while disabled, both before asking and after a refusal with
     * rationale set, and "granted" once enabled. Camera, never requested, reads "prompt".
     */
    @Test fun permissionStateFollowsGrantsAndRationale() {
        open()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        notifications.setNotificationsEnabled(false)
        assertEquals("prompt", call("permissionState", "notifications"))
        call("requestNotifications")
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answer(false)
        assertEquals(listOf(report("notifications", "denied")), scripts())
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true)
        assertEquals("prompt", call("permissionState", "notifications"))
        notifications.setNotificationsEnabled(true)
        assertEquals("granted", call("permissionState", "notifications"))
        assertEquals("prompt", call("permissionState", "camera"))
    }

    /**
     * A second request for a granted permission reports "granted" at once, with no dialog
     * answered.
     */
    @Test fun requestPermissionReportsTheNewState() {
        open()
        call("requestPermission", "location")
        answer(true)
        assertEquals(listOf(report("location", "granted")), scripts())
        call("requestPermission", "location")
        assertEquals(listOf(report("location", "granted")), scripts())
    }

    /**
     * Settings open this app's details screen only while a trusted page is loaded; after an
     * outside page loads, nothing starts.
     */
    @Test fun settingsOpenOnlyFromTrustedPage() {
        open()
        call("openSettings")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:in.dordatec.shell"), listOf(settings.action, settings.dataString))
        web.loadUrl("https://evil.com/")
        call("openSettings")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * A spy replaces the cookie manager in ShadowCookieManager's static field before open, so the
     * activity's setup calls are recorded: cookies on, third-party cookies off for this WebView,
     * and a flush on pause.
     */
    @Test fun cookiesOnWithoutThirdPartyAndFlushedOnPause() {
        val cookies = spy(RoboCookieManager())
        ShadowCookieManager::class.java.getDeclaredField("cookieManager").apply { isAccessible = true }.set(null, cookies)
        val controller = open()
        verify(cookies).setAcceptCookie(true)
        verify(cookies).setAcceptThirdPartyCookies(web, false)
        controller.pause()
        verify(cookies).flush()
    }
}
