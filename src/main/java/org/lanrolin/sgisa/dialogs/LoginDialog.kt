/*
 * Shows a login dialog that cannot be cancelled and takes a user ID and password typed in, pasted
 * from the clipboard as two whitespace-separated words, or read from a QR code. onCreateDialog
 * builds the views and wires the buttons. onStart sizes the window and fills the fields, either
 * once from the last QR scan through the companion fields or from Options. The login button calls
 * doLogin, which checks the pair through IdpwAPI (except for the ID "common") and writes the
 * outcome into Options; the dialog closes only when that returns true.
 */
package org.lanrolin.sgisa.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.DialogFragment
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import java.util.Calendar
import org.lanrolin.sgisa.FtpActivity
import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.SgisApp
import org.lanrolin.sgisa.utils.CryptMan
import org.lanrolin.sgisa.utils.Utils
import org.lanrolin.sgisa.webAPI.IdpwAPI

class LoginDialog : DialogFragment(){

    /**
     * The decoded text must begin with today's date as yyMMdd, and those six characters are
     * dropped. The rest is split on single spaces: the first word must contain "@" to count as the
     * ID, and the second word is taken as the password. A failed check leaves a marker text as the
     * ID and an empty password.
     */
    private val barcodeLauncher: ActivityResultLauncher<ScanOptions> = registerForActivityResult(ScanContract()) { result: ScanIntentResult ->
        if(result.contents != null) {
            qrScanned = true
            val  dec = CryptMan.easyDecrypt(result.contents )
            if(!dec.startsWith(DateFormat.format("yyMMdd", Calendar.getInstance()).toString())) {
                qrUserId = "** 日付不整合 **"
                qrUserPW = ""
            } else {
                val dec2 = dec.substring(6)
                val splits = dec2.split(" ")
                if(splits[0].contains("@")) {
                    qrUserId = splits[0]
                    qrUserPW = splits[1]
                } else {
                    qrUserId = "** 異常なQRコード **"
                    qrUserPW = ""
                }
            }
            // Called directly so the scanned values reach the fields at once; onStart also resets
            // qrScanned.
            onStart()
        } else {
            // qrScanned stays false here, so onStart ignores these values and refills the fields
            // from Options.
            qrUserId = "** タイムアウト **"
            qrUserPW = ""
        }
    }

    /**
     * Static so values set in the scan callback reach onStart; qrScanned makes onStart use them
     * once instead of the saved Options.
     */
    companion object {
        @JvmField
        var qrScanned = false
        @JvmField
        var qrUserId = ""
        @JvmField
        var qrUserPW = ""
    }

    private var btnSize: Int = 0
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var mainActivity: MainActivity

