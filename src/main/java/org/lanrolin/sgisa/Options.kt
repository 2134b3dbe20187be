/*
 * Keeps the app's settings as shared statics in a companion object and copies them to and from the
 * private "sgis.a" SharedPreferences. load reads the stored keys, also filling statics on FileIO
 * and FtpActivity, and decodes the stored FTP passwords with makeXorStr. It then turns Dropbox and
 * FTP off for logged-in users and, if the frozen flag is set, shows a dialog whose OK button ends
 * the process. reflect pushes changed polygon colors onto existing shapes and redraws the map
 * layers, comparing against colors captured by the last load, so load must run before reflect.
 * save writes the values back and re-encodes the passwords.
 */
package org.lanrolin.sgisa

import android.app.AlertDialog
import android.content.Context
import java.util.Date
import kotlin.system.exitProcess
import org.lanrolin.sgisa.fileIO.FileIO

/**
 * All settings live in the companion object, so every caller in the process shares one copy and
 * the class itself holds no instance state.
 */
class Options {
    companion object {
        /**
         * Selects the map background; isDarkMap treats 0 through 4 as light and any other value as
         * dark, e.g. 3 gives false and 5 gives true.
         */
        @JvmField var xMapType = 0
        @JvmField var labelFontSize = 0

        @JvmField var xPolyFillColor = 0
        @JvmField var xPolyBorderColor = 0
        @JvmField var xPolySelectColor = 0
        /**
         * Copies of the three polygon colors taken by load, which reflect compares against;
         * reflect never refreshes them, so after one change every later reflect recolors again
         * until the next load.
         */
        private var x0_PolyFillColor = 0
        private var x0_PolyBorderColor = 0
        private var x0_PolySelectColor = 0

        /**
         * Not read from or written to preferences: load resets it to 3.5 each time it runs.
         */
        @JvmField var fPolyBorderWidth = 0f
        @JvmField var xPaintColor0 = 0
        var xPaintColor1 = 0
        @JvmField var xPaintColor2 = 0
        @JvmField var xPolyVoidColor = 0

        // options for dropbox user
        @JvmField var bLoggedIn = false
        /**
         * Forced to false by load whenever bLoggedIn is true, whatever value was stored.
         */
        @JvmField var bUseDropbox = false
        @JvmField var bRetainFile = false
        @JvmField var bFileUpdated = false
        @JvmField var bInternalUpdated = false
        @JvmField var bUseSound = false
        @JvmField var bUseGreenCursor = false
        @JvmField var bDrawTargetVector = false
        @JvmField var bAlwaysCursorCenter = false
        @JvmField var bUseGPSHeading = false
        @JvmField var bUseUseInput = false

        @JvmField var bUseDDL = false

        @JvmField var strUserID = "common"
        @JvmField var strUserPW = ""
        @JvmField var strZgisServer = ""

        @JvmField var bReadOnly = false
        @JvmField var bXOwnering = false

        @JvmField var bUseXOwner = true

        // ownership control option
        @JvmField var dateXOwned: Date = Date()
        @JvmField var OwnedPath = ""

        // ownership control option
        @JvmField var bUseDevName = false

        @JvmField var optXLFilename = ""
        @JvmField var xSheetSelected = 0 // -1 on first run

        // ftp site control parameters
        @JvmField var strFTP_URL0 = ""
        @JvmField var strFTP_ID0 = ""
        @JvmField var strFTP_PW0 = ""
        @JvmField var strFTP_URL1 = ""
        @JvmField var strFTP_ID1 = ""
        @JvmField var strFTP_PW1 = ""
        @JvmField var strFTP_URL2 = ""
        @JvmField var strFTP_ID2 = ""
        @JvmField var strFTP_PW2 = ""

        // failed decryption attempt count
        @JvmField var xFailDecrypt = 0

        // system frozen after repeated decryption failures
        @JvmField var bFreezed = false

        // use Mirror server, when primary is failing...
        @JvmField var bUseAltServer = false

        // flag depending on mapmode when backgound image is dark.
        val isDarkMap: Boolean get() = xMapType != 0 && xMapType != 1 && xMapType != 2 && xMapType != 3 && xMapType != 4

        /**
         * Does nothing when MainActivity.mainActivity holds no activity, leaving every field as it
         * was; missing keys fall back to the defaults given here, e.g. a fresh install gets
         * labelFontSize 15 and xSheetSelected -1.
         */
        fun load() {
            var activity: MainActivity? = MainActivity.mainActivity.get()
            val pref = activity?.getSharedPreferences("sgis.a", Context.MODE_PRIVATE)

            if (pref != null) {
                xMapType = pref.getInt("xMapType", 0)
                xPolyFillColor = pref.getInt("xPolyFillColor", -2130771968) // 0x80FF0000
                // Snapshot taken right after the read, so it equals the loaded value until reflect
                // compares it.
                x0_PolyFillColor = xPolyFillColor
                xPolyBorderColor = pref.getInt("xPolyBorderColor", -1333755776)
                x0_PolyBorderColor = xPolyBorderColor
                xPolySelectColor = pref.getInt("xPolySelectColor", -2140081936)
                x0_PolySelectColor = xPolySelectColor
                xPolyVoidColor = pref.getInt("xPolyVoidColor", 816885984)

                fPolyBorderWidth = 3.5f
                xPaintColor0 = pref.getInt("xPaintColor0", -1342111745) // 0xB000FFFF
                xPaintColor1 = pref.getInt("xPaintColor1", -1325400320) // 0xB0FFFF00
                xPaintColor2 = pref.getInt("xPaintColor2", -1325465600) // 0xB0FF0000
                labelFontSize = pref.getInt("labelFontSize", 15)

                bUseDropbox = pref.getBoolean("bUseDropbox", false)
                bRetainFile = pref.getBoolean("bRetainFile", false)
                bFileUpdated = pref.getBoolean("bFileUpdated", false)
                bInternalUpdated = pref.getBoolean("bInternalUpdated", false)

                FileIO.XLFilename = pref.getString("strXLFilename", "")!!
                FileIO.PRMFilename = pref.getString("strPRMFilename", "")!!
                FtpActivity.bUseUTF8 = pref.getBoolean("bFtpUseUTF8", true)
                FtpActivity.bPassiveMode = pref.getBoolean("bPassiveMode", true)
                bUseSound = pref.getBoolean("bUseSound", true)
                bUseGreenCursor = pref.getBoolean("bUseGreenCursor", true)
                bAlwaysCursorCenter = pref.getBoolean("bAlwaysCursorCenter", false)
                bDrawTargetVector = pref.getBoolean("bDrawTargetVector", true)
                bUseGPSHeading = pref.getBoolean("bUseGPSHeading", true)
                bUseDDL = pref.getBoolean("bUseDDL", true)

                strUserID = pref.getString("strUserID", "common").toString()
                strUserPW = pref.getString("strUserPW", "").toString()
                bLoggedIn = pref.getBoolean("bLoggedIn", true) // default true for Common
                strZgisServer = pref.getString("strZgisServer", "").toString()

                bUseXOwner = pref.getBoolean("bUseXOwner", true)
                bReadOnly = pref.getBoolean("bReadOnly", false)
                // save writes the same key string, so changing the spelling in only one of the two
                // places would lose the stored value.
                bXOwnering = pref.getBoolean("bXOnwering", false)
                // The stored long is the epoch-millisecond value save wrote; a missing key gives
                // Date(0).
                dateXOwned = Date(pref.getLong("dateXOwned", 0))
                OwnedPath = pref.getString("strOwnedPath", "").toString()
                bUseDevName = pref.getBoolean("bUseDevName", false)
                bUseUseInput = pref.getBoolean("bUseUseInput", false)

                Options.xSheetSelected = pref.getInt("xSheetSelected", -1)

                strFTP_URL0 = pref.getString("strFTP_URL0", "").toString()
                strFTP_ID0 = pref.getString("strFTP_ID0", "").toString()
                strFTP_PW0 = pref.getString("strFTP_PW0", "").toString()
                // Passwords are stored encoded; applying makeXorStr again restores the plain text,
                // so the in-memory field holds the decoded value.
                strFTP_PW0 = makeXorStr(strFTP_PW0)
                strFTP_URL1 = pref.getString("strFTP_URL1", "").toString()
                strFTP_ID1 = pref.getString("strFTP_ID1", "").toString()
                strFTP_PW1 = pref.getString("strFTP_PW1", "").toString()
                strFTP_PW1 = makeXorStr(strFTP_PW1)
                strFTP_URL2 = pref.getString("strFTP_URL2", "").toString()
                strFTP_ID2 = pref.getString("strFTP_ID2", "").toString()
                strFTP_PW2 = pref.getString("strFTP_PW2", "").toString()
                strFTP_PW2 = makeXorStr(strFTP_PW2)

                FtpActivity.bUseFTP = pref.getBoolean("bUseFTP", false)
                FtpActivity.strURL_X = pref.getString("strURL_X", "").toString()
                FtpActivity.strID_X = pref.getString("strID_X", "").toString()
                FtpActivity.strPW_X = pref.getString("strPW_X", "").toString()
                FtpActivity.strPW_X = makeXorStr(FtpActivity.strPW_X)

                if (bLoggedIn) { // login users use neither Dropbox nor FTP
                    bUseDropbox = false
                    FtpActivity.bUseFTP = false
                }

                xFailDecrypt = pref.getInt("xFailDecrypt", 0)
                bFreezed = pref.getBoolean("bFreezed", false)

                // show() does not block, so load carries on and reads bUseAltServer before the
                // user taps OK; only the OK handler finishes the activity and exits the process.
                if (bFreezed) {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Z-GIS.aは起動できません")
                    builder.setMessage("暗号解除に連続4回失敗したので、システムは凍結中です\n復旧するためには再インスールが必要です")
                    builder.setPositiveButton("OK") { _, _ ->
                        activity!!.finish()
                        exitProcess(0)
                    }
                    val dialog = builder.create()
                    dialog.show()
                }
                bUseAltServer = pref.getBoolean("bUseAltServer", false)
            }

        }

        /**
         * Applies current settings to what is already on screen: polygons are recolored only when
         * a color differs from the load-time snapshot, then the target vector is shown or hidden
         * and the layers redrawn. Each step after the color loops is skipped silently if the
         * activity, its mapView or its layerManager is null.
         */
        fun reflect() {
            val activity: MainActivity? = MainActivity.mainActivity.get()
            // Redraw available polygon objects..., when polyfill color changed
            if (xPolyFillColor != x0_PolyFillColor) {
                // Walks the whole shared polygon list, so the new color also reaches shapes
                // created before the change.
                for (xpoly in MainActivity.shapeData.lstXPoly) {
                    xpoly.polygon.fillColor = 0
                    xpoly.polygon.fillColor = xPolyFillColor
                }
            }

            if (xPolyBorderColor != x0_PolyBorderColor) {
                for (xpoly in MainActivity.shapeData.lstXPoly) {
                    xpoly.polygon.setStrokeColor(0)
                    xpoly.polygon.setStrokeColor(xPolyBorderColor)
                }
            }

            // redraw markers
            activity?.showTargetVector(bDrawTargetVector)
            val mapView = activity?.mapView ?: return
            val layerManager = mapView.layerManager ?: return
            layerManager.redrawLayers()
        }

        /**
         * Throws NullPointerException if MainActivity.mainActivity holds no activity; apply()
         * updates the in-memory preferences at once and writes to disk in the background,
         * returning no result.
         */
        fun save() {
            val activity: MainActivity = MainActivity.mainActivity.get()!!
            val pref = activity.getSharedPreferences("sgis.a", Context.MODE_PRIVATE)
            val editor = pref.edit()

            editor.putInt("xMapType", xMapType)
            editor.putInt("xPolyFillColor", xPolyFillColor)
            editor.putInt("xPolyBorderColor", xPolyBorderColor)
            editor.putInt("xPolySelectColor", xPolySelectColor)
            editor.putInt("xPaintColor0", xPaintColor0)
            editor.putInt("xPaintColor1", xPaintColor1)
            editor.putInt("xPaintColor2", xPaintColor2)
            editor.putInt("labelFontSize", labelFontSize)

            editor.putBoolean("bUseDropbox", bUseDropbox)
            editor.putBoolean("bRetainFile", bRetainFile)
            editor.putBoolean("bFileUpdated", bFileUpdated)
            editor.putBoolean("bInternalUpdated", bInternalUpdated)

            editor.putString("strXLFilename", FileIO.XLFilename)
            editor.putString("strPRMFilename", FileIO.PRMFilename)
            editor.putBoolean("bFtpUseUTF8", FtpActivity.bUseUTF8)
            editor.putBoolean("bPassiveMode", FtpActivity.bPassiveMode)
            editor.putBoolean("bUseSound", bUseSound)
            editor.putBoolean("bUseGreenCursor", bUseGreenCursor)
            editor.putBoolean("bAlwaysCursorCenter", bAlwaysCursorCenter)
            editor.putBoolean("bDrawTargetVector", bDrawTargetVector)
            editor.putBoolean("bUseGPSHeading", bUseGPSHeading)
            editor.putBoolean("bUseDDL", bUseDDL)

            // save for user information
            editor.putString("strUserID", strUserID)
            editor.putString("strUserPW", strUserPW)
            editor.putBoolean("bLoggedIn", bLoggedIn)
            editor.putString("strZgisServer", strZgisServer)
            editor.putBoolean("bUseXOwner", bUseXOwner)
            editor.putBoolean("bReadOnly", bReadOnly)
            editor.putBoolean("bXOnwering", bXOwnering)
            editor.putLong("dateXOwned", dateXOwned.time)
            editor.putString("strOwnedPath", OwnedPath)

            editor.putBoolean("bUseDevName", bUseDevName)
            editor.putInt("xSheetSelected", Options.xSheetSelected)

            editor.putString("strFTP_URL0", strFTP_URL0)
            editor.putString("strFTP_ID0", strFTP_ID0)
            // Encoded on the way out; load decodes with the same function, so the fields stay
            // plain text between the two calls.
            editor.putString("strFTP_PW0", makeXorStr(strFTP_PW0))
            editor.putString("strFTP_URL1", strFTP_URL1)
            editor.putString("strFTP_ID1", strFTP_ID1)
            editor.putString("strFTP_PW1", makeXorStr(strFTP_PW1))
            editor.putString("strFTP_URL2", strFTP_URL2)
            editor.putString("strFTP_ID2", strFTP_ID2)
            editor.putString("strFTP_PW2", makeXorStr(strFTP_PW2))

            editor.putBoolean("bUseFTP", FtpActivity.bUseFTP)
            // Matches load switching FTP off for logged-in users: their site fields are stored
            // blank instead of the current values, while bUseFTP above is saved as it stands.
            if (bLoggedIn) {
                editor.putString("strURL_X", "")
                editor.putString("strID_X", "")
                editor.putString("strPW_X", "")
            } else {
                editor.putString("strURL_X", FtpActivity.strURL_X)
                editor.putString("strID_X", FtpActivity.strID_X)
                editor.putString("strPW_X", makeXorStr(FtpActivity.strPW_X))
            }
            // The failure count and freeze flag survive restarts here; load reads bFreezed back
            // and shows the exit dialog when it is true.
            editor.putInt("xFailDecrypt", xFailDecrypt)
            editor.putBoolean("bFreezed", bFreezed)
            editor.putBoolean("bUseAltServer", bUseAltServer) // if main server failed, try alt server
            editor.putBoolean("bUseUseInput", bUseUseInput)
            editor.apply()
        }

        // symmetric XOR scrambling: the same call encodes and decodes
        private fun makeXorStr(input: String?): String {
            // Character i of the input is paired with key character i mod the key length, so
            // inputs longer than the key reuse it from its start.
            val fixStr = "#n\$av38g%&'UY+THr=2j%vkt%ss@f<f*~xg"
            var output = StringBuilder()
            // Output has the same length as input; empty input gives an empty string and null
            // input throws from the non-null assertion.
            for (i in input!!.indices) {
                val x = xor(input[i], fixStr[i % fixStr.length])
                output.append(x)
            }
            return output.toString()
        }
    }
}

/**
 * XORs the two UTF-16 code units; since (a xor k) xor k equals a, a second pass with the same key
 * character restores the original, e.g. 0x41 xor 0x10 gives 0x51 and 0x51 xor 0x10 gives 0x41.
 */
private fun xor(c1: Char, c2: Char): Char {
    return c1.code.xor(c2.code).toChar()
}
