/*
 * Runs one FTP or FTPS job (listing, download, upload or delete) on a background thread and
 * reports the result on the main thread. execute stores the job name and argument, shows a
 * progress dialog and submits a runnable. doInBackground waits for ExcelOUT to go idle, then logs
 * in, enters the directory on top of FtpActivity.stkSubDir, runs the job step and logs out,
 * stopping at the first failure. onPostExecute branches on jobType to update FtpActivity, clear
 * Options.bFileUpdated or show a toast. Connection settings come from FtpActivity's static fields,
 * failure text travels through ErrorMsg and a listing through arrFiles.
 */
package org.lanrolin.sgisa.asyncTask

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import java.util.Stack
import java.util.concurrent.Executors
import org.lanrolin.sgisa.FtpActivity
import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.SgisApp
import org.lanrolin.sgisa.fileIO.FileIO
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPFile
import org.apache.commons.net.ftp.FTPReply
import org.apache.commons.net.ftp.FTPSClient

class FtpIO {

    /**
     * Both references are resolved when an FtpIO is constructed, so the !! throws if MainActivity
     * or the app's ftpActivity is not available at that moment.
     */
    private val mainActivity: MainActivity = MainActivity.mainActivity.get()!!
    private val ftpActivity: FtpActivity = (mainActivity.applicationContext as SgisApp).ftpActivity!!

    /**
     * After login only the client selected by bFtpsAvailable is used; ftp is assigned only when
     * the plain-FTP fallback runs, and it is read only when bFtpsAvailable is false.
     */
    private lateinit var ftps: FTPSClient
    private lateinit var ftp: FTPClient
    private var jobType = 0   // 0:list 1:get 2:put 3:delete
    /**
     * param[0] is the job name, matched case-insensitively; param[1] is read only by the delete
     * job, as the file name.
     */
    private var param: Array<String> = arrayOf("", "")
    private var bFtpsAvailable = false
    /**
     * Set only in loginFTPS's connect failure path, and it is the sole condition under which login
     * falls back to plain FTP.
     */
    private var bFtpsRefused = false

    companion object {
        @JvmField
        var bInUse = false
        @JvmField
        var bReadingExcel = false
        /**
         * Cleared in onPreExecute, filled by the connect, login and listing steps, and appended to
         * the failure toasts.
         */
        private var ErrorMsg = ""
        /**
         * Assigned only by getList, so it is initialised only after a listing job has reached that
         * step.
         */
        lateinit var arrFiles: Array<FTPFile>
    }

    private fun doInBackground(): Boolean {
        // Polls every 10 ms so that no transfer starts while ExcelOUT.bBusy is set.
        while (ExcelOUT.bBusy) {
            try {
                Thread.sleep(10)
            } catch (e: Exception) {
            }
        }

        // Every branch runs login, chDir, the job step and logout in that order. Any other job
        // name returns true without connecting, and jobType keeps its value.
        if (param[0].lowercase(Locale.getDefault()) == "list") {
            jobType = 0
            if (!login()) return false
            if (!chDir(FtpActivity.stkSubDir)) return false
            if (!getList()) return false
            if (!logout()) return false
        } else if (param[0].lowercase(Locale.getDefault()) == "get") {
            jobType = 1
            if (!login()) return false
            if (!chDir(FtpActivity.stkSubDir)) return false
            if (!get()) return false
            if (!logout()) return false
        } else if (param[0].lowercase(Locale.getDefault()) == "put") {
            // Without a current workbook name there is nothing to upload, so the job fails before
            // connecting.
            if (FileIO.XLFilename.isEmpty()) return false
            jobType = 2
            if (!login()) return false
            if (!chDir(FtpActivity.stkSubDir)) return false
            if (!put()) return false
            if (!logout()) return false
        } else if (param[0].lowercase(Locale.getDefault()) == "delete") {
            jobType = 3
            if (!login()) return false
            if (!chDir(FtpActivity.stkSubDir)) return false
            if (!delete(param[1])) return false
            if (!logout()) return false
        }
        return true
    }

    fun onPreExecute() {
        mainActivity.utils.showProgress("FTP処理中", "お待ちください")
        bInUse = true
        ErrorMsg = ""
    }

    /**
     * Each call creates its own single-thread executor for one run.
     */
    fun execute(vararg _param: String) {
        param = _param.toList().toTypedArray()
        onPreExecute()
        Executors.newSingleThreadExecutor().submit(AsyncRunnable())
    }

    private inner class AsyncRunnable : Runnable {
        /**
         * Bound to the main looper, so onPostExecute runs on the UI thread, where toasts and views
         * may be used.
         */
        var handler: Handler = Handler(Looper.getMainLooper())
        private var bResult: Boolean? = null
        override fun run() {
            bResult = doInBackground()
            handler.post { onPostExecute(bResult!!) }
        }
    }