    private lateinit var logindlgLayout: LinearLayout
    private lateinit var edtxUserID: EditText
    private lateinit var edtxPW: EditText
    private lateinit var btnQR: ImageButton
    private lateinit var btnX: Button
    private lateinit var txvPW: TextView
    private lateinit var loginImg: ImageView

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        mainActivity = (activity.applicationContext as SgisApp).mainActivity
        val builder = AlertDialog.Builder(activity)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.login_dialog, null)
        builder.setView(layout)
        // The listener is left null here and set in the show listener below, so a failed login
        // does not dismiss the dialog the way a builder-supplied listener would.
        builder.setPositiveButton(" ログイン ", null)
        builder.setNegativeButton("キャンセル") { _, _ ->
            Utils.toneButtonTap()
            hideKB()
        }
        inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        logindlgLayout = layout.findViewById(R.id.login_dlg_layout)
        edtxUserID = layout.findViewById(R.id.dlg_login_id)
        edtxUserID.setSingleLine()
        btnSize = resources.getDimensionPixelSize(R.dimen.table_cell_clearbtn_size)
        // The right padding uses the clear-button size dimension instead of 8 px, unlike the
        // password field.
        edtxUserID.setPadding(8, 8, btnSize, 8)
        edtxPW = layout.findViewById(R.id.dlg_login_pw)
        edtxPW.setPadding(8, 8, 8, 8)
        loginImg = layout.findViewById(R.id.dlg_login_img)

        val dialog = builder.create()
        // Together with the back-key listener in onResume, only the two buttons can close the
        // dialog.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        val widgetFont = resources.getDimensionPixelSize(R.dimen.base_font_size).toFloat()
        // The buttons exist only once the dialog is shown, so they are fetched and styled here,
        // with text sized in pixels from base_font_size.
        dialog.setOnShowListener{
            val btnLogin = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            btnLogin.setTextSize(TypedValue.COMPLEX_UNIT_PX, widgetFont)
            btnLogin.setOnClickListener {
                Utils.toneButtonTap()
                hideKB()
                if(doLogin()) dialog.dismiss()
            }
            val btnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, widgetFont)
            val btnNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            btnNeutral.setTextSize(TypedValue.COMPLEX_UNIT_PX, widgetFont)
        }

        btnX = layout.findViewById(R.id.dlg_login_button_clear)
        btnX.setOnClickListener {
            Utils.toneButtonTap()
            edtxUserID.setText("")
        }
        txvPW = layout.findViewById(R.id.dlg_label_pw)
        // Tapping the password label toggles the field by testing the password bit of its input
        // type: if the bit is clear, the field becomes masked password input; otherwise it becomes
        // the visible email-address variation.
        txvPW.setOnClickListener {
            Utils.toneButtonTap()
            if((edtxPW.inputType and InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0)
                edtxPW.inputType =  (InputType.TYPE_CLASS_TEXT or
                                             InputType.TYPE_TEXT_VARIATION_PASSWORD)
            else
                edtxPW.inputType =  (InputType.TYPE_CLASS_TEXT or
                                             InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        }
        loginImg.setOnClickListener {
            Utils.toneButtonTap()
            val clipboard = mainActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Only plain-text clips are read. The first item's text is trimmed and split on runs
            // of whitespace, and the fields are filled only when at least two words result; for
            // example, " id pw extra" gives "id" and "pw", and the third word is ignored.
            if(!clipboard.hasPrimaryClip()) return@setOnClickListener
            val clipDescription = clipboard.primaryClip
            if (clipDescription == null || !clipDescription.description.hasMimeType(
                    ClipDescription.MIMETYPE_TEXT_PLAIN))
                return@setOnClickListener
            var loginInfo = clipDescription.getItemAt(0).text.toString()
            // strip leading and trailing whitespace / control characters
            var startPos = 0
            var endPos = loginInfo.length - 1
            var measuringEnd = false
            // The loop scans forward to the first character above the space code, then backward to
            // the last such character. For example, "  ab\n" ends with startPos 2 and endPos 3,
            // giving "ab". An empty or all-whitespace string leaves startPos at endPos + 1, so the
            // result is empty.
            while (startPos <= endPos) {
                val ch = loginInfo[if (measuringEnd) endPos else startPos]
                val isWhiteSpace = ch.code <= ' '.code
                if (!measuringEnd) {
                    if (!isWhiteSpace)
                        measuringEnd = true
                    else
                        startPos++
                } else {
                    if (isWhiteSpace)
                        endPos--
                    else
                        break
                }
            }
            loginInfo = loginInfo.subSequence(startPos, endPos + 1).toString()
            val loginElements = loginInfo.split("\\s+".toRegex())
            if(loginElements.size > 1) {
                edtxUserID.setText(loginElements[0])
                edtxPW.setText(loginElements[1])
            }
        }
        btnQR = layout.findViewById(R.id.login_qr_button)
        btnQR.setOnClickListener {
            Utils.toneButtonTap()
            val options = ScanOptions()
            options.setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            // The scanner gives up after 10000 ms.
            options.setTimeout(10000L)
            options.setBeepEnabled(false)
            barcodeLauncher.launch(options)
        }

        // The QR button is hidden below API level N.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            btnQR.visibility = View.GONE
        }
        return dialog
    }

    override fun onViewCreated(v: View, b: Bundle?) {
        super.onViewCreated(v, b)
        // dialog is non-null here because onCreateDialog has already built it.
        dialog!!.window?.attributes?.windowAnimations = R.style.animation_Dialog
    }

    override fun onResume() {
        super.onResume()
        // Returning true consumes the back key, so back never closes the dialog; other keys pass
        // through.
        dialog!!.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
    }

    override fun onStart() {
        super.onStart()
        // Window size depends on MainActivity.screenSizeDPI.x and is given in dp scaled by
        // density: above 360 gives 420 x 310, above 320 gives 315 x 280, and anything else gives
        // 310 x 265. For example, x 411 at density 2.625 gives 1102 x 813 px.
        val dialog = dialog as AlertDialog
        val d = MainActivity.density
        val sw: Int
        val sh: Int
        when {
            MainActivity.screenSizeDPI.x > 360 -> {
                sw = (420 * d).toInt()
                sh = (310 * d).toInt()
            }
            MainActivity.screenSizeDPI.x > 320 -> {
                sw = (315 * d).toInt()
                sh = (280 * d).toInt()
            }
            else -> {
                sw = (310 * d).toInt()
                sh = (265 * d).toInt()
            }
        }
        dialog.window?.setLayout(sw, sh)
        val bSound = Options.bUseSound
        edtxUserID.setSoundEffectsEnabled(bSound)
        edtxPW.setSoundEffectsEnabled(bSound)
        val btnLogin = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val btnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        val btnNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        btnLogin.setSoundEffectsEnabled(bSound)
        btnCancel.setSoundEffectsEnabled(bSound)
        btnNeutral.setSoundEffectsEnabled(bSound)

        // This runs on every start, so returning to the dialog overwrites typed text, once with
        // the QR values or else with the saved Options.
        if(qrScanned) {
            edtxUserID.setText(qrUserId)
            edtxPW.setText(qrUserPW)
            qrScanned = false
        } else {
            edtxUserID.setText(Options.strUserID)
            edtxPW.setText(Options.strUserPW)
        }
    }

    private fun doLogin(): Boolean {
        val strUserID = edtxUserID.text.toString()
        // The pw0 value derived from the ID is used only for the prefix shortcut below.
        val decPW = CryptMan.pw0(edtxUserID.text.toString())
        var strPW = edtxPW.text.toString()
        // This ID logs in without any IdpwAPI check and stores an empty password.
        if(strUserID == "common") {     // ロックなしアクセス用
            Options.strUserID = edtxUserID.text.toString()
            Options.strUserPW = ""
            Toast.makeText(mainActivity, "${edtxUserID.text}でログインしました", Toast.LENGTH_LONG).show()
            Options.bLoggedIn = true
            Options.bUseDropbox = false
            FtpActivity.bUseFTP = false
            Options.save()
            return true
        } else if(decPW.startsWith(strPW) && strPW.length > 7)
            // a long enough prefix of the derived password stands for the whole one
            strPW = decPW

        // strPW may have been replaced at this point. If 8 or more typed characters match the
        // start of the pw0 value, the whole value is checked; with 7 or fewer characters, the text
        // is checked as typed.
        val retVal: Boolean
        // Both outcomes store the ID and password in Options, switch off Dropbox and FTP use, and
        // save; only bLoggedIn differs.
        if(IdpwAPI.exsitsIDPW(strUserID, strPW)) {
            Options.strUserID = strUserID
            Options.strUserPW = strPW
            Toast.makeText(mainActivity, "${strUserID}でログインしました", Toast.LENGTH_LONG).show()
            Options.bLoggedIn = true
            Options.bUseDropbox = false
            FtpActivity.bUseFTP = false
            Options.save()
            retVal = true
        } else {
            Utils.toneError()
            // IdpwAPI.ApiStat picks the message: true reports that the ID and password do not
            // match, and false reports that the server could not confirm them.
            Toast.makeText(mainActivity, if (IdpwAPI.ApiStat) "ログイン失敗：IDとパスワードが不一致"
                                         else "ログイン失敗：IDとPWをサーバーで確認できませんでした", Toast.LENGTH_LONG).show()
            Options.strUserID = strUserID
            Options.strUserPW = strPW
            Options.bLoggedIn = false
            Options.bUseDropbox = false
            FtpActivity.bUseFTP = false
            Options.save()
            retVal = false
        }
        return retVal
    }

    private fun hideKB() {
        inputMethodManager.hideSoftInputFromWindow(logindlgLayout.windowToken, 2)
        // Focus moves to the layout so that neither field keeps it after the keyboard is hidden.
        logindlgLayout.requestFocus()
    }
}
