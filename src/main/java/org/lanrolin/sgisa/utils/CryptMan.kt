/*
 * Masks and restores the protected attribute columns of the loaded shape data shown in the main
 * activity's table, and offers standalone string helpers: an MD5-derived printable string,
 * fixed-key AES encryption and XOR-plus-Base64 encoding. enCrypt overwrites each protected cell
 * with a mask, and reset writes the stored ciphertext back into those cells. decrypt derives an IV
 * from the dialog passcode and a key from a raw resource, decrypts every protected cell with
 * AES-CBC and rebuilds the table adapter. The companion flags record whether cells currently hold
 * masked or encrypted text, and init0 must run before enCrypt or decrypt because both dereference
 * the stored activity.
 */
package org.lanrolin.sgisa.utils

import android.app.AlertDialog
import android.util.Base64
import android.widget.Toast

import java.io.InputStream
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.system.exitProcess

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.dataStructure.JDataTable
import org.lanrolin.sgisa.dataStructure.ShapeData
import org.lanrolin.sgisa.dialogs.CryptDialog
import org.lanrolin.sgisa.dialogs.LabelDialog
import org.lanrolin.sgisa.fixHeadersTable.AttrTableAdapter

class CryptMan {
    /**
     * Stores the activity whose attribute table and adapter enCrypt and decrypt refresh; they use
     * !! on it, so a missing call fails there.
     */
    fun init0 (_mainActivity: MainActivity) {
        mainActivity = _mainActivity
    }

    private var mainActivity: MainActivity? = null

