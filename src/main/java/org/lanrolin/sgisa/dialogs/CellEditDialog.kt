/*
 * Shows a modal dialog for editing every column of the attribute-table row selected in the main
 * activity, one column at a time. A number picker lists the columns as short "description：value"
 * labels. Turning it saves the editor text for the column being left and loads the new column. It
 * also greys out protected cells and fills a drop-down of preset values when one exists and every
 * row is listed. The edited values are written back into the selected data table only when the
 * apply button is pressed, after which the table view is redrawn; cancel discards them.
 * onCreateDialog sets up the views that onStart later sizes and reads.
 */
package org.lanrolin.sgisa.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Selection
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.SgisApp
import org.lanrolin.sgisa.asyncTask.ExcelDDL
import org.lanrolin.sgisa.asyncTask.ExcelIN
import org.lanrolin.sgisa.dataStructure.XPolygon
import org.lanrolin.sgisa.utils.EditTextEx
import org.lanrolin.sgisa.utils.Utils

/**
 * The edits are not kept in fields: they live in a list local to onCreateDialog, which the picker,
 * spinner and button listeners all capture.
 */
class CellEditDialog : DialogFragment() {
    internal lateinit var spnrDDL: Spinner        //DDLのセレクター
    internal lateinit var edtxContent: EditTextEx //文字入力編集機能付きのEditText
    private lateinit var tvTitle: TextView
    private lateinit var tvContentsTitle: TextView
    private lateinit var contentsPicker: NumberPicker
    private lateinit var btnX: Button
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var mainActivity:MainActivity
    /**
     * Index of the column now shown in the editor; the picker sets it, and the apply button uses
     * it to store the last edit.
     */
    private var spnrVal = 0