    fun onPostExecute(bResult: Boolean) {
        if (bResult) {
            if (jobType == 0) {
                // An empty listing leaves the displayed list unchanged.
                if(arrFiles.isNotEmpty()) ftpActivity.showListContent(arrFiles)
            } else if (jobType == 1) {
                ftpActivity.quitWith(true)
            } else if (jobType == 2) {
                Options.bFileUpdated = false
                Toast.makeText(ftpActivity, "保存しました", Toast.LENGTH_SHORT).show()
            } else if (jobType == 3) {
                Options.bFileUpdated = false
            }
        } else {
            // A failed delete (jobType 3) shows no message.
            when (jobType) {
                0 -> Toast.makeText(
                    ftpActivity, """
             FTP(S)読み込みに失敗
             $ErrorMsg
             """.trimIndent(), Toast.LENGTH_LONG
                ).show()
                1 -> {
                    ftpActivity.quitWith(false)
                    Toast.makeText(
                        ftpActivity, """
             FTP(S)読み込みに失敗
             $ErrorMsg
             """.trimIndent(), Toast.LENGTH_LONG
                    ).show()
                }
                2 -> Toast.makeText(
                    ftpActivity, """
             FTP(S)保存に失敗
             $ErrorMsg
             """.trimIndent(), Toast.LENGTH_LONG
                ).show()
            }
        }
        // This cleanup runs after success and after failure alike.
        mainActivity.utils.dismissProgress()
        // The save button, disabled while saving, is enabled again as HttpIO does.
        MainActivity.menuButtons[1].isEnabled = true
        bInUse = false
    }

    //------------------------------------------------
    // Try FTPS first; plain FTP only where the server refuses FTPS, never after a failed TLS
    // negotiation or a refused login
    private fun login(): Boolean {
        // By operator precedence this reads loginFTPS() || (bFtpsRefused && loginFTP()): plain FTP
        // is attempted only after a failed FTPS attempt that set bFtpsRefused.
        return loginFTPS() || bFtpsRefused && loginFTP()
    }

    /**
     * Logs out through whichever client bFtpsAvailable selects; any exception counts as failure.
     */
    private fun logout(): Boolean {
        try {
            if (bFtpsAvailable) ftps.logout() else ftp.logout()
        } catch (e: Exception) {
            return false
        }
        return true
    }

    private fun loginFTP(): Boolean {
        ftp = FTPClient()
        // The control encoding applies to file names in commands and listings, so it must match
        // the server.
        if (FtpActivity.bUseUTF8) ftp.controlEncoding = "UTF-8" else ftp.controlEncoding = "SJIS"
        val reply: Int
        try {
            // The connect timeout is 10 s and the port is always 21.
            ftp.connectTimeout = 10000
            ftp.connect(FtpActivity.strURL_X, 21)
            reply = ftp.replyCode
        } catch (e: Exception) {
            ErrorMsg = "Connect Failed:" + e.localizedMessage
            return false
        }
        // Only a 2xx greeting counts as connected.
        if (!FTPReply.isPositiveCompletion(reply)) {
            ErrorMsg = "Connect Status:$reply"
            return false
        }
        try {
            // After connecting, each read waits at most 5 s.
            ftp.soTimeout = 5000
            if (!ftp.login(FtpActivity.strID_X, FtpActivity.strPW_X)) {
                ErrorMsg = "Login Status:" + ftp.replyCode
                return false
            }
        } catch (e: Exception) {
            ErrorMsg = "Login failed: " + e.localizedMessage
            return false
        }
        if (FtpActivity.bPassiveMode) ftp.enterLocalPassiveMode() else ftp.enterLocalActiveMode()
        try {
            // A failure to switch to binary mode is ignored and the job continues.
            ftp.setFileType(FTPClient.BINARY_FILE_TYPE)
        } catch (e: Exception) {
        }
        return true
    }

    private fun loginFTPS(): Boolean {
        // Cleared first, so after a failed FTPS attempt the later steps use the plain client.
        bFtpsAvailable = false
        ftps = FTPSClient()
        if (FtpActivity.bUseUTF8) ftps.controlEncoding = "UTF-8" else ftps.controlEncoding = "SJIS"
        val reply: Int
        try {
            ftps.connectTimeout = 10000
            ftps.connect(FtpActivity.strURL_X, 21)
            reply = ftps.replyCode
        } catch (e: Exception) {
            ErrorMsg = "Connect Failed:" + e.localizedMessage
            // The server answered AUTH TLS with a refusal (4xx/5xx): it offers plain FTP only
            bFtpsRefused = ftps.replyCode >= 400
            return false
        }
        if (!FTPReply.isPositiveCompletion(reply)) {
            ErrorMsg = "Connect Status:$reply"
            return false
        }
        try {
            ftps.soTimeout = 5000
            if (!ftps.login(FtpActivity.strID_X, FtpActivity.strPW_X)) {
                ErrorMsg = "Login Status:" + ftps.replyCode
                return false
            }
            // File contents and listings travel inside TLS as well
            ftps.execPBSZ(0)
            ftps.execPROT("P")
        } catch (e: Exception) {
            ErrorMsg = "Login failed: " + e.localizedMessage
            return false
        }
        if (FtpActivity.bPassiveMode) ftps.enterLocalPassiveMode() else ftps.enterLocalActiveMode()
        try {
            ftps.setFileType(FTPClient.BINARY_FILE_TYPE)
        } catch (e: Exception) {
        }
        // Set only after every previous step has succeeded.
        bFtpsAvailable = true
        return true
    }

