/*
 * Checks how SchoolConfig turns a school-config.json into the URLs and flags the app uses, and
 * provides helpers that the other tests share. assets mocks an AssetManager that serves the given
 * JSON or fails as for a missing file. config loads SchoolConfig through a mocked Context, and
 * startWith runs a real activity whose assets come from the same mock. The tests cover the login
 * fallback and defaults, the https-with-host rule, and which URLs count as trusted.
 */
package `in`.dordatec.shell

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mockito.Mockito.CALLS_REAL_METHODS
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.doThrow
import org.mockito.Mockito.mock
import org.mockito.Mockito.withSettings
import org.robolectric.android.controller.ActivityController

/** Assets whose school-config.json is [json]; null stands for a missing file. */
fun assets(json: String?): AssetManager = mock(AssetManager::class.java).also {
    // A null json makes open throw IOException, as a missing asset does; otherwise one stream is
    // made up front, so a second open returns the already-read stream.
    if (json == null) doThrow(IOException()).`when`(it).open("school-config.json")
    else doReturn(json.byteInputStream()).`when`(it).open("school-config.json")
}

fun config(json: String): SchoolConfig = SchoolConfig.load(mock(Context::class.java).also { doReturn(assets(json)).`when`(it).assets })

/** Starts [type] as Android would, but reading [json] as its school-config.json. */
fun <T : Activity> startWith(type: Class<T>, json: String?, intent: Intent): ActivityController<T> {
    // A mock built with the real constructor and real methods behaves as the activity itself, yet
    // lets getAssets be replaced before setup reads the config.
    val activity = mock(type, withSettings().useConstructor().defaultAnswer(CALLS_REAL_METHODS))
    doReturn(assets(json)).`when`(activity).assets
    return ActivityController.of(activity, intent).setup()
}

class SchoolConfigTest {
    /**
     * A blank login_url falls back to erp_url as the start URL. erpUrl keeps scheme, host and any
     * non-default port, so 8443 stays while 443 is dropped, and the host's case is kept. Defaults
     * are the name "School", FCM off and location on.
     */
    @Test fun loginFallsBackToErpUrlAndDefaultsApply() {
        val c = config("""{"login_url": " ", "erp_url": "https://Erp.school.in:8443/login"}""")
        assertEquals("https://Erp.school.in:8443/login", c.startUrl)
        assertEquals("https://Erp.school.in:8443", c.erpUrl)
        assertEquals(listOf("School", false, true), listOf(c.appName, c.fcmEnabled, c.locationEnabled))
        assertEquals("https://erp.school.in", config("""{"login_url": "https://erp.school.in:443/a"}""").erpUrl)
    }

    /**
     * Plain http, https without a host, and an empty string each make load throw.
     */
    @Test fun loginMustBeHttpsWithHost() {
        for (login in listOf("http://erp.school.in/login", "https:///login", "")) {
            assertThrows(Exception::class.java) { config("""{"login_url": "$login"}""") }
        }
    }

    /**
     * The host must match exactly, in any case and on any port, over https. A longer host that
     * merely starts with it, the host in a query, null and an unparseable URL are all untrusted.
     */
    @Test fun trustedOnlyHttpsOnLoginHost() {
        val c = config("""{"login_url": "https://erp.school.in/login"}""")
        assertTrue(c.trusted("https://ERP.School.in:9000/fees"))
        for (url in listOf("http://erp.school.in/", "https://erp.school.in.evil.com/", "https://evil.com/?erp.school.in", null, "https://erp school")) {
            assertFalse(url, c.trusted(url))
        }
    }
}
