/*
 * Registers the high-importance alerts channel when the process starts, before any component can
 * post to it; AlertService uses that channel for both its persistent status notification and each
 * alert.
 */
package cloud.dorroro.iot

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class IoTApplication : Application() {

    companion object {
        const val CHANNEL_ID_ALERTS = "alerts_channel"
        /**
         * Reserved for the foreground notification; tagged alerts with this same id leave it in place.
         */
        const val NOTIFICATION_ID_SERVICE = 1001
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        // Create alerts channel with high importance
        val alertsChannel = NotificationChannel(
            CHANNEL_ID_ALERTS,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.notification_channel_description)
            enableVibration(true)
            enableLights(true)
        }
        
        // Re-registering on each launch keeps an existing channel; the system does not reset
        // importance a user has changed.
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(alertsChannel)
    }
}
