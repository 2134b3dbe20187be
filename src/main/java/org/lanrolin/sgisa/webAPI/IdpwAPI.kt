/*
 * Checks a user ID and password pair against a web API by posting an encoded credential string
 * over HTTPS and reading a match count from the JSON reply. checkIDPW reads the stored pair from
 * Options, exsitsIDPW encrypts and combines it, and execute runs doInBackground on a worker thread
 * while the caller waits for it. Results pass through companion fields shared by every instance:
 * strParam carries the command and payload in, and result, ApiStat and ApiResponse carry the
 * outcome out. strBaseURI must hold the server address before any call.
 */
package org.lanrolin.sgisa.webAPI

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.utils.CryptMan
import org.json.JSONObject

class IdpwAPI{
    // API呼出用の非同期処理
    private inner class AsyncCallable: Callable<Boolean> {
        override fun call(): Boolean {
            var intResult:Boolean
            intResult = this@IdpwAPI.doInBackground()
            return intResult
        }
    }
    //非同期実行サービスを起動
    fun execute(strCmd:String, strIdPW:String):Boolean {

        // The parameters go into the shared companion array rather than into the callable, so
        // doInBackground reads whatever the latest execute call stored there.
        strParam[0] = strCmd
        strParam[1] = strIdPW

        val handler = Handler(Looper.getMainLooper())
        val executor = Executors.newSingleThreadExecutor()
        try {
            onPreExecute()
            val future = executor.submit(AsyncCallable())

            // future.get() blocks the calling thread until the request finishes, so the outcome is
            // known when execute returns; onPostExecute is only posted to the main looper
            // afterwards.
            result = future.get()
            handler.post {
                onPostExecute()
            }
        } catch (e: Exception) {
            // Exceptions from submitting or waiting on the task are reported only through
            // ApiResponse.
            ApiResponse = e.localizedMessage ?: "??"
        }
        return result
    }
    fun onPreExecute() {
        // Reset before each request so a status or message left by an earlier call cannot be read
        // as this one's.
        ApiStat = false
        ApiResponse = ""
    }
    // ユーザーIDに対応するPWの妥当性を確認
    fun doInBackground():Boolean {


        var retVal:Boolean
        var fullURIStr: String = strBaseURI
        val api = strParam[0]

        //API指定
        if (api.lowercase(Locale.getDefault()) == "idpw") fullURIStr += "/" + "idpw"
        // DSIの付加
        fullURIStr += ("?dsi="+makeDSI())

        val idpw: String = strParam[1]
        // PostするデーターをJSONデータとして定義する
        val jsonData = "{\"idpw\":\""+idpw+"\"}"
        retVal = false
        try
        {
            // 接続先アドレス、ポートを設定
            val url = URL(fullURIStr)
            // HTTP通信準備
            val http = url.openConnection() as HttpsURLConnection// <-要求行宣言
            http.doOutput = true
            http.requestMethod = "POST"// <-GET/POST
            // Content-Type 設定（JSON 形式のデータを Post している事を API 側で認識させる）
            http.setRequestProperty("Content-Type", "application/JSON; charset=utf-8");
            // Content-Length 設定：ボディーのデータ長（byte単位 POST したいデータなどの指定）
            http.setRequestProperty("Content-Length", jsonData.length.toString())
            // Setup Connection
            val out = OutputStreamWriter(http.outputStream)
            // Post jsonData
            out.write(jsonData)
            out.flush()
            // リクエストを send
            http.connect()
            // サーバーからの要答コードで受信の正当性を確認
            val iStatus: Int = http.responseCode
            // JSONの取得
            val inputStream = http.inputStream
            // The charset comes from the Content-Encoding header when one is sent, otherwise
            // UTF-8; only the first line of the body is read.
            val postRes = InputStreamReader(inputStream, http.contentEncoding ?: "UTF-8")
            val buffer = BufferedReader(postRes)
            val result = buffer.readLine()
            buffer.close()
            postRes.close()
            inputStream.close()
            // 要答コードの200以外が帰ってきたらエラーそれ以外は正常にコネクションができた
            if (iStatus == HttpURLConnection.HTTP_OK) {
                //ここにJSONのパース処理

                val json =  JSONObject(result)
                // The reply carries a second JSON document as a string in "message"; the pair
                // counts as found only when its "count" is the string "1", so zero or several
                // matches both fail.
                val message: String = json.getString("message")
                val idpwJson = JSONObject(message)
                if(idpwJson.getString("count") == "1") {
                    ApiResponse = "idpw: '' found"
                    retVal = true
                }else{
                    ApiResponse = "Bad Json?: " + result
                    retVal = false
                }
            } else {
                ApiResponse = "Bad return code: " +iStatus +"(" + result + ")"
                retVal = false
            }
            // True whenever the server answered and the body was read, whatever the verdict;
            // checkIDPW relies on this to tell a mismatch from a failed check.
            ApiStat = true
            // HTTP通信終了
            http.disconnect()

        }catch (te:Exception){
            ApiStat = false
            ApiResponse = (te.localizedMessage ?: "??")
        }



        return retVal
    }
    fun onPostExecute() {
    }