    /**
     * Builds the dialog, copies the selected row into lstContent, and wires picker, spinner and
     * button listeners that share that list and spnrVal.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This is a var because it is replaced below. The button and picker lambdas read the
        // variable itself, so they see the list filled below.
        var lstContent: MutableList<String> = ArrayList()
        // Drop-down entries for the current column, with index 0 as a placeholder; the spinner
        // listener reads this variable, so it sees the array rebuilt for each column.
        var ddlList = arrayOf("")

        val activity = requireActivity()
        val applicationContext = activity.applicationContext
        // The activity is reached through the application object, so the application must be an
        // SgisApp or this cast throws.
        mainActivity = (applicationContext as SgisApp).mainActivity

        val dlgb = AlertDialog.Builder(activity)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.cell_editor_dialog, null)

            dlgb.setView(view)
                .setPositiveButton(" 適　用 ") { dialog, which ->
                    Utils.toneButtonTap()
                    // The picker stores the editor text only when the column changes, so the
                    // column still open is saved here; without this the last edit would be lost.
                    lstContent[spnrVal] = edtxContent.text.toString()

                    val iRow = mainActivity.attrTable.rowSelected
                    // Every column of row iRow is overwritten, whether it was changed or not.
                    for (i in 0 until lstContent.size) {
                        MainActivity.shapeData.dTSelected.setJDataTable(lstContent[i], iRow, i)
                    }

                    // The adapter gets the updated table before the table view is redrawn.
                    mainActivity.attrTableAdapter.setDT(MainActivity.shapeData.dTSelected)
                    mainActivity.attrTableAdapter.notifyDataSetChanged()
                    mainActivity.attrTable.invalidate()

                    hideKB()
                }
                .setNegativeButton("キャンセル") { dialog, which ->
                    Utils.toneButtonTap()
                    hideKB() }

            //InputMethodManager取得
            inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            //ビュー内オブジェクトの登録
            tvTitle = view.findViewById(R.id.cell_editor_title)
            tvContentsTitle = view.findViewById(R.id.cell_editor_contents_title)
            edtxContent = view.findViewById(R.id.cell_editor_edit)
            contentsPicker = view.findViewById(R.id.cell_editor_picker)
            btnX = view.findViewById(R.id.cell_editor_clear)
            spnrDDL = view.findViewById(R.id.cell_editor_ddl_spinner)
            contentsPicker.wrapSelectorWheel = false
            // Displayed values are cleared before the range is changed, since NumberPicker rejects
            // a displayed-value array shorter than its range.
            contentsPicker.displayedValues = null

            // The row number shown is one-based, and the whole title is cut to 16 characters, so
            // longer titles end in "...".
            val strTitle = truncate("属性表（" + (XPolygon.xSelected + 1) + "行目）の編集", 16)

            tvContentsTitle.text = strTitle
            tvTitle.text = strTitle
            edtxContent.setText("")

            val len = MainActivity.shapeData.lstDesc.size
            val lstDescription = ArrayList<String>()
            val lstTitle =  ArrayList<String>()
            lstContent = ArrayList()
            var dTSel = MainActivity.shapeData.dTSelected
            val iRow = mainActivity.attrTable.rowSelected

            // Values are copied out of this row into lstContent; the table itself is not touched
            // until apply.
            val dR = dTSel.rows[iRow]

            // Editing starts at the table's selected column only when the table is visible and a
            // cell is selected; otherwise it starts at column 0.
            var iStart = 0
            for (i in 0..len-1 ) {
                lstDescription.add(MainActivity.shapeData.lstDesc[i].title)

                if (mainActivity.bAttrShown) { //属性表が見えているなら

                    if (mainActivity.attrTable.columnSelected >= 0) //属性表のセルが選択されているなら
                        iStart = mainActivity.attrTable.columnSelected

                }

                lstContent.add(dR.rowData[i])
                // Each label is the description cut to 10 characters, a full-width colon, then the
                // value cut to 20; a 25-character value, for example, shows its first 17
                // characters plus "...".
                lstTitle.add(
                    truncate(lstDescription[i], 10) + "："
                            + truncate(lstContent[i], 20)
                )
            }

            contentsPicker.minValue = 0
            // One picker entry per description column, so the values run from 0 to len-1.
            contentsPicker.maxValue = len-1
            contentsPicker.displayedValues = Array(len) { "" }

            for (idx in lstTitle.indices) {
                contentsPicker.displayedValues[idx] = lstTitle[idx]
            }

            contentsPicker.value = iStart
            spnrVal = iStart //Picker初期値セット

            edtxContent.setSingleLine() //1行モードセット
            edtxContent.imeOptions = EditorInfo.IME_ACTION_DONE
            edtxContent.hint = lstContent[iStart]
            edtxContent.setText(lstContent[iStart])

            edtxContent.isEnabled = true    //セルエディタの有効化・無効化
            edtxContent.setTextColor(Color.BLACK)
            spnrDDL.isEnabled = true        //DDLの有効化・無効化

            // Protected cells stay visible but cannot be typed into or filled from the drop-down.
            if (ExcelIN.isProtectedCell(iRow, iStart)) { //非編集可能セルならば
                edtxContent.isEnabled = false
                edtxContent.setTextColor(Color.LTGRAY)
                spnrDDL.isEnabled = false
            }

            //カーソルをテキストの末尾に
            val len2 = lstContent[iStart].length
            val sPos = edtxContent.text
            // Puts the cursor after the last character of the starting value.
            Selection.setSelection(sPos, len2)

            // Runs on every picker move and once directly below. It first stores the text of the
            // column being left and refreshes that column's label, then loads newVal.
            val onColumn = NumberPicker.OnValueChangeListener { picker, oldVal, newVal ->
                lstContent[oldVal] = edtxContent.text.toString()
                lstTitle[oldVal] =
                    truncate(lstDescription[oldVal], 10) + "：" + truncate(lstContent[oldVal], 20)
                contentsPicker.displayedValues[oldVal] = lstTitle[oldVal]

                spnrVal = newVal

                val strColTitle = truncate(lstDescription[spnrVal].replace("\n", ""), 18)
                tvContentsTitle.text = strColTitle
                edtxContent.setText(lstContent[spnrVal])
                edtxContent.hint = lstContent[spnrVal]

                edtxContent.isEnabled = true    //セルエディタの有効化・無効化
                edtxContent.setTextColor(Color.BLACK)
                spnrDDL.isEnabled = true        //DDLの有効化・無効化

                if (ExcelIN.isProtectedCell(iRow, spnrVal)) { //非編集可能セルならば
                    edtxContent.isEnabled = false
                    edtxContent.setTextColor(Color.LTGRAY)
                    spnrDDL.isEnabled = false
                }
                else {

                    // The drop-down is offered only when the filtered index covers every row of
                    // the table; otherwise the spinner only gets its plain background.
                    if (MainActivity.shapeData.dT.rowCount == MainActivity.shapeData.lstFilteredIndex.size) { //全件表示の時

                        val ddl = ExcelDDL.checkDDL(spnrVal, iRow)

                        if (ddl != null) { //DDLがある場合
                            spnrDDL.setBackgroundResource(R.drawable.np_down2)
                            // Shifts the opened list 500 pixels to the left of the spinner.
                            spnrDDL.dropDownHorizontalOffset = -500

                            val numOfDDL = ddl.ddlSource!!.lstValue.size
                            // Entry 0 is the "・・・" placeholder, so the array is one longer than
                            // the preset list.
                            ddlList = Array(numOfDDL + 1, { i -> "" }) //iは配列のインデックス
                            ddlList[0] = "・・・"

                            for (x in 1..numOfDDL) {
                                val ddl = ddl.ddlSource!!.lstValue[x - 1] //DDL内容文字列取り出し

                                // Values shorter than 32 characters are padded with spaces to
                                // exactly 32, so "A" becomes "A" plus 31 spaces; the padding is
                                // trimmed again when an item is picked.
                                if (ddl.length < 32) {
                                    val s = ddl + "                                "
                                    ddlList[x] = s.substring(0, 32);     //32文字未満は空白で埋める
                                } else ddlList[x] = ddl
                            }

                            val ddlAdapter = ArrayAdapter(mainActivity, R.layout.spinner_item, ddlList)
                            ddlAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
                            spnrDDL.adapter = ddlAdapter

                            spnrDDL.setSelection(0)
                            // Setting the adapter fires one selection of entry 0; the spinner is
                            // made non-focusable here so that this first callback can be
                            // recognised and ignored.
                            spnrDDL.isFocusable = false
                            spnrDDL.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                                    // Blanks the spinner's own shown item, so the closed spinner
                                    // never displays the chosen value.
                                    val selectedTextView = parent.getChildAt(0) as TextView

                                    // 選択後のテキストを消す
                                    selectedTextView.text = ""

                                    // The first call only turns focusable back on and returns, so
                                    // loading the list does not overwrite the editor.
                                    if (!spnrDDL.isFocusable) {
                                        spnrDDL.isFocusable = true
                                        return
                                    }

                                    val pos = spnrDDL.selectedItemPosition
                                    //...項目はパスする
                                    if (ddlList.isNotEmpty()) {
                                        // Trimming removes the padding added when the list was
                                        // built.
                                        val string = ddlList[pos].trim { it <= ' ' }

                                        if (string != "・・・") {
                                            var ddl = string
                                            // These two keywords insert today's date as
                                            // year/month/day, without zero padding, in place of
                                            // the keyword itself.
                                            if (ddl == "?日付" || ddl == "?date") {
                                                val nowDate = Date()
                                                val nowDateFormat = SimpleDateFormat("yyyy/M/d", Locale.JAPAN)
                                                ddl = nowDateFormat.format(nowDate)
                                            }

                                            edtxContent.setText(ddl)
                                            // newVal is the column this listener was built for,
                                            // and it matches spnrVal while this list is shown.
                                            lstContent[newVal] = ddl
                                        }
                                    }
                                }

                                /**
                                 * 何も選択されなかった時は何もしない
                                 */
                                override fun onNothingSelected(parent: AdapterView<*>?) {
                                }
                            }

                            // Returning false leaves the spinner's normal touch handling in place;
                            // the listener only adds a click and a sound.
                            spnrDDL.setOnTouchListener(View.OnTouchListener { v, _ ->
                                v.performClick()
                                Utils.toneSmallSound()
                                false
                            })
                        } else { //DDLがない場合
                            spnrDDL.setBackgroundResource(R.drawable.np_down)
                            // With no preset list the adapter is removed, so the previous column's
                            // entries cannot be chosen.
                            spnrDDL.adapter = null

                        }
                    } else  //全件表示以外なら
                        spnrDDL.setBackgroundResource(R.drawable.np_down)
                }

            }
            contentsPicker.setOnValueChangedListener(onColumn)
            // The starting column gets its drop-down list as a picker move gives it; the title and
            // the cursor stay as set above.
            onColumn.onValueChange(contentsPicker, iStart, iStart)
            tvContentsTitle.text = strTitle
            Selection.setSelection(edtxContent.text, len2)

            // Clears only the editor; the stored value changes when the column is left or apply is
            // pressed.
            btnX.setOnClickListener { //クリアボタンが押された時

                edtxContent.setText("")

            }

        val dialog = dlgb.create()

        // Touching outside and the back key do not close the dialog, so only the two buttons close
        // it; onResume also swallows the back key.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false) //BackKey効かない

