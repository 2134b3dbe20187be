/*
 * Asks the user to confirm loading the data at a path owned by another device, and on confirmation
 * switches the app to read-only mode and starts the download. The read button releases any current
 * ownership through FileAPI, stores ownedPath in Options, saves Options, runs HttpIO "get" and
 * sets bDoReadTapped. onStart sizes the window by screen width, shows strOwningDevice and clears
 * that flag. When the fragment is destroyed with the flag set, a worker thread waits for HttpIO
 * and then starts ExcelIN on the main thread.
 */
package org.lanrolin.sgisa.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.SgisApp
import org.lanrolin.sgisa.asyncTask.ExcelIN
import org.lanrolin.sgisa.asyncTask.HttpIO
import org.lanrolin.sgisa.utils.Utils
import org.lanrolin.sgisa.webAPI.FileAPI

class XOwnerDialog : DialogFragment() {

    /**
     * Taken from SgisApp when the dialog is built, and used later as the Toast context in
     * onDestroy.
     */
    private var mainActivity: MainActivity? = null
    /**
     * True only when the read button was tapped after the latest onStart; onDestroy uses it to
     * decide whether to start the Excel read.
     */
    private var bDoReadTapped = false
    /**
     * Read in onStart for the device name label, so it must be set before the dialog starts.
     */
    var strOwningDevice = ""
    /**
     * Copied into Options.OwnedPath when the read button is tapped.
     */
    var ownedPath = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val myContext: Activity = requireActivity()
        mainActivity = (myContext.applicationContext as SgisApp).mainActivity
        val builder = AlertDialog.Builder(myContext)

        //レイアウトファイルをインフレートします。
        val inflater = myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val xowner_view = inflater.inflate(R.layout.xowner_dialog, null)
        builder.setView(xowner_view)
        builder.setPositiveButton("　読み込む　") { _, _ ->
            Utils.toneButtonTap()
            // The release uses the Options.OwnedPath held before this tap, so it must run before
            // that path is overwritten below.
            if(Options.bXOwnering) {
                FileAPI().execute("removeOwnerAndX", Options.OwnedPath)
                Options.bXOwnering = false
            }
            Options.bReadOnly = true
            Options.OwnedPath = ownedPath
            Options.save() //Optionsを保存
            HttpIO().execute("get")
            bDoReadTapped = true
        }
        builder.setNegativeButton("　やめる　"){_, _ ->
            Utils.toneButtonTap()
        }
        val dialog = builder.create()

        // Neither a touch outside nor cancel can close the dialog, so it ends only through its two
        // buttons.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        //ダイアログ上のボタンのテキストサイズ変更（デフォルトのフォントサイズより）
        val textSize = resources.getDimensionPixelSize(R.dimen.base_font_size).toFloat()
        // The buttons exist only once the dialog is shown, so their text size is set in the show
        // listener.
        dialog.setOnShowListener {
            val btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            btnPositive.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            btnNegative.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }
        return dialog
    }

    override fun onViewCreated(v: View, b: Bundle?) {
        super.onViewCreated(v, b)
        val dialog = this.dialog
        dialog!!.window?.attributes?.windowAnimations = R.style.animation_Dialog //enter/exitアニメの登録
    }

    //戻るキーでは閉じさせない
    override fun onResume() {
        super.onResume()
        val dlgAlert: Dialog = this.dialog!!
        // Returning true for the back key consumes both its press and its release; every other key
        // returns false and keeps its default handling.
        dlgAlert.setOnKeyListener{ _, keyCode: Int, keyEvent: KeyEvent ->
            keyCode == KeyEvent.KEYCODE_BACK }
    }

    override fun onStart() {
        super.onStart()
        val dlgAlert: AlertDialog = this.dialog!! as AlertDialog
        val screenDensity = MainActivity.density
        val dWidth: Int
        val dHeight: Int
        // Example with density 2.0: a screen 380 wide gets 800 x 490 pixels, one 340 wide gets 660
        // x 460, and one 320 or narrower gets 630 x 420.
        if(MainActivity.screenSizeDPI.x > 360) {
            dWidth = (400 * screenDensity).toInt()
            dHeight = 245
        }else if(MainActivity.screenSizeDPI.x > 320) {
            dWidth = (330 * screenDensity).toInt()
            dHeight = 230
        }else {
            dWidth = (315 * screenDensity).toInt()
            dHeight = 210
        }

        // Heights above are unscaled and are scaled here, while the widths were scaled when
        // chosen.
        val iHeight = (dHeight * screenDensity).toInt()
        dlgAlert.window!!.setLayout(dWidth, iHeight)

        //サウンドボタン押しで全てのボタンのSEも対応する
        var useSound = Options.bUseSound
        val btnPositive = dlgAlert.getButton(AlertDialog.BUTTON_POSITIVE)
        val btnNegative = dlgAlert.getButton(AlertDialog.BUTTON_NEGATIVE)
        btnPositive.isSoundEffectsEnabled = useSound
        btnNegative.isSoundEffectsEnabled = useSound
        //端末名の表示
        val txtDeviceName = dlgAlert.findViewById<View>(R.id.tv_xown_device) as TextView
        txtDeviceName.text = "端末名： $strOwningDevice"
        // Cleared on every start, so only a tap made after this start queues the Excel read.
        bDoReadTapped = false
    }

    override fun onDestroy() {
        super.onDestroy()
        if(bDoReadTapped) {
            // Waits off the main thread, on which HttpIO ends its job, until HttpIO is free. Excel
            // is read only if the download succeeded.
            val handler = Handler(Looper.getMainLooper())
            Thread {
                // Polls every 50 ms.
                while(HttpIO.bInUse)
                    sleepThis(50)
                // ExcelIN and the Toast go through the main-thread handler because this check runs
                // on the worker thread.
                if(HttpIO.bHttpsSuccess) handler.post {
                    ExcelIN().execute()
                    Toast.makeText(mainActivity, "Excel読み込み開始..", Toast.LENGTH_LONG).show()
                }
            }.start()
        }
    }

    /**
     * Any exception from the sleep, including an interrupt, is swallowed, so the polling loop
     * simply checks again.
     */
    private fun sleepThis(msec: Int) {
        try {
            Thread.sleep(msec.toLong()) //指定ミリ秒ウエイトする
        } catch (e: Exception) {

        }
    }
}
