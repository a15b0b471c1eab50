/*
 * Checks that creating the application registers the alerts channel, and that MainActivity loads
 * the website and asks for AlertService.
 */
package cloud.dorroro.iot

import android.app.NotificationManager
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startCreatesTheAlertsChannel() {
        // Robolectric creates the application before the test, so the channel must exist with no
        // activity or service started.
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("alerts_channel")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(app.getString(R.string.notification_channel_name), channel.name)
    }

    @Test
    fun mainActivityShowsTheWebsiteAndStartsAlertService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The WebView passed to setContentView is the only child of the content frame.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(app.getString(R.string.website_url), shadowOf(webView).lastLoadedUrl)
        // The shadow records the startForegroundService call, so the service is asked for but not
        // run.
        assertEquals(AlertService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
