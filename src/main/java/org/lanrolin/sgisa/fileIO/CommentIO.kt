/*
 * Reads and writes the cell comments that carry a sheet's legend and display settings and each
 * row's selection state. procSheetComment splits a sheet comment into lines, reads up to four
 * settings by position into MainActivity.shapeData, ExcelIN and LabelDialog, and builds the legend
 * list for MainActivity. setSheetComment writes the same layout from the same static fields: an
 * optional legend line, then one settings array. The reader and the writer therefore have to keep
 * the same line order and the same entry positions. procRowComment decodes a row comment made of a
 * sign and a color, and addPolyAttrComment attaches a prepared string to a row's cell.
 */
package org.lanrolin.sgisa.fileIO

import android.graphics.Color
import java.util.Locale
import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.asyncTask.ExcelIN
import org.lanrolin.sgisa.dialogs.LabelDialog
import org.lanrolin.sgisa.legend.LegendItem
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.Comment
import org.apache.poi.ss.usermodel.CreationHelper
import org.apache.poi.ss.usermodel.Drawing
import org.apache.poi.xssf.usermodel.XSSFFont
import org.json.JSONArray
import org.json.JSONObject

class CommentIO {
    companion object{
        lateinit var lstLegend: List<LegendItem>
    }
    /**
     * A null comment means no settings: polygon display is turned on unless photo images were
     * loaded, and the legend becomes empty.
     */
    fun procSheetComment(sheetComment : Comment?) {
        val lst = ArrayList<LegendItem>()
        if(sheetComment == null){
            MainActivity.shapeData.bPolygonDispMode = true //コメントセル無い場合
            MainActivity.lstLegendItem = lst
            if(PhotoIO.bHavePhotoImages)
                MainActivity.shapeData.bPolygonDispMode = false     //画像ある場合はユーザ指定優先
            return
        }
        val parts = sheetComment.string.toString().split("\n").toTypedArray()
        // The settings array is the last line: the only line when there is no legend, the second
        // when a legend comes first. Three or more lines leave i at -1, so no setting is read,
        // though the legend is still read below.
        val i =
            if(parts.size == 1)
                0
            else if(parts.size == 2)
                1
            else
                -1

        if(i > -1){
            try {
                //表示モードを取り込み
                var jsonStringAry = JSONArray(parts[i])
                val jsonObject = jsonStringAry.getJSONObject(0)
                val keyName = jsonObject.get("Key").toString()
                // Values are written as "True" or "False"; toBoolean ignores case, so "True" gives
                // true and any other text gives false. When this key is missing or unreadable, the
                // current display mode is kept.
                if(keyName.equals("PolygonDisplayMode", true)) {
                    val v: Boolean = jsonObject.get("Value").toString().toBoolean()
                    MainActivity.shapeData.bPolygonDispMode = v //ここで、EXCEL設定で上書き
                }
            }catch (e : Exception) {
            }
            try {
                //ズーム位置を取り込み
                // Each setting is cleared first, so one that this sheet lacks does not carry over
                // from the workbook before.
                ExcelIN.strAutoZoom = ""
                var jsonStringAry = JSONArray(parts[i])
                // Position 1; if the array has fewer entries, getJSONObject throws and the cleared
                // value stays.
                var jsonObject = jsonStringAry.getJSONObject(1)
                val keyName = jsonObject.get("Key").toString()
                if(keyName.equals("Zoom", true)) {
                    ExcelIN.strAutoZoom = jsonObject.get("Value").toString().lowercase(Locale.getDefault())
                }
            }catch (_:Exception){
            }
            try {
                //センター位置を取り込み
                ExcelIN.strAutoCenter = ""
                var jsonStringAry = JSONArray(parts[i])
                var jsonObject = jsonStringAry.getJSONObject(2)
                val keyName = jsonObject.get("Key").toString()
                if(keyName.equals("Center", true)) {
                    ExcelIN.strAutoCenter = jsonObject.get("Value").toString().lowercase(Locale.getDefault())
                }
            }catch (_:Exception){
            }
            try {
                //ラベル表示を取り込み
                LabelDialog.strAutoDisplay = ""
                var jsonStringAry = JSONArray(parts[i])
                var jsonObject = jsonStringAry.getJSONObject(3)
                val keyName = jsonObject.get("Key").toString()
                if(keyName.equals("Label", true)) {
                    val s = jsonObject.get("Value").toString().lowercase(Locale.getDefault())
                    // A Label value is kept only when it contains "true", so a value such as
                    // "false" leaves the display setting empty.
                    if(s.contains("true")){ //小文字化済みなのでTrueも含まれる
                        LabelDialog.strAutoDisplay = s
                    }
                }
            }catch (_:Exception){
            }
        }

        // Only comments with two or more lines carry a legend, and it is always in the first line.
        if(!(parts.size > 1)) return
        //凡例を取込
        try {
            val jsonStringAry = JSONArray(parts[0])
            for (i in 0 until jsonStringAry.length()) {
                val jsonObject = jsonStringAry.getJSONObject(i)
                val color = jsonObject.get("Color") as JSONObject
                // The value is read as a Long and cut to its low 32 bits, so 4294901760 becomes
                // -65536, the same ARGB bits as a signed Int.
                val iColor : Int = color.get("value").toString().toLong().toInt()
                val strDesc = jsonObject.get("Description").toString()
                val legendItem = LegendItem(iColor, strDesc)
                lst.add(legendItem)
            }
        } catch (error: Exception) {
        }
        // Stored even when an entry failed to parse, so it then holds only the items read before
        // the failure.
        MainActivity.lstLegendItem = lst
    }
    