    /**
     * Builds an 11-character value from the first five UUID characters c1 to c5 and today's date
     * YYYYMMDD as c5 c1 YY c4 MM c3 c2 DD; the pattern's trailing space is never used, since only
     * indices 2 to 7 are taken.
     */
    private fun makeDSI():String{
        val uuidStr = UUID.randomUUID().toString()
        var digit5 = ""
        val work1 = uuidStr.substring(0, 1)
        val work2 = uuidStr.substring(1, 2)
        val work3 = uuidStr.substring(2, 3)
        val work4 = uuidStr.substring(3, 4)
        val work5 = uuidStr.substring(4, 5)
        val sdf = SimpleDateFormat("yyyyMMdd ", Locale.JAPAN)
        val calendar = Date()
        val dayStr = sdf.format(calendar)
        val work6 = dayStr.substring(2, 4)
        val work7 = dayStr.substring(4, 6)
        val work8 = dayStr.substring(6, 8)
        digit5 = work5+work1+work6+work4+work7+work3+work2+work8
        return digit5
    }

    companion object{
        @JvmField
        var result:Boolean = false
        @JvmField
        var ApiStat:Boolean = false
        @JvmField
        var ApiResponse:String = ""
        @JvmField
        var strBaseURI = ""
        /**
         * Index 0 holds the command and index 1 the payload, passed from execute to
         * doInBackground.
         */
        private val strParam = arrayOf("", "")

        /**
         * Returns false when encryption or the request throws; otherwise returns the companion
         * result that execute has just set.
         */
        fun exsitsIDPW(plainID:String, plainPW:String) : Boolean{
            var retVal = false
            try {
                val idAES = CryptMan.aesEncrypt(plainID)
                // '+' becomes '-' and '/' becomes '_' in the encrypted ID before it is joined by a
                // space to the encrypted password.
                var idCD = idAES.replace('+','-')
                idCD = idCD.replace('/','_')
                val pwAES = CryptMan.easyEncrypt(plainPW)
                val confirm_string = CryptMan.pw0(idCD+" "+pwAES)
                val api = IdpwAPI()
                api.execute("idpw", confirm_string)
                retVal = result

            }catch (e:Exception){
                retVal = false

            }
            return retVal
        }

        fun checkIDPW(context: Context?) :Boolean{
            val strUserID = Options.strUserID
            val strUserPW = Options.strUserPW

            //idにcommonが設定されているときはスルーさせる
            if(strUserID == "common") return true
            // IDPW一致の再チェック
            if(!exsitsIDPW(strUserID, strUserPW )){
                // Only an answer of the server (ApiStat) tells that the pair does not match; after
                // a network error or a server fault the password stays.
                val builder = AlertDialog.Builder(context!!)
                builder.setMessage(if (ApiStat) "ユーザーIDとPWが合致していません。\nログインし直してください。"
                                   else "IDとPWをサーバーで確認できませんでした。\n$ApiResponse")
                    .setTitle("エラー")
                    .setIcon(R.drawable.error)
                    .setPositiveButton("OK") { dialog, id ->
                        //OKボタン押したときの処理
                    }
                builder.show()
                if (ApiStat) {
                    Options.strUserPW = ""
                    Options.save()
                }
                // show() does not wait for OK, so false is returned while the dialog is still
                // open.
                return false

            }

            return true
        }

    }
}
