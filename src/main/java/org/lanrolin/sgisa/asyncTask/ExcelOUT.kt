/*
 * Saves the app's in-memory map data back into the Excel workbook held by ExcelIN and writes it to
 * the download folder. execute runs onPreExecute on the calling thread to take polygon WKT text,
 * polygon attribute text and legend colors. It then runs doInBackground, which calls saveExcel, on
 * a single worker thread, and onPostExecute is posted back to the main looper to encrypt or
 * decrypt the file and reload it. saveExcel fills the GIS sheet row by row and restores saved
 * formulas, and it can also rebuild the photo sheet and append logged polylines to an overlay
 * sheet. The companion flag bBusy is true from onPreExecute until onPostExecute finishes.
 */
package org.lanrolin.sgisa.asyncTask

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.Toast
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.Executors
import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.dialogs.LoggerDialog
import org.lanrolin.sgisa.fileIO.CommentIO
import org.lanrolin.sgisa.fileIO.FileIO
import org.lanrolin.sgisa.fileIO.PhotoIO
import org.lanrolin.sgisa.mapsforge.Polygon3
import org.lanrolin.sgisa.mapsforge.Polyline3
import org.lanrolin.sgisa.utils.CryptMan
import org.lanrolin.sgisa.utils.Utils
import org.apache.poi.hssf.util.CellReference
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.ss.usermodel.Drawing
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.util.IOUtils
import org.apache.poi.xssf.usermodel.XSSFCell
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.sanselan.Sanselan
import org.apache.sanselan.formats.jpeg.JpegImageMetadata
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants

/**
 * One instance runs one save; execute has to be the entry point, because it fills the lateinit
 * lists and the CommentIO that saveExcel reads.
 */
class ExcelOUT {
    /**
     * Selects the save mode. Empty means a full save that also clears Options.bFileUpdated, and
     * "localOnly" leaves that flag as it is. Any other value makes doInBackground return false
     * without saving.
     */
    private var param = ""
    /**
     * When false, onPreExecute skips the progress dialog; set it through verbose() before execute.
     */
    private var bVerbose = true
    private var strException: String? = null
    /**
     * Read from the weak reference when the object is built and again in onPreExecute; the !!
     * throws if the activity is gone.
     */
    private var mainActivity: MainActivity = MainActivity.mainActivity.get()!!
    /**
     * One WKT string per polygon, in lstXPoly order. saveExcel reads entry rowCount - 2 for sheet
     * row rowCount, so this order has to match the order of the data table rows.
     */
    private lateinit var lstWKT: MutableList<String>
    /**
     * Per-polygon text: "+" when filtered, "-" otherwise, then the fill color as #aarrggbb; e.g. a
     * filtered polygon with fill 0x80FF0000 gives "+#80ff0000".
     */
    private lateinit var lstComment: MutableList<String>
    private lateinit var lstLegendDesc: MutableList<String>
    /**
     * Legend colors as unsigned 32-bit values, kept parallel to lstLegendDesc.
     */
    private lateinit var lstLegendColor: MutableList<Long>
    private lateinit var cWriter: CommentIO
    /**
     * Set when a drawing patriarch or the photo sheet could not be made, so saveExcel warns the
     * user after writing.
     */
    private var bAbnormal = false

    /**
     * Worker body for execute: it runs the save off the main thread and posts the result to the
     * main looper, because onPostExecute shows toasts and dismisses the progress dialog.
     */
    private inner class AsyncRunnable : Runnable {
        private var bResult = false
        var handler = Handler(Looper.getMainLooper())
        override fun run() {
            bResult = doInBackground()
            handler.post { onPostExecute(bResult) }
        }
    }

    private fun doInBackground(): Boolean {
        var bResult = false
        // Only an empty param or "localOnly" is accepted; anything else fails before the workbook
        // is touched.
        if (param.isNotEmpty() && param != "localOnly") return false
        try {
            // bSaveExternal is true only for an empty param.
            bResult = saveExcel(!(param.isNotEmpty() && param == "localOnly"))
        } catch (e: Exception) {
            Utils.logD(e.localizedMessage ?: "??")
        }
        // Options are saved whether or not the workbook save succeeded.
        Options.save()
        return bResult
    }

