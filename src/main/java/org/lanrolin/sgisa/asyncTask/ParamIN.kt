/*
 * Reads a downloaded parameter file on a background thread and applies it on the main thread.
 * execute stores the caller's param and submits AsyncRunnable, whose run calls readParam to fill
 * strContent and the shared prmFilename, then posts onPostExecute through a main-looper Handler. A
 * file named login.txt is treated as a user ID and password pair that can switch Options into a
 * logged-in state; any other file is parsed as $-separated categories of #-separated items and
 * loaded into AssistDialog. The worker thread writes the instance fields strContent and bNoToast,
 * and the main-thread callback later reads them.
 */
package org.lanrolin.sgisa.asyncTask

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import org.lanrolin.sgisa.FtpActivity
import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.dialogs.AssistDialog
import org.lanrolin.sgisa.fileIO.FileIO
import org.lanrolin.sgisa.utils.CryptMan
import org.lanrolin.sgisa.utils.Utils
import org.apache.commons.io.FileUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.Executors

class ParamIN() {

    /**
     * Resolved once at construction; the !! throws if the activity reference is already cleared.
     */
    private val mainActivity: MainActivity = MainActivity.mainActivity.get()!!
    private var bNoToast = false
    private var strContent = ""
    private var param = ""

    companion object {

        /**
         * Lives in the companion, so it is shared by every instance, and readParam assigns it only
         * on a successful read.
         */
        private var prmFilename: String? = null

        /**
         * Decodes and re-encodes, then compares bytes: invalid input becomes replacement
         * characters that do not re-encode to the same bytes, so a lone 0xFF byte gives EF BF BD
         * and the result is false. Pure ASCII passes both this and isSJIS.
         */
        fun isUTF8(src: ByteArray): Boolean {
            return try {
                String(src, Charset.forName("UTF8")).toByteArray(Charset.forName("UTF8")).contentEquals(src)
            } catch (e: UnsupportedEncodingException) {
                false
            }
        }

        fun isSJIS(src: ByteArray): Boolean {
            return try {
                String(src, Charset.forName("Shift_JIS")).toByteArray(Charset.forName("Shift_JIS")).contentEquals(src)
            } catch (e: UnsupportedEncodingException) {
                false
            }
        }

        /**
         * Drops only space, newline and tab, so "a b\n#c" becomes "ab#c" while carriage returns
         * and other whitespace are kept.
         */
        fun removeBlanks(s: String): String {
            val sb = StringBuffer(s.length)
            for (i in 0 until s.length) {
                if (s[i] == ' ' || s[i] == '\n' || s[i] == '\t')
                    continue
                sb.append(s[i])
            }
            return sb.toString()
        }
    }

    /**
     * A non-empty param only suppresses the template-loaded toast; it is not otherwise used.
     */
    fun execute(_param: String) {
        param = _param
        // pre execution
        onPreExecute()
        Executors.newSingleThreadExecutor().submit(AsyncRunnable())
    }

