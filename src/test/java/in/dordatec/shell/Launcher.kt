package `in`.dordatec.shell

import android.webkit.WebView
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The start (README): plays Android's launcher under Robolectric. It opens the launcher activity, lets the splash's
 * 700 ms pass, starts the intent that the splash sent, and prints what the splash shows and the URL the WebView loaded.
 * Not part of the test run; only `mvn test -Dtest=Launcher` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        println("Splash shows: " + splash.findViewById<TextView>(R.id.schoolName).text)
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS)
        val next = shadowOf(splash).nextStartedActivity ?: return println("Nothing opened.")
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        println("Portal loaded: " + shadowOf(main.findViewById<WebView>(R.id.web)).lastLoadedUrl)
    }
}
