/*
 * Talks to a remote file service over HTTPS. getList posts a JSON path to the list endpoint and
 * turns the returned listing lines into HttpIO.RemoteFile entries, getFile posts the same body to
 * the get endpoint and keeps the raw bytes, and putFile uploads a local file as multipart form
 * data to the put endpoint. Each public method rewrites the Options.strZgisServer prefix to
 * /home/dav, builds its URL from strBaseURI plus a fresh dsi token from makeDSI, and hands off to
 * a private proc method. Results are left in companion fields (bResult, bApiRes, strResult,
 * lstRemote, byteData) that callers read afterwards, so strBaseURI must be set first and each call
 * overwrites the previous call's results. Any exception inside a proc method is caught and becomes
 * bResult false with the message in strResult.
 */
package org.lanrolin.sgisa.webAPI

import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import javax.net.ssl.HttpsURLConnection

import org.lanrolin.sgisa.FtpActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.asyncTask.HttpIO
import org.apache.commons.io.IOUtils
import org.json.JSONArray
import org.json.JSONObject

class FileManAPISync {
    /**
     * All state is static and shared by every caller, so results must be read before the next
     * request replaces them.
     */
    companion object {
        /**
         * Must match between the Content-Type header and the part delimiters written in
         * procPutFile.
         */
        private const val BOUNDARY = "++skj2-fvr++"

        /**
         * Prefix for the /list, /get and /put endpoints.
         */
        @JvmField
        var strBaseURI = ""
        /**
         * Last status text: "ok", the server's done message, a byte count or an error; getList
         * empties it before returning.
         */
        @JvmField
        var strResult = ""
        @JvmField
        var result = false
        /**
         * True once a call got HTTP 200, even if the service then reported failure; false after
         * any other code or an exception.
         */
        @JvmField
        var bApiRes = false
        @JvmField
        var bResult = false
        // Empty until a listing succeeds, so a failed first listing can clear it
        var lstRemote: MutableList<HttpIO.RemoteFile> = ArrayList()
        /**
         * Only assigned by a 200 response in procGetFile, so reading it before that throws, and
         * after a failed call it still holds earlier bytes.
         */
        lateinit var byteData: ByteArray
        /**
         * Folder of the current listing with the /home/dav prefix removed; makeDirInfo prepends it
         * to names for owner lookups.
         */
        @JvmField
        var remoteFolder = ""
        /**
         * Scratch flag written by rwxToOct and read right after by makeDirInfo for the same entry.
         */
        private var bExecutable = false

        fun getList(folderUrl: String): Boolean {
            val uri = strBaseURI + "/list?dsi=" + makeDSI()
            // For folderUrl " <server>/data/ ", this trims to "<server>/data/", maps the prefix to
            // "/home/dav/data/", then strips "/home/dav", leaving "/data/".
            remoteFolder = folderUrl.trim().replace(Options.strZgisServer,"/home/dav").replace("/home/dav","")
            val jsonStr = "{\"remotePath\":\"" + FileAPISync.jsonText(folderUrl.trim().replace(Options.strZgisServer,"/home/dav").trim()) + "\"}"
            procList(uri,jsonStr)
            // Clears any error text procList stored, so callers of getList see only bResult and
            // lstRemote.
            strResult = ""
            return bResult
        }
        private fun procList(strUri:String,jsonStr:String){
            try {
                val https = URL(strUri).openConnection() as HttpsURLConnection
                https.doOutput = true
                https.requestMethod = "POST"
                https.setRequestProperty("Content-Type", "application/JSON; charset=utf-8")

                //JSONデータ送信
                val buffer: OutputStreamWriter
                val utfBytes: ByteArray = jsonStr.toByteArray(StandardCharsets.UTF_8)
                https.setRequestProperty("Content-Length", utfBytes.size.toString())
                buffer = OutputStreamWriter(https.outputStream)
                buffer.write(jsonStr)
                buffer.flush()

                https.connect()
                // For 4xx and 5xx codes HttpsURLConnection throws on inputStream, so those
                // responses reach the catch block, not the else branch below.
                val res = https.responseCode
                val `is` = https.inputStream

                val encoding = https.contentEncoding ?: "UTF-8"             // null：エンコーディング名は指定されていない場合
                val inStreamReader = InputStreamReader(`is`, encoding)
                val bufReader = BufferedReader(inStreamReader)
                // Only the first line is parsed, so the JSON reply is expected on a single line.
                val response = bufReader.readLine()
                bufReader.close()

                inStreamReader.close()
                `is`.close()

                if (res == 200) {
                    bApiRes = true
                    val objJSONStatus = JSONObject(response)
                    // This local shadows the companion field, which is why the assignments below
                    // use this.strResult.
                    val strResult = objJSONStatus.getString("result")
                    val strMessage = objJSONStatus.getString("message")

                    // Lowercasing lets "OK" or "Ok" count as success.
                    if (strResult.lowercase(Locale.getDefault()) == "ok") {
                        bResult = true
                        this.strResult = "ok"
                        makeDirInfo(strMessage)
                    } else {
                        bResult = false
                        this.strResult = "Bad Json?: $response"
                        lstRemote.clear()
                    }
                } else {
                    bResult  = false
                    bApiRes = bResult
                    strResult = "Bad return code: $res($response)"
                    lstRemote.clear()
                }
                https.disconnect()
            } catch (ex: Exception) {
                bResult = false
                bApiRes = bResult
                // Exceptions without a message still leave non-empty text.
                strResult = ex.localizedMessage?:"??"
                lstRemote.clear()
            }
        }
        /**
         * The message is a JSON array of listing lines, e.g. ["drwxr-x--- 2 u g 4096 2000/01/01
         * 00:00:00 name"]. Each line is split on runs of spaces into at most eight fields. Field 0
         * is the mode, 4 the size, 5 and 6 the date and time, and 7 the name, spaces and all.
         */
        private fun makeDirInfo(jsoNStr: String){
            val jsoList = JSONArray(jsoNStr)
            val jsoFiles = ArrayList<String>()
            for(i in 0 until jsoList.length()){
                jsoFiles.add(jsoList.getString(i))
            }
            // A new list replaces the old one, so a list a caller obtained earlier keeps the
            // previous listing. An exception in this loop, such as a non-numeric size, reaches
            // procList's catch, which clears the partly built list.
            lstRemote = ArrayList()
            for(jsoFile in jsoFiles){
                // With limit 8, "-rw-r--r-- 1 u g 12 2000/01/01 00:00:00 my file" yields eight
                // fields with field 7 "my file".
                val rawFields = jsoFile.trimStart().split(Regex(" +"), 8)
                val fields = ArrayList<String>()
                for(str in rawFields){
                    // An empty line splits to one empty string, which is dropped here so the size
                    // check skips it.
                    if(str.isNotEmpty()){
                        fields.add(str)
                    }
                }
                if(fields.size < 3){
                    continue
                }

                val filename = fields[7]
                // Entries whose names contain the backup marker are not listed.
                if(filename.contains("__\$backup\$__")) continue
                // Hidden names, including "." and "..", are skipped.
                if(filename[0] == '.') continue
                val mode = fields[0]
                val mimeType = if(mode.startsWith("d")){
                    "dir"
                }else{
                    ""
                }
                // The call is made for its side effect on bExecutable: it becomes true when any
                // execute position is not '-'.
                rwxToOct(mode.substring(1))
                // Directories never count as executable, so they get no owner lookup.
                if(mimeType.isNotEmpty()){
                    bExecutable = false
                }

                // One extra getOwner request is made per executable file; when it returns true,
                // FileAPISync.strResult is taken as the owner.
                val xOwner = if(bExecutable && FileAPISync.getOwner("$remoteFolder$filename")){
                    FileAPISync.strResult
                }else{
                    ""
                }

                val fileSize = fields[4].toLong()
                val datetime = "${fields[5]} ${fields[6]}"
                // The pattern matches one literal backslash, so any backslashes are removed before
                // parsing.
                val strDateTime = Regex("\\\\").replace(datetime,"")
                val strDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN)
                val date:Date

                // An unparsable date falls back to the current time, not to a failure.
                date = try { strDateFormat.parse(strDateTime) } catch (_: Exception){ Date() }

                val remoteFile = HttpIO.RemoteFile()
                remoteFile.xOwner = xOwner
                remoteFile.bXOwned = bExecutable
                remoteFile.mimeType = mimeType
                remoteFile.fileSize = fileSize
                remoteFile.modifiedTimeStamp = date.time
                remoteFile.filename = filename

                // Each entry records whatever is on top of FtpActivity.stkSubDir while the listing
                // is built.
                remoteFile.relPath = FtpActivity.stkSubDir.peek()
                lstRemote.add(remoteFile)
            }
        }
        /**
         * Reads the nine permission characters and adds each octal digit value written in decimal,
         * e.g. "rwxr-x---" gives 400+200+100+40+10 = 750. The input must have at least nine
         * characters. Any non-'-' in positions 2, 5 or 8 sets bExecutable.
         */
        private fun rwxToOct(strRwx:String):Int{
            var nC = 0
            bExecutable=false
            if(strRwx.substring(0,1) != "-"){
                nC += 400
            }
            if(strRwx.substring(1,2) != "-"){
                nC += 200
            }
            if(strRwx.substring(2,3) != "-"){
                nC += 100
                bExecutable = true
            }
            if(strRwx.substring(3,4) != "-"){
                nC += 40
            }
            if(strRwx.substring(4,5) != "-"){
                nC += 20
            }
            if(strRwx.substring(5,6) != "-"){
                nC += 10
                bExecutable = true
            }
            if(strRwx.substring(6,7) != "-"){
                nC += 4
            }
            if(strRwx.substring(7,8) != "-"){
                nC += 2
            }
            if(strRwx.substring(8,9) != "-"){
                nC += 1
                bExecutable = true
            }
            return nC
       }