//テキストのサイズを指定
        val textSizePX = resources.getDimensionPixelSize(R.dimen.base_font_size).toFloat()

// ボタンのテキストサイズを変更
        dialog.setOnShowListener { dialogInterface ->
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // The buttons exist only once the dialog is shown, so their text size is set in the
            // show listener.
            positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePX)

            val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePX)
        }

        return dialog
    }

    /**
     * Sizes and places the window each time the dialog starts, then applies the sound setting to
     * the buttons, picker and spinner.
     */
    override fun onStart() {
        super.onStart()

        val alertDialog = dialog as AlertDialog
        val density = MainActivity.density //端末のdensity

        val width: Float
        val height: Float

        //desity値等を読み取ってダイアログサイズ決める

        if (MainActivity.screenSizeDPI.x > 580) {
            width = 400 * density
            height = 430 * density

        } else if (MainActivity.screenSizeDPI.x > 360) {
            // Width steps down with the screen width in dp; at 400 dp wide and density 2, for
            // example, the window is 360×430 dp, or 720×860 pixels.
            width = 360 * density
            height = 430 * density

        } else if (MainActivity.screenSizeDPI.x > 320) {
            width = 320 * density
            height = 440 * density

        } else {
            width = 315 * density
            height = 440 * density
        }

        alertDialog.window!!.setLayout(width.toInt(), height.toInt())
        alertDialog.window!!.setGravity(Gravity.TOP)

        val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)

        // Sound effects follow the Options setting again each time the dialog starts.
        positiveButton.isSoundEffectsEnabled = Options.bUseSound
        negativeButton.isSoundEffectsEnabled = Options.bUseSound

        contentsPicker.isSoundEffectsEnabled = Options.bUseSound
        spnrDDL.isSoundEffectsEnabled = Options.bUseSound

    }

    override fun onResume() {
        super.onResume()

        // Back presses are consumed here; every other key returns false and keeps its default
        // handling.
        dialog!!.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) { //BackKey効かなくする
                return@setOnKeyListener true
            }
            false
        }
    }

    private fun hideKB() {
        val inputMethodManager = mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The window token comes from the editor, and flags 0 sets no extra hide conditions.
        inputMethodManager.hideSoftInputFromWindow(edtxContent.windowToken, 0) // キーボード非表示
    }

    /**
     * Returns strSrc unchanged when it has at most maxLen-3 characters; otherwise it returns the
     * first maxLen-3 characters plus "...", so the result never exceeds maxLen. With maxLen 10,
     * for example, a 12-character string becomes 7 characters plus "...".
     */
    private fun truncate(strSrc: String, maxLen: Int): String {

        var ret = strSrc
        if (strSrc.length > (maxLen - 3)) //...用の余裕を3桁取っておく
            ret = strSrc.substring(0, maxLen - 3) + "..."

        return ret
    }
}
