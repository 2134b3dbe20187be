/*
 * Wraps a context to hand out notification builders preset with the app name, a fixed text and the
 * launcher icon. On API 26 and later, init first registers the low-importance "general" channel,
 * so builders from getNotification can post to it. Callers still build and post the notification
 * themselves.
 */
package org.lanrolin.sgisa

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.os.Build

class NotificationHelper(base: Context) : ContextWrapper(base)
{
    companion object {
        private val CHANNEL_GENERAL_ID = "general"
    }

    private var manager: NotificationManager? = null

    init {
        if (isOreoOrLater()) {
            // Create the NotificationChannel, but only on API 26+

            val title = "General Notifications"
            val channel = NotificationChannel(
                CHANNEL_GENERAL_ID,
                title,
                NotificationManager.IMPORTANCE_LOW
            )

            getManager()!!.createNotificationChannel(channel)
        }
    }

    /**
     * Fetches the system service on the first call and reuses it afterwards.
     */
    private fun getManager(): NotificationManager? {
        if (manager == null) {
            manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return manager
    }

    fun getNotification(): Notification.Builder {
        val builder: Notification.Builder
        // The channel id is passed only on API 26+, matching the channel created in init.
        if (isOreoOrLater()) {
            builder = Notification.Builder(this, CHANNEL_GENERAL_ID)
        } else {
            // Below API 26 there are no channels and no two-argument constructor.
            builder = Notification.Builder(this)
        }

        builder
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Z-GIS service")
            .setSmallIcon(R.mipmap.ic_launcher)

        return builder
    }

    private fun isOreoOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

}