        /**
         * Sends the same body as getList but does not touch remoteFolder or lstRemote; on success
         * the file contents are in byteData.
         */
        fun getFile(folderUrl: String):Boolean {
            //{"remotePath":"<リモートパス>"}
            val uri = strBaseURI + "/get?dsi=" + makeDSI()
            val jsonStr = "{\"remotePath\":\"" + FileAPISync.jsonText(folderUrl.trim().replace(Options.strZgisServer,"/home/dav").trim()) + "\"}"
            procGetFile(uri,jsonStr)
            return bResult
        }
        private fun procGetFile(strUri: String, jsonStr: String){
            try {
                val https = URL(strUri).openConnection() as HttpsURLConnection
                https.doOutput = true
                https.requestMethod = "POST"
                https.setRequestProperty("Content-Type", "application/JSON; charset=utf-8")

                //JSONデータ送信
                val buffer: OutputStreamWriter
                val utfBytes: ByteArray = jsonStr.toByteArray(StandardCharsets.UTF_8)
                https.setRequestProperty("Content-Length", utfBytes.size.toString())
                buffer = OutputStreamWriter(https.outputStream)
                buffer.write(jsonStr)
                buffer.flush()
                https.connect()
                val res = https.responseCode

                if (res == 200) {
                    bApiRes = true
                    byteData = IOUtils.toByteArray(https.inputStream)
                    val szBytes = byteData.size
                    // A 200 response with an empty body is reported as a failure.
                    if (szBytes > 0) {
                        bResult = true
                        strResult = "Read succeeds:$szBytes: $jsonStr"
                    } else {
                        bResult = false
                        strResult = "Read failes:$jsonStr"
                    }
                }else {
                    bResult = false
                    bApiRes = bResult
                    strResult = "Bad return code: $res"
                }
                https.disconnect()
            } catch (ex: Exception) {
                bResult = false
                bApiRes = bResult
                strResult = ex.localizedMessage?:"??"
            }
        }

