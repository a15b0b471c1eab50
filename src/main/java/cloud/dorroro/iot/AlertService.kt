/*
 * Polls the server's alert endpoint every ten seconds as a foreground service and posts a
 * high-priority notification for each unread alert newer than the last one seen. A main-thread
 * Handler drives the loop, and each tick launches an IO coroutine that fetches and parses the JSON
 * list, then filters it against lastAlertId. The first non-empty fetch only records a baseline, so
 * alerts already present are never notified. Polling starts in onStartCommand, and onDestroy stops
 * both the timer and any requests in flight.
 */
package cloud.dorroro.iot

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class AlertService : Service() {

    /**
     * Boundary for notifying; 0 means no baseline yet, so the next non-empty fetch only sets it.
     */
    private var lastAlertId: Int = 0
    /**
     * SupervisorJob keeps one failed poll from cancelling the scope, so later ticks can still
     * launch.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after each run, so it keeps ticking until removed; the network call happens
     * off this main thread.
     */
    private val alertCheckRunnable = object : Runnable {
        override fun run() {
            checkAlerts()
            handler.postDelayed(this, ALERT_CHECK_INTERVAL)
        }
    }

    override fun onCreate() {
        super.onCreate()
        startForeground()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Removing before posting keeps repeated start commands from stacking several polling
        // loops; the first check runs at once.
        handler.removeCallbacks(alertCheckRunnable)
        handler.post(alertCheckRunnable)
        
        // Return START_STICKY to ensure the service restarts if killed
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startForeground() {
        val notification = createForegroundNotification()
        startForeground(IoTApplication.NOTIFICATION_ID_SERVICE, notification)
    }

    private fun createForegroundNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, IoTApplication.CHANNEL_ID_ALERTS)
            .setContentTitle(getString(R.string.service_running))
            .setContentText(getString(R.string.service_description))
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(true) // Makes the notification persistent/undismissible
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun checkAlerts() {
        // Errors end only this attempt; the Handler reschedules on its own, so a failed fetch just
        // skips one tick.
        serviceScope.launch {
            try {
                val alerts = fetchAlerts()
                if (alerts.isNotEmpty()) {
                    handleNewAlerts(alerts)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private suspend fun fetchAlerts(): List<Alert> = withContext(Dispatchers.IO) {
        val baseUrl = getString(R.string.website_url)
        val apiUrl = "$baseUrl$ALERTS_API_PATH?limit=10"
        
        val url = URL(apiUrl)
        val connection = url.openConnection() as HttpURLConnection
        
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            
            // Any non-200 status falls through to the empty list, which checkAlerts treats as
            // nothing to do.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val jsonArray = JSONArray(response)
                val alerts = mutableListOf<Alert>()
                
                for (i in 0 until jsonArray.length()) {
                    // Missing fields take defaults, so an alert without an id gets 0; a non-object
                    // element throws and aborts the whole fetch.
                    val jsonObject = jsonArray.getJSONObject(i)
                    alerts.add(
                        Alert(
                            id = jsonObject.optInt("id", 0),
                            alertType = jsonObject.optString("alert_type", ""),
                            message = jsonObject.optString("message", ""),
                            severity = jsonObject.optString("severity", ""),
                            createdAt = jsonObject.optString("created_at", ""),
                            isRead = jsonObject.optBoolean("is_read", false)
                        )
                    )
                }
                
                return@withContext alerts
            }
        } finally {
            connection.disconnect()
        }
        
        return@withContext emptyList<Alert>()
    }

    private fun handleNewAlerts(alerts: List<Alert>) {
        // If the first alert's id is 0 the baseline stays 0, and the next poll is again treated as
        // a first run.
        if (lastAlertId == 0) {
            // First run, just set the latest ID and don't notify
            lastAlertId = alerts.firstOrNull()?.id ?: 0
            return
        }

        // Only unread alerts above the baseline qualify; e.g. with lastAlertId 42 and ids [45, 44,
        // 40] where 44 is read, only 45 is notified.
        val newAlerts = alerts.filter { it.id > lastAlertId && !it.isRead }
        
        if (newAlerts.isNotEmpty()) {
            // The baseline moves to the first qualifying alert in list order, not the largest id;
            // in the example above it becomes 45.
            lastAlertId = newAlerts.first().id
            
            newAlerts.forEach { alert ->
                showAlertNotification(alert)
            }
        }
    }

    private fun showAlertNotification(alert: Alert) {
        val intent = Intent(this, MainActivity::class.java)
        // Using the alert id as request code gives each alert its own PendingIntent instead of
        // overwriting one shared slot.
        val pendingIntent = PendingIntent.getActivity(
            this, alert.id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, IoTApplication.CHANNEL_ID_ALERTS)
            .setContentTitle("${getString(R.string.new_alert)}: ${alert.alertType}")
            .setContentText(alert.message)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL)
            .build()

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The alert id doubles as notification id, so a repeated id replaces the earlier
        // notification rather than adding one; the tag keeps it apart from the service's id.
        notificationManager.notify(ALERT_NOTIFICATION_TAG, alert.id, notification)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops future ticks, then cancels running fetches so no coroutine outlives the service.
        handler.removeCallbacks(alertCheckRunnable)
        serviceScope.cancel()
    }

    companion object {
        private const val ALERTS_API_PATH = "/api/alerts"
        private const val ALERT_CHECK_INTERVAL = 10000L // 10 seconds
        private const val ALERT_NOTIFICATION_TAG = "alert"
    }
}
