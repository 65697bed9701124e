/*
 * Reads school-config.json from the app assets into an immutable SchoolConfig, taking the login
 * page from login_url or else erp_url and requiring it to be https with a host. That host then
 * backs trusted(), which accepts only https URLs on the same host.
 */
package `in`.dordatec.shell

import android.content.Context
import java.net.URI
import org.json.JSONObject

class SchoolConfig private constructor(
    val appName: String,
    val packageName: String,
    val startUrl: String,
    val erpUrl: String,
    val host: String,
    val fcmEnabled: Boolean,
    val locationEnabled: Boolean,
) {
    fun trusted(url: String?): Boolean = try {
        val u = URI(url.orEmpty())
        // Ports are not compared, so any port on the host passes; null or unparsable input yields
        // false.
        u.scheme.equals("https", true) && u.host.equals(host, true)
    } catch (e: Exception) { false }

    companion object {
        fun load(context: Context): SchoolConfig {
            val text = context.assets.open("school-config.json").bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            val login = json.optString("login_url").ifBlank { json.optString("erp_url") }
            val u = URI(login.trim())
            // Fails with IllegalStateException, so callers must catch it.
            check(u.scheme.equals("https", true) && !u.host.isNullOrBlank()) { "The school login page must be https." }
            // Origin of the login page; the default https port is left out
            val erp = "${u.scheme}://${u.host}${if (u.port > 0 && u.port != 443) ":${u.port}" else ""}"
            return SchoolConfig(json.optString("app_name", "School"), json.optString("package_name", ""), login.trim(), erp, u.host,
                json.optBoolean("fcm_enabled", false), json.optBoolean("location_enabled", true))
        }
    }
}
