/*
 * Makes the low-importance tracking channel and switches off its vibration and lights; the two
 * setters must run on the channel before it is registered with NotificationManager, since Android
 * keeps a registered channel's vibration and lights as they were.
 */
package compat

import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * Builds the "tracking" notification channel on API 26 and later; the foreground notification is
 * silent, so the channel neither vibrates nor lights.
 */
object ChannelHelper {
    fun prepare() {
        // Nothing has to be set up before the channel is made.
    }

    /**
     * The id tracking is the one TrackingServiceTest looks up through NotificationManager.
     */
    fun createChannel(): NotificationChannel =
        NotificationChannel("tracking", "Standortübertragung", NotificationManager.IMPORTANCE_LOW)

    fun setVibrationPattern(channel: NotificationChannel) {
        channel.enableVibration(false)
        channel.vibrationPattern = null
    }

    fun enableLights(channel: NotificationChannel) {
        channel.enableLights(false)
    }
}
