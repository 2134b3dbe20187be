/*
 * Asks for a four-digit passcode on four 0–9 pickers. On Apply, it stores the passcode in the
 * shared companion field and calls cryptMan.decrypt on the main activity. Only the two buttons can
 * close it, because touch outside, cancel and the back key are all blocked. Picker values outlive
 * each instance through companion fields: onDestroy saves them, the next onStart puts them back,
 * and reInit resets them to zero so the following show starts at 0000. The window size comes from
 * one of three screen-width tiers, and button and picker click sounds follow Options.bUseSound.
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
import android.widget.NumberPicker

import androidx.fragment.app.DialogFragment

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.SgisApp
import org.lanrolin.sgisa.utils.Utils

class CryptDialog : DialogFragment() {

	private lateinit var pwPicker0: NumberPicker
	private lateinit var pwPicker1: NumberPicker
	private lateinit var pwPicker2: NumberPicker
	private lateinit var pwPicker3: NumberPicker

	private lateinit var mainActivity: MainActivity

	/**
	 * Clears only the saved values, not the live pickers; the change shows at the next onStart,
	 * which copies these values into the pickers.
	 */
	fun reInit() {
		valPicker0 = 0
		valPicker1 = 0
		valPicker2 = 0
		valPicker3 = 0
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		// Taken from the application object; the Apply handler needs it to reach cryptMan.
		mainActivity = (requireActivity().applicationContext as SgisApp).mainActivity
		val adBuilder = AlertDialog.Builder(activity)
		val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		val dialogView = inflater.inflate(R.layout.crypt_dialog, null)

		// Apply joins the four digits into passcode, which is always four characters: pickers at
		// 1, 0, 2, 5 give "1025".
		adBuilder.setView(dialogView)
			.setPositiveButton(" 適　用 ") { _, _ ->
				Utils.toneButtonTap()
				// 入力されたパスコードで復号
				passcode = "${pwPicker0.value}${pwPicker1.value}${pwPicker2.value}${pwPicker3.value}"
				// ラベル表示中かどうかを保持しておく
				val bShowingLabel = LabelDialog.bShowingLabel
				// bShowingLabel was read before this hide, so decrypt receives whether a label was
				// up at the moment Apply was pressed.
				if(LabelDialog.bShowingCrypted()) {     // 復号表示中のラベル
					LabelDialog.hideLabel()
				}
				mainActivity.cryptMan.decrypt(bShowingLabel)
			}
			.setNegativeButton("キャンセル") { _, _ ->
				Utils.toneButtonTap()
			}

		pwPicker0 = dialogView.findViewById(R.id.contents_Picker)
		pwPicker1 = dialogView.findViewById(R.id.pw_Picker1)
		pwPicker2 = dialogView.findViewById(R.id.pw_Picker2)
		pwPicker3 = dialogView.findViewById(R.id.pw_Picker3)

		// Each picker holds a single digit, so passcode ranges from 0000 to 9999 with leading
		// zeros kept.
		pwPicker0.maxValue = 9
		pwPicker0.minValue = 0
		pwPicker1.maxValue = 9
		pwPicker1.minValue = 0
		pwPicker2.maxValue = 9
		pwPicker2.minValue = 0
		pwPicker3.maxValue = 9
		pwPicker3.minValue = 0

		val dlg = adBuilder.create()
		dlg.setCanceledOnTouchOutside(false)
		dlg.setCancelable(false)

		val fontSize = resources.getDimensionPixelSize(R.dimen.base_font_size).toFloat()
		// Button text size is set in the show listener because getButton returns the buttons only
		// once the dialog has been shown.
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

		val params = dialog!!.window?.attributes
		params?.windowAnimations = R.style.animation_Dialog
	}

	override fun onStart() {
		super.onStart()
		val adBuilder = dialog as AlertDialog
		val density = MainActivity.density
		val dialogWidth: Int
		val dialogHeight: Int
		// screenSizeDPI.x picks a tier in dp, which density scales to pixels: a 411-wide screen at
		// density 2.0 gets 720 by 630 px.
		if (MainActivity.screenSizeDPI.x > 360) {
			dialogWidth = (360 * density).toInt()
			dialogHeight = (315 * density).toInt()
		} else if (MainActivity.screenSizeDPI.x > 320) {
			dialogWidth = (320 * density).toInt()
			dialogHeight = (300 * density).toInt()
		} else {
			dialogWidth = (315 * density).toInt()
			dialogHeight = (295 * density).toInt()
		}
		adBuilder.window!!.setLayout(dialogWidth, dialogHeight)

		// Restores the digits saved by the last onDestroy, or the zeros set by reInit.
		pwPicker0.value = valPicker0
		pwPicker1.value = valPicker1
		pwPicker2.value = valPicker2
		pwPicker3.value = valPicker3

		val positiveButton = adBuilder.getButton(AlertDialog.BUTTON_POSITIVE)
		val negativeButton = adBuilder.getButton(AlertDialog.BUTTON_NEGATIVE)
		if (Options.bUseSound) {
			positiveButton.isSoundEffectsEnabled = true
			negativeButton.isSoundEffectsEnabled = true
			pwPicker0.isSoundEffectsEnabled = true
			pwPicker1.isSoundEffectsEnabled = true
			pwPicker2.isSoundEffectsEnabled = true
			pwPicker3.isSoundEffectsEnabled = true
		} else {
			positiveButton.isSoundEffectsEnabled = false
			negativeButton.isSoundEffectsEnabled = false
			pwPicker0.isSoundEffectsEnabled = false
			pwPicker1.isSoundEffectsEnabled = false
			pwPicker2.isSoundEffectsEnabled = false
			pwPicker3.isSoundEffectsEnabled = false
		}
	}

	override fun onResume() {
		super.onResume()
		// Disable "Backkey" of dialog
		dialog!!.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
	}

	override fun onDestroy() {
		super.onDestroy()
		// Saves the current digits so the next instance reopens on them.
		valPicker0 = pwPicker0.value
		valPicker1 = pwPicker1.value
		valPicker2 = pwPicker2.value
		valPicker3 = pwPicker3.value
	}

	companion object {
		lateinit var passcode: String
		/**
		 * Saved picker values, shared by every instance of the dialog.
		 */
		private var valPicker0 = 0
		private var valPicker1 = 0
		private var valPicker2 = 0
		private var valPicker3 = 0
	}
}
