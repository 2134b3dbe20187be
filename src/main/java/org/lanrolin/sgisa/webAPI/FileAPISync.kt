/*
 * Talks to a remote HTTPS JSON API about single files: it sets or clears a mode flag (sent as "t"
 * or "f"), and reads, sets or removes an owner. Each public method builds a small JSON body from a
 * path and makes a URL from strBaseURI, a command path and a fresh dsi query value. It passes both
 * to a private proc method that POSTs the body and parses the one-line reply. Results come back
 * through the shared companion fields bApiRes, bResult and strResult. Every call overwrites those
 * fields, so callers read strResult right after the call, and concurrent calls share them. The
 * two-argument overloads first prefix the path through makePath.
 */
package org.lanrolin.sgisa.webAPI

import java.io.BufferedReader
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
import org.lanrolin.sgisa.MainActivity
import org.json.JSONObject

public class FileAPISync {
   companion object {
      /**
       * True after a reply with HTTP 200, even when its "result" is not ok; false after any other
       * status or an exception, including a parse failure that follows a 200.
       */
      @JvmField var bApiRes = false
      /**
       * Returned by every public method; true only for HTTP 200 whose "result" equals "ok"
       * ignoring case.
       */
      @JvmField var bResult = false
      @JvmField var result = false
      /**
       * On success holds the value read from the reply's message ("done" or "owner"); otherwise
       * holds an error text or an exception message.
       */
      @JvmField var strResult = ""
      /**
       * Concatenated directly before command paths that start with "/", with no separator added;
       * while it is empty, URL() throws and each call returns false through the catch branch.
       */
      @JvmField var strBaseURI = ""

      /**
       * Builds the full path with makePath, then delegates to the single-path overload.
       */
      fun setX(pathPart: String, filename: String): Boolean {
         val strFullPath = makePath(pathPart, filename)
         return setX(strFullPath)
      }

      /**
       * Sends {"filepath":..., "mode":"t"} to /setx. The path is trimmed and inserted into the JSON
       * text with its backslashes and double quotes escaped.
       */
      fun setX(relPath: String): Boolean {
         val strCMD = "/setx"
         // A new dsi is generated for each request, so two calls never share a query string unless
         // their UUID characters and date coincide.
         val strURI = strBaseURI + strCMD + "?dsi=" + makeDSI()
         val strParam = StringBuilder()
         strParam.append("""{"filepath":"""")
         // The predicate trims every leading and trailing char up to the space, so control
         // characters go as well as spaces.
         strParam.append(jsonText(relPath.trim { it <= ' ' }))
         strParam.append("""","mode":"""")
         strParam.append("t")
         strParam.append(""""}""")
         // procSetX returns nothing; its outcome is read back from the shared bResult.
         procSetX(strURI, strParam.toString())
         return bResult
      }

      fun clearX(pathPart: String, filename: String): Boolean {
         val strFullPath = makePath(pathPart, filename)
         return clearX(strFullPath)
      }

      /**
       * Same endpoint and body as setX, except the mode value is "f".
       */
      fun clearX(relPath: String): Boolean {
         val strCMD = "/setx"
         val strURI = strBaseURI + strCMD + "?dsi=" + makeDSI()
         val strParam = StringBuilder()
         strParam.append("""{"filepath":"""")
         strParam.append(jsonText(relPath.trim { it <= ' ' }))
         strParam.append("""","mode":"""")
         strParam.append("f")
         strParam.append(""""}""")
         procSetX(strURI, strParam.toString())
         return bResult
      }

      fun getOwner(pathPart: String, filename: String): Boolean {
         val strFullPath = makePath(pathPart, filename)
         return getOwner(strFullPath)
      }

      fun getOwner(relPath: String): Boolean {
         val strCMD = "/get_owner"
         val strURI = strBaseURI + strCMD + "?dsi=" + makeDSI()
         val strParam = StringBuilder()
         strParam.append("""{"filepath":"""")
         strParam.append(jsonText(relPath.trim { it <= ' ' }))
         strParam.append(""""}""")
         procGetOwner(strURI, strParam.toString())
         // Keeps only the text before the first "-@-@-"; for example "devA-@-@-x" becomes "devA",
         // and a string without the separator stays whole. Error texts are split the same way.
         val strRes = strResult.split("-@-@-")
         strResult = strRes[0]
         return bResult
      }

      fun setOwner(pathPart: String, filename: String): Boolean {
         val strFullPath = makePath(pathPart, filename)
         return setOwner(strFullPath)
      }

      fun setOwner(relPath: String): Boolean {
         val strCMD = "/set_owner"
         val strURI = strBaseURI + strCMD + "?dsi=" + makeDSI()
         val strParam = StringBuilder()
         strParam.append("""{"filepath":"""")
         strParam.append(jsonText(relPath.trim { it <= ' ' }))
         strParam.append("""","ownerid":"""")
         // The owner id is the device name from MainActivity; if get() returns null, !! throws
         // before any request, and this method does not catch it.
         strParam.append(jsonText(MainActivity.mainActivity.get()!!.deviceName))
         strParam.append(""""}""")
         procSetOwner(strURI, strParam.toString())
         // Same split as in getOwner, applied to the owner value returned by the server.
         val strRes = strResult.split("-@-@-")
         strResult = strRes[0]
         return bResult
      }

      fun removeOwner(pathPart: String, filename: String): Boolean {
         val strFullPath = makePath(pathPart, filename)
         return removeOwner(strFullPath)
      }

      fun removeOwner(relPath: String): Boolean {
         val strCMD = "/remove_owner"
         val strURI = strBaseURI + strCMD + "?dsi=" + makeDSI()
         val strParam = StringBuilder()
         strParam.append("""{"filepath":"""")
         strParam.append(jsonText(relPath.trim { it <= ' ' }))
         strParam.append(""""}""")
         // Only bResult is returned; strResult keeps whatever owner value the reply carried.
         procRemoveOwner(strURI, strParam.toString())
         return bResult
      }

      /**
       * POSTs the JSON text and fills bApiRes, bResult and strResult from the reply; it catches
       * every exception, so it never throws to callers.
       */
      private fun procSetX(strUri: String, strParam: String) {
         try {
            val url = URL(strUri)
            val urlConnection = url.openConnection() as HttpsURLConnection

            urlConnection.doOutput = true
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Content-Type", "application/JSON; charset=utf-8")

            val outBytes = strParam.toByteArray(StandardCharsets.UTF_8)
            // The length is the UTF-8 byte count, not the char count, so a non-ASCII path such as
            // "é" counts as 2.
            urlConnection.setRequestProperty("Content-Length", outBytes.size.toString())
            val wr = OutputStreamWriter(urlConnection.outputStream)
            wr.write(strParam)
            wr.flush()

            // Taking outputStream has already opened the connection, so this call has no further
            // effect.
            urlConnection.connect()

            val ResponseCode = urlConnection.responseCode
            // For a status of 400 or above, inputStream throws IOException, so those replies end
            // in the catch branch with the exception text. The "Bad return code" branch only sees
            // other non-200 codes.
            val inp = urlConnection.inputStream
            // The Content-Encoding header value is used as the charset name; when the header is
            // absent, UTF-8 is used.
            val rd = InputStreamReader(inp, urlConnection.contentEncoding ?: "UTF-8")
            val br = BufferedReader(rd)
            // Only the first line of the body is parsed, so the JSON reply must sit on one line.
            val strJson = br.readLine()
            br.close()
            rd.close()
            inp.close()

            if (ResponseCode == 200) {
               bApiRes = true
               val jsnObjRet = JSONObject(strJson)
               val strResultRet = jsnObjRet.getString("result")
               val strMessage = jsnObjRet.getString("message")
               // "message" holds JSON text inside a string and is parsed a second time, e.g.
               // {"result":"ok","message":"{\"done\":\"1\"}"}. This happens before "result" is
               // checked, so a non-ok reply whose message is not JSON goes to the catch branch.
               val jsnObjMsg = JSONObject(strMessage)
               // Lowercasing lets "OK" and "ok" both match.
               when (strResultRet.lowercase(Locale.getDefault())) {
                  "ok" -> {
                     bResult = true
                     strResult = jsnObjMsg.getString("done")
                  }

                  else -> {
                     bResult = false
                     strResult = "Bad Json?: $strJson"
                  }
               }
            } else {
               bResult = false
               // Sets both flags false in one step.
               bApiRes = bResult
               strResult = "Bad return code: $ResponseCode($strJson)"
            }
         } catch (eX: Exception) {
            bResult = false
            bApiRes = bResult
            // Falls back to "??" when the exception has no message.
            strResult = eX.localizedMessage ?: "??"
         }
      }

      /**
       * Same request and parsing as procSetX, but reads "owner" from the message and disconnects
       * on every path that does not throw.
       */
      private fun procGetOwner(strUri: String, strParam: String) {
         try {
            val url = URL(strUri)
            val urlConnection = url.openConnection() as HttpsURLConnection

            urlConnection.doOutput = true
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Content-Type", "application/JSON; charset=utf-8")

            val outBytes = strParam.toByteArray(StandardCharsets.UTF_8)
            urlConnection.setRequestProperty("Content-Length", outBytes.size.toString())
            val wr = OutputStreamWriter(urlConnection.outputStream)
            wr.write(strParam)
            wr.flush()

            urlConnection.connect()

            val ResponseCode = urlConnection.responseCode
            val inp = urlConnection.inputStream                           //InputStream
            val rd = InputStreamReader(inp, urlConnection.contentEncoding ?: "UTF-8")
            val br = BufferedReader(rd)
            val strJson = br.readLine()
            br.close()
            rd.close()
            inp.close()
            if (ResponseCode == 200) {
               bApiRes = true
               val jsnObjRet = JSONObject(strJson)
               val strResultRet = jsnObjRet.getString("result")
               val strMessage = jsnObjRet.getString("message")
               val jsnObjMsg = JSONObject(strMessage)
               when (strResultRet.lowercase(Locale.getDefault())) {
                  "ok" -> {
                     bResult = true
                     strResult = jsnObjMsg.getString("owner")
                  }

                  else -> {
                     bResult = false
                     strResult = "Bad Parmas?: $strJson"
                  }
               }
            } else {
               bResult = false
               bApiRes = bResult
               strResult = "Bad return code: $ResponseCode($strJson)"
            }
            // Skipped when an exception is thrown earlier in the try block.
            urlConnection.disconnect()
         } catch (eX: Exception) {
            bResult = false
            bApiRes = bResult
            strResult = eX.localizedMessage ?: "??"
         }
      }

      /**
       * Identical to procGetOwner; the reply's message must carry the new "owner".
       */
      private fun procSetOwner(strUri: String, strParam: String) {
         try {
            val url = URL(strUri)
            val urlConnection = url.openConnection() as HttpsURLConnection

            urlConnection.doOutput = true
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Content-Type", "application/JSON; charset=utf-8")

            val outBytes = strParam.toByteArray(StandardCharsets.UTF_8)
            urlConnection.setRequestProperty("Content-Length", outBytes.size.toString())
            val wr = OutputStreamWriter(urlConnection.outputStream)
            wr.write(strParam)
            wr.flush()

            urlConnection.connect()

            val ResponseCode = urlConnection.responseCode
            val inp = urlConnection.inputStream                           //InputStream
            val rd = InputStreamReader(inp, urlConnection.contentEncoding ?: "UTF-8")
            val br = BufferedReader(rd)
            val strJson = br.readLine()
            br.close()
            rd.close()
            inp.close()
            if (ResponseCode == 200) {
               bApiRes = true
               val jsnObjRet = JSONObject(strJson)
               val strResultRet = jsnObjRet.getString("result")
               val strMessage = jsnObjRet.getString("message")
               val jsnObjMsg = JSONObject(strMessage)
               when (strResultRet.lowercase(Locale.getDefault())) {
                  "ok" -> {
                     bResult = true
                     strResult = jsnObjMsg.getString("owner")
                  }

                  else -> {
                     bResult = false
                     strResult = "Bad Parmas?: $strJson"
                  }
               }
            } else {
               bResult = false
               bApiRes = bResult
               strResult = "Bad return code: $ResponseCode($strJson)"
            }
            urlConnection.disconnect()
         } catch (eX: Exception) {
            bResult = false
            bApiRes = bResult
            strResult = eX.localizedMessage ?: "??"
         }
      }

      /**
       * Like procGetOwner, it reads "owner" from the message even for a removal, so a reply
       * without that key fails in the catch branch.
       */
      private fun procRemoveOwner(strUri: String, strParam: String) {
         try {
            val url = URL(strUri)
            val urlConnection = url.openConnection() as HttpsURLConnection

            urlConnection.doOutput = true
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Content-Type", "application/JSON; charset=utf-8")

            val outBytes = strParam.toByteArray(StandardCharsets.UTF_8)
            urlConnection.setRequestProperty("Content-Length", outBytes.size.toString())
            val wr = OutputStreamWriter(urlConnection.outputStream)
            wr.write(strParam)
            wr.flush()

            urlConnection.connect()

            val ResponseCode = urlConnection.responseCode
            val inp = urlConnection.inputStream                           //InputStream
            val rd = InputStreamReader(inp, urlConnection.contentEncoding ?: "UTF-8")
            val br = BufferedReader(rd)
            val strJson = br.readLine()
            br.close()
            rd.close()
            inp.close()
            if (ResponseCode == 200) {
               bApiRes = true
               val jsnObjRet = JSONObject(strJson)
               val strResultRet = jsnObjRet.getString("result")
               val strMessage = jsnObjRet.getString("message")

               val jsnObjMsg = JSONObject(strMessage)
               when (strResultRet.lowercase(Locale.getDefault())) {
                  "ok" -> {
                     bResult = true
                     strResult = jsnObjMsg.getString("owner")
                  }

                  else -> {
                     bResult = false
                     strResult = "Bad Parmas?: $strJson"
                  }
               }
            } else {
               bResult = false
               bApiRes = bResult
               strResult = "Bad return code: $ResponseCode($strJson)"
            }
            urlConnection.disconnect()
         } catch (eX: Exception) {
            bResult = false
            bApiRes = bResult
            // Unlike the other proc methods, a missing exception message leaves strResult empty
            // here.
            strResult = eX.localizedMessage ?: ""
         }
      }

      /**
       * Prefixes FtpActivity.strID_X to the joined path. For filename "a.txt", relPath "/" gives
       * strID_X + "/a.txt" with no doubled slash, and "/docs" gives strID_X + "/docs/a.txt".
       */
      public fun makePath(relPath: String, filename: String): String {
         var strPath = ""
         if (relPath == "/") {
            strPath = FtpActivity.strID_X + relPath + filename
         } else {
            strPath = FtpActivity.strID_X + relPath + "/" + filename
         }
         val regex = Regex("\\$")
         if (strPath.contains("$")) {
            strPath = regex.replace(strPath, "\\$")
         }
         return strPath
      }

      /** [s] as the content of a JSON string: backslashes and double quotes are escaped. */
      fun jsonText(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")

      // Request id: characters of a random UUID interleaved with the date (yy, MM, dd)
      private fun makeDSI():String {
         var strDate = ""
         var strDsi = ""

         val strU = UUID.randomUUID().toString()
         var u1 = strU.substring(0,1)
         var u2 = strU.substring(1,2)
         var u3 = strU.substring(2,3)
         var u4 = strU.substring(3,4)
         var u5 = strU.substring(4,5)

         // The pattern ends in a space, so the formatted text has 9 chars; the substrings below
         // read indices 2 to 7 only. Date() is formatted in the default time zone.
         val sdf = SimpleDateFormat("yyyyMMdd ", Locale.JAPAN)
         strDate = sdf.format(Date())
         // Index 2 to 4 of "yyyyMMdd" is the two-digit year, then month, then day.
         val y = strDate.substring(2,4)
         val m = strDate.substring(4,6)
         val d = strDate.substring(6,8)

         // For UUID chars c1..c5, the result is c5 c1 yy c4 MM c3 c2 dd: 11 characters in all.
         strDsi = u5 + u1 + y + u4 + m + u3 + u2 + d
         return strDsi
      }
   }
}
