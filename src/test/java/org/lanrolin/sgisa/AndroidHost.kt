package org.lanrolin.sgisa

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.io.File
import java.net.BindException
import standins.StandIns
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * Does for the app, under Robolectric, what Android does on a device: grants the permissions as a
 * user would, creates the launcher activity, runs the main looper, starts the activities and
 * services that the app asks for and hands their results back.
 */
object AndroidHost {

    val services = mutableListOf<ServiceController<*>>()

    /** The launcher activity of the last start, to pause, resume or end it as Android does. */
    lateinit var mainController: ActivityController<MainActivity>

    /** The stand-ins' data folder: dav/ is the file server's /home/dav, ftp/ the FTP home. */
    val standInData = File("target/standins-data")
    private var standInsUp = false

    /**
     * Starts the stand-ins for the outside hosts once; a test class run in another Robolectric
     * sandbox may have started them already, and then they keep serving.
     */
    fun startStandIns() {
        if (standInsUp) return
        try { StandIns.start(standInData) } catch (e: BindException) { }
        standInsUp = true
    }

    /** Starts the app as a user opens it and waits until the start-up work is done. */
    fun start(): MainActivity {
        startStandIns()
        services.clear() // those of an earlier test or start
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            "android.permission.FOREGROUND_SERVICE")
        mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainController.get()
        idleUntil(10000) { Options.strZgisServer.isNotEmpty() }
        // The window gets the focus once it is laid out and shown.
        mainController.windowFocusChanged(true)
        startServices()
        // The first resume opens FtpActivity once; it returns at once.
        runStartedActivity(main)
        idle()
        return main
    }

    /** Runs the main looper until [done] holds, for at most [ms] milliseconds. */
    fun idleUntil(ms: Long = 20000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Runs the main looper for a while, so background work can post back. */
    fun idle(ms: Long = 300) {
        idleUntil(ms) { false }
    }

    /** Creates the services the app started, as Android does. */
    fun startServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className).asSubclass(android.app.Service::class.java)
            services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1))
        }
    }

    /**
     * Creates the activity that [from] started for a result, lets [use] work on it, and hands its
     * result back to [from] once it has finished. Returns the started activity.
     */
    fun runStartedActivity(from: Activity, use: (Activity) -> Unit = {}): Activity {
        val started = shadowOf(from).nextStartedActivityForResult
        val cls = Class.forName(started.intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(cls, started.intent).setup()
        val activity = controller.get()
        idle()
        use(activity)
        idleUntil { activity.isFinishing }
        val shadow = shadowOf(activity)
        shadowOf(from).receiveResult(started.intent, shadow.resultCode, shadow.resultIntent ?: Intent())
        controller.pause().stop().destroy()
        idle()
        return activity
    }
}
