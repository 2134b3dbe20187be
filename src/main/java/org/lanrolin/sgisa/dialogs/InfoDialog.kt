/*
 * Builds an info dialog from Options and MainActivity statics. Its message shows
 * MainActivity.strVersion, and also Options.strUserID when Options.bLoggedIn is set and the ID is
 * not empty. Both buttons play Utils.toneButtonTap, and the positive one then shows LoginDialog.
 * onCreateDialog builds the dialog, onStart sizes it and sets the buttons' click sounds, and
 * onResume swallows the Back key.
 */
package org.lanrolin.sgisa.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.SgisApp
import org.lanrolin.sgisa.utils.Utils

/**
 * Shows the app version and the sign-in state. The positive button opens LoginDialog.
 */
class InfoDialog : DialogFragment() {

    private lateinit var mainActivity: MainActivity

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        // The activity comes from the application object rather than from requireActivity. It is
        // kept for the positive button's handler.
        mainActivity = (activity.applicationContext as SgisApp).mainActivity

        val strLogin = if (Options.bLoggedIn && Options.strUserID.isNotEmpty())
            "ログイン中：${Options.strUserID}"
        else
            "ログインしていません"

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("情報")
            .setMessage("バージョン：${MainActivity.strVersion}\n\n$strLogin")
            .setPositiveButton("ログイン") { _, _ ->
                Utils.toneButtonTap()
                // Shown on MainActivity's manager, because this dialog is closing.
                LoginDialog().show(mainActivity.supportFragmentManager, "loginDlg")
            }
            .setNegativeButton("閉じる") { _, _ ->
                Utils.toneButtonTap()
            }

        val dlg = builder.create()
        dlg.setCanceledOnTouchOutside(false)
        // Only the buttons close the dialog; onResume consumes Back.
        dlg.setCancelable(false)

        val fontSize = resources.getDimensionPixelSize(R.dimen.base_font_size).toFloat()
        // The buttons and the message view exist only once the dialog is shown, so their text size
        // is set here. The message lookup can return null, hence the safe call.
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
            dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
            dlg.findViewById<TextView>(android.R.id.message)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
        }
        return dlg
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        dialog!!.window?.attributes?.windowAnimations = R.style.animation_Dialog
    }

    override fun onResume() {
        super.onResume()
        // ダイアログのBackキーを無効にする
        dialog!!.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
    }

    override fun onStart() {
        super.onStart()
        val myDialog = dialog as AlertDialog
        val density = MainActivity.density
        val width: Int
        val height: Int
        // Width and height come in three steps of MainActivity.screenSizeDPI.x, multiplied by
        // MainActivity.density. For x = 400 and density 2 the dialog is 760 by 480 px; for x = 340
        // it is 640 by 440 px.
        when {
            MainActivity.screenSizeDPI.x > 360 -> {
                width = (380 * density).toInt()
                height = (240 * density).toInt()
            }
            MainActivity.screenSizeDPI.x > 320 -> {
                width = (320 * density).toInt()
                height = (220 * density).toInt()
            }
            else -> {
                width = (310 * density).toInt()
                height = (235 * density).toInt()
            }
        }
        myDialog.window?.setLayout(width, height)

        // super.onStart has shown the dialog by now, so getButton returns the buttons here.
        val bUseSound = Options.bUseSound
        myDialog.getButton(AlertDialog.BUTTON_POSITIVE).isSoundEffectsEnabled = bUseSound
        myDialog.getButton(AlertDialog.BUTTON_NEGATIVE).isSoundEffectsEnabled = bUseSound
    }
}