    /**
     * Runs on the caller's thread before the worker starts. The WKT, attribute and legend lists
     * are computed here from the current shape data, so the worker reads these lists rather than
     * lstXPoly.
     */
    fun onPreExecute() {
        mainActivity = MainActivity.mainActivity.get()!!
        mainActivity.releaseSelection(false)
        // bBusy stays true until onPostExecute clears it.
        bBusy = true
        if (bVerbose) mainActivity.utils.showProgress("処理中...", "Excelファイル保存")
        lstWKT = ArrayList()
        lstComment = ArrayList()
        for (xpoly in MainActivity.shapeData.lstXPoly) {
            val mPoly = xpoly.polygon
            lstWKT.add(getWKT(mPoly))
            val strattr = StringBuilder()
            val attr = if (xpoly.bFiltered) "+" else "-"
            strattr.append(attr)
            strattr.append(String.format("#%08x", mPoly.fillColor))
            lstComment.add(strattr.toString())
        }
        lstLegendColor = ArrayList()
        lstLegendDesc = ArrayList()
        for (item in MainActivity.lstLegendItem) {
            // Masks to the low 32 bits so a negative Int color becomes positive; e.g. -16777216
            // (0xFF000000) becomes 4278190080.
            val legendColor = item.LegendColor.toLong() and 0xFFFFFFFFL
            lstLegendColor.add(legendColor)
            lstLegendDesc.add(item.LegendLabel)
        }
        mainActivity.cryptMan.reset()
        cWriter = CommentIO()
    }

    /**
     * Sets the mode and prepares data on this thread, then hands the save to a new single-thread
     * executor. The call returns before the file is written.
     */
    fun execute(_param: String) {
        param = _param
        onPreExecute()
        val executor = Executors.newSingleThreadExecutor()
        executor.submit(AsyncRunnable())
    }

    /**
     * Runs on the main looper after the worker finishes. On success the file is either decrypted,
     * which clears CryptMan.bNeedDecrypt, or encrypted. It is then read again so ExcelIN.workbook
     * matches the bytes now on disk.
     */
    fun onPostExecute(bResult: Boolean) {
        mainActivity.reSelect()
        if (!bResult) {
            Toast.makeText(mainActivity, R.string.failedSaveExcel, Toast.LENGTH_LONG).show()
        } else {
            if (CryptMan.bNeedDecrypt) {
                mainActivity.cryptMan.decrypt(false)
                CryptMan.bNeedDecrypt = false
            } else {
                mainActivity.cryptMan.enCrypt()
            }
            try {
                val xlPath = FileIO.downloadDir.absolutePath + "/" + FileIO.XLFilename
                val file = File(xlPath)
                ExcelIN.workbook.close()    // enCrypt()でファイルは書き換わってるので、ExcelINとしては再度読み込む必要がある。
                val inputStream: InputStream = BufferedInputStream(FileInputStream(file))
                ExcelIN.workbook = XSSFWorkbook(inputStream)
                inputStream.close()
            } catch (ignored: Exception) {
            }
        }
        // Cleared only after the reload has been tried.
        bBusy = false
        mainActivity.utils.dismissProgress()
    }

    /**
     * Writes longitude then latitude for each vertex, comma separated. E.g. (lat 35.0, lon 139.0)
     * and (35.1, 139.1) give "Polygon((139.0 35.0,139.1 35.1))". Vertices are written as stored,
     * and no closing point is added.
     */
    private fun getWKT(polygon: Polygon3): String {
        val gpList = polygon.latLongs
        val sb = StringBuilder()
        sb.append("Polygon((")
        for (gp in gpList) {
            sb.append(gp.longitude).append(" ").append(gp.latitude).append(",")
        }
        // Drops the trailing comma after the last vertex; with no vertices it removes the "("
        // instead.
        sb.deleteCharAt(sb.length - 1)
        sb.append("))")
        return sb.toString()
    }

