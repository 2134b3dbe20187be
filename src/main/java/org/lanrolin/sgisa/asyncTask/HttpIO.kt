/*
 * Runs one remote file job (listing, download, upload or delete) against the server at strURL_X on
 * a background thread, then reports the result on the main thread. A caller constructs HttpIO,
 * which sets the shared bInUse flag, and then calls execute with a job name and, for delete, a
 * file name. execute prepares the progress dialog and a credentialed HttpClient on the calling
 * thread before the work is submitted. Each job records its outcome in the companion flag
 * bHttpsSuccess, which onPostExecute reads to pick the UI response. The current remote folder is
 * always the top of stkSubDir.
 */
package org.lanrolin.sgisa.asyncTask

import android.os.Handler
import android.os.Looper
import android.widget.ImageButton
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import org.lanrolin.sgisa.FtpActivity
import org.lanrolin.sgisa.FtpActivity.Companion.qReturn
import org.lanrolin.sgisa.FtpActivity.Companion.stkSubDir
import org.lanrolin.sgisa.FtpActivity.Companion.strFtpFilename
import org.lanrolin.sgisa.FtpActivity.Companion.strID_X
import org.lanrolin.sgisa.FtpActivity.Companion.strPW_X
import org.lanrolin.sgisa.FtpActivity.Companion.strURL_X
import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.MainActivity.Companion.menuButtons
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.Options.Companion.bFileUpdated
import org.lanrolin.sgisa.Options.Companion.bUseXOwner
import org.lanrolin.sgisa.SgisApp
import org.lanrolin.sgisa.fileIO.FileIO.Companion.PRMFilename
import org.lanrolin.sgisa.fileIO.FileIO.Companion.XLFilename
import org.lanrolin.sgisa.fileIO.FileIO.Companion.bDeviceNameAdded
import org.lanrolin.sgisa.fileIO.FileIO.Companion.downloadDir
import org.lanrolin.sgisa.webAPI.FileAPI
import org.lanrolin.sgisa.webAPI.FileManAPISync
import org.apache.commons.httpclient.HostConfiguration
import org.apache.commons.httpclient.HttpClient
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager
import org.apache.commons.httpclient.UsernamePasswordCredentials
import org.apache.commons.httpclient.auth.AuthScope
import org.apache.commons.httpclient.params.HttpConnectionManagerParams
import org.apache.jackrabbit.webdav.client.methods.DeleteMethod

class HttpIO {
    /**
     * Both activities are resolved at construction, and the !! makes construction throw if either
     * one is missing.
     */
    private val mainActivity: MainActivity = MainActivity.mainActivity.get()!!
    private val ftpActivity: FtpActivity = (mainActivity.applicationContext as SgisApp).ftpActivity!!
    private lateinit var client: HttpClient
    /**
     * Job code: 0 list, 1 get, 2 put, 3 delete. It is set in doInBackground and read in
     * onPostExecute.
     */
    private var jobType = 0
    private var initialDir = ""
    /**
     * param[0] is the job name and param[1] is the file name used by delete.
     */
    private var param = arrayOf("", "")

    /**
     * One entry of a remote listing, as returned in FileManAPISync.lstRemote.
     */
    class RemoteFile {
        @JvmField
        var fileSize: Long = 0
        @JvmField
        var mimeType: String? = null
        @JvmField
        var modifiedTimeStamp: Long = 0
        @JvmField
        var filename = ""
        @JvmField
        var relPath = ""
        @JvmField
        var xOwner = ""
        @JvmField
        var bXOwned = false
        @JvmField
        var creationDate: Date? = null
    }

    /**
     * bInUse stays true from here until onPostExecute clears it.
     */
    init {
        initialDir = ""
        param = arrayOf("", "")
        bHttpsSuccess = false
        bInUse = true
        if (Options.bLoggedIn)
            ftpActivity.setZgisParam()
    }

    /**
     * onPreExecute runs synchronously here, so client exists before the background job starts.
     * Each call creates its own single-thread executor.
     */
    fun execute(vararg _param: String) {
        param = _param.toList().toTypedArray()
        onPreExecute()
        val executorService = Executors.newSingleThreadExecutor()
        val newRunnable = AsyncRunnable()
        executorService.submit(newRunnable)
    }

    private inner class AsyncRunnable : Runnable {
        /**
         * Bound to the main looper, so onPostExecute runs on the UI thread after the job finishes.
         */
        var handler: Handler = Handler(Looper.getMainLooper())
        private var bResult: Boolean? = null
        override fun run() {
            bResult = doInBackground()  //background processing
            handler.post { onPostExecute() }//UI Thread Processing
        }
    }