    /**
     * Result of procRowComment: whether the row is selected and the fill color of its polygon.
     */
    inner class CellCommentStat{
        var bSelected = false
        var xColor = Options.xPolyFillColor
    }

    /**
     * A null comment gives a selected row with the default fill color. Otherwise the first
     * character decides selection and the rest is the color.
     */
    fun procRowComment(cmnt : Comment?): CellCommentStat {
        val cs = CellCommentStat()
        cs.xColor = Options.xPolyFillColor
        cs.bSelected = true
        if(cmnt != null) { //選択データある属性列はINに識別文字を書き込む(選択ポリゴン色識別用)
            var s = cmnt.string.toString()
            // A comment must be 10 characters, a sign followed by a color code for
            // Color.parseColor; any other length is replaced by the fixed default. Example:
            // "-#FF00FF00" gives bSelected false and the color parsed from "#FF00FF00", while any
            // first character other than "-" keeps the row selected.
            if(s.length != 10)
                s = "+#80191970"  //念の為の例外処理
            val sColor = s.substring(1) //色コードのみ抽出
            // A 10-character string that is not a valid color makes parseColor throw, and nothing
            // here catches it.
            cs.xColor = Color.parseColor(sColor)
            val sHead = s.substring(0,1) //先頭文字"+-"で選択の有無を固有化
            if(sHead == "-") cs.bSelected = false
        }
        return cs
    }
    fun setSheetComment(
        cell: Cell,
        helper: CreationHelper,
        drawing: Drawing,
        font: XSSFFont?,
        lstLegendDesc: List<String>,
        lstLegendColor: List<Long>,
        bPolymode: Boolean) {
        //----------シートコメント作成（凡例と表示設定）--------------
        val sbAttrs = StringBuilder()
        //凡例のみのコメント--------------------------------------------------------
        val DESC_LEG0 =
            "{\"Color\":{\"knownColor\":0,\"name\":null,\"state\":2,\"value\":%d},\"Description\":\"%s\",\"HatchStyle\":-1}"
        // Pairs are read by index, so lstLegendDesc needs at least as many items as
        // lstLegendColor. Example: 4294901760 with "Road" gives
        // ..."value":4294901760},"Description":"Road","HatchStyle":-1}.
        if (lstLegendColor.isNotEmpty()) {
            sbAttrs.append("[")
            for (ic in lstLegendColor.indices) {
                val sb = String.format(DESC_LEG0, lstLegendColor[ic], lstLegendDesc[ic])
                sbAttrs.append(sb).append(",")
            }
            // Drops the comma after the last item. With no colors, no legend line is written, and
            // the reader then finds the settings on the only line.
            sbAttrs.deleteCharAt(sbAttrs.length - 1)
            sbAttrs.append("]\n")
        }
        //表示モードをコメント登録------------------------------------------------------
        sbAttrs.append("[")
        sbAttrs.append("{\"Key\":\"PolygonDisplayMode\",\"Value\":\"")
            .append(if (bPolymode) "True" else "False")

        //自動登録項目を追加
        // The reader takes Zoom, Center and Label at places 1, 2 and 3, so an empty entry is
        // written while a later one is set.
        if(ExcelIN.strAutoZoom.isNotEmpty() || ExcelIN.strAutoCenter.isNotEmpty() || LabelDialog.strAutoDisplay.isNotEmpty()) {
            // Each entry leaves its Value string open; the next entry begins by closing it, and
            // the final branch closes the last one and the array. Example: with only Center set,
            // the array holds PolygonDisplayMode, Zoom with an empty value, then Center.
            sbAttrs.append("\"}").append(",{\"Key\":\"Zoom\",\"Value\":\"")
                .append(ExcelIN.strAutoZoom)
        }
        if(ExcelIN.strAutoCenter.isNotEmpty() || LabelDialog.strAutoDisplay.isNotEmpty()) {
            sbAttrs.append("\"}").append(",{\"Key\":\"Center\",\"Value\":\"")
                .append(ExcelIN.strAutoCenter)
        }
        if(LabelDialog.strAutoDisplay.isNotEmpty()) {
            sbAttrs.append("\"}").append(",{\"Key\":\"Label\",\"Value\":\"")
                .append(LabelDialog.strAutoDisplay)
            sbAttrs.append("\"}]")
        }else
            sbAttrs.append("\"}]")

        //キーワードの形式---------------------------------------
        // [{"Key":"nnn","Value":"nnn"},{"Key":"nnn","Value":"nnn"},{"Key":"nnn","Value":"nnn"}]
        cell.removeCellComment()
        //anchorのアドレスは考えてない（暫定）
        val comment = drawing.createCellComment(
            drawing.createAnchor(
                0,
                0,
                0,
                0,
                1,
                1,
                3,
                3
            )
        )

        // The comment box spans columns 1 to 3 and rows 1 to 3 in POI's anchor order of dx1, dy1,
        // dx2, dy2, col1, row1, col2, row2, and any comment already on the cell was removed first
        // so this one replaces it.
        val cmntRt = helper.createRichTextString(sbAttrs.toString())
        cmntRt.applyFont(font)
        comment.string = cmntRt
        comment.author = "sgis.dt"
        cell.cellComment = comment
    }

    /**
     * Replaces any comment on the cell with one whose box spans columns 1 to 3 and rows xRow to
     * xRow + 2.
     */
    fun addPolyAttrComment(
        cell: Cell,
        xRow: Int,
        helper: CreationHelper,
        drawing: Drawing,
        font: XSSFFont?,
        lstComment: List<String>
    ) {
        cell.removeCellComment()
        //anchorのアドレスは考えてない（現時点）
        val comment = drawing.createCellComment(
            drawing.createAnchor(
                0,
                0,
                0,
                0,
                1,
                xRow,
                3,
                xRow + 2
            )
        )

        // The text is taken at xRow - 2, so xRow must be at least 2: row 2 takes the first string
        // and row 5 the fourth.
        val cmntRt = helper.createRichTextString(lstComment[xRow - 2])
        cmntRt.applyFont(font)
        comment.string = cmntRt
        comment.author = "sgis.dt"
        cell.cellComment = comment
    }
}
