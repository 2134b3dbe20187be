package org.lanrolin.sgisa

import android.content.Intent
import android.view.View
import android.widget.ListView
import java.io.File
import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lanrolin.sgisa.fileIO.FileIO
import org.lanrolin.sgisa.webAPI.FileAPISync
import org.robolectric.RobolectricTestRunner

/** J05: swiping the task away releases the checked-out file on the file server and clears the download folder. */
@RunWith(RobolectricTestRunner::class)
class ZServiceTest {
    private fun owner(key: String) = Properties().apply {
        File(AndroidHost.standInData, "owners.properties").takeIf { it.exists() }?.inputStream()?.use { load(it) }
    }.getProperty(key, "")

    @Test
    fun taskRemovalReleasesOwnedFileAndClearsDownloads() {
        val main = AndroidHost.start()
        val remote = twoSquares(File(AndroidHost.standInData, "dav/common/swipe.xlsx"))
        // No lock left from an earlier run.
        remote.setExecutable(false, false)
        FileAPISync.removeOwner("common/swipe.xlsx")

        // Open it from the file server: the tap checks it out to this device and downloads it.
        main.findViewById<View>(R.id.btnFileLoad).performClick()
        AndroidHost.runStartedActivity(main) { ftp ->
            AndroidHost.idleUntil { FtpActivity.lstFileItem.any { it.filename == "swipe.xlsx" } }
            val i = FtpActivity.lstFileItem.indexOfFirst { it.filename == "swipe.xlsx" }
            val list = ftp.findViewById<ListView>(R.id.ftp_file_list)
            list.performItemClick(list.adapter.getView(i, null, list), i, 0)
        }
        assertTrue(AndroidHost.idleUntil { MainActivity.shapeData.lstXPoly.size == 2 })
        assertTrue(remote.canExecute())
        assertTrue(owner("common/swipe.xlsx").isNotEmpty())
        assertTrue(File(FileIO.downloadDir, "swipe.xlsx").exists())

        (AndroidHost.services.single().get() as ZService).onTaskRemoved(Intent())
        assertFalse(remote.canExecute())
        assertEquals("", owner("common/swipe.xlsx"))
        assertFalse(File(FileIO.downloadDir, "swipe.xlsx").exists())
        assertEquals("", FileIO.XLFilename)
        assertEquals("", Options.OwnedPath)
    }
}
