/*
 * Confirmation dialog that, when the user accepts, plays a tap tone and asks the host MainActivity
 * to launch the camera; the cancel button only plays the tone. The host is reached through the
 * SgisApp application object in onCreateDialog, so the button handlers need that step to have run
 * first. Touching outside the dialog, cancelling and the Back key are all blocked, so only the two
 * buttons close it. onStart sizes the window from the screen width in dp and applies the sound
 * option to both buttons.
 */
package org.lanrolin.sgisa.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.DialogFragment

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.SgisApp
import org.lanrolin.sgisa.utils.Utils

class AllowPhotoDialog : DialogFragment() {
    private lateinit var mainActivity: MainActivity

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity    = requireActivity()
        val clsContext  = activity.applicationContext
        mainActivity    = (clsContext as SgisApp).mainActivity

        val builder = AlertDialog.Builder(activity)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rootView = inflater.inflate(R.layout.allow_photo_dialog, null)
        builder.setView(rootView)
        builder.setTitle("遠隔ポリゴン")
        builder.setIcon(R.drawable.camera)

        builder.setPositiveButton("　実 行　")
        {_,_ ->
            Utils.toneButtonTap()
            mainActivity.invokeCameraActivity()
        }

        builder.setNegativeButton("　中 止　")
        {_,_ ->
            Utils.toneButtonTap()
        }

        val retDialog = builder.create()
        retDialog.setCanceledOnTouchOutside(false)
        retDialog.setCancelable(false)

        // The buttons exist only once the dialog is shown, so their pixel text size is applied in
        // the show listener.
        val fontSize = resources.getDimensionPixelSize(R.dimen.base_font_size).toFloat()
        /* For use with Button to set Font */
        retDialog.setOnShowListener {
            retDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
            retDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
        }
        return retDialog
    }

    /* Dialog Animation */
    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        // Sets the animation style used when the dialog window appears and disappears.
        dialog!!.window?.attributes?.windowAnimations = R.style.animation_Dialog
    }

    override fun onResume() {
        super.onResume()
        /* Prevent Dialog close by Back button */
        dialog!!.setOnKeyListener { _, keyCode, _ ->
            keyCode == KeyEvent.KEYCODE_BACK
        }
    }

    override fun onStart() {
        super.onStart()
        val myDialog    = dialog as AlertDialog
        val density     = MainActivity.density

        // Three width steps by screen width in dp: above 360 gives 370 dp, above 320 gives 315 dp,
        // otherwise 310 dp. For example, at 340 dp and density 2 the window is 630 by 430 pixels.
        val width  = if (MainActivity.screenSizeDPI.x > 360) (370 * density).toInt() else
            if (MainActivity.screenSizeDPI.x > 320) (315 * density).toInt() else (310 * density).toInt()
        val height = if (MainActivity.screenSizeDPI.x > 360) (225 * density).toInt() else (215 * density).toInt()

        myDialog.window?.setLayout(width, height)
        val positiveButton = myDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = myDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        // Button click sounds follow the user's sound setting.
        val bUseSound = Options.bUseSound
        positiveButton.isSoundEffectsEnabled = bUseSound
        negativeButton.isSoundEffectsEnabled = bUseSound
    }
}