        fun putFile(srcFilePath:String,remoteUrl: String):Boolean {
            val uri = strBaseURI + "/put?dsi=" + makeDSI()
            val remoteFileName = remoteUrl.trim().replace(Options.strZgisServer,"/home/dav")
            // remoteUrl must contain '/': with none, pos is -1 and substring throws here, outside
            // procPutFile's try. For ".../dir/a.txt" the directory passed on is ".../dir/", so the
            // remote name is not sent.
            val pos = remoteFileName.lastIndexOf('/')
            val remoteDir = remoteFileName.substring(0,pos)
            procPutFile(uri,srcFilePath, "$remoteDir/")
            return bResult
        }
        private fun procPutFile(strUri:String,localFileName:String,_remotePath: String){
            try {
                val https = URL(strUri).openConnection() as HttpsURLConnection
                https.doOutput = true
                https.requestMethod = "POST"
                https.setRequestProperty("Content-Type", "multipart/form-data; boundary=$BOUNDARY")
                val oStream = https.outputStream

                val buffer = StringBuilder()
                buffer.append("--").append(BOUNDARY).append("\r\n")
                buffer.append("Content-Disposition: form-data;name=\"")
                // The remote directory is sent as the form field name with each '.' written as
                // "%2e", e.g. "/home/dav/a.b/" becomes "/home/dav/a%2eb/". The filename parameter
                // carries localFileName as given.
                buffer.append(_remotePath.replace(".","%2e")).append("\"; filename=\"").append(localFileName).append("\"\r\n")
                buffer.append("Content-Type: application/octet-stream\r\n")
                buffer.append("\r\n")

                oStream.write(buffer.toString().toByteArray(StandardCharsets.UTF_8))

                // The file is copied in 128-byte chunks, so it is never held whole in memory.
                FileInputStream(localFileName).use { fis ->
                    val by = ByteArray(128)
                    var len: Int
                    while (-1 != fis.read(by).also { len = it }) {
                        oStream.write(by, 0, len)
                    }
                }

                buffer.setLength(0)
                // The closing delimiter needs the leading CRLF to end the file part and the
                // trailing "--" to end the body.
                buffer.append("\r\n").append("--").append(BOUNDARY).append("--").append("\r\n")
                oStream.write(buffer.toString().toByteArray(StandardCharsets.UTF_8))

                oStream.flush()
                // The request body must be complete and closed before responseCode is read, since
                // that sends the request.
                oStream.close()

                https.connect()
                val res = https.responseCode
                val `is` = https.inputStream

                val encoding = https.contentEncoding
                val inStreamReader = InputStreamReader(`is`, encoding?:"UTF-8")
                val bufReader = BufferedReader(inStreamReader)
                val response = bufReader.readLine()
                bufReader.close()

                inStreamReader.close()
                `is`.close()

                if (res == 200) {
                    bApiRes = true
                    val objJSONStatus = JSONObject(response)
                    val strResult = objJSONStatus.getString("result")
                    val strMessage = objJSONStatus.getString("message")
                    // The message is itself JSON text and is parsed before result is checked, so a
                    // non-JSON message fails in the catch even when result is not ok.
                    val objJSONMessage = JSONObject(strMessage)

                    if (strResult.lowercase(Locale.getDefault()) == "ok") {
                        bResult = true
                        val strDone = objJSONMessage.getString("done")
                        this.strResult = strDone
                    } else {
                        bResult = false
                        this.strResult = "Bad Parmas?: $response"
                    }
                } else {
                    bResult  = false
                    bApiRes = bResult
                    strResult = "Bad return code: $res($response)"
                }
                https.disconnect()
            } catch (ex: Exception) {
                bResult = false
                bApiRes = bResult
                strResult = ex.localizedMessage?:"??"
            }
        }

        /**
         * Returns eleven characters in the order uuid[4], uuid[0], yy, uuid[3], MM, uuid[2],
         * uuid[1], dd, with a new random UUID per request.
         */
        private fun makeDSI(): String{
            // interleaves the first five UUID characters with the yyMMdd date digits
            val uuid = UUID.randomUUID().toString()
            val stdDate = SimpleDateFormat("yyyyMMdd ", Locale.JAPAN).format(Date())
            return uuid.substring(4,5) + uuid.substring(0,1) + stdDate.substring(2,4) + uuid.substring(3,4) +
                    stdDate.substring(4,6) + uuid.substring(2,3) + uuid.substring(1,2) + stdDate.substring(6,8)
        }

    }
}