    /**
     * Same layout with one pair of parentheses, e.g. "LineString(139.0 35.0,139.1 35.1)"; used for
     * logged polylines in updateOverlay.
     */
    private fun getWKT(polyLine: Polyline3): String {
        val gpList = polyLine.latLongs
        val sb = StringBuilder()
        sb.append("LineString(")
        for (gp in gpList) {
            sb.append(gp.longitude).append(" ").append(gp.latitude).append(",")
        }
        sb.deleteCharAt(sb.length - 1)
        sb.append(")")
        return sb.toString()
    }

    /**
     * Writes all data into ExcelIN.workbook and saves it over the file in the download folder,
     * returning false on failure. When there are photos, the file is first rebuilt with an empty
     * photo sheet, which savePhotoSheet fills again.
     */
    private fun saveExcel(bSaveExternal: Boolean): Boolean {
        if (PhotoIO.bHavePhotoImages) {
            try {
                // 写真シートの内容を除いてシートを新しいブックへコピーし、ファイルを作り直す
                val xlPath = FileIO.downloadDir.absolutePath + "/" + FileIO.XLFilename
                val inputStream: InputStream = FileInputStream(xlPath)
                val workbook = XSSFWorkbook(inputStream)
                val newWorkbook = XSSFWorkbook()
                copySheet(workbook, newWorkbook)
                File(xlPath).delete()
                val outputStream = FileOutputStream(xlPath)
                newWorkbook.write(outputStream)
                workbook.close()
                newWorkbook.close()
                outputStream.close()
                // The file on disk now holds the copy, and reading it again makes ExcelIN.workbook
                // the rebuilt book.
                val inputStream2: InputStream = BufferedInputStream(FileInputStream(xlPath))
                ExcelIN.workbook = XSSFWorkbook(inputStream2)

                // copySheet creates this sheet empty, so getSheet normally finds it; createSheet
                // covers a book that never had one.
                val sheet = ExcelIN.workbook.getSheet("@PhotoImages") ?: ExcelIN.workbook.createSheet("@PhotoImages")

                // savePhotoSheet finds the sheet through this index.
                ExcelIN.xPhotoSheet = ExcelIN.workbook.getSheetIndex(sheet)
                sheet.createRow(0)
                sheet.getRow(0).createCell(0).setCellValue("marker")

            } catch (e: Exception) {
                // A failure here ends the whole save before the GIS sheet is touched.
                return false
            }
        }
        val wb = ExcelIN.workbook
        bAbnormal = false
        try {
            // Rows from index 2 on must already exist in this sheet, since they are read with
            // getRow and never created.
            val sheet = wb.getSheetAt(ExcelIN.xxGisSheet)
            val dt = MainActivity.shapeData.dT
            val helper = wb.creationHelper
            var drawing: Drawing?
            try {
                drawing = sheet.createDrawingPatriarch()
            } catch (e: Exception) {
                bAbnormal = true
                drawing = try {
                    sheet.getDrawingPatriarch()
                } catch (ex: Exception) {
                    null
                }
            }
            val commentFont = wb.createFont()
            commentFont.fontName = "Verdana"
            commentFont.fontHeightInPoints = 7.toShort()
            commentFont.boldweight = 500.toShort()
            commentFont.color = IndexedColors.BLACK.index
            // A2 gets a placeholder value so the cell exists and can carry the sheet comment built
            // from the legend.
            sheet.getRow(1).createCell(0).setCellValue(".")
            val firstCell = sheet.getRow(1).getCell(0)
            if (drawing != null) cWriter.setSheetComment(firstCell!!, helper, drawing, commentFont, lstLegendDesc, lstLegendColor, MainActivity.shapeData.bPolygonDispMode)
            // Table row n goes to sheet row n + 2 and takes lstWKT[n].
            var rowCount = 2
            for (dr in dt.rows) {
                val row = sheet.getRow(rowCount)
                var cellCount = 0
                for (data in dr.rowData) {
                    // Column 0 holds the WKT and is not in rowData, so each table value lands one
                    // column to the right of its index.
                    if (cellCount == 0) {
                        val cell = row.getCell(cellCount)
                        cell.setCellValue(lstWKT[rowCount - 2])
                        if (drawing != null) cWriter.addPolyAttrComment(cell, rowCount, helper, drawing, commentFont, lstComment)
                        cellCount++ // skip cellOffset zero cell ; geoWkt
                    }
                    // A cell left empty in the file is made, so a value typed into it is kept.
                    val cell = row.getCell(cellCount, Row.CREATE_NULL_AS_BLANK)
                    // Each value is stored as text when it looks like "yyyy/MM/dd HH:mm", else as
                    // a date, else as a number, else as text. E.g. "2023/4/1" becomes a date cell
                    // shown as yyyy/m/d. "2023" fails the date pattern at the missing slash and
                    // becomes 2023.0, while "abc" stays text.
                    val dateFormat = SimpleDateFormat("yyyy/M/d", Locale.JAPAN)
                    val regex = "\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}".toRegex()
                    try {
                        if (data.matches(regex)) {
                            cell.setCellValue(data)
                        } else {
                            // parse reads only a leading date, so "2023/4/1 memo" is also stored
                            // as that date; each date cell gets its own new style.
                            cell.setCellValue(dateFormat.parse(data))
                            val cellStyle = wb.createCellStyle()
                            cellStyle.dataFormat = helper.createDataFormat().getFormat("yyyy/m/d")
                            cell.cellStyle = cellStyle
                        }
                    } catch (e: Exception) {
                        try {
                            cell.setCellValue(data.toDouble())
                        } catch (e2: Exception) {
                            try {
                                // An empty value fails both parse steps and is stored as an empty
                                // string.
                                cell.setCellValue(data)
                            } catch (ignored: Exception) {
                            }
                        }
                    }
                    cellCount++
                }
                rowCount++
            }
            sheet.setColumnHidden(0, true)
            sheet.getRow(0).height = 0.toShort()
            // 保持している数式をこのシートのセルへ書き戻す
            for (ln in ExcelIN.lstCellFormula) {
                val ary = ln.split("\t").toTypedArray()
                if (sheet.sheetName.lowercase(Locale.getDefault()) == ary[0].lowercase(Locale.getDefault())) {
                    val cellRef = CellReference(ary[1])
                    val cell = sheet.getRow(cellRef.row).getCell(cellRef.col.toInt())
                    cell!!.cellType = Cell.CELL_TYPE_FORMULA
                    cell.setCellFormula(ary[2])
                }
            }
            // A photo that cannot be put on the sheet is told to the user after the write.
            if (PhotoIO.bHavePhotoImages && !savePhotoSheet(wb)) {
                bAbnormal = true
            }
            // updateOverlay clears the logged records after writing them, so each record is
            // appended to the overlay sheet once.
            updateOverlay(wb)
            val xlSavePath = FileIO.downloadDir.absolutePath
            val xlFile = "$xlSavePath/${FileIO.XLFilename}"
            val xlPath = File(xlSavePath)
            // If the folder is missing and cannot be made, the toast is posted to the main looper
            // because this runs on the worker.
            if (!xlPath.exists() && !xlPath.mkdirs()) {
                Handler(Looper.getMainLooper()).post { Toast.makeText(mainActivity, R.string.faileddMakeFolder, Toast.LENGTH_LONG).show() }
                return false
            }
            val xlXLFile = File(xlFile)
            if (xlXLFile.exists()) xlXLFile.delete()
            val out: OutputStream = FileOutputStream(xlFile)
            wb.write(out)
            out.flush()
            out.close()
            // This runs on the worker thread, so the toast is shown on the main looper.
            if (bAbnormal) {
                Handler(Looper.getMainLooper()).post { Toast.makeText(mainActivity, "写真または塗り色は保存できませんでした", Toast.LENGTH_LONG).show() }
            }
        } catch (e: Exception) {
            Utils.logD("SaveXLの例外: " + e.localizedMessage)
            return false
        }
        // These flags are cleared only when every step above succeeded.
        Options.bInternalUpdated = false
        if (bSaveExternal) Options.bFileUpdated = false
        return true
    }

