/*
 * Holds one alert as parsed from the server's JSON alert list.
 */
package cloud.dorroro.iot

data class Alert(
    val id: Int,
    val alertType: String,
    val message: String,
    val severity: String,
    val createdAt: String,
    val isRead: Boolean
)
