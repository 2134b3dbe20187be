/*
 * On a background thread, sends an HTTPS GET and stores the "authorizeKey" string from the JSON
 * reply in the shared GeospaceKey. onPreExecute clears the key first, so readers see an empty
 * string while the request is running. A non-200 status or any exception stores "???".
 * onPostExecute does nothing, so callers have to read GeospaceKey themselves to learn the outcome.
 */
package org.lanrolin.sgisa.asyncTask

import android.os.Handler
import android.os.Looper

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.util.concurrent.Executors

import javax.net.ssl.HttpsURLConnection

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// GeospaceComm : オンラインでgeospaceのキーを取得する

class GeospaceComm {
    companion object {
        @JvmField
        var GeospaceKey = ""
    }

    fun onPreExecute() {
        GeospaceKey = ""
    }

    fun execute() {
        onPreExecute()
        Executors.newSingleThreadExecutor().submit(AsyncRunnable())
    }
    private inner class AsyncRunnable : Runnable {
        var bResult: Boolean? = null
        var handler = Handler(Looper.getMainLooper())

        override fun run() {
            try {
                var buffer = StringBuffer()
                val url = URL("https://cds.geospace.jp/auth/Validate/<CLIENT_ID>/<API_KEY>/")
                val con: HttpsURLConnection = url.openConnection() as HttpsURLConnection
                con.requestMethod = "GET"
                con.connect()
                if ( con.responseCode == 200 ) {
                    val inputStream: InputStream = con.inputStream
                    val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        buffer.append(line)
                    }
                    reader.close()
                    inputStream.close()

                    val json = Json.parseToJsonElement(buffer.toString()).jsonObject
                    // A missing key throws here and is caught, which stores "???".
                    GeospaceKey = json["authorizeKey"]!!.jsonPrimitive.content

                } else {
                    // Any status other than 200, redirects included, is treated as failure.
                    GeospaceKey = "???"
                }
            } catch (e: Exception) {
                GeospaceKey = "???"
            }
            bResult = true
            handler.post {
                onPostExecute()
            }
        }
    }
    fun onPostExecute() {
        // do nothing
    }
}
