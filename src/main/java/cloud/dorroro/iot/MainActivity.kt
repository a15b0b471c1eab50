package cloud.dorroro.iot

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.core.content.ContextCompat

/**
 * The launcher screen: shows the IoT website and starts AlertService, which polls the same site.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.loadUrl(getString(R.string.website_url))

        // From Android 13 on, alerts only show once the user grants this permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        // This call returns before the user answers the permission prompt, so the service starts
        // whether or not alerts will be allowed to show.
        ContextCompat.startForegroundService(this, Intent(this, AlertService::class.java))
    }
}
