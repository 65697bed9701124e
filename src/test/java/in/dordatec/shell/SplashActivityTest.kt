/*
 * Checks the splash's timing and its handling of the config. The launcher intent shows the school
 * name, starts MainActivity once 700 ms have passed and finishes. Leaving early cancels the
 * pending start, and an unusable config shows an error and starts nothing.
 */
package `in`.dordatec.shell

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launch get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /**
     * 699 ms is one short of the delay, so nothing has started yet; the next millisecond starts
     * MainActivity, which loads the configured login URL.
     */
    @Test fun launcherShowsSchoolThenOpensPortal() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).create().get()
        assertEquals("Example Public School", splash.findViewById<TextView>(R.id.schoolName).text)
        ShadowLooper.idleMainLooper(699, MILLISECONDS)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        ShadowLooper.idleMainLooper(1, MILLISECONDS)
        assertTrue(splash.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        assertEquals("https://portal.example-school.in/login", shadowOf(main.findViewById<WebView>(R.id.web)).lastLoadedUrl)
    }

    /**
     * The splash is destroyed at 300 ms, before the delay ends, so nothing starts even after 800
     * ms more.
     */
    @Test fun leavingSplashEarlyOpensNothing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
        ShadowLooper.idleMainLooper(300, MILLISECONDS)
        splash.pause().stop().destroy()
        ShadowLooper.idleMainLooper(800, MILLISECONDS)
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    /**
     * A missing file, malformed JSON and an http login each show the error text and start nothing,
     * even past the 700 ms delay.
     */
    @Test fun unusableConfigShowsMessageAndOpensNothing() {
        for (json in listOf(null, "{not json", """{"login_url": "http://portal.example-school.in"}""")) {
            val splash = startWith(SplashActivity::class.java, json, Intent(launch)).get()
            ShadowLooper.idleMainLooper(800, MILLISECONDS)
            assertEquals("This app is not configured for a secure school address.", splash.findViewById<TextView>(R.id.schoolName).text)
            assertNull(shadowOf(splash).nextStartedActivity)
        }
    }
}