    companion object {
        /**
         * True while protected cells hold masked or encrypted text; decrypt does nothing but show
         * a notice when it is false.
         */
        var bEncrypting = false
        /**
         * Set by reset only when it runs while the cells are plain text.
         */
        var bNeedDecrypt = false
        private val xorKey = "#n\$av38g%&'UY+THr=2j%vkt%ss@f<f*~xg"
        private var bXorKey: ByteArray? = null
        private lateinit var baIV: ByteArray
        private lateinit var baKey: ByteArray

        // IV はパスコードの文字を並べ替えて生成、鍵はリソースから取得
        private fun initKey (passcode: String) {
            // The passcode must have at least four characters, since indices 0 to 3 are read.
            val chArray = passcode.toCharArray()
            // Each group of four characters is the passcode's characters shifted by fixed offsets
            // and placed in a fixed order; for passcode "abcd" this first group is "QSTT".
            val chArray1 = charArrayOf(
                (chArray[0] - 16), (chArray[1] - 15), (chArray[2] - 15), (chArray[3] - 16)
            )
            val ch1 = String(chArray1)!!
            chArray1[0] = (chArray[0] + 16); chArray1[2] = (chArray[1] - 8); chArray1[1] = (chArray[2] - 8);chArray1[3] = (chArray[3] + 32)
            val ch2 = String(chArray1)!!
            chArray1[3] = (chArray[0] + 40); chArray1[1] = (chArray[1] + 40); chArray1[2] = (chArray[2] + 48);chArray1[0] = (chArray[3] + 48)
            val ch3 = String(chArray1)!!
            chArray1[3] = (chArray[0] - 7); chArray1[1] = (chArray[1] + 68); chArray1[2] = (chArray[2] + 64); chArray1[0] = (chArray[3] - 7)
            val ch4 = String(chArray1)!!
            val string = ch1 + ch4 + ch3 + ch2 + "#\$g6_9SG=0YZ&&r"
            // Only the first 16 characters become the IV; AES-CBC needs 16 bytes, which holds only
            // when each character encodes to one UTF-8 byte.
            val keyStr = string.substring(0,16)
            val key = getKey()

            baIV = keyStr.toByteArray(charset = kotlin.text.Charsets.UTF_8)
            baKey = key.toByteArray(charset = kotlin.text.Charsets.UTF_8)
        }

        private fun getKey () :String {
            var xKey: String
            try {
                val inputStream: InputStream
                    = MainActivity.resourceMain.openRawResource(R.raw.m)

                val bBuf = ByteArray(14 * 1024)
                inputStream.read(bBuf)
                val bKey = ByteArray(512)
                var iKey = 0
                // Scans a fixed 512-byte window of the buffer and keeps only printable ASCII
                // bytes, 32 to 126.
                for (i in 5*1024 .. 5*1024+512 - 1) {
                    if (bBuf[i] < 32 || bBuf[i] >= 127) continue
                    bKey[iKey++] = bBuf[i]
                }
                bKey[iKey] = 0
                // Unfilled slots stay zero, so with fewer than 16 printable bytes the key ends in
                // NUL characters.
                xKey = String(bKey, kotlin.text.Charsets.US_ASCII).substring(0,16)
            } catch (e: Exception) {
                // On a resource or read error the exception message is used as the key text.
                xKey = e.localizedMessage ?: "??"
            }
            return xKey
        }

        private var strDecrypt = ""
        /**
         * Relies on baKey and baIV set by initKey. Leaves the plaintext in strDecrypt instead of
         * returning it, so the caller reads it right after a true result; a wrong key, bad padding
         * or invalid Base64 all give false.
         */
        private fun decrypt0 (strSource: String) :Boolean {
            try {
                val key = SecretKeySpec(baKey, "AES")
                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                val iv = IvParameterSpec(baIV)
                cipher.init(Cipher.DECRYPT_MODE, key, iv)
                val encrypted = cipher.doFinal(Base64.decode(strSource, Base64.DEFAULT))
                strDecrypt = String(encrypted , kotlin.text.Charsets.UTF_8)
                return true
            } catch (e: Exception) {
                e.localizedMessage
                return false
            }
        }

        /**
         * Hashes the UTF-8 id with MD5 and maps each of the 16 digest bytes to a printable ASCII
         * character, giving a 16-character string, or "" if hashing fails.
         */
        fun pw0(id: String): String {
            val bResult: ByteArray
            try {
                val bAnswer = id.toByteArray(charset = Charset.forName("UTF-8"))
                val md = MessageDigest.getInstance("MD5")
                bResult = md.digest(bAnswer)
                md.reset()
            } catch (e: Exception) {
                return ""
            }
            val bDigest = ByteArray(16)
            for (i in bResult.indices) bDigest[i] = bResult[i]
            val strResult = StringBuilder()
            for (i in 0 .. 16 - 1) {
                // Increment, then mask to 0..127; values below 0x21 move up by 0x30, e.g. 0xFF
                // becomes 0x00 and then 0x30, the character "0".
                bDigest[i]++
                bDigest[i] = (bDigest[i].toInt() and 0x7f).toByte()
                if (bDigest[i] < 0x21) {
                    bDigest[i] = (bDigest[i] + 0x30).toByte()
                }
                if (bDigest[i] == 0x20.toByte()){ // 空白
                    bDigest[i] = 0x5f.toByte() // "_"
                } else if (bDigest[i] == 0x7f.toByte()){ // 削除文字
                    bDigest[i] = 0x24.toByte() // "$"
                } else if (bDigest[i] == 0x22.toByte()) { // "(引用)
                    bDigest[i] = 0x2e.toByte() // "."
                } else if (bDigest[i] == 0x27.toByte()) { // '(アポストロフィ)
                    bDigest[i] = 0x71.toByte() // "q"
                } else if (bDigest[i] == 0x5c.toByte()) { // \(反対スラッシュ)
                    bDigest[i] = 0x7a.toByte() // "z"
                } else if (bDigest[i] == 0x60.toByte()) { // `
                    bDigest[i] = 0x40.toByte() // "@"
                }
                strResult.append(bDigest[i].toInt().toChar())
            }
            return strResult.toString()
        }

        fun aesEncrypt(plainText : String) : String {
            val iv = "sa34\$6\$%6(&*Hsdt"  // 16文字
            val key = "Nk>9@\$%84%fvasH?Nk>9@\$%84%fvasH?"   // 32文字だったらAES-256

            val encryptedText : String

            try {
                val keySpec = SecretKeySpec(key.toByteArray(kotlin.text.Charsets.UTF_8), "AES")
                val ivSpec = IvParameterSpec(iv.toByteArray(kotlin.text.Charsets.UTF_8))
                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)

                // 暗号化処理実行
                val plainTextAfterTrim = plainText.trim { it <= ' ' }
                val byteText = plainTextAfterTrim.toByteArray(charset = Charset.forName("UTF-8"))
                val encryptedByte = cipher.doFinal(byteText)
                val string = Base64.encodeToString(encryptedByte, Base64.DEFAULT)
                // Base64.DEFAULT inserts line breaks in long output; trimming removes only those
                // at the ends.
                encryptedText = string.trim { it <= ' ' }
            } catch (e: Exception) {
                // Failures are returned as text instead of thrown, so callers get a string either
                // way.
                return "???: " + e.localizedMessage
            }

            return encryptedText
        }

        /**
         * The counterpart of easyDecrypt: XOR is its own inverse and the key position restarts at
         * zero on each call, so decoding the output gives back the trimmed input; any exception
         * yields "".
         */
        fun easyEncrypt(plain: String): String {
            try {
                val encrypted = plain.trim { it <= ' ' }.toByteArray(charset = Charset.forName("UTF-8"))

                val encryptedText = Base64.encodeToString(xorByte(encrypted), Base64.DEFAULT).trim { it <= ' ' }

                return encryptedText
            } catch (e: Exception) {
            }
            return ""
        }
        fun easyDecrypt(encrypt64: String): String {
            try {
                val originBA = Base64.decode(encrypt64.trim { it <= ' ' }, Base64.DEFAULT)
                val decryptedText = String(xorByte(originBA), StandardCharsets.UTF_8).trim { it <= ' ' }
                return decryptedText
            } catch (e: Exception) {
            }
            return ""
        }

