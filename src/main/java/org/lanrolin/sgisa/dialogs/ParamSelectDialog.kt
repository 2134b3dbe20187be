/*
 * Shows a list of candidate values for the attribute-table cell the user tapped, writes the chosen
 * value into the selected shape's data table, and saves. onCreateDialog fills the list from
 * AssistDialog.menuDic for the current column key. onStart sizes the window, copies the tapped
 * cell's row and column into companion fields and moves the dialog next to that cell. The click
 * listener runs only after onStart, so it reads those fields. It then refreshes the table, sets
 * the update flags, saves Options and dismisses the dialog.
 */
package org.lanrolin.sgisa.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.SgisApp

class ParamSelectDialog : DialogFragment() {
    private lateinit var mainActivity: MainActivity
    private lateinit var lvAssistColumn: ListView
    private lateinit var paramSelectdlgLayout: LinearLayout
    private lateinit var inputMethodManager: InputMethodManager

    private lateinit var selectedCell: View

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        mainActivity = (activity.applicationContext as SgisApp).mainActivity

        val builder = AlertDialog.Builder(activity)
        val layoutInflater =
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.param_slector, null)
        builder.setView(view)

        inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        paramSelectdlgLayout = view.findViewById(R.id.param_select_layout)
        lvAssistColumn = view.findViewById(R.id.param_select_list)

        if (AssistDialog.keyList.isNotEmpty()) {
            // Looks up the value list for the key at AssistDialog.xColumn; the !! below throws if
            // menuDic has no entry for that key.
            val lstValue = AssistDialog.menuDic[AssistDialog.keyList[AssistDialog.xColumn]]
            val lstPadded = mutableListOf<String>()
            // 32文字未満の項目は空白で32文字に揃える
            for (str in lstValue!!) {
                if (str.length < 32) {
                    // For example, "abc" becomes "abc" followed by 29 spaces. The click handler
                    // trims the text back, so padding only widens the displayed rows.
                    val strPadded = (str + "                                ").substring(0, 32)
                    lstPadded.add(strPadded)
                }else{
                    lstPadded.add(str)
                }
            }
            val adapterAssistColumn = ArrayAdapter(
                activity, R.layout.custom_list_item,
                lstPadded
            )
            lvAssistColumn.adapter = adapterAssistColumn
            lvAssistColumn.setSelection(0)
        }

        lvAssistColumn.onItemClickListener =
            AdapterView.OnItemClickListener() { parent: AdapterView<*>, view: View?, position: Int, id: Long ->
                val strItem = parent.getItemAtPosition(position) as String

                // Removes the padding added above, so the stored value matches the original menu
                // entry.
                val strValue = strItem.trim()
                //値が「?日付」または「?date」：現在日付取得
                if (strValue == "?日付" || strValue == "?date") {
                    //現在日付を取得
                    val date = Date()
                    // Month and day are written without leading zeros.
                    val sdf = SimpleDateFormat("yyyy/M/d", Locale.JAPAN)
                    val ret = sdf.format(date)
                    //小テーブルに値設定
                    MainActivity.shapeData.dTSelected.setJDataTable(ret, row, column)
                } else {
                    //小テーブルに値設定
                    MainActivity.shapeData.dTSelected.setJDataTable(strValue, row, column)
                }

                // Gives the adapter the updated table before notifying it, so the edited cell is
                // redrawn with the new value.
                mainActivity.attrTableAdapter.setDT(MainActivity.shapeData.dTSelected)
                mainActivity.attrTableAdapter.notifyDataSetChanged()
                mainActivity.attrTable.invalidate()

                // Marks both the internal data and the file as modified; Options.save then
                // persists these flags.
                Options.bInternalUpdated = true
                Options.bFileUpdated = true
                Options.save()

                dismiss()
            }

        val dialog = builder.create()

        // Removes the background dimming so the attribute table stays fully visible behind the
        // small dialog.
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // Together with the back-key handler in onResume, only picking a list item closes the
        // dialog.
        dialog.setCancelable(false)
        return dialog
    }

    override fun onViewCreated(v: View, b: Bundle?) {
        super.onViewCreated(v, b)
        dialog!!.window?.attributes?.windowAnimations = R.style.animation_Dialog
    }

    override fun onStart() {
        super.onStart()

        val dialog = dialog as AlertDialog

        // Converts a 190 by 280 density-independent size to pixels using the screen density.
        val mdlgWidth = (190 * MainActivity.density).toInt()
        val mdlgHeight = (280 * MainActivity.density).toInt()

        dialog.window!!.setLayout(mdlgWidth, mdlgHeight)

        lvAssistColumn.isSoundEffectsEnabled = Options.bUseSound

        // Requires a selected cell; the !! throws if the table has none when the dialog starts.
        selectedCell = mainActivity.attrTable.cellViewSelected!!
        xTapped = mainActivity.attrTable.tappedX
        yTapped = mainActivity.attrTable.tappedY

        row = mainActivity.attrTable.row
        column = mainActivity.attrTable.column

        // 選択セルの位置に合わせてダイアログを配置
        val attrs = dialog.window!!.attributes
        // posX is the left edge of a horizontally centred dialog, and posY is the bottom edge of a
        // vertically centred one. Example: screen width 1080 and dialog width 570 give posX 255;
        // with cell left 400 and width 200, x = 400 - 255 - 50 = 95.
        val posX = (MainActivity.screenSizePxl.x - mdlgWidth) / 2
        val posY = (MainActivity.screenSizePxl.y + mdlgHeight) / 2
        attrs.x = selectedCell.left - posX - selectedCell.width / 4
        attrs.y = selectedCell.top + mainActivity.attrTable.top - posY + selectedCell.height / 2
        dialog.window!!.attributes = attrs
    }

    override fun onResume() {
        super.onResume()
        dialog!!.setOnKeyListener { _, keyCode, _ ->
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    // Consumes the back key so it cannot close the dialog.
                    return@setOnKeyListener true //Disable back key
                }

                else -> return@setOnKeyListener false
            }
        }
    }

    companion object {
        /**
         * Companion fields are shared by every instance; onStart overwrites them each time before
         * any item click reads row and column.
         */
        private var xTapped = 0
        private var yTapped = 0
        private var row = 0
        private var column = 0
    }
}