    fun onPreExecute() {
        // qReturn suppresses the progress dialog.
        if (!qReturn)
            mainActivity.utils.showProgress2("HTTP処理中...", "お待ちください")

        val uri = strURL_X
        val hostConfig = HostConfiguration()
        hostConfig.host = uri
        var path: String
        try {
            // A malformed URL leaves the path empty instead of failing setup.
            val url = URL(uri)
            path = url.path
        }
        catch (ex: Exception){
            path = ""
        }
        initialDir = path

        val connectionManager = MultiThreadedHttpConnectionManager()
        val connParam = HttpConnectionManagerParams()
        // Allows up to 20 pooled connections to this host.
        connParam.setMaxConnectionsPerHost(hostConfig, 20)
        connectionManager.params = connParam

        client = HttpClient(connectionManager)
        val cred = UsernamePasswordCredentials(strID_X, strPW_X)
        // Credentials apply to any host and realm. In this class only delete sends requests
        // through client.
        client.state.setCredentials(AuthScope.ANY, cred)
        client.hostConfiguration = hostConfig
    }

    private fun doInBackground(): Boolean {

        // The job does not start until ExcelOUT clears bBusy, polling every 10 ms.
        while (ExcelOUT.bBusy) {
            try {
                Thread.sleep(10)
            } catch (ignore: Exception) {
            }
        }

        // Job names are matched case-insensitively. An unknown name leaves jobType 0 with
        // bHttpsSuccess false, so onPostExecute shows the listing failure toast.
        if (param[0].lowercase(Locale.getDefault()) == "list") {
            jobType = 0
            getList()
        } else if (param[0].lowercase(Locale.getDefault()) == "get") {
            jobType = 1
            get()
        } else if (param[0].lowercase(Locale.getDefault()) == "put") {
            jobType = 2
            // Returns before touching bHttpsSuccess, which is still false from init, so
            // onPostExecute reports a save failure.
            if (XLFilename.isEmpty())
                return false
            put()
        } else if (param[0].lowercase(Locale.getDefault()) == "delete") {
            jobType = 3
            delete(param[1])
        }
        return true
    }

    /**
     * Delete failure shows no message. In every case the dialog is dismissed, menu button 1 is
     * re-enabled and bInUse is cleared.
     */
    fun onPostExecute() {
        if(bHttpsSuccess){
            when(jobType){
                0->
                    ftpActivity.showListContent(lstRemoteFile)
                1->{
                    ftpActivity.quitWith(true)
                }
                2->{
                    bFileUpdated=false
                    var sMsg = "保存しました"
                    var duration = Toast.LENGTH_SHORT
                    if (bDeviceNameAdded) {
                        sMsg =  "端末名を付加して\n"+sMsg
                        duration = Toast.LENGTH_LONG
                    }
                    Toast.makeText(ftpActivity, sMsg, duration).show()
                }
                3->{
                    bFileUpdated=false
                }
            }
        }
        else{
            when(jobType){
                0->
                    if(!qReturn)
                        Toast.makeText(ftpActivity,"HTTPS読み込みに失敗",Toast.LENGTH_LONG).show()
                1->{
                    ftpActivity.quitWith(false)
                    Toast.makeText(ftpActivity,"HTTPS読み込みに失敗",Toast.LENGTH_LONG).show()
                }
                2->
                    Toast.makeText(ftpActivity,"HTTPS保存に失敗",Toast.LENGTH_LONG).show()
            }
        }
        mainActivity.utils.dismissProgress2()
        (menuButtons[1] as ImageButton).isEnabled = true

        bInUse = false

    }