    fun onPostExecute(bResult: Boolean) {
        if (bResult) {
            if (prmFilename!!.lowercase(Locale.getDefault()) == "login.txt") {
                // Whitespace split: the first token is the user ID and the second the password, so
                // leading whitespace yields an empty first token and the isNotEmpty check fails.
                val arrStr = strContent.split("\\s+".toRegex()).toTypedArray()
                val strUserID = arrStr[0].trim { it <= ' ' }
                val strPW = arrStr[1].trim { it <= ' ' }
                if (strUserID.isNotEmpty() && strPW.isNotEmpty()) {
                    // On a mismatch nothing is changed and no message is shown.
                    if (CryptMan.pw0(strUserID) == strPW) {
                        Toast.makeText(mainActivity, "ログイン情報が読み込まれました", Toast.LENGTH_LONG).show()

                        val tmpFile = FileIO.downloadDir.absolutePath + "/" + FileIO.PRMFilename
                        val file = File(tmpFile)
                        if (file.exists()) {
                            file.delete()
                        }

                        // The remote copy is deleted through FTP or HTTP depending on
                        // FtpActivity.bUseFTP, and this step is skipped when Dropbox is in use.
                        if (!Options.bUseDropbox) {
                            if (FtpActivity.bUseFTP) {
                                val ioFtp = FtpIO()
                                ioFtp.execute("delete", FileIO.PRMFilename)
                            } else {
                                val ioHttp = HttpIO()
                                ioHttp.execute("delete", FileIO.PRMFilename)
                            }
                        }
                        // Set after the delete above, which still works in the folder the file came from.
                        Options.strUserID = arrStr[0].trim { it <= ' ' }
                        Options.bLoggedIn = true
                        Options.bUseDropbox = false
                        FtpActivity.bUseFTP = false
                        Options.save()
                    }
                }
            } else {
                val sArray = ArrayList<String>()
                // Blanks are stripped before splitting, so an item "Road Sign" is stored as
                // "RoadSign".
                strContent = removeBlanks(strContent)
                val catArray = strContent.split("\$")
                val catArray2: Array<String> = catArray.dropLastWhile { it.isEmpty() }.toTypedArray()
                val keyList = ArrayList<String>()
                for (s in catArray2) {
                    if (s.isNotEmpty()) {
                        sArray.add(s)
                    }
                }
                val dic = HashMap<String, List<String>>()
                for (s: String in sArray) {
                    val lst = ArrayList<String>()
                    // Example: "$Sign#Stop#Yield$" splits on $ into "", "Sign#Stop#Yield", ""; the
                    // trailing empty is dropped, the leading one skipped, giving key "Sign" with
                    // values Stop and Yield.
                    val split = s.split("#").toTypedArray()
                    for (item in split) {
                        val t = item.trim { it <= ' ' }
                        if (t.isNotEmpty()) {
                            lst.add(t)
                        }
                    }
                    val key = lst[0]
                    // keyList keeps file order including duplicates, while dic keeps only the last
                    // values for a repeated key.
                    keyList.add(key)
                    lst.removeAt(0)
                    val values = ArrayList<String>(lst)
                    dic[key] = values
                }
                // Replaces the whole assist data set rather than merging with earlier entries.
                AssistDialog.keyList = keyList
                AssistDialog.menuDic = dic
                AssistDialog.bNoKeyList = false
                Options.save()
                if (!bNoToast) {
                    Toast.makeText(mainActivity, "定型入力テンプレートを読み込みました", Toast.LENGTH_LONG).show()
                }
            }
        }
        // Reached on both success and failure, so the progress indicator is dismissed either way.
        mainActivity.utils.dismissProgress()
    }

    /**
     * Reads the bytes once to detect the charset, then reopens the file to read text line by line;
     * rejoining lines with "\n" normalises line endings. Returns false when reading fails, neither
     * charset matches, or the content is empty.
     */
    private fun readParam(): Boolean {
        strContent = ""
        val tmpFile = FileIO.downloadDir.absolutePath + "/" + FileIO.PRMFilename
        val obFile = File(tmpFile)
        val isUTF8: Boolean
        val isSJIS: Boolean
        try {
            val buff = FileUtils.readFileToByteArray(obFile)
            isUTF8 = ParamIN.isUTF8(buff)
            isSJIS = ParamIN.isSJIS(buff)
        } catch (e: Exception) {
            return false
        }
        if (!isUTF8 && !isSJIS) {
            return false
        }
        // UTF-8 takes priority when both checks pass, as with ASCII-only files.
        if (isUTF8) {
            try {
                val insr = FileInputStream(tmpFile)
                val br = BufferedReader(InputStreamReader(insr, "UTF8"), 8192)
                var s: String?
                while (br.readLine().also { s = it } != null) {
                    strContent += s + "\n"
                }
            } catch (e: Exception) {
                return false
            }
        } else {
            strContent = ""
            try {
                val insr = FileInputStream(tmpFile)
                val br = BufferedReader(InputStreamReader(insr, "SJIS"), 8192)
                var s: String?
                while (br.readLine().also { s = it } != null) {
                    strContent += s + "\n"
                }
            } catch (e: Exception) {
                return false
            }
        }
        if (strContent.isEmpty()) {
            return false
        }
        prmFilename = FileIO.PRMFilename
        return true
    }

    fun onPreExecute() {

    }

    /***************************  async process *************************************/
    private inner class AsyncRunnable : Runnable {
        /**
         * Stays false if readParam throws, so onPostExecute then takes the failure path.
         */
        private var bResult = false

        var handler: Handler

        init {
            // Bound to the main looper so onPostExecute can show toasts and touch the activity on
            // the UI thread.
            handler = Handler(Looper.getMainLooper())
        }

        override fun run() {

            bNoToast = false
            if (param.isNotEmpty()) {
                bNoToast = true
            }
            try {
                bResult = readParam()
            } catch (e: Exception) {
                Utils.logD(e.localizedMessage ?: "??")
            }

            handler.post {
                onPostExecute(bResult)
            }
        }
    }
}
