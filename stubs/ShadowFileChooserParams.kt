/*
 * Stand-in for the WebView engine's part of WebChromeClient.FileChooserParams.parseResult, which Robolectric lacks
 * (it has no WebView engine, so the real call throws). Registered for every Robolectric run in robolectric.properties.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /** On RESULT_OK the picked URIs (clip data first, else the data URI; none gives an empty array), otherwise null. */
        @Implementation @JvmStatic
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK) return null
            val clip = data?.clipData ?: return listOfNotNull(data?.data).toTypedArray()
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
    }
}