    private fun getList() {
        bHttpsSuccess = false
        // RFC 1123 style date
        val formatterDate = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.JAPAN)
        formatterDate.timeZone = TimeZone.getTimeZone("GMT")
        // ISO 8601 style UTC date
        val formatterDateXML = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.JAPAN)
        formatterDateXML.timeZone = TimeZone.getTimeZone("GMT")

        try {
            var url = strURL_X + stkSubDir.peek()
            if (url[url.length - 1] != '/')
                url = "$url/"
            if (FileManAPISync.getList(url)) {
                bHttpsSuccess = true
                // This is the only assignment of lstRemoteFile. Reading it before a successful
                // listing throws UninitializedPropertyAccessException.
                lstRemoteFile =  FileManAPISync.lstRemote
            }
        } catch (ex: Exception) {
        }

    }

    private fun get() {
        val filename = strFtpFilename
            bReadingExcel = true
            // ".xlsx" anywhere in the name selects a workbook. ".prm", or exactly "login.txt",
            // selects a parameter file and clears old parameter files from the download folder.
            // Any other name returns with the job marked as failed.
            if (filename.lowercase(Locale.getDefault()).contains(".xlsx"))
                XLFilename = filename
            else if (filename.lowercase(Locale.getDefault()).contains(".prm") || filename.lowercase(Locale.getDefault())=="login.txt") {
                bReadingExcel = false
                PRMFilename = filename
                mainActivity.fileIO.clearDLFolderPrm()
            } else
                return

            try {
                // A stack of size 1 means the root folder. Subdir "/a" with "b.xlsx" gives
                // "/a/b.xlsx" and so strURL_X + "/a/b.xlsx", while a relative name gets a "/"
                // inserted.
                val fullname = if (stkSubDir.size == 1) filename else "${stkSubDir.peek()}/$filename"
                bHttpsSuccess = false
                val url = if (fullname.substring(0, 1) == "/")
                    "$strURL_X$fullname"
                else
                    "$strURL_X/$fullname"
                val destFile = File(downloadDir, filename)
                // A name that resolves outside downloadDir, such as "../x.prm", is refused and the
                // job stays failed.
                if (!destFile.canonicalPath.startsWith(downloadDir.canonicalPath + File.separator))
                    return
                 if (FileManAPISync.getFile(url)) {
                    // The whole downloaded body is written to the local file, replacing any
                    // earlier copy.
                    val fos = FileOutputStream(destFile)
                    fos.write(FileManAPISync.byteData)
                    fos.close()
                    bHttpsSuccess = true
                }

            } catch (ex: Exception) {
            }

    }

    private fun put() {
        val filename = XLFilename
        // The file is uploaded from downloadDir under the same name as XLFilename.
        val filenameLocal = downloadDir.absolutePath
        try {
            bHttpsSuccess=false
            val fullname: String = if (stkSubDir.size == 1) filename else {
                val fullname1 = "${stkSubDir.peek()}/$filename"
                // The leading slash is stripped because the URL below inserts one. For example,
                // "/a" and "b.xlsx" give strURL_X + "/a/b.xlsx".
                if (fullname1[0] == '/') fullname1.substring(1) else fullname1
            }

            val url = "$strURL_X/$fullname"
            if (FileManAPISync.putFile("$filenameLocal/$filename", url) ) {
                bHttpsSuccess=true
                // After an upload, when bUseXOwner is set and the file is read-only or already
                // being taken over, ownership is recorded and saved. Then setOwnerAndX runs and
                // this thread blocks until FileAPI is idle.
                if(bUseXOwner)
                    if (Options.bReadOnly || Options.bXOwnering) {
                        Options.bXOwnering = true
                        Options.bReadOnly = false
                        Options.dateXOwned = Date()
                        Options.save()
                        FileAPI().execute("setOwnerAndX", Options.OwnedPath)
                        FileAPI.waitIdle()
                    }
            }
        } catch (ex: Exception) {
        }

    }

    private fun delete(file2del: String) {
        try {
            // Only the file name is URL-encoded, a space as %20 (form encoding's "+" is a plus in a
            // path). The subdirectory prefix is used as it stands.
            val fileUtf8 = URLEncoder.encode(file2del, "utf-8").replace("+", "%20")
            bHttpsSuccess = false
            // Only the encoded file name is appended. The subdirectory is joined with "/", and a
            // separator is inserted only when the name lacks a leading slash.
            val fullname = if (stkSubDir.size == 1) fileUtf8 else "${stkSubDir.peek()}/$fileUtf8"
            val url = if(fullname.substring(0,1)=="/")
                "$strURL_X$fullname"
            else
                "$strURL_X/$fullname"
            val delMethod = DeleteMethod(url)
            val statusCode = client.executeMethod(delMethod)
            // The connection is returned to the pool before the status is checked. An exception in
            // executeMethod skips this step and leaves the job failed.
            delMethod.releaseConnection()
            // 200 OK or 204 No Content marks the delete as done.
            if (statusCode == 200 || statusCode == 204) {
                bHttpsSuccess = true
            }
        } catch (ex: Exception) {
        }

    }

    companion object {
        @JvmField
        var bHttpsSuccess = false
        @JvmField
        var bInUse = false
        /**
         * True for a workbook download and false for a parameter download.
         */
        @JvmField
        var bReadingExcel=false
        lateinit var lstRemoteFile:List<RemoteFile>
    }
}