    /**
     * Appends one row per logged polyline to the overlay sheet and creates that sheet with two
     * header rows when ExcelIN.xOverlay is -1. New rows go after lastRowNum: on a new sheet
     * lastRowNum is 1, so the first record lands in row 2. recPolyLine, recColorPL and recLogLabel
     * are read by the same index.
     */
    private fun updateOverlay(wb: XSSFWorkbook) {
        if (LoggerDialog.recPolyLine.size == 0) return
        if (ExcelIN.xOverlay == -1) {
            val oSheet = wb.createSheet("overlay")
            ExcelIN.xOverlay = wb.getSheetIndex(oSheet)
            oSheet.createRow(0).let {
                it.createCell(0).setCellValue("__overlay__")
                it.createCell(1).setCellValue("c")
                it.createCell(2).setCellValue("c")
                it.createCell(3).setCellValue("c")
                it.createCell(4).setCellValue("c")
            }
            oSheet.createRow(1).let {
                it.createCell(0).setCellValue(" ")
                it.createCell(1).setCellValue("borderColor")
                it.createCell(2).setCellValue("lineWidth")
                it.createCell(3).setCellValue("fillColor")
                it.createCell(4).setCellValue("comment")
            }
        }

        val baseSheet = wb.getSheetAt(ExcelIN.xOverlay) //overlaySheet
        val rowNum = baseSheet.lastRowNum
        for (i in 0 until LoggerDialog.recPolyLine.size) {
            baseSheet.createRow(i + rowNum + 1).let {
                it.createCell(0)
                it.createCell(1)
                it.createCell(2)
                it.createCell(3)
                it.createCell(4)
                val rec = LoggerDialog.recPolyLine[i]
                it.getCell(0).setCellValue(getWKT(rec))
                // Border color as uppercase #AARRGGBB; width is the shared LoggerDialog.LogWidth
                // and the fill column is always 8.0.
                it.getCell(1).setCellValue(String.format("#%08X", LoggerDialog.recColorPL[i]))
                it.getCell(2).setCellValue(LoggerDialog.LogWidth.toDouble())
                it.getCell(3).setCellValue(8.0)
                it.getCell(4).setCellValue(LoggerDialog.recLogLabel[i].labelContent)
            }
        }
        LoggerDialog.clearRecords()
    }

