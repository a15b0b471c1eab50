/*
 * Scripts the website with a JDK HttpServer on localhost:8080 that hands out queued answers and
 * records each request path, then drives AlertService through Robolectric's main looper. Field
 * initializers run in declaration order, so the server is already listening when the service
 * starts and makes its first fetch. Each test gets a new instance, with its own server and
 * service. poll() queues one answer, advances the clock one period and waits for the fetch, and
 * the tests then check the resulting notifications.
 */
package cloud.dorroro.iot

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** AlertService against a website on localhost:8080, where `website_url` points. */
@RunWith(RobolectricTestRunner::class)
class AlertServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Request URIs in arrival order; tests block on this queue to know that a fetch happened.
     */
    private val requests = LinkedBlockingQueue<String>()
    private val answers = LinkedBlockingQueue<Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress("localhost", 8080), 0).apply {
        // Each request takes the next queued answer, or status 200 with an empty list when none is
        // queued.
        createContext("/") { exchange ->
            val (status, body) = answers.poll() ?: (200 to "[]")
            requests.add(exchange.requestURI.toString())
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    // Starting runs the first poll at once; it gets an empty list, which sets no baseline.
    private val service = Robolectric.buildService(AlertService::class.java).create().startCommand(0, 1)
        .also { requests.poll(5, TimeUnit.SECONDS) }

    /**
     * Frees port 8080 so that the next test's server can bind it.
     */
    @After
    fun stopServer() = server.stop(0)

    private fun alert(id: Int, isRead: Boolean = false) =
        """{"id": $id, "alert_type": "type$id", "message": "message $id", "severity": "high", "created_at": "", "is_read": $isRead}"""

    /** Runs the next poll, 10 s on, with this answer, and gives its fetch a second to finish, as polls don't wait. */
    private fun poll(status: Int, vararg alerts: String) {
        // Two alerts become one JSON array, for example [{"id": 3, ...},{"id": 2, ...}].
        answers.add(status to alerts.joinToString(",", "[", "]"))
        // Moves the looper clock on 10 s, which runs the next scheduled poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("/api/alerts?limit=10", requests.poll(5, TimeUnit.SECONDS))
        Thread.sleep(1000)
    }

    @Test
    fun showsTheOngoingNotificationThatOpensMainActivity() {
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(IoTApplication.NOTIFICATION_ID_SERVICE, shadowOf(service.get()).lastForegroundNotificationId)
        assertEquals(app.getString(R.string.service_running), notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
    }

    /**
     * Trace: the answer with 3 and 2 sets baseline 3 without notifying, and the 500 answer is
     * ignored. In the last answer, 6 and 4 are notified, 5 is skipped as read, and 3 and 2 are not
     * above 3.
     */
    @Test
    fun notifiesUnreadAlertsAboveTheBaselineAndSkipsFailedAnswers() {
        poll(200, alert(3), alert(2))
        // Parsed, this answer would move the baseline to 9 and hide the alerts below.
        poll(500, alert(9))
        poll(200, alert(6), alert(5, isRead = true), alert(4), alert(3), alert(2))
        // Each alert notification uses the alert's id, next to the service's own notification.
        assertEquals(setOf(IoTApplication.NOTIFICATION_ID_SERVICE, 6, 4), notifications.activeNotifications.map { it.id }.toSet())
        val extras = notifications.activeNotifications.first { it.id == 6 }.notification.extras
        assertEquals("${app.getString(R.string.new_alert)}: type6", extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("message 6", extras.getCharSequence(Notification.EXTRA_TEXT))
    }

    @Test
    fun destroyEndsThePolling() {
        service.destroy()
        // Thirty seconds covers three poll periods, and none of them may fetch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertNull(requests.poll(1, TimeUnit.SECONDS))
    }
}
