/*
 * Shows a confirmation dialog that either deletes the currently selected polygon item or clears
 * all loaded work. When the positive button is pressed, navigation stops. Then either reInit runs,
 * or deleteItem and deleteExcelRow run, and the map layers are redrawn. reInit resets shared
 * static state held in MainActivity, Options, FileIO and PhotoIO. deleteItem removes one entry
 * from the in-memory shape data and attribute table, and deleteExcelRow removes the matching sheet
 * row, writes the workbook to disk and reloads it. Back-key presses and outside touches are
 * ignored, so only the two buttons close it.
 */
package org.lanrolin.sgisa.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.SgisApp
import org.lanrolin.sgisa.asyncTask.ExcelIN
import org.lanrolin.sgisa.camera.AlbumActivity
import org.lanrolin.sgisa.dataStructure.JDataTable
import org.lanrolin.sgisa.dataStructure.ShapeData
import org.lanrolin.sgisa.dataStructure.XPolygon
import org.lanrolin.sgisa.fileIO.FileIO
import org.lanrolin.sgisa.fileIO.PhotoIO
import org.lanrolin.sgisa.fixHeadersTable.AttrTableAdapter
import org.lanrolin.sgisa.utils.Utils
import org.lanrolin.sgisa.webAPI.FileAPI
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * ReInitDialog. 情報の破棄
 */

internal class ReInitDialog : DialogFragment() {
    /**
     * Taken from the SgisApp application object rather than from the hosting activity, and used by
     * every method below.
     */
    private lateinit var mainActivity: MainActivity
    private lateinit var rgReInit: RadioGroup
    private lateinit var rbDeleteItem: RadioButton
    private lateinit var rbReInit: RadioButton

    override fun onCreateDialog(b: Bundle?): Dialog {
        val activity = requireActivity()
        mainActivity = (activity.applicationContext as SgisApp).mainActivity
        val ab = AlertDialog.Builder(activity)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val vz = inflater.inflate(R.layout.reinit_dialog, null)
        rgReInit = vz.findViewById(R.id.rg_reInitGroup)
        rbDeleteItem = vz.findViewById(R.id.rb_delItem)
        rbReInit = vz.findViewById(R.id.rb_reInitFile)
        // A selection of -1 means no item is selected, so only a full reset can be chosen and it
        // is preselected.
        if (XPolygon.xSelected == -1) {
            rbDeleteItem.isEnabled = false
            rbReInit.isEnabled = true
            rbReInit.isChecked = true
        } else {
            rbDeleteItem.isChecked = true
            rbReInit.isEnabled = true
            rbDeleteItem.isEnabled = true
        }
        ab.setView(vz)

        ab.setTitle("作業内容の削除／消去")
        ab.setIcon(R.drawable.trash0)
        ab.setPositiveButton("　実 行　") { dialog, whichButton ->
            Utils.toneButtonTap()
            // checkedRadioButtonId is -1 when no radio button is checked, which leads to the toast
            // below.
            if (rgReInit.checkedRadioButtonId != -1) {
                if (rgReInit.checkedRadioButtonId != R.id.rb_delItem) {
                    mainActivity.stopNavi()
                    reInit()
                    mainActivity.mapLayerMan.redrawLayers()
                } else {
                    mainActivity.stopNavi()
                    // With a single item left, deleting it empties everything, so the full reset
                    // is used instead of a row delete.
                    if (MainActivity.shapeData.count == 1)
                        reInit() // １行だけ == shapeDataもシート全消去
                    else {
                        // This must be computed before deleteItem, because deleteItem sets
                        // xSelected back to -1; for example, xSelected 3 gives sheet row 5.
                        val iRow = XPolygon.xSelected + 2 // Excelxlsx上の対応行
                        deleteItem(XPolygon.xSelected) //--- xSelected行を削除
                        deleteExcelRow(iRow)
                    }
                    mainActivity.mapLayerMan.redrawLayers()
                }
            } else
                Toast.makeText(mainActivity, "削除対象が選択されていません", Toast.LENGTH_LONG).show()
        }
        ab.setNegativeButton("　中 止　") { dialog, whichButton -> Utils.toneButtonTap() }
        val dlg = ab.create()
        // Together with setCancelable(false) and the key listener in onResume, the dialog closes
        // only through its buttons.
        dlg.setCanceledOnTouchOutside(false)
        dlg.setCancelable(false)
        // The size is read once here, but it is applied in the show listener because the dialog's
        // buttons only exist after it is shown.
        val fontSize = resources.getDimensionPixelSize(R.dimen.base_font_size).toFloat()
        dlg.setOnShowListener {
            //-- font size of Button
            val btnPos = dlg.getButton(DialogInterface.BUTTON_POSITIVE)
            val btnNeg = dlg.getButton(DialogInterface.BUTTON_NEGATIVE)
            btnPos.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
            btnNeg.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
        }
        return dlg
    }

    override fun onViewCreated(v: View, b: Bundle?) {
        super.onViewCreated(v, b)
        // The dialog may be null before creation, so the !! fails fast instead of silently
        // skipping the animation.
        dialog!!.window?.attributes?.windowAnimations = R.style.animation_Dialog
    }

