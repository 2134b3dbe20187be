/*
 * Application class that enables MultiDex, clears the logcat buffer at startup and holds
 * references to the app's activities.
 */
package org.lanrolin.sgisa

import android.content.Context
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import org.lanrolin.sgisa.camera.AlbumActivity

class SgisApp : MultiDexApplication() {

    var ftpActivity: FtpActivity? = null

    lateinit var albumActivity: AlbumActivity
    lateinit var mainActivity: MainActivity


    /**
     * Starts logcat -c as a separate process without waiting for it or reading its output.
     */
    override fun onCreate() {
        super.onCreate()
        // clear the logcat buffer
        ProcessBuilder().command("logcat", "-c").redirectErrorStream(true).start()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
