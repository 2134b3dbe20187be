/*
 * Shows a fixed-size, non-cancelable list dialog beside the selected cell of the main activity's
 * attribute table and writes the picked item into that cell. Items come from the static
 * ExcelDDLItems, which must be set before the dialog is created. onCreateDialog pads the items and
 * wires the click handler. onStart reads the selected cell, its row and its column from the table,
 * then sizes and places the window. A click trims the item, replaces date or time keywords with
 * the current value, stores it, refreshes the table, saves the options and dismisses.
 */
package org.lanrolin.sgisa.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView.OnItemClickListener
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

class ParamSelectDdlDialog : DialogFragment() {
    private lateinit var mainActivity: MainActivity
    private lateinit var paramSelectdlgLayout: LinearLayout
    private var lvAssistColumn: ListView? = null
    private lateinit var inputMethodManager: InputMethodManager

    /**
     * Padded copies of ExcelDDLItems, used as the adapter's backing list.
     */
    private lateinit var columnItems: MutableList<String>

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val fContext = activity!!
        val act = fContext.applicationContext
        mainActivity = (act as SgisApp).mainActivity

        // ダイアログビルダーを作成
        val builder = AlertDialog.Builder(activity)

        // カスタムレイアウトを作成
        // inflaterを使ってカスタムレイアウトを作成
        val inflater = fContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView = inflater.inflate(R.layout.param_slector, null)
        builder.setView(customView)

        //ソフトウエアキーボード表示管理ｵﾌﾞｼﾞｪｸﾄの生成
        inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // レイアウト上のビューを取得
        paramSelectdlgLayout = customView!!.findViewById(R.id.param_select_layout)
        lvAssistColumn = customView.findViewById(R.id.param_select_list)

        //項目リストを短縮形で渡された場合に備えて、標準長さに伸長する。
        //アダプタの生成
        columnItems = ArrayList()
        // Throws if ExcelDDLItems was never set. Items shorter than 32 characters get spaces
        // appended and are cut to 32, so a 3-character item becomes 32 characters. Longer items
        // are added unchanged.
        for (pSelect in ExcelDDLItems!!) {
            val strItem: String
            if (pSelect.length < 32) {
                strItem = (pSelect + "                                  ").substring(0, 32)
                columnItems.add(strItem)
            } else {
                columnItems.add(pSelect)
            }
        }
        val adapter =
            ArrayAdapter(fContext, R.layout.custom_list_item, columnItems)

        //アダプタの登録
        lvAssistColumn!!.adapter = adapter

        //選択中の項目を設定
        lvAssistColumn!!.setSelection(0)

        //リスナーの登録
        lvAssistColumn!!.onItemClickListener =
            OnItemClickListener { adapterView, _, position, _ ->
                var strSelected = adapterView.getItemAtPosition(position) as String

                // 両サイドのスペースを詰める
                // Strips the padding added above, plus any other characters up to and including
                // the space, so the stored value matches the raw item text.
                strSelected = strSelected.trim { it <= ' ' }
                // The keywords are compared after trimming, so padding does not stop a match. Any
                // other text is stored as is.
                when (strSelected) {
                    "?date", "?日付" -> {
                        val date = Date()
                        // Year, month and day separated by slashes, with no zero padding on month
                        // or day.
                        val sdf = SimpleDateFormat("yyyy/M/d", Locale.JAPAN)
                        strSelected = sdf.format(date)
                    }

                    "?time", "?時刻" -> {
                        val dateTime = Date()
                        // 24-hour hours and minutes, zero padded.
                        val sdfT = SimpleDateFormat("HH:mm", Locale.JAPAN)
                        strSelected = sdfT.format(dateTime)
                    }
                }

                // row and column are companion fields filled in onStart, so a click always writes
                // to the cell that was selected when the dialog was last started.
                MainActivity.shapeData.dTSelected.setJDataTable(
                    strSelected,
                    row,
                    column
                )
                // The adapter is given the table again before notifyDataSetChanged, so the view
                // redraws from the updated data.
                mainActivity.attrTableAdapter.setDT(MainActivity.shapeData.dTSelected)
                mainActivity.attrTableAdapter.notifyDataSetChanged()
                mainActivity.attrTable.invalidate()

                //アプリケーションオプション更新
                Options.bInternalUpdated = true
                // Both update flags are set before save so the saved options record the change.
                Options.bFileUpdated = true
                Options.save()
                dismiss()
            }

        // ダイアログを作成
        val dialog = builder.create()
        val window = dialog.window
        // Without dimming, the attribute table behind the dialog stays fully visible.
        window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // Together with the back-key listener in onResume, only a list click closes the dialog.
        dialog.setCancelable(false)

        return dialog
    }

    override fun onViewCreated(v: View, b: Bundle?) {
        super.onViewCreated(v, b)

        // ダイアログのウィンドウ取得
        val window = this.dialog!!.window
        window?.attributes?.windowAnimations = R.style.animation_Dialog
    }

    override fun onStart() {
        super.onStart()


        // ここでダイアログの様々な設定を行えます。
        val alertDialog = this.dialog as AlertDialog

        // ダイアログのウィンドウ取得
        val scale = MainActivity.density
        // BWIDTH and BHEIGHT are scaled by the screen density. At a density of 2.0 the window is
        // 380 by 560 pixels.
        val dlgWidthInPix = (BWIDTH * scale).toInt()
        val dlgHeightInPix = (BHEIGHT * scale).toInt()
        val window = alertDialog.window
        window!!.setLayout(dlgWidthInPix, dlgHeightInPix)

        // 効果音の利用設定
        val bUseSound = Options.bUseSound
        lvAssistColumn!!.isSoundEffectsEnabled = bUseSound

        // 選択中のセル情報を取得
        val cv = mainActivity.attrTable.cellViewSelected
        xTapped = mainActivity.attrTable.tappedX
        yTapped = mainActivity.attrTable.tappedY
        row = mainActivity.attrTable.row
        column = mainActivity.attrTable.column

        // 選択セルの位置にダイアログを配置する。
        val lp = window.attributes
        // With a 1080-pixel-wide screen and a 380-pixel-wide dialog, dialogPosLeft is 350. That is
        // the left edge of a horizontally centered window, so lp.x becomes an offset from the
        // centered position.
        val dialogPosLeft = (MainActivity.screenSizePxl.x - dlgWidthInPix) / 2
        val dialogPosTop = (MainActivity.screenSizePxl.y + dlgHeightInPix) / 2
        // Throws if no cell is selected. The dialog is shifted left by a quarter of the cell
        // width, and shifted down by half the cell height plus the table's top.
        lp.x = cv!!.left - dialogPosLeft - cv.width / 4
        lp.y = cv.top + mainActivity.attrTable.top - dialogPosTop + cv.height / 2
        window.attributes = lp
    }

    override fun onResume() {
        super.onResume()
        val dialog = this.dialog!!

        // 戻るキーを無効化する
        dialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Returning true consumes the back key, so the dialog ignores it.
                return@setOnKeyListener true
            } else {
                return@setOnKeyListener false
            }
        }
    }

    companion object {
        private const val BWIDTH = 190
        private const val BHEIGHT = 280
        private var row = 0
        private var column = 0
        private var xTapped = 0
        private var yTapped = 0
        /**
         * Exposed as a plain static field, so callers can assign the item list directly before
         * showing the dialog.
         */
        @JvmField
        var ExcelDDLItems: List<String>? = null
    }
}