    /**
     * Returns this so the call can be chained before execute.
     */
    fun verbose(b: Boolean): ExcelOUT {
        bVerbose = b
        return this
    }

    /**
     * Rewrites the photo sheet. A1 says polygon or marker mode, and each photo gets a row from row
     * 2 on, with comment, shooting time and full decoded comment in columns A to C and the picture
     * over column A. It returns false, leaving later photos unwritten, when a file cannot be
     * decoded, has no readable EXIF user comment, or cannot be read. A null folder listing returns
     * true.
     */
    private fun savePhotoSheet(wb: XSSFWorkbook): Boolean {
        val xlSheet = wb.getSheetAt(ExcelIN.xPhotoSheet)
        xlSheet.createRow(0)
        xlSheet.createRow(1)
        xlSheet.getRow(0).createCell(0)
        if (MainActivity.shapeData.bPolygonDispMode) {
            xlSheet.getRow(0).getCell(0).setCellValue("polygon")
        } else {
            xlSheet.getRow(0).getCell(0).setCellValue("marker")
        }

        // Widths are in 1/256 of a character: column A is about 70 characters wide, column B about
        // 27.
        xlSheet.setColumnWidth(0, 18000)
        xlSheet.setColumnWidth(1, 7000)
        val columnWidthInPixels = xlSheet.getColumnWidthInPixels(0)
        // First pass: each plain file gets a row with three cells and a fixed height. Subfolders
        // get no row and are deleted after the pass.
        var listFile = PhotoIO.pictureDir.listFiles()
        var dirList: MutableList<File> = ArrayList()
        if (listFile == null) return true
        var rowCount = 0
        for (i in listFile.indices) {
            if (listFile[i].isDirectory) { //fileがフォルダだったら
                dirList.add(listFile[i])
                continue
            }
            xlSheet.createRow(rowCount + 2) //一つの写真に三セル
            xlSheet.getRow(rowCount + 2).createCell(0)
            xlSheet.getRow(rowCount + 2).createCell(1)
            xlSheet.getRow(rowCount + 2).createCell(2)

            ++rowCount
            // rowCount was just incremented, so rowCount + 1 is the row made above; 269.25952 pt
            // is about 359 px at 96 dpi.
            xlSheet.getRow(rowCount + 1).heightInPoints = 269.25952f
        }
        if (dirList.size > 0) {
            for (dir in dirList) {
                deleteDir(dir)
            }
            // Listed again so the second pass sees only files, matching the rows from the first
            // pass.
            listFile = PhotoIO.pictureDir.listFiles()
        }
        val style = wb.createCellStyle()
        style.alignment = 1.toShort()
        style.verticalAlignment = 2.toShort()
        val styleUserComment = wb.createCellStyle()
        styleUserComment.alignment = 1.toShort()
        styleUserComment.verticalAlignment = 2.toShort()
        val fontUserComment = wb.createFont()
        fontUserComment.color = IndexedColors.WHITE.index
        styleUserComment.setFont(fontUserComment)
        // Sorted by path, so photos follow file name order.
        Arrays.sort(listFile!!)
        for ((iPhotoCount, photo) in listFile.withIndex()) {
            val pictureData: ByteArray
            var photoWidth = 0
            var photoHeight = 0
            var userComment = ""
            var strComment = ""
            var strShootingDate = ""
            try {
                // Only the bitmap's size is used, to scale the picture height below.
                val bitmap = BitmapFactory.decodeFile(photo.absolutePath)
                photoWidth = bitmap.width
                photoHeight = bitmap.height
                val metaData = Sanselan.getMetadata(photo) as JpegImageMetadata
                val tempComment = metaData.exif.findField(ExifTagConstants.EXIF_TAG_USER_COMMENT)
                // ユーザーコメントはBase64で格納されている
                val str = String(Base64.decode(tempComment.stringValue, Base64.DEFAULT), Charsets.UTF_8)
                userComment = str
                // The decoded text holds "$"-separated "key>value" pairs, and only "comment" and
                // "撮影時刻" are taken. E.g. "comment>bridge$撮影時刻>2023/04/01 10:00" gives "bridge" and
                // "2023/04/01 10:00".
                val ary = str.split("$").toTypedArray()
                if (ary.isEmpty()) return false
                for (c in ary) {
                    val d = c.split(">").toTypedArray()
                    when {
                        d[0].lowercase(Locale.getDefault()) == "comment" -> strComment = d[1]
                        d[0].lowercase(Locale.getDefault()) == "撮影時刻" -> strShootingDate = d[1]
                    }
                }
            } catch (e: Exception) {
                strException = e.localizedMessage
                return false
            }
            xlSheet.getRow(iPhotoCount + 2).getCell(0).setCellValue(strComment)
            xlSheet.getRow(iPhotoCount + 2).getCell(1).setCellValue(strShootingDate)
            xlSheet.getRow(iPhotoCount + 2).getCell(2).setCellValue(userComment)
            xlSheet.getRow(iPhotoCount + 2).getCell(0).cellStyle = style
            xlSheet.getRow(iPhotoCount + 2).getCell(1).cellStyle = style
            // Column C shows the whole decoded comment in a white font.
            xlSheet.getRow(iPhotoCount + 2).getCell(2).cellStyle = styleUserComment
            try {
                val inputStream: InputStream = BufferedInputStream(FileInputStream(photo))
                pictureData = IOUtils.toByteArray(inputStream)
                inputStream.close()
            } catch (e: Exception) {
                strException = e.localizedMessage
                return false
            }
            val helper = wb.creationHelper
            var drawing: Drawing?
            try {
                drawing = xlSheet.createDrawingPatriarch()
            } catch (e: Exception) {
                drawing = try {
                    xlSheet.getDrawingPatriarch()
                } catch (ex: Exception) {
                    null
                }
            }
            // The picture sits in column A of this photo's row with 10 px margins (95250 EMU at
            // 9525 EMU per pixel) at the left, top and right. It is scaled to the column width
            // minus 20 px, and dy2 moves the bottom edge up from the next row's top by 360 -
            // scaled height - 10 px. E.g. with a 480 px column and a 4600x3450 photo, the scale is
            // 460/4600 = 0.1 and the scaled height is 345 px, giving dy2 = 5 px up, or -47625 EMU.
            val anchor = helper.createClientAnchor()
            anchor.anchorType = 0
            val pictureIdx = wb.addPicture(pictureData, Workbook.PICTURE_TYPE_JPEG)
            anchor.setCol1(0)
            anchor.setCol2(1)
            anchor.row1 = iPhotoCount + 2
            anchor.row2 = iPhotoCount + 3
            anchor.dx1 = 95250
            anchor.dy1 = 95250
            anchor.dx2 = -95250
            val vRatio = columnWidthInPixels - 20
            val hRatio = vRatio / photoWidth
            val vShape = photoHeight * hRatio
            anchor.dy2 = (360 - vShape - 10).toInt() * -9525
            drawing?.createPicture(anchor, pictureIdx)
        }
        return true
    }

