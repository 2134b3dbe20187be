/*
 * Keeps the app alive as a foreground service and, when the user swipes the app out of the task
 * list, cleans up shared file-ownership state. The start helper in the companion object launches
 * the service. onCreate then promotes it to the foreground under notification id 2, choosing the
 * startForeground overload that fits the platform level. onTaskRemoved reads and resets the global
 * Options flags and the download folder, saves Options, and stops the service.
 */
package org.lanrolin.sgisa

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import java.util.Date

import org.lanrolin.sgisa.dataStructure.ShapeData
import org.lanrolin.sgisa.fileIO.FileIO
import org.lanrolin.sgisa.webAPI.FileAPI

class ZService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        // Notification準備
        val channelID = "general"
        val notificationHelper = NotificationHelper(this)

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            val notification = notificationHelper.getNotification()

            // Below API 34 the two-argument overload is used; from API 34 on, a foreground service
            // type must be passed, and here it is location.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ) {
                startForeground(
                    2,
                    notification.build()
                )
            } else {
                startForeground(
                    2,
                    notification.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                )
            }
        } else {
            // Pre-O builders ignore the channel id, so no NotificationHelper is needed on this
            // path.
            val notification = NotificationCompat.Builder(this, channelID)
            startForeground(
                2,
                notification.build()
            )
        }
    }

    // アプリがタスクから除去された時に呼ばれる
    override fun onTaskRemoved(rootIntent: Intent) {
        val app = application as SgisApp
        // The main activity is fetched only for its fileIO, used below to clear the download
        // folder.
        val ma = app.mainActivity
        super.onTaskRemoved(rootIntent)

        // Without loaded shape data nothing is reset or saved; the service just stops.
        if ( MainActivity.shapeData != ShapeData.nullShape ) {

            if (Options.bUseXOwner) {
                if (Options.bReadOnly) {
                    // reset flags
                    Options.bReadOnly = false
                    // bReadOnly was just set false, so both flags end up false.
                    Options.bXOwnering = Options.bReadOnly
                    // reset cache data
                    Options.OwnedPath = ""
                    Options.dateXOwned = Date(0) // reset time
                    ma.fileIO.clearDLFolder(true)
                } else {
                    if ( Options.bRetainFile ) {
                        // keep the file as it is
                    } else {
                        // delete own and xown
                        FileAPI().execute("removeOwnerAndX", Options.OwnedPath)
                        // Blocks until FileAPI reports idle, so the removal finishes before the
                        // path and folder are cleared below.
                        FileAPI.waitIdle()
                        // reset flags
                        Options.bReadOnly = false
                        Options.bXOwnering = Options.bReadOnly
                        // reset cache data
                        Options.OwnedPath = ""
                        Options.dateXOwned = Date(0) // reset time
                        ma.fileIO.clearDLFolder(true)
                        FileIO.XLFilename = ""
                    }
                }
            }
            // Persists whichever flags were reset above so the next launch sees them.
            Options.save() // save options
        }
        stopSelf()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // If the system kills the service, it is not recreated.
        return START_NOT_STICKY //don't restart Service
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ZService::class.java)
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                // From Android O a foreground-started service must call startForeground soon after
                // starting, which onCreate does.
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }
}