    override fun onResume() {
        super.onResume()
        // swallow the back key so the dialog can only be closed with its buttons
        dialog!!.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event -> keyCode == KeyEvent.KEYCODE_BACK })
    }

    override fun onStart() {
        super.onStart()
        val alertDialog = dialog as AlertDialog
        val density = MainActivity.Companion.density
        val wd: Int
        val ht: Int

        // The width in dp picks a fixed size that is then scaled by density; for example, x 400 at
        // density 2 gives 790 by 620 px.
        if (MainActivity.Companion.screenSizeDPI.x > 360) {
            wd = (395f * density).toInt() // -- param
            ht = (310f * density).toInt()
        } else if (MainActivity.Companion.screenSizeDPI.x > 320) {
            wd = (325f * density).toInt() // -- param
            ht = (290f * density).toInt()
        } else {
            wd = (315f * density).toInt() // -- param
            ht = (295f * density).toInt()
        }
        alertDialog.window!!.setLayout(wd, ht)
        // The button lookups below only return buttons because onStart runs after the dialog has
        // been created and shown.
        val bEffect = Options.bUseSound
        rgReInit.isSoundEffectsEnabled = bEffect
        rbDeleteItem.isSoundEffectsEnabled = bEffect
        rbReInit.isSoundEffectsEnabled = bEffect
        val btnWhich1 = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val btnWhich2 = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        btnWhich1.isSoundEffectsEnabled = bEffect
        btnWhich2.isSoundEffectsEnabled = bEffect
    }

    /**
     * Returns the app to its empty state: no shape data, no workbook filename, a fresh attribute
     * table adapter, an empty photo directory, no selection and no target arrow. Both update flags
     * are cleared, so nothing counts as unsaved. Options.save persists the result.
     */
    fun reInit() {
        MainActivity.shapeData = ShapeData.nullShape
        FileIO.XLFilename = ""
        //--- attrTable
        mainActivity.attrTable.reInit()
        mainActivity.attrTableAdapter = AttrTableAdapter(mainActivity)
        mainActivity.attrTable.adapter = mainActivity.attrTableAdapter

        // The photo dictionary is rebuilt before the directory is emptied, so it no longer refers
        // to the deleted files.
        PhotoIO.initDic() // 写真辞書　作り直し
        PhotoIO.clearPhotoDir() // 写真DIR内を全て消去

        //--- XCrypt隠して、CellEdit表示
        mainActivity.btnXCrypt.visibility = View.INVISIBLE
        mainActivity.btnCellEdit.visibility = View.VISIBLE

        XPolygon.xSelected = -1
        Options.bDrawTargetVector = false
        mainActivity.showTargetVector(false) // showTargetVector(false)で矢印を消している

        MainActivity.Companion.bLegendReady = false // 凡例更新を促す
        Options.bInternalUpdated = false
        Options.bFileUpdated = false

        // Layers are cleared before redrawLayers so the redraw starts from empty layers.
        mainActivity.clearLayers()

        mainActivity.mapLayerMan.redrawLayers()

        // When exclusive ownership is in use, an active ownership is released on the server
        // through FileAPI before its path is forgotten. A read-only state only resets the local
        // flags.
        if (Options.bUseXOwner) {
            if (Options.bXOwnering) {
                FileAPI().execute("removeOwnerAndX", Options.OwnedPath)
                Options.bReadOnly = false
                // bReadOnly was set to false on the previous line, so both flags end up false.
                Options.bXOwnering = Options.bReadOnly
                Options.OwnedPath = ""
                Options.dateXOwned = Date(0)
            }
            else if (Options.bReadOnly) {
                Options.bReadOnly = false
                Options.bXOwnering = Options.bReadOnly
                Options.OwnedPath = ""
                Options.dateXOwned = Date(0)
            }
        }
        Options.save()
    }

    /**
     * Removes index xSelected from the data table, the polygon list and every column of encrypted
     * strings, so these lists stay aligned. It then decrements count, rebuilds the filtered index
     * and selected table from all remaining polygons, and replaces the table adapter. Finally it
     * deletes the item's photos and annotation and restores the display mode.
     */
    private fun deleteItem(xSelected: Int) {
        mainActivity.objStack.pop()
        mainActivity.objStack.pop()
        // -- shapedatata--
        val xPolyDeleted = MainActivity.shapeData.lstXPoly[xSelected]
        MainActivity.shapeData.dT.removeRow(xSelected) // コメント対応行を削除
        MainActivity.shapeData.lstXPoly.removeAt(xSelected) //--- 多角形ポリゴンリストを削除
        // Each encrypted column holds one string per item, so each column loses the same index.
        if (MainActivity.shapeData.lstStrCrypted.size > 0) // 暗号化データも削除
        {
            val numCol = MainActivity.shapeData.lstStrCrypted.size
            for (c in 0 until numCol) MainActivity.shapeData.lstStrCrypted[c].removeAt(xSelected)
        }
        MainActivity.shapeData.count-- //--- xPoly の個数を減じる
        // 等価のXPolyを見つける
        MainActivity.shapeData.lstFilteredIndex.clear() // drawMapのupdateに必要
        // Every remaining polygon is looked up again, so the filter ends up listing all items with
        // their shifted indices.
        for (ii in MainActivity.shapeData.lstXPoly.indices) {
            val txP = MainActivity.shapeData.lstXPoly[ii]
            val ix = MainActivity.shapeData.findIndexInLstXPoly(txP)
            MainActivity.shapeData.lstFilteredIndex.add(ix)
        }
        // 選択アイテムだけ残すテーブルの作成 -----------------------------------------------------------
        MainActivity.shapeData.dTSelected = JDataTable(MainActivity.shapeData.dT, MainActivity.shapeData.lstFilteredIndex)

        // attrTable全面（画面）アップデート
        // -----------------------  attrTable全面リセット ------------------------------------------------------------
        mainActivity.attrTableAdapter = AttrTableAdapter(mainActivity)    // 改めてAdapterの作成
        mainActivity.attrTableAdapter.setDT(MainActivity.shapeData.dTSelected)
        mainActivity.attrTable.reInit()
        mainActivity.attrTable.adapter = mainActivity.attrTableAdapter
        XPolygon.xSelected = -1 // 選択状態の解除&　マーク表示解除
        MainActivity.Companion.bLegendReady = false // 凡例更新を促す
        // Both flags mark changes that have not yet been saved, which is the opposite of what
        // reInit sets.
        Options.bInternalUpdated = true
        Options.bFileUpdated = true
        // =============================== 写真の削除 =======================
        val albumCnt = AlbumActivity()
        // Photos are looked up by the item's index, which uses the value passed in because the
        // field was already reset to -1.
        albumCnt.deletePhotoOfAttr(xSelected)
        mainActivity.delete(xPolyDeleted) // アノテーションの削除


        // 表示モード(ポリゴン内蔵またはマーカ表示)の更新　---------------
        if (MainActivity.shapeData.bPolygonDispMode) {
            mainActivity.polyLayer.isVisible = true
            mainActivity.markerLayer.isVisible = false
        } else {
            mainActivity.polyLayer.isVisible = false
            mainActivity.markerLayer.isVisible = true
        }
    } // deleteItem()




    /**
     * Runs on the calling thread. Any exception, such as a missing row or a write failure, sets
     * bResult false, and the outcome is reported through onPostExecute on the main looper.
     */
    private fun deleteExcelRow(iRow: Int) {
        var bResult: Boolean
        val handler = Handler(Looper.getMainLooper())
        try {
            val filePath = "${FileIO.downloadDir.absolutePath}/${FileIO.XLFilename}"
            // Uses the sheet index kept in ExcelIN from loading, so the row numbers match the ones
            // computed from xSelected.
            val datatypeSheet: XSSFSheet = ExcelIN.workbook.getSheetAt(ExcelIN.xxGisSheet)
            val zdelRow: Row = datatypeSheet.getRow(iRow)
            var cellIterator: Iterator<Cell> = zdelRow.iterator()
            //-- コメントの削除
            while (cellIterator.hasNext()) {
                val cell = cellIterator.next()
                // Each cell's comment is removed before the row itself is removed.
                if (cell.cellComment != null) cell.removeCellComment()
            }
            datatypeSheet.removeRow(zdelRow)
            val last = datatypeSheet.lastRowNum
            // Rows below the deleted one move up by one; for example, iRow 5 with last 9 moves
            // rows 6 to 9 to 5 to 8. No shift happens when the deleted row was the last row.
            if (iRow >= 0 && iRow < last)  // ExcelのカウントとPOIのカウントは一致していない
            // ----------------- 行の上詰め ---------------------------
                datatypeSheet.shiftRows(iRow + 1, last, -1)
            // ExcelのカウントとPOIのカウントは一致していない
            //=== 即書き込み ===================================================
            // use closes each stream also when writing or reading fails.
            FileOutputStream(filePath).use { outExcel ->
                ExcelIN.workbook.write(outExcel)
                // The file is written in full and then read back, so ExcelIN.workbook is replaced
                // by what is actually on disk.
                outExcel.flush()
            }
            // The reload replaces the workbook object that other code reads through
            // ExcelIN.workbook.
            BufferedInputStream(FileInputStream(filePath)).use { inp ->
                // 再読込
                ExcelIN.workbook = XSSFWorkbook(inp) // まるごと読み込み
            }
            bResult = true
        } catch (err: Exception) {
            bResult = false
        }
        // Posting keeps the toast and progress handling on the main thread even when this runs
        // elsewhere.
        handler.post { onPostExecute(bResult) }
    } // deleteExcelRow()

    /**
     * Acts only on failure. It clears the filename and sets the sheet index to -1 so the next load
     * starts over, then dismisses any progress display; success does nothing.
     */
    fun onPostExecute(bResult: Boolean?) {
        if (!bResult!!) {
            Toast.makeText(mainActivity, R.string.failedDeleteLine, Toast.LENGTH_LONG).show()
            FileIO.XLFilename = "" // 再チャレンジ
            ExcelIN.xGisSheet = -1 // 再チェック
            mainActivity.utils.dismissProgress()
        }
    }
}