    /**
     * Deletes entries depth first, since File.delete does not remove a folder that still has
     * entries; failures are not reported.
     */
    private fun deleteDir(dir: File) {
        if (dir.isDirectory) {
            val idir = dir.list()
            if (idir != null) {
                for (e in idir) {
                    val eDir = File(dir, e)
                    deleteDir(eDir)
                }
            }
        }
        dir.delete()
    }

    private fun copySheet(oldWB: XSSFWorkbook, newWB: XSSFWorkbook) {
        // One new style for each style of the old book, so every cell keeps its own format.
        val cellStyles = HashMap<Short, XSSFCellStyle>()
        val numberOfSheets = oldWB.numberOfSheets
        for (i in 0 until numberOfSheets) {
            val oldSheet = oldWB.getSheetAt(i)
            val newSheet = newWB.createSheet(oldSheet.sheetName)
            // avoid copy photoSheet!
            if (oldSheet.sheetName.lowercase(Locale.getDefault()) == "@photoimages") continue
            // Empty rows and cells are gaps, so rows and cells go by number up to the last one.
            for (j in 0..oldSheet.lastRowNum) {
                val oldRow = oldSheet.getRow(j) ?: continue
                val newRow = newSheet.createRow(j)
                // lastCellNum is one past the last cell index, or -1 for a row with no cells,
                // which skips the loop.
                for (k in 0 until oldRow.lastCellNum) {
                    val newCell = newRow.createCell(k)
                    val oldCell = oldRow.getCell(k, Row.CREATE_NULL_AS_BLANK)
                    // Blank cells are created in the new row but get no style or value.
                    if (oldCell.cellType == Cell.CELL_TYPE_BLANK) {
                        println("This is BLANK " + (oldCell as XSSFCell).reference)
                        continue
                    }
                    newCell.cellStyle = cellStyles.getOrPut(oldCell.cellStyle.index) {
                        newWB.createCellStyle().apply { cloneStyleFrom(oldCell.cellStyle) }
                    }
                    when (oldCell.cellType) {
                        Cell.CELL_TYPE_STRING -> newCell.setCellValue(oldCell.richStringCellValue.string)
                        // The date test reads newCell, whose style was just cloned from oldCell,
                        // so date formats carry over.
                        Cell.CELL_TYPE_NUMERIC -> if (DateUtil.isCellDateFormatted(newCell)) {
                            newCell.setCellValue(oldCell.dateCellValue)
                        } else {
                            newCell.setCellValue(oldCell.numericCellValue)
                        }
                        Cell.CELL_TYPE_BOOLEAN -> newCell.setCellValue(oldCell.booleanCellValue)
                        // Formula cells keep their formula, put in as written, since parsing it
                        // here would fail on the names, which the new book does not hold. When
                        // the workbook is saved, the GIS sheet formulas are set again from
                        // ExcelIN.lstCellFormula.
                        Cell.CELL_TYPE_FORMULA -> (newCell as XSSFCell).ctCell.addNewF().stringValue = oldCell.cellFormula
                        Cell.CELL_TYPE_BLANK -> newCell.setCellValue("")
                        else -> println()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Shared by all instances: true from onPreExecute until onPostExecute ends.
         */
        var bBusy = false
    }
}
