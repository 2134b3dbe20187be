package org.lanrolin.sgisa

import android.app.Activity
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ListView
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.lanrolin.sgisa.asyncTask.FtpIO
import org.lanrolin.sgisa.asyncTask.HttpIO
import org.lanrolin.sgisa.dataStructure.ShapeData

/** What the file jobs' tests share: the servers' folders, another device, and FtpActivity's controls. */
object Remote {
    val dav = File(AndroidHost.standInData, "dav/common")
    val ftpHome = File(AndroidHost.standInData, "ftp")

    /** Names this device as a user's device does, in the Bluetooth name. */
    fun deviceName(main: MainActivity, name: String) {
        Settings.Secure.putString(main.contentResolver, "bluetooth_name", name)
    }

    /** Another device's call to the file server's /@api/file (set_owner, setx, get_owner); returns the reply. */
    fun fileApi(cmd: String, json: String): String {
        AndroidHost.startStandIns()
        val c = URL("https://zgis.example/@api/file/$cmd?dsi=0").openConnection() as HttpsURLConnection
        c.doOutput = true
        c.requestMethod = "POST"
        c.outputStream.use { it.write(json.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    /** The owner recorded for a file of the common folder, without its time. */
    fun owner(name: String): String =
        Regex("owner\\\\\":\\\\\"([^\\\\-]*)").find(fileApi("get_owner", "{\"filepath\":\"common/$name\"}"))?.groupValues?.get(1) ?: ""

    /** A file of the common folder with no owner and no X flag; a workbook unless [file] is given. */
    fun fresh(path: String, file: File = FileBooks.write(File(dav, path))) {
        fileApi("remove_owner", "{\"filepath\":\"common/$path\"}")
        fileApi("setx", "{\"filepath\":\"common/$path\",\"mode\":\"f\"}")
    }

    /** Another device checks the file out. */
    fun lock(path: String, device: String) {
        fileApi("set_owner", "{\"filepath\":\"common/$path\",\"ownerid\":\"$device\"}")
        fileApi("setx", "{\"filepath\":\"common/$path\",\"mode\":\"t\"}")
    }

    /** Loads a workbook put in the download folder the way MainActivity does when FtpActivity returns. */
    fun loadLocal(name: String, rows: List<Pair<String, List<Any>>> = Workbooks.three,
                  more: (org.apache.poi.xssf.usermodel.XSSFWorkbook, org.apache.poi.xssf.usermodel.XSSFSheet) -> Unit = { _, _ -> }) {
        FileBooks.write(File(org.lanrolin.sgisa.fileIO.FileIO.downloadDir, name), rows, more)
        org.lanrolin.sgisa.fileIO.FileIO.XLFilename = name
        org.lanrolin.sgisa.asyncTask.ExcelIN().execute()
        check(loaded(rows.size)) { "$name not loaded" }
    }

    /** Waits until the listing, download or upload running for FtpActivity has ended. */
    fun settle() = AndroidHost.idleUntil { !FtpIO.bInUse && !HttpIO.bInUse }

    fun type(ftp: Activity, id: Int, text: String) = ftp.findViewById<EditText>(id).setText(text)

    fun tap(ftp: Activity, id: Int) { ftp.findViewById<View>(id).performClick(); settle() }

    /** Taps the row [name] of FtpActivity's list as a user does, then waits for what it started. */
    fun tapFile(ftp: Activity, name: String) {
        val i = FtpActivity.lstFileItem.indexOfFirst { it.filename == name }
        check(i >= 0) { "$name not listed: " + FtpActivity.lstFileItem.map { it.filename } }
        val list = ftp.findViewById<ListView>(R.id.ftp_file_list)
        list.performItemClick(list.adapter.getView(i, null, list), i, 0)
        settle()
    }

    fun names() = FtpActivity.lstFileItem.map { it.filename }

    /** Taps btnFileLoad and lets [use] work on the FtpActivity it opens. */
    fun load(main: MainActivity, use: (Activity) -> Unit) {
        main.findViewById<View>(R.id.btnFileLoad).performClick()
        AndroidHost.runStartedActivity(main) { settle(); use(it) }
    }

    /** Waits until ExcelIN has drawn [n] shapes. */
    fun loaded(n: Int) = AndroidHost.idleUntil {
        MainActivity.shapeData != ShapeData.nullShape && MainActivity.shapeData.lstXPoly.size == n
    }
}