        /**
         * Byte i is XORed with key byte i modulo the key length; the key bytes are built once and
         * cached.
         */
        private fun xorByte(input: ByteArray): ByteArray {
            if (bXorKey == null) bXorKey = xorKey.toByteArray(charset = Charset.forName("UTF-8"))
            val out =  mutableListOf<Byte>()
            for (i in input.indices) {
                out.add((input[i].toInt() xor bXorKey!![i % bXorKey!!.size].toInt()).toByte())
            }
            return out.toByteArray()
        }

    }

    //暗号化
    fun enCrypt () {
        // Does nothing when no shape is loaded or it has no protected columns.
        if (MainActivity.shapeData == ShapeData.nullShape) return
        if (MainActivity.shapeData.lstCryptedColumn.size == 0) return

        // Every row of the full table is masked, then the adapter is pointed at the selected table
        // and the view redrawn.
        MainActivity.shapeData.dT.rows.forEach {
            val rowData = it.rowData
            MainActivity.shapeData.lstCryptedColumn.forEach { col ->
                rowData[col] = "******"
            }
        }
        mainActivity!!.attrTableAdapter.setDT(MainActivity.shapeData.dTSelected)
        mainActivity!!.attrTableAdapter.notifyDataSetChanged()
        mainActivity!!.attrTable.invalidate()

        bEncrypting = true
    }

    fun reset () {
        if (MainActivity.shapeData == ShapeData.nullShape) return
        if (MainActivity.shapeData.lstCryptedColumn.size == 0) return

        // lstStrCrypted is indexed by protected-column position and then row index, so it needs
        // one list per entry of lstCryptedColumn, each covering every row of dT.
        MainActivity.shapeData.dT.rows.forEachIndexed { i, it ->
            val rowData = it.rowData
            MainActivity.shapeData.lstCryptedColumn.forEachIndexed { k, col ->
                rowData[col] = MainActivity.shapeData.lstStrCrypted[k][i]
            }
        }

        if (bEncrypting == false) bNeedDecrypt = true
        bEncrypting = true
    }

    //復号化
    fun decrypt (bShowLabel: Boolean): Boolean {
        // Returns true without work when the cells are already plain.
        if (bEncrypting == false) {
            android.widget.Toast.makeText(mainActivity!!, "すでに暗号は解除されています", Toast.LENGTH_LONG).show()
            return true
        }

        initKey(CryptDialog.passcode)

        MainActivity.shapeData.dT.rows.forEachIndexed { row_k,  it ->
            val rowData = it.rowData
            MainActivity.shapeData.lstCryptedColumn.forEachIndexed { k, col ->
                val strCrypted = MainActivity.shapeData.lstStrCrypted[k][row_k]
                if (!decrypt0(strCrypted)) {
                    // The failure count is saved through Options, so it carries across runs; a
                    // count of 5 or more shows the freeze dialog.
                    ++Options.xFailDecrypt
                    if (Options.xFailDecrypt > 4) { // 失敗が4回を超えたら凍結
                        val dialog = AlertDialog.Builder(mainActivity!!)
                        dialog.setTitle("システム凍結")
                        dialog.setMessage("暗号解除に連続4回失敗したので、システムを凍結します\n復旧するためには再インスールが必要です")
                        dialog.setPositiveButton("OK") { _, _ ->
                            mainActivity!!.finish()
                            Options.bFreezed = true
                            Options.save()
                            exitProcess(0)
                        }

                        dialog.create().show()
                    }
                    android.widget.Toast.makeText(mainActivity!!, "暗号解除に失敗(${Options.xFailDecrypt}/4)", Toast.LENGTH_LONG).show()
                    Options.save()
                    // Stops at the first cell that fails, leaving bEncrypting true.
                    return false
                }
                rowData[col] = strDecrypt
            }
        }

        // Rebuilds the filtered view from the updated table and installs a fresh adapter so the
        // decrypted values are shown.
        MainActivity.shapeData.dTSelected = JDataTable(MainActivity.shapeData.dT, MainActivity.shapeData.lstFilteredIndex)

        mainActivity!!.attrTableAdapter = AttrTableAdapter(mainActivity!!)
        mainActivity!!.attrTableAdapter.setDT(MainActivity.shapeData.dTSelected)
        mainActivity!!.attrTable.reInit ()
        mainActivity!!.attrTable.adapter = mainActivity!!.attrTableAdapter

        if (bShowLabel) LabelDialog.showLabel()

        // Success clears the counter, so only consecutive failures count toward the freeze.
        Options.xFailDecrypt = 0
        Options.save()
        bEncrypting = false
        return true
    }
}
