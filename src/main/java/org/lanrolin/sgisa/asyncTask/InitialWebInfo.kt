/*
 * Fetches a server-info HTML page over HTTPS on a background thread, then on the main thread takes
 * the second link in it as the server root and derives the base URIs of the file, fileMan and idpw
 * APIs from it. execute submits AsyncRunnable to a one-thread executor. The runnable tries each
 * entry of zgisInfoURL in order, with the timeout at the same index, and keeps the first non-empty
 * body in strContent. The outcome is posted through a main-looper Handler to onPostExecute, which
 * writes Options, saves them and shows a toast.
 */
package org.lanrolin.sgisa.asyncTask

import android.os.Handler
import android.os.Looper
import android.widget.Toast

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import javax.net.ssl.HttpsURLConnection

import kotlin.system.exitProcess

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.utils.Utils
import org.lanrolin.sgisa.webAPI.FileAPISync
import org.lanrolin.sgisa.webAPI.FileManAPISync
import org.lanrolin.sgisa.webAPI.IdpwAPI
import org.jsoup.Jsoup
import org.jsoup.select.Elements

class InitialWebInfo {
    /**
     * Read when the object is built, so MainActivity.mainActivity must already yield the activity;
     * a null there throws at construction.
     */
    private val mainActivity = MainActivity.mainActivity.get()!!
    private val zgisInfoURL = arrayOf("https://server-info.example/server-info.html")
    /**
     * Milliseconds, used for both the connect and the read timeout; indexed in step with
     * zgisInfoURL, so it needs at least as many entries.
     */
    private val timeOuts = intArrayOf(5000,5000)
    private lateinit var strContent:String

    fun execute() {
        onPreExecute()
        // shutdown lets the submitted task finish, then ends the worker thread
        Executors.newSingleThreadExecutor().apply { submit(AsyncRunnable()) }.shutdown()
    }

    private inner class AsyncRunnable : Runnable {
        var handler = Handler(Looper.getMainLooper())
        private var bResult: Boolean? = null
        override fun run() {
            bResult = false
            try {
                for (i in zgisInfoURL.indices) {
                    val content = contentsFromUrl(zgisInfoURL[i], timeOuts[i])
                    // An empty string means a non-200 status or an error caught in
                    // contentsFromUrl, so the loop moves on to the next URL.
                    if (content.isNotEmpty()) {
                        strContent = content
                        bResult = true
                        break
                    }
                }
            } catch (e: Exception) {
                val msg = e.localizedMessage
                if (msg != null) Utils.logD(msg)
                bResult = false
            }
            // Posted to the main looper because onPostExecute touches Toasts and the activity;
            // bResult is assigned on every path above, so the !! holds.
            handler.post { onPostExecute(bResult!!) }
        }
    }

    /**
     * When bResult is false nothing changes and no toast is shown.
     */
    fun onPostExecute(bResult: Boolean) {
        // The bResult check comes first, so the lateinit strContent is only read after a
        // successful fetch has set it.
        if (bResult && strContent.isNotEmpty()) {
            // Cleared first so that any exception below, such as a page with fewer than two links,
            // leaves it empty and the failure branch runs.
            Options.strZgisServer = ""
            try {
                val doc = Jsoup.parse(strContent)
                val aLinks: Elements = doc?.body()?.children()?.select("a")!!
                // Index 1 is the second anchor under body in document order; fewer than two
                // anchors throws here and is caught.
                Options.strZgisServer = aLinks[1].attr("href")
                if (Options.bUseAltServer) {
                    Options.strZgisServer = "https://alt-server.example"
                    // Cleared so the override applies to this one load only.
                    Options.bUseAltServer = false
                }
                // All three bases share the server root: a root S gives S/@api/file,
                // S/@api/fileMan and S/@api/idpw.
                FileAPISync.strBaseURI = "${Options.strZgisServer}/@api/file"
                FileManAPISync.strBaseURI = "${Options.strZgisServer}/@api/fileMan"
                IdpwAPI.strBaseURI = "${Options.strZgisServer}/@api/idpw"
                Options.save()
                // A server info page with exactly 9 links makes the app quit
                if (aLinks.size == 9) {
                    mainActivity.finish()
                    exitProcess(0)
                }
            } catch (e: Exception) {
                Options.strZgisServer = ""
            }
            if (Options.strZgisServer.isNotEmpty()) {
                Toast.makeText(mainActivity, "ZGISサーバー情報が読み込まれました", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(mainActivity, "ZGISサーバー情報の読み取り失敗", Toast.LENGTH_LONG).show()
                // A failed read also marks the session as logged out.
                Options.bLoggedIn = false
            }
        }
    }

    private fun contentsFromUrl(infoUrl: String, msTimeOut:Int): String {
        var wStr = ""
        try {
            val url = URL(infoUrl)
            val connection = url.openConnection() as HttpsURLConnection
            connection.allowUserInteraction = false
            connection.instanceFollowRedirects = true
            // Zero or a negative value leaves the connection's default timeouts.
            if (msTimeOut > 0) {
                connection.readTimeout = msTimeOut
                connection.connectTimeout = msTimeOut
            }
            connection.requestMethod = "GET"
            connection.connect()
            val httpStatusCode = connection.responseCode
            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                val `is` = connection.inputStream
                // ISO-8859-1 maps every byte to one char, so decoding never fails; line breaks are
                // re-added as \n.
                val rd = BufferedReader(InputStreamReader(`is`, "iso-8859-1"), 8)
                val sb = StringBuilder()
                var line: String?
                while (rd.readLine().also { line = it } != null) {
                    sb.append(line).append("\n")
                }
                `is`.close()
                wStr = sb.toString()
            }
        } catch (e: Exception) {
            val msg: String? = e.localizedMessage
            if (msg != null) Utils.logD(msg)
        }
        return wStr
    }

    fun onPreExecute() {

    }
}
