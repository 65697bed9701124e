/*
 * Shows the configured school name briefly, then hands off to MainActivity; if the config fails to
 * load, it shows an error and stays on this screen.
 */
package `in`.dordatec.shell

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val cfg = try { SchoolConfig.load(this) } catch (e: Exception) {
            findViewById<TextView>(R.id.schoolName).text = "This app is not configured for a secure school address."
            return
        }
        findViewById<TextView>(R.id.schoolName).text = cfg.appName
        // After 700 ms, opens MainActivity and finishes so Back skips this screen; onDestroy drops
        // the pending callback if the screen closes first.
        handler.postDelayed({ startActivity(Intent(this, MainActivity::class.java)); finish() }, 700)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
