package cloud.dorroro.iot

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start here, where Robolectric is the Android host; not one of the tests. Run by
 * `mvn -q test -Dtest=Launch -Dlaunch.seconds=60`: opens MainActivity, starts the AlertService that it asks
 * for, and runs the main looper in real time, printing the screen's URL and each notification as it is posted.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        println("Screen: ${shadowOf(webView).lastLoadedUrl}")

        // Robolectric does not run the service that MainActivity asks for, so it is built here
        // from that recorded intent.
        val service = Robolectric.buildService(AlertService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val printed = mutableSetOf<Notification>()
        val end = System.currentTimeMillis() + System.getProperty("launch.seconds", "60").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            // Sleeping and idling by the same 200 ms keeps looper time roughly in step with wall
            // time, so polls come at their real pace.
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            for (notification in notifications.allNotifications) {
                // add returns false for a notification already in printed, so each one is printed
                // once.
                if (printed.add(notification)) {
                    val extras = notification.extras
                    println("Notification: ${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
                }
            }
        }
        // Destroying the service stops its polling after the loop ends.
        service.destroy()
    }
}
