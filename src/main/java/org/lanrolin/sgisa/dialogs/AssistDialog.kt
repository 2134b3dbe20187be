/*
 * A non-modal column picker: a spinner lists keyList, and the chosen index goes into the shared
 * companion field xColumn, which outlives each dialog instance. onCreateDialog builds the view,
 * the close button and the window flags. onStart sets the window size from the screen width, marks
 * the dialog active, fills the spinner and restores the saved selection. onResume blocks the back
 * key. keyList is lateinit, so it must be assigned before onStart runs, or reading it throws.
 */
package org.lanrolin.sgisa.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.utils.Utils

class AssistDialog : DialogFragment() {
    private lateinit var spnrAssistColumn: Spinner
    private lateinit var assistdlgLayout: LinearLayout
    private lateinit var inputMethodManager: InputMethodManager
    /**
     * Only clears the shared active flag; the dialog itself stays open.
     */
    fun reInit() {
        bActive = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.assist_dialog, null)
        builder.setView(view)
            .setPositiveButton(" 閉じる ") { _, _ ->
                Utils.toneButtonTap()
                // Pressing the close button is the only path here that clears bActive, because the
                // dialog cannot be cancelled any other way.
                bActive = false
                hideKB()
            }
        inputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // キーボード非表示時のフォーカス先
        assistdlgLayout = view!!.findViewById<View>(R.id.assist_dlg_layout) as LinearLayout
        // 列選択用スピナー
        spnrAssistColumn = view.findViewById<View>(R.id.assist_column_spinner) as Spinner
        spnrAssistColumn.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // The index is kept in the companion object so that onStart can restore it with
                // setSelection the next time the dialog opens.
                xColumn = parent.selectedItemPosition
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        // Returning false leaves the touch unconsumed, so the spinner still opens its dropdown;
        // the sound plays on every touch event it receives.
        spnrAssistColumn.setOnTouchListener { v, _ ->
            v.performClick()
            Utils.toneSmallSound()
            false
        }
        val dialog = builder.create()
        // FLAG_NOT_TOUCH_MODAL passes touches outside the dialog to the activity behind it, and
        // with dimming cleared that screen stays visible and usable.
        dialog.window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window!!.attributes.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        // The value is already in pixels, so it is applied with COMPLEX_UNIT_PX to avoid scaling
        // it twice; the button exists only after show, hence the listener.
        val buttonSize: Float = resources.getDimensionPixelSize(R.dimen.base_font_size).toFloat()
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize)
        }
        return dialog
    }

    override fun onViewCreated(v: View, b: Bundle?) {
        super.onViewCreated(v, b)
        val dialog = dialog!!
        val window = dialog.window
        val params = window?.attributes
        params?.windowAnimations = R.style.animation_Dialog
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog as AlertDialog
        var dialogWidth: Int
        val dialogHeight: Int
        val scale = MainActivity.density
        // For example, a 400dp-wide screen that is 1080px wide gets a 540px dialog, 220dp tall.
        if (MainActivity.screenSizeDPI.x > 360) {
            dialogWidth = MainActivity.screenSizePxl.x * 50 / 100
            dialogHeight = (220 * scale).toInt()
        } else if (MainActivity.screenSizeDPI.x > 320) {
            dialogWidth = MainActivity.screenSizePxl.x * 75 / 100
            dialogHeight = (200 * scale).toInt()
        } else {
            dialogWidth = MainActivity.screenSizePxl.x * 85 / 100
            dialogHeight = (200 * scale).toInt()
        }
        dialog.window!!.setLayout(dialogWidth, dialogHeight)
        // スピナー初期化
        bActive = true
        // With an empty list no adapter is set, and the spinner keeps whatever it showed before.
        if (keyList.isNotEmpty()) {
            val adapter: ArrayAdapter<*> = ArrayAdapter(
                requireActivity(),
                R.layout.spinner_item,
                keyList
            )
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
            spnrAssistColumn.adapter = adapter
            // xColumn must be a valid index into keyList for this restore to land on an item.
            spnrAssistColumn.setSelection(xColumn)
        }
        val bUseSound = Options.bUseSound
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isSoundEffectsEnabled = bUseSound
        spnrAssistColumn.isSoundEffectsEnabled = bUseSound
    }

    override fun onResume() {
        super.onResume()
        val dialog = dialog!!
        // Returning true consumes only the back key; every other key is passed on.
        dialog.setOnKeyListener { _, keyCode, _ -> // Back key無効
            keyCode == KeyEvent.KEYCODE_BACK
        }
    }

    private fun hideKB() {
        // Afterwards, focus moves to the plain layout so that no input view keeps it.
        inputMethodManager.hideSoftInputFromWindow(assistdlgLayout.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        assistdlgLayout.requestFocus()
    }

    companion object {
        // ダイアログ表示中フラグ
        @JvmField
        var bActive = false
        lateinit var keyList: List<String> // 項目名リスト
        @JvmField
        var xColumn = 0
        lateinit var menuDic: HashMap<String, List<String>>
        @JvmField
        var bNoKeyList = true
    }
}
