/*
 * Asks the user to confirm loading a file. The positive button calls openFile on the main
 * activity, while the negative one only plays the tap tone and closes. Touch outside, cancel and
 * the back key are all blocked, so only the two buttons end it. onStart sizes the window from
 * three screen-width tiers and turns the button click sounds on or off from Options.bUseSound.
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

class FileUpdateDialog : DialogFragment() {

	private lateinit var mainActivity: MainActivity

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		mainActivity = (requireActivity().applicationContext as SgisApp).mainActivity
		val adBuilder = AlertDialog.Builder(activity)
		val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		val dialogView = inflater.inflate(R.layout.file_update_dialog, null)

		adBuilder.setView(dialogView)
			.setTitle("ファイルの読み込み")
			.setIcon(R.drawable.down_cloud)
			.setPositiveButton("読み込み開始") { _, _ ->
				Utils.toneButtonTap()
				// Loading is started only from this button of this dialog.
				mainActivity.openFile()
			}
			.setNegativeButton("読み込み中止") { _, _ ->
				Utils.toneButtonTap()
			}
		val dlg = adBuilder.create()
		dlg.setCanceledOnTouchOutside(false)
		dlg.setCancelable(false)

		val fontSize = resources.getDimensionPixelSize(R.dimen.base_font_size).toFloat()
		// The listener runs after the buttons exist, so getButton here gives real buttons to
		// resize.
		dlg.setOnShowListener {
			var bt = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
			bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
			bt = dlg.getButton(AlertDialog.BUTTON_NEGATIVE)
			bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
		}
		return dlg
	}

	override fun onViewCreated(v: View, b: Bundle?) {
		super.onViewCreated(v, b)

		// The animation style is set on the window attributes once the view has been created.
		val params = dialog!!.window?.attributes
		params?.windowAnimations = R.style.animation_Dialog
	}

	override fun onResume() {
		super.onResume()
		// ダイアログのBackキーを無効にする
		dialog!!.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
	}

	override fun onStart() {
		super.onStart()
		val alertDialog = dialog as AlertDialog
		val density = MainActivity.density
		val dialogWidth: Int
		val dialogHeight: Int
		// Tiers are in dp and scaled by density: a screen 340 dp wide at density 3.0 falls in the
		// middle tier and gets 960 by 660 px.
		if (MainActivity.screenSizeDPI.x > 360) {
			dialogWidth = (380 * density).toInt()
			dialogHeight = (240 * density).toInt()
		} else if (MainActivity.screenSizeDPI.x > 320) {
			dialogWidth = (320 * density).toInt()
			dialogHeight = (220 * density).toInt()
		} else {
			dialogWidth = (310 * density).toInt()
			dialogHeight = (235 * density).toInt()
		}
		alertDialog.window!!.setLayout(dialogWidth, dialogHeight)

		val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
		val negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
		if (Options.bUseSound) {
			positiveButton.isSoundEffectsEnabled = true
			negativeButton.isSoundEffectsEnabled = true
		} else {
			positiveButton.isSoundEffectsEnabled = false
			negativeButton.isSoundEffectsEnabled = false
		}
	}
}