    private fun chDir(pathStack: Stack<String>): Boolean {
        return try {
            // An empty stack makes peek throw, and that is caught as a failure.
            val path = pathStack.peek()
            if (bFtpsAvailable) ftps.changeWorkingDirectory(path) else ftp.changeWorkingDirectory(
                path
            )
        } catch (e: Exception) {
            false
        }
    }

    private fun getList(): Boolean {
        if (bFtpsAvailable) {
            try {
                arrFiles = ftps.listFiles()
            } catch (e: Exception) {
                ErrorMsg = "Getting List failed: " + e.localizedMessage
                return false
            }
        } else {
            try {
                arrFiles = ftp.listFiles()
            } catch (e: Exception) {
                ErrorMsg = "Getting List failed: " + e.localizedMessage
                return false
            }
        }
        return true
    }

    private fun get(): Boolean {
        var fn = FtpActivity.strFtpFilename

        bReadingExcel = true
        // The type is chosen by substring, so for example "a.xlsx.bak" counts as a workbook. Names
        // matching neither case fail before any transfer.
        if (fn.lowercase(Locale.getDefault()).contains(".xlsx")) {
            FileIO.XLFilename = fn
        } else if (fn.lowercase(Locale.getDefault()).contains(".prm") || fn.lowercase(Locale.getDefault()).contains("login.txt")) {
            bReadingExcel = false
            FileIO.PRMFilename = fn
            // Existing parameter files in the download folder are cleared before the new one
            // arrives.
            mainActivity.fileIO.clearDLFolderPrm()
        } else {
            return false
        }

        // The local file is created or truncated when the stream opens, before the transfer
        // starts.
        val target = FileIO.downloadDir.absolutePath + "/" + fn
        val myFile = File(target)
        try {
            FileOutputStream(myFile).use { fOut ->
                if (FtpActivity.stkSubDir.size != 1) fn = FtpActivity.stkSubDir.peek() + "/" + fn
                var ret = false
                if (bFtpsAvailable) {
                    // 512 * 1024 = 524288 bytes of transfer buffer.
                    ftps.bufferSize = 512 * 1024
                    ret = ftps.retrieveFile(fn, fOut)
                } else {
                    ftp.bufferSize = 512 * 1024
                    ret = ftp.retrieveFile(fn, fOut)
                }
                if (!ret) {
                    if (bReadingExcel) FileIO.XLFilename="" else FileIO.PRMFilename = ""
                    return false
                }
                val ts = Calendar.getInstance().timeInMillis
                // The local copy gets the download time as its modification time.
                myFile.setLastModified(ts)
            }
        } catch (e: IOException) {
            // On an I/O error the chosen file name is cleared, as it is when retrieveFile returns
            // false.
            if (bReadingExcel) FileIO.XLFilename="" else FileIO.PRMFilename = ""
            return false
        }
        return true
    }

    private fun put(): Boolean {
        // The local workbook at downloadDir/XLFilename is uploaded under the same name.
        var fn = FileIO.XLFilename
        val target = FileIO.downloadDir.absolutePath + "/" + fn
        val myFile = File(target)
        try {
            FileInputStream(myFile).use { fIn ->
                var ret = false
                // The same prefix rule as in get(); both branches store through the active client.
                if (FtpActivity.stkSubDir.size != 1) {
                    fn = FtpActivity.stkSubDir.peek() + "/" + fn
                    ret = if (bFtpsAvailable) ftps.storeFile(fn, fIn) else ftp.storeFile(fn, fIn)
                } else
                    ret = if (bFtpsAvailable) ftps.storeFile(fn, fIn) else ftp.storeFile(fn, fIn)
                if (!ret) return false
            }
        } catch (e: IOException) {
            return false
        }
        return true
    }

    /**
     * Deletes param[1] in the current directory, prefixed by the stack top when the stack has more
     * than one entry, and returns deleteFile's result directly.
     */
    private fun delete(file2del: String): Boolean {
        var fn = file2del
        try {
            if (FtpActivity.stkSubDir.size != 1) {
                fn = FtpActivity.stkSubDir.peek() + "/" + fn
                return if (bFtpsAvailable) ftps.deleteFile(fn) else ftp.deleteFile(fn)
            } else
                return if (bFtpsAvailable) ftps.deleteFile(fn) else ftp.deleteFile(fn)
        } catch (e: IOException) {
            return false
        }
    }
}
