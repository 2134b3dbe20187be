/*
 * Loads an .xlsx workbook from the download folder and turns its GIS sheet into an attribute table
 * plus polygon, marker and label options. It can also read an overlay sheet and a photo sheet, and
 * then puts the result on the map. execute runs onPreExecute on the calling thread, then runs
 * doInBackground (readExcelFile, then ExcelDDL.readDDL) on a single-thread executor, and posts the
 * result to the main looper for onPostExecute, which builds layers, fits the view and resets
 * dialogs. The phases share data through instance fields (bounds, display flags) and companion
 * fields (workbook, lstPolyParams, rowCount, sheet indexes) that other classes can read. On a
 * reload, call reLoading before execute so the sheet choice comes from Options instead of a
 * dialog.
 */
package org.lanrolin.sgisa.asyncTask

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.Toast

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors

import kotlin.math.max

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.dataStructure.DBFDescription
import org.lanrolin.sgisa.dataStructure.DBFType
import org.lanrolin.sgisa.dataStructure.JDataTable
import org.lanrolin.sgisa.dataStructure.MarkerOptions
import org.lanrolin.sgisa.dataStructure.PolyParams
import org.lanrolin.sgisa.dataStructure.PolygonOptions
import org.lanrolin.sgisa.dataStructure.ShapeData
import org.lanrolin.sgisa.dataStructure.XPolygon
import org.lanrolin.sgisa.dialogs.LabelDialog
import org.lanrolin.sgisa.dialogs.SelectSheetDialog
import org.lanrolin.sgisa.fileIO.CommentIO
import org.lanrolin.sgisa.fileIO.FileIO
import org.lanrolin.sgisa.fileIO.PhotoIO
import org.lanrolin.sgisa.fixHeadersTable.AttrTableAdapter
import org.lanrolin.sgisa.legend.LegendItem
import org.lanrolin.sgisa.mapsforge.Label3
import org.lanrolin.sgisa.mapsforge.Marker3
import org.lanrolin.sgisa.mapsforge.Polygon3
import org.lanrolin.sgisa.mapsforge.Polyline3
import org.lanrolin.sgisa.utils.CryptMan
import org.lanrolin.sgisa.utils.Utils
import org.apache.poi.hssf.util.CellReference
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.ss.usermodel.FormulaEvaluator
import org.apache.poi.ss.usermodel.Picture
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.xssf.usermodel.XSSFPicture
import org.apache.poi.xssf.usermodel.XSSFPictureData
import org.apache.poi.xssf.usermodel.XSSFShape
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.sanselan.Sanselan
import org.apache.sanselan.formats.jpeg.JpegImageMetadata
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants
import org.apache.sanselan.formats.tiff.write.TiffOutputField
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Dimension
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.util.LatLongUtils
import org.mapsforge.map.layer.Layer

/**
 * Excelファイルを読み込む
 */
class ExcelIN {
    /**
     * Resolved once, when the object is built. The !! throws a NullPointerException if get()
     * returns null, so an ExcelIN can only be created while MainActivity holds an instance.
     */
    private val mainActivity = MainActivity.mainActivity.get()!!
    /**
     * readGISSheet compares this with rowCount, which counts the two header rows as well as the
     * data rows. A larger sheet makes the load fail, and onPostExecute then shows the size message
     * instead of the generic failure toast.
     */
    private val maxRowCount: Int = 2005

    /**
     * Copied from Options.bFileUpdated only in reLoading. onPostExecute writes it back to both
     * Options.bInternalUpdated and Options.bFileUpdated, so a load started without reLoading
     * leaves both false.
     */
    private var bLocalFileUpdated = false
    /**
     * When several GIS sheets exist, this makes readExcelFile take the sheet from
     * Options.xSheetSelected instead of showing SelectSheetDialog.
     */
    private var bReloading = false
    /**
     * While true, readGISSheet sets bPolygonDispMode to false on every row, so a loaded photo
     * sheet wins over the sheet comment. It is cleared at the start of readExcelFile and again
     * when the row count exceeds 300.
     */
    private var bMarkerOverride = false
    /**
     * Set by readGISSheet when more than 300 rows forced polygon mode, so that onPostExecute can
     * tell the user with a toast.
     */
    private var bMarkerStopped = false

    /**
     * The four bounds are reset in readGISSheet and widened by each vertex of each GIS row.
     * onPostExecute centres the map on their midpoint.
     */
    private var maxLat: Double = 0.0
    private var minLat: Double = 0.0
    private var maxLng: Double = 0.0
    private var minLng: Double = 0.0
    /**
     * lateinit and created in onPreExecute, so execute must run before readGISSheet reads the
     * sheet and row comments through it.
     */
    private lateinit var cReader: CommentIO

    /**
     * Returns this so a reload can be chained as ExcelIN().reLoading().execute().
     */
    fun reLoading(): ExcelIN {
        bLocalFileUpdated = Options.bFileUpdated
        bReloading = true
        return this
    }

    /**
     * Runs on the executor thread. FileIO.XLFilename is set from the name that onPreExecute
     * copied, then the workbook is read. Any exception or false result from readExcelFile ends
     * with false, and ExcelDDL is never run in that case.
     */
    private fun doInBackground(): Boolean {
        FileIO.XLFilename = XLFilename

        try {
            if (!readExcelFile()) return false
        } catch(e: Exception) {
            return false
        }

        // The DDL stage reads the workbook that readExcelFile just opened, so it must come second.
        try {
            FileIO.XLFilename = XLFilename
            val excelDDL = ExcelDDL()
            excelDDL.readDDL(workbook)
            return true
        } catch (e: Exception) {
            // Marks the ExcelDDL stage as failed before the method falls through to return false.
            ExcelDDL.setFailure()
        }
        return false
    }

    /**
     * Must run on the main thread because it changes button visibility and map layers. It clears
     * the previous map objects, replaces shapeData and the legend list, resets photo and
     * encryption state, and copies FileIO.XLFilename into the companion XLFilename that the
     * background stage reads.
     */
    fun onPreExecute() {
        // nullShape is the state that a failed load leaves behind, so layers are cleared only when
        // an earlier load had put objects on the map.
        if (MainActivity.shapeData != ShapeData.nullShape) mainActivity.clearLayers()
        MainActivity.shapeData = ShapeData()
        MainActivity.lstLegendItem = ArrayList()

        PhotoIO.initDic()
        PhotoIO.clearPhotoDir()
        CryptMan.bEncrypting = false
        mainActivity.btnXCrypt.setVisibility(View.INVISIBLE)
        mainActivity.btnCellEdit.setVisibility(View.VISIBLE)
        // A new comment reader for each load.
        cReader = CommentIO()
        XLFilename = FileIO.XLFilename
    }

    fun execute() {
        onPreExecute()

        // A new single-thread executor is created on each call, so each load runs its background
        // stage on its own thread.
        val executor = Executors.newSingleThreadExecutor()

        executor.submit(AsyncRunnable())
    }

    /**
     * Runs doInBackground off the main thread, then posts onPostExecute to the main looper so that
     * all view and layer changes happen on the UI thread.
     */
    private inner class AsyncRunnable : Runnable {
        private var bResult: Boolean? = null
        var handler: Handler = Handler(Looper.getMainLooper())

        override fun run() {
            // bResult is assigned before the post, so the !! inside the posted Runnable always
            // finds a value.
            bResult = doInBackground()
            handler.post(Runnable {
                onPostExecute(bResult!!)
            })
        }
    }

    /**
     * On success, turns lstPolyParams and lstOverlayPolyParams into map layers, fits the view,
     * rebuilds the attribute table and resets the dialogs. On failure, returns the UI to the empty
     * state. Either way it restores the file-updated flags and dismisses the progress display.
     */
    fun onPostExecute(bResult: Boolean) {
        if (bResult) {   // Excelデータが読み込め、コメント、正書法ともに異常が無い場合
            if (bMarkerStopped) Toast.makeText(
                mainActivity,
                "データ行数が300を超えているので\nポリゴン表示に切り替えました",
                Toast.LENGTH_LONG
            ).show()
            // The three layers stay hidden while they are filled. Only the layer for the current
            // mode is shown again after updateLayers.
            mainActivity.polyLayer.setVisible(false)
            mainActivity.markerLayer.setVisible(false)
            mainActivity.labelLayer.setVisible(false)
            // Each GIS row yields one polygon, one marker and one label, and all three are added
            // to their layers in both modes. Only the visibility of po and mo, and the marker
            // handed to addXPoly, differ.
            for (params in lstPolyParams) {
                val xPolygon: XPolygon
                // In polygon mode the marker is created hidden, and addXPoly receives
                // Marker3.nullMarker3 instead of it.
                if (MainActivity.shapeData.bPolygonDispMode) {  // ポリゴン表示
                    params.po.visible(true)
                    var polygon = Polygon3(params.po)

                    mainActivity.polyLayer.layers.add(polygon)
                    params.mo.visible(false)
                    var marker = Marker3.createMarker(params.mo)
                    mainActivity.markerLayer.layers.add(marker)
                    var label = Label3.createLabel(params.lo)
                    mainActivity.labelLayer.layers.add(label)
                    // 属性をpolygonに付ける
                    xPolygon = MainActivity.shapeData.addXPoly(polygon, Marker3.nullMarker3, label, params)
                } else { // マーカー表示
                    // In marker mode the polygon is still added but hidden. The marker gets an
                    // icon drawn in the row's fill colour and is passed to addXPoly.
                    params.po.visible(false)
                    var polygon = Polygon3(params.po)

                    mainActivity.polyLayer.layers.add(polygon)

                    params.mo.visible(true)
                    var marker = Marker3.createMarker(params.mo)
                    marker.setVisible(true)
                    marker.setIcon(XPolygon.createMarkerBMP(params.mo.fillColor))
                    mainActivity.markerLayer.layers.add(marker)
                    var label = Label3.createLabel(params.lo)
                    mainActivity.labelLayer.layers.add(label)

                    // 属性をpolygonに付ける
                    xPolygon = MainActivity.shapeData.addXPoly(polygon, marker, label, params)
                }
                // Rows whose comment marked them as selected (spd.bSelected, stored as bFiltered)
                // are collected here. dTSelected is later built from this list.
                if (xPolygon.bFiltered) MainActivity.shapeData.lstFilteredIndex.add(xPolygon.index)
            }
            mainActivity.overlayLayer.setVisible(false)
            mainActivity.overlayMarkerLayer.setVisible(false)
            // The logger icon is decoded once and scaled to 53 by 53 pixels, and every overlay
            // line marker below shares it.
            val bmp = BitmapFactory.decodeResource(mainActivity.resources, R.drawable.terminal_logger)
            val bmpLarge: Bitmap = Bitmap.createScaledBitmap(bmp, 53, 53, true)
            // readOverlay fills either po or plo in each entry and sets the other to nullOption.
            // The !! holds after a successful readExcelFile, which assigns a fresh list before it
            // returns true.
            for (params in lstOverlayPolyParams!!) {
                if (params.po != PolygonOptions.nullOption) {   // overlay polygon exists
                    val polygon = Polygon3(params.po, true)
                    mainActivity.overlayLayer.layers.add(polygon)
                    var label = Label3.createLabel(params.lo)
                    MainActivity.shapeData.addOverlayXPoly(polygon, Polyline3.nullPolyLine, label, params)
                 } else if (params.plo != PolygonOptions.nullOption) {   // overlay line exists
                    // The overlay line is added to the layer before any marker is built for it.
                    val polyline = Polyline3(params.plo)
                    mainActivity.overlayLayer.layers.add(polyline)
                    var label = Label3.createLabel(params.lo)
                    // A line whose fill value has bit 4 or bit 8 set gets a logger marker at its
                    // second vertex, latLongs[1]. Such a line needs at least two points. Example:
                    // fill 12 sets both bits and gets a marker; fill 2 sets neither and is added
                    // as a plain line.
                    if ((params.plo.fillColor and 4) != 0 || (params.plo.fillColor and 8) != 0) {
                        val pCenter = polyline.latLongs[1]
                        val prm = mainActivity.loggerDialog.prmMarker(pCenter)
                        val marker = Marker3.createMarker(prm.mo)
                        marker.setIcon(bmpLarge)
                        MainActivity.shapeData.addOverlayXPoly(Polygon3.nullPoly, polyline, marker, label, params)
                        mainActivity.overlayMarkerLayer.layers.add(marker)
                    } else {
                        MainActivity.shapeData.addOverlayXPoly(Polygon3.nullPoly, polyline, label, params)
                    }
               }
            }
            // Called once after every layer is filled. Then only the polygon or the marker layer
            // is made visible, according to the final display mode.
            mainActivity.updateLayers()
            if (MainActivity.shapeData.bPolygonDispMode) {
                    mainActivity.polyLayer.setVisible(true,true)
                    mainActivity.markerLayer.setVisible(false)
            } else {
                mainActivity.polyLayer.setVisible(false)
                mainActivity.markerLayer.setVisible(true,true)
            }
            mainActivity.overlayLayer.setVisible(true)
            mainActivity.overlayMarkerLayer.setVisible(true)

            // Example: latitudes 35.0 to 35.2 and longitudes 139.6 to 139.8 give the centre (35.1,
            // 139.7). The zoom comes from shapeData.bound, not from these four fields. Any
            // exception leaves the map where it was, and the load still counts as a success.
            try {
                val center: LatLong = LatLong(
                    (minLat + maxLat) / 2.0,
                    (minLng + maxLng) / 2.0
                )
                mainActivity.mapView.getModel().mapViewPosition.animateTo(center)
                val mapViewDimension: Dimension = mainActivity.mapView.getDimension()
                val tileSize: Int = mainActivity.mapView.getModel().displayModel.tileSize
                var zoom: Int =
                    LatLongUtils.zoomForBounds(mapViewDimension, MainActivity.shapeData.bound, tileSize).toInt()
                // The fitted zoom is capped at 18. The centre is animated to before and after the
                // zoom changes.
                if (zoom > 18) zoom = 18
                mainActivity.mapView.setZoomLevel(zoom.toByte())
                MainActivity.mapZoom = zoom.toByte()
                // 再度センタリング
                mainActivity.mapView.getModel().mapViewPosition.animateTo(center)
            } catch (e: Exception) {
            }

            // The table shown is the subset of dT given by lstFilteredIndex. attrTable.reInit runs
            // before the new adapter is assigned.
            MainActivity.shapeData.dTSelected =
                JDataTable(MainActivity.shapeData.dT, MainActivity.shapeData.lstFilteredIndex)
            mainActivity.attrTableAdapter = AttrTableAdapter(mainActivity)
            mainActivity.attrTableAdapter.setDT(MainActivity.shapeData.dTSelected)
            mainActivity.attrTable.reInit()
            mainActivity.attrTable.adapter = mainActivity.attrTableAdapter
            // Clears any selection and highlight colour left over from the previous data.
            XPolygon.xSelected = -1
            XPolygon.xColor = 0
            // If any column was marked as encrypted, the decrypt button is shown and cell editing
            // is hidden. readGISSheet has already set CryptMan.bEncrypting.
            if (MainActivity.shapeData.lstCryptedColumn.size > 0) {
                mainActivity.btnXCrypt.setVisibility(View.VISIBLE)
                mainActivity.btnCellEdit.setVisibility(View.INVISIBLE)
            }
            // The dialogs and the object stack are reset before the pushes below. Order matters:
            // the search dialog is pushed first, then the paint dialog.
            mainActivity.searchDlg.reInit()
            mainActivity.labelDlg.reInit()
            mainActivity.paintDlg.reInit()
            mainActivity.objStack.reInit()

            // A row count smaller than dT's means that some rows were preselected, so the search
            // dialog is pushed to reflect the filter.
            if (MainActivity.shapeData.dT.rowCount != MainActivity.shapeData.dTSelected.rowCount) {
                mainActivity.objStack.push(mainActivity.searchDlg)
            }
            MainActivity.bLegendReady = false
            // The paint dialog is pushed only when the comments produced legend items, after the
            // legend contents are refreshed.
            if (MainActivity.lstLegendItem.isNotEmpty()) {
                mainActivity.legendMan.updateContents()
                mainActivity.objStack.push(mainActivity.paintDlg)
            }
            // rowCount includes the two header rows. Example: 1501 means 1499 data rows, which
            // triggers the speed warning.
            if (rowCount > 1500) Toast.makeText(
                mainActivity,
                "1500 行を越える大きさのGISファイルは、\n読み込めても処理速度が極端に遅くなる\nことがありますことがあります",
                Toast.LENGTH_LONG
            ).show()
            // Labels are shown right away only when LabelDialog.strAutoDisplay holds text.
            if (LabelDialog.strAutoDisplay.length > 0) {
                LabelDialog.setupAutoDisplay()
                LabelDialog.showLabel()
            }
            // Only a successful load stores the file name as the one to reopen.
            Options.optXLFilename = XLFilename
            FileIO.XLFilename = XLFilename
            Options.save()
        } else {    // エラーあり
            // Setting nullShape also makes the next onPreExecute skip clearLayers.
            MainActivity.shapeData = ShapeData.nullShape
            mainActivity.attrTableAdapter = AttrTableAdapter(mainActivity)
            mainActivity.attrTable.reInit()
            mainActivity.attrTable.adapter = mainActivity.attrTableAdapter
            CryptMan.bEncrypting = false
            mainActivity.btnXCrypt.setVisibility(View.INVISIBLE)
            mainActivity.btnCellEdit.setVisibility(View.VISIBLE)
            // The failed name is cleared and saved, so it is not kept as the file to reopen.
            FileIO.XLFilename = ""
            Options.save()
            // A retained download is removed after a failed load, and the flag is reset so this
            // happens only once.
            if (Options.bRetainFile) {
                mainActivity.fileIO.clearDLFolder(true)
                Options.bRetainFile = false
            }
            // The size message is shown only when the counted rows passed maxRowCount. Every other
            // failure gets the generic toast.
            if (rowCount > maxRowCount) Toast.makeText(
                mainActivity,
                "2000 行を越える大きさのGISファイルは、\n処理できません。",
                Toast.LENGTH_LONG
            ).show()
            else Toast.makeText(mainActivity, R.string.failedReadExcel, Toast.LENGTH_LONG).show()
        }
        // Runs in both branches: a reload restores the flag it captured, and a fresh load clears
        // it.
        Options.bInternalUpdated = bLocalFileUpdated
        Options.bFileUpdated = bLocalFileUpdated

        // Dismissed last, after all UI updates in either branch.
        mainActivity.utils.dismissProgress()
    }

    /**
     * The steps run in order: check the extension, open the workbook, record formulas, classify
     * sheets, choose the GIS sheet, then read the photo sheet, the GIS sheet and the overlay
     * sheet. Any exception that is not handled inside returns false.
     */
    private fun readExcelFile(): Boolean {
        val pathName: String
        val extension: String
        var rows: Int = 0

        extension = FileIO.getExtension(XLFilename)
        // The extension must be exactly "xlsx". Any other value returns false before the current
        // workbook is touched.
        if (extension != "xlsx") return false
        try {
            // ファイルのオープン
            pathName = FileIO.downloadDir.getAbsolutePath() + "/" + XLFilename
            val filePath = File(pathName)
            try {
                // On the first load workbook is not yet initialized. The exception is swallowed so
                // the load can go on.
                workbook.close()
            } catch (e: Exception) {}
            // XSSFWorkbook reads the whole stream, so the stream is closed as soon as the workbook
            // is built.
            val inputStream = BufferedInputStream(FileInputStream(filePath))
            workbook = XSSFWorkbook(inputStream)
            inputStream.close()
            // シート番号/名前のペアをHash に保存
            val hashTable: HashMap<Int, String> = HashMap()
            // Calculation-chain entries name sheets by their sheetId, which need not equal their
            // position. This map turns that id into the sheet name.
            for (sheetType in workbook.ctWorkbook.sheets.sheetList) {
                val sheetNo = sheetType.sheetId.toInt()
                val sheetName = sheetType.name
                hashTable[sheetNo] = sheetName
            }
            // Excel 数式も読み込む
            lstCellFormula = ArrayList()
            // Formulas are captured here, before the sheets are read, because getCellValue later
            // evaluates formula cells in place and replaces the formula with its result. calcChain
            // is null when the workbook has none, and the list then stays empty. Each entry is the
            // sheet name, address and formula joined by tabs, for example Data, B3 and SUM(B1:B2).
            val calcChain = workbook.calculationChain
            calcChain?.let {
                val ctCalcChain = calcChain.ctCalcChain
                val sizeOfArray = ctCalcChain.sizeOfCArray()
                for (i in 0 until sizeOfArray) {
                    val cElem = ctCalcChain.getCArray(i)
                    val sheetNo = cElem.i
                    val address = cElem.r
                    val sheetName = hashTable.get(sheetNo)
                    val xlSheet = workbook.getSheet(sheetName)
                    val cellRef = CellReference(address)
                    val row = xlSheet.getRow(cellRef.row)
                    val cell = row.getCell(cellRef.col.toInt())
                    val formula = cell.cellFormula
                    val strFormula = sheetName + "\t" + address + "\t" + formula
                    lstCellFormula.add(strFormula)
                }
            }
            // シート名、GISデータのあるシート番号を取得する。
            rows = workbook.numberOfSheets
            // -1 means the sheet is absent. readExcelFile and onPostExecute check for this value.
            xOverlay = -1
            xPhotoSheet = -1

            // Reset before each scan so that values from a previous workbook do not carry over.
            PhotoIO.bHavePhotoImages = false
            lstXLSheetName = ArrayList<String>()
            lstXLSheetNum = ArrayList<Int>()
            // 各シートのタイトル行（先頭行）の最初セルを探す.
            for (index in 0 until rows) {
                // The first cell of row 0 is lowercased and compared. A missing row or cell gives
                // an empty string, which matches nothing.
                val sheet = workbook.getSheetAt(index)
                val strTmp =
                    sheet.getRow(0)
                        ?.let {
                            val cell = try {
                                it.getCell(0)
                            } catch (e: Exception) {
                                null
                            }
                            cell?.let { cell.toString().lowercase(Locale.getDefault()) }
                        }.orEmpty()
                // Each GIS marker sheet is listed. xGisSheet ends at the workbook index of the
                // last one found.
                if (strTmp == "__xl\$gis__") {
                    lstXLSheetName.add(sheet.getSheetName())
                    lstXLSheetNum.add(index)
                    xGisSheet = index
                } else if (strTmp == "__overlay__" && xOverlay == -1) {
                    // Only the first overlay sheet is kept.
                    xOverlay = index
                }
                // The photo sheet is found by its name, compared case-insensitively. A sheet can
                // be both a GIS or overlay sheet and the photo sheet.
                if (sheet.getSheetName()
                        .lowercase(Locale.getDefault()) == "@photoimages"
                ) {
                    PhotoIO.bHavePhotoImages = true
                    xPhotoSheet = index
                }
            }
            // xxGisSheet always ends as a workbook index for getSheetAt. xGisSheet is a position
            // in lstXLSheetNum when it comes from Options or the dialog.
            if (lstXLSheetName.size == 0) return false    // GISシートが見つからなかった
            else if (lstXLSheetName.size == 1) {    // GISシートが一つ
                xxGisSheet = lstXLSheetNum[0]
            } else {    // GISシートが複数
                // Options.xSheetSelected is the list position that the previous load stored below.
                if (bReloading) { // 再読み込みは選択していない
                    xGisSheet = Options.xSheetSelected
                    xxGisSheet = lstXLSheetNum[xGisSheet]

                    if (xGisSheet == -1) { // オプションファイルから読社シートも取得できない
                        return false
                    }
                } else {
                    // This loop runs on the executor thread and polls every 50 ms, so the UI
                    // thread stays free to show the dialog. SelectSheetDialog must set xSelected
                    // to a position in lstSheet and clear bOpened when it closes.
                    val dlgSelect = SelectSheetDialog()
                    dlgSelect.lstSheet = lstXLSheetName
                    dlgSelect.bOpened = true
                    dlgSelect.show(
                        mainActivity.supportFragmentManager,
                        "selectSheetDlg"
                    )
                    // ダイアログが閉じられるまで待つ
                    while (dlgSelect.bOpened) {
                        // An interrupted sleep is ignored, and polling continues.
                        try {
                            Thread.sleep(50)
                        } catch (e: Exception) {
                        }
                    }
                    // The dialog's choice is a list position, mapped here to the workbook index.
                    xGisSheet = dlgSelect.xSelected
                    xxGisSheet = lstXLSheetNum[xGisSheet]
                }
            }
            // A position in lstXLSheetNum, as reLoading and the photo gate read it.
            Options.xSheetSelected = lstXLSheetNum.indexOf(xxGisSheet)
            // Example: GIS sheets at workbook indexes 1 and 3 give lstXLSheetNum [1, 3]. Choosing
            // sheet 3 stores 1, which the reload path maps back to 3.
            Options.save()

            // Cleared for each load, so only a photo sheet read in this load can force marker
            // mode.
            bMarkerOverride = false
            // The photo sheet is read before the GIS sheet. When it loads, bMarkerOverride forces
            // marker mode for every row in readGISSheet.
            if (xPhotoSheet != -1) {
                // A failed photo read, or an exception in it, only turns photos off. The GIS load
                // continues.
                try {
                    if (!readPhotoSheet()
                    ) PhotoIO.bHavePhotoImages = false else {
                        // Set to the opposite of the mode that shapeData holds at this point. That
                        // mode can still change when readGISSheet processes the sheet comment.
                        bMarkerOverride = !MainActivity.shapeData.bPolygonDispMode
                     }
                } catch (e1: Exception) {
                    Utils.logD(e1.localizedMessage ?: "??")
                    PhotoIO.bHavePhotoImages = false
                }
            }

            // GISシートを読み込む
            GisSheetName = ""
            // False here means the row count went over maxRowCount. GisSheetName then stays empty.
            if (!readGISSheet()) return false
            // シート名からGIS名を認識する
            GisSheetName = workbook.getSheetName(xxGisSheet)

            // オーバーレイシートがあれば読み込む
            lstOverlayPolyParams = ArrayList()
            // lstOverlayPolyParams is assigned before this check, so it holds an empty list when
            // the workbook has no overlay sheet.
            if (xOverlay != -1) readOverlay()
            return true
        } catch (e1: Exception) {
            Utils.logD(e1.localizedMessage ?: "??")
            return false
        }
    }

    /**
     * Expects row 0 to hold type codes and row 1 field names. Column 0 holds the WKT geometry and
     * carries comments, and columns 1 to fieldCount hold attributes. Data starts at row 2 and ends
     * at the first row whose column 0 is missing or shorter than 9 characters. The method sets
     * rowCount, lstDesc, dT, the encryption lists, lstPolyParams, the bounds and the display mode.
     */
    private fun readGISSheet(): Boolean {
        var fieldCount: Int
        var xColor: Int
        // 列ヘッダーをさがす
        val gisSheet = workbook.getSheetAt(xxGisSheet)
        // Only used as the upper limit of the row scan.
        val rows = gisSheet.physicalNumberOfRows
        val colHdrRow1 = gisSheet.getRow(0)    // フィールドタイプ
        val colHdrRow2 = gisSheet.getRow(1)    // フィールド名
        // lastCellNum is one past the last cell index, so the longer of the two header rows limits
        // the scan.
        var endCol = max(
            colHdrRow1.lastCellNum.toInt(),
            colHdrRow2.lastCellNum.toInt()
        )
        var compareCell: Cell?
        var compareCell2: Cell?
        fieldCount = 0
        // Column 0 is the geometry column, so field scanning starts at column 1.
        for (c in 1 until endCol) {
            compareCell = colHdrRow1.getCell(c)
            compareCell2 = colHdrRow2.getCell(c)
            val checkNull1 = (compareCell == null
                    || compareCell.toString() == "")
            val checkNull2 = (compareCell2 == null
                    || compareCell2.toString() == "")
            // The check is true only when both header cells are missing or empty. A column with
            // only a type or only a name still counts. Example: types c, n and names id, cnt,
            // memo, then both blank in column 4, give fieldCount 3.
            val checkNull = when {
                checkNull2 -> {
                    checkNull1
                }

                checkNull1 -> {
                    compareCell2.toString() == ""
                }

                else -> {
                    false
                }
            }

            if (checkNull) break    // フィールド数を取得
            fieldCount++
        }
        var line0: Row?
        var cellC0: Cell?
        var rowCount0 = 2
        // rowCount0 starts at 2 to include the header rows, so rowCount becomes the exclusive end
        // of the data loop. Example: data in rows 2 to 11 and a blank row 12 give 12, which is 10
        // features.
        for (row in 2 until rows) {
            line0 = gisSheet.getRow(row)
            if (line0 == null) break
            cellC0 = line0.getCell(0)
            if (cellC0 == null || cellC0.toString().length < 9) break
            rowCount0++
        }
        rowCount = rowCount0

        // An oversized sheet fails before any descriptor or map option is built.
        if (rowCount > maxRowCount) return false
        // フィールド宣言に基づきフィールド情報を生成
        val lstDesc: MutableList<DBFDescription> = ArrayList<DBFDescription>()
        // Header cell ii+1 describes field ii. Type codes are compared without regard to case: c
        // is a string of width 255, n an integer of width 10, d a date of width 8, f a float of
        // width 20 with 15 decimals. A missing type cell counts as c, and any other code becomes a
        // string.
        for (ii in 0 until fieldCount) {
            val objDesc: DBFDescription = DBFDescription()
            compareCell= colHdrRow1.getCell(ii+1)
            compareCell2 = colHdrRow2.getCell(ii+1)
            var strC0 = ""
            var strType: String
            if (compareCell == null) strType = "c"
            else {
                strC0 = compareCell.toString()
                strType = strC0.lowercase(Locale.getDefault())
            }
            // Field names are lowercased. A missing name cell becomes a single space.
            if(compareCell2 != null) {
                val strD0 = compareCell2.toString()
                objDesc.title = strD0.lowercase(Locale.getDefault())
            }
            else objDesc.title = " "
            // 大文字の C は暗号化列
            if(strC0 == "C") MainActivity.shapeData.lstCryptedColumn.add(ii)
            // strC0 keeps the original case for the encryption test above, while strType is the
            // lowercased code. lstCryptedColumn holds field positions without the geometry column:
            // a C in sheet column 3 adds 2.
            when(strType) {
                "c" -> {
                    objDesc.dbfType = DBFType.STRING
                    objDesc.Width = 255
                }
                "n" -> {
                    objDesc.dbfType = DBFType.INTEGER
                    objDesc.Width = 10
                }
                "d" -> {
                    objDesc.dbfType = DBFType.DATE
                    objDesc.Width = 8
                }
                "f" -> {
                    objDesc.dbfType = DBFType.FLOAT
                    objDesc.Width = 20
                    objDesc.Decimal = 15
                }
                else -> {
                    objDesc.dbfType = DBFType.STRING
                    objDesc.Width = 255
                }
            }
            lstDesc.add(objDesc)
        }
        // テーブル構造をセット
        MainActivity.shapeData.lstDesc = lstDesc

        //ポリゴン表示かマーカー表示か
        compareCell = gisSheet.getRow(1).getCell(0)
        // The comment on cell A2 is passed to CommentIO to set the display mode and legend.
        // Without that cell, polygon mode is used unless photos were loaded.
        if(compareCell != null)
            cReader.procSheetComment(compareCell.cellComment)
        else {
            MainActivity.shapeData.bPolygonDispMode = true
            MainActivity.lstLegendItem = ArrayList()
            if (PhotoIO.bHavePhotoImages) MainActivity.shapeData.bPolygonDispMode = false
        }
        // シートの中のすべてのデータを読み込む
        maxLng = -1.0
        // Reset for each read so the bounds describe only this sheet. Each vertex below raises the
        // maxima and lowers the minima.
        maxLat = -1.0
        minLng = 360.0
        minLat = 360.0
        lstPolyParams = ArrayList()
        // One list of clear values per encrypted column, kept in row order, in step with dT.
        MainActivity.shapeData.lstStrCrypted =
            ArrayList<MutableList<String>>()
        for (i in 0 until MainActivity.shapeData.lstCryptedColumn.size)
            MainActivity.shapeData.lstStrCrypted.add(ArrayList<String>())

        // Example: 299 data rows make rowCount 301, so polygon mode is forced and the photo
        // override is cancelled.
        bMarkerStopped = false
        if (rowCount > 300) {
            bMarkerOverride = false
            MainActivity.shapeData.bPolygonDispMode = true
            bMarkerStopped = true
        }
        // Data row li becomes dT row li-2.
        for (li in 2 until rowCount) {
            val lineN = gisSheet.getRow(li)
            val row = ArrayList<String>()
            var cellN: Cell?
            for (fi in 0 until fieldCount) {
                cellN = lineN.getCell(fi + 1)
                // A missing attribute cell is created in the in-memory workbook, so getCellValue
                // reads it as blank and returns an empty string.
                if (cellN == null) {
                    lineN.createCell(fi + 1)
                    cellN = lineN.getCell(fi+1)
                }
                row.add((getCellValue(cellN, fi)))
            }
            // 暗号化編集
            if(MainActivity.shapeData.lstCryptedColumn.isNotEmpty()) {
                // i follows the order of lstCryptedColumn. Example: columns [2] and row a, b,
                // secret: dT gets a, b, ******, and lstStrCrypted[0] gets secret.
                var i = 0
                for (cryptedCol in MainActivity.shapeData.lstCryptedColumn) {
                    val strTmp = row[cryptedCol]
                    row[cryptedCol] = "******"
                    MainActivity.shapeData.lstStrCrypted[i++].add(strTmp)
                }
                CryptMan.bEncrypting = true
            }
            MainActivity.shapeData.dT.addRow(row)
            // Never null here: the row scan stopped before any row whose column 0 was missing or
            // shorter than 9 characters.
            val cellN0 = lineN.getCell(0)
            // The row comment supplies the fill colour and the preselected flag.
            val spd = cReader.procRowComment(cellN0.cellComment)
            // 色、表示フラグ等の設定を マップオブジェクトを出力する
            xColor = spd.xColor
            // ポリゴンデータを出力する（１列目）
            // データ型によらず文字列として取り出す
            var wktStr = cellN0.toString()
            // Drops the first 9 and the last 2 characters, so POLYGON((139.7 35.6,...,139.7 35.6))
            // leaves the comma-separated list of pairs. Each pair is longitude, then latitude.
            wktStr = wktStr.substring(9, wktStr.length - 2)
            val splitStr = wktStr.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val counts = splitStr.size
            // After the loop, center1 and center0 hold the last vertex, which closes the ring.
            var center1: Double = 0.0   // 最後の点の経度
            val polygonPoints = ArrayList<LatLong>()
            var center0: Double = 0.0   // 最後の点の緯度
            // Centre example: the ring (0,0), (2,0), (2,2), (0,2), (0,0) sums to 4 in each axis.
            // Taking off the closing vertex and dividing by counts-1, which is 4, gives (1,1).
            var sumLat: Double = 0.0
            var sumLng: Double = 0.0
            for (str in splitStr) {
                val latLong = str.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                center1 = latLong[0].toDouble()
                center0 = latLong[1].toDouble()
                sumLat += center0 // yの合計
                sumLng += center1 // xの合計
                if (center1 > maxLng) maxLng = center1
                if (center1 < minLng) minLng = center1
                if (center0 > maxLat) maxLat = center0
                if (center0 < minLat) minLat = center0
                polygonPoints.add(LatLong(center0, center1))
            }
            // 閉じるための最後の点を除いて中心を求める
            val polyCenter = LatLong((sumLat - center0) / (counts - 1), (sumLng - center1) / (counts - 1))
            // ポリゴンオプションを編集する
            var polyOptions = PolygonOptions()
                .addAll3(polygonPoints)
                .fillColor(xColor)
                .strokeColor(Options.xPolyBorderColor)
                .strokeWidth(Options.fPolyBorderWidth)
            // polyObj(index(行目位置:dTと同じ),po(PolygonOptions),mo(MarkerOptions))
            val prmPolygon = PolyParams()
            // The polygon fill comes from the row comment, and the border colour and width come
            // from Options.
            prmPolygon.po = polyOptions
            prmPolygon.pCenter = polyCenter
            prmPolygon.bFiltered = spd.bSelected
            // Writes the shared display flag on every row, so the override wins over the mode set
            // from the sheet comment.
            if (bMarkerOverride) MainActivity.shapeData.bPolygonDispMode = false
            if (MainActivity.shapeData.bPolygonDispMode) {
                // mo is a draggable marker at the centre, drawn in the row colour with a vertical
                // anchor of -0.4. onPostExecute gives it its icon.
                prmPolygon.mo = MarkerOptions()
                    .anchor(0f, -0.4f)
                    .position(polyCenter)
                    .fillColor(xColor)
                    .icon(null)
                    .draggable(true)
                // lo anchors the label at the same centre, with no icon.
                prmPolygon.lo = MarkerOptions()
                    .anchor(0f, 0f)
                    .position(polyCenter)
                    .icon(null)
            } else {
                prmPolygon.mo = MarkerOptions()
                    .anchor(0f, -0.4f)
                    .position(polyCenter)
                    .fillColor(xColor)
                    .icon(null)
                    .draggable(true)
                prmPolygon.lo = MarkerOptions()
                    .anchor(0f, 0f)
                    .position(polyCenter)
                    .icon(null)
            }
            lstPolyParams.add(prmPolygon)
        }
        // center-point を得る
        MainActivity.shapeData.center = LatLong((maxLat + minLat) / 2.0, (maxLng + minLng) / 2.0)
        // shapeData.bound is what onPostExecute uses to fit the zoom.
        MainActivity.shapeData.bound = BoundingBox(minLat, minLng, maxLat, maxLng)
        return true
    }

    /**
     * Reads the first overlay sheet, which uses the same header layout as the GIS sheet. Only rows
     * whose first field starts with # are used. Field 0 is a hex stroke colour, field 1 the width,
     * field 2 the fill and field 3 the label. Column 0 holds a polygon or linestring in WKT. Each
     * accepted row becomes one PolyParams in lstOverlayPolyParams.
     */
    private fun readOverlay() {
        val sheetAt = workbook.getSheetAt(xOverlay)
        val physicalNumberOfRows = sheetAt.physicalNumberOfRows
        val row0 = sheetAt.getRow(0)
        val row1 = sheetAt.getRow(1)
        // lastCellNum is one past the last cell, so the longer header row limits the scan.
        var lastCol = max(
            row0.lastCellNum.toInt(),
            row1.lastCellNum.toInt()
        )
        var fieldCount = 0
        var cellN: Cell?
        for (cil in 1 until lastCol) {
            // Unlike the GIS sheet, the count stops only when both header cells are missing. Empty
            // text still counts.
            val cell0 = row0.getCell(cil)
            val cell1 = row1.getCell(cil)
            if (cell0 == null && cell1 == null) break  // null cell => フィールド数を取得
            fieldCount++
        }
        // Counts the header rows, as in readGISSheet. A missing row throws, and the catch turns
        // that into the end of the data.
        var rowCount0 = 2
        for (ri in 2 until physicalNumberOfRows) {
            var cellC0: Cell?
            cellC0 = try {
                val line0 = sheetAt.getRow(ri)
                line0.getCell(0)
            } catch (e: Exception) {
                break
            }
            if (cellC0 == null) break
            if (cellC0.toString().length < 9) break
            rowCount0++
        }
        var strTmp: String
        var strC0: String
        var latLong: Array<String>
        var xColor: Int // 線の色(RGB)
        var width: Float // 線のポイント
        for (li in 2 until rowCount0) {
            val lineN = sheetAt.getRow(li)
            val row = ArrayList<String>()
            for (fi in 0 until fieldCount) {
                // Missing cells are created so that getCellValue returns an empty string instead
                // of failing on null.
                cellN = lineN.getCell(fi + 1)
                if (cellN == null) {
                    lineN.createCell(fi + 1)
                    cellN = lineN.getCell(fi+1)
                }
                row.add(getCellValue(cellN, fi))
            }
            // Rows whose first field does not start with # are skipped without building anything.
            strC0 = row[0]
            if (!strC0.startsWith("#")) continue
            strTmp = lineN.getCell(0).toString()
            strTmp = strTmp.lowercase(Locale.getDefault())
            // strTmp : polygon((...)) or linestring(...)
            val prmOL: PolyParams = PolyParams()
            // The geometry text is lowercased, so POLYGON and LINESTRING are both matched. Text
            // shorter than 7 characters is skipped.
            if(strTmp.length < 7) continue
            strC0 = strTmp.substring(0, 7)
            if (strC0 == "polygon") {
                // ポリゴン表示
                val wktStr = strTmp.substring(9, strTmp.length - 2)
                // Drops polygon(( and )), then splits the longitude and latitude pairs as in
                // readGISSheet.
                val splitStr = wktStr.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                val counts = splitStr.size
                var sumLng: Double = 0.0
                var sumLat: Double = 0.0
                var lat0 = 0.0
                var lng0 = 0.0
                val polygonPoints = ArrayList<LatLong>()

                for (str in splitStr) {
                    latLong = str.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                    lng0 = latLong[0].toDouble()
                    lat0 = latLong[1].toDouble()
                    sumLat = lat0 + sumLat
                    sumLng = lng0 + sumLng
                    polygonPoints.add(LatLong(lat0, lng0))
                }
                // The # is dropped and the rest is parsed as hex, then cut to an Int. Example:
                // #FF0000 gives 16711680, and #FF0000FF gives -16776961. The polygon fill in field
                // 2 is parsed the same way after its first character.
                xColor = row[0].substring(1).toLong(16).toInt()
                width = row[1].substring(0).toFloat()
                strTmp = row[2].substring(1)
                val fillColor = strTmp.toLong(16).toInt()
                val polyOverlay = PolygonOptions()
                        .addAll3(polygonPoints)
                        .fillColor(fillColor)
                        .strokeColor(xColor)
                        .strokeWidth(width)
                        .visible(true)
                // 閉じるための最後の点を除いて中心を求める
                val polyCenter = LatLong((sumLat - lat0) / (counts - 1), (sumLng - lng0) / (counts - 1))
                // A polygon entry leaves plo as nullOption, which is the case onPostExecute tests
                // first. The centre drops the closing vertex, as in readGISSheet.
                prmOL.po = polyOverlay
                prmOL.plo = PolygonOptions.nullOption
                prmOL.pCenter = polyCenter
                prmOL.bFiltered = false

                // The label starts hidden and carries field 3 as its text.
                prmOL.lo = MarkerOptions()
                    .anchor(0f, 0f)
                    .position(polyCenter)
                    .visible(false)
                    .icon(null)
                    .label(row[3])

                lstOverlayPolyParams!!.add(prmOL)
            } else if (strTmp.substring(0, 10) == "linestring") {
                // ポリライン表示
                val wktStr = strTmp.substring(11, strTmp.length - 1)
                // Drops linestring( and the final ). Example: linestring(139.7 35.6,139.8 35.7)
                // leaves the two pairs.
                val splitStr = wktStr.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                val counts = splitStr.size
                var sumLng = 0.0
                var sumLat = 0.0
                var SouthMost: Double = 360.0
                var NorthMost: Double = -1.0
                var EastMost: Double = -1.0
                var WestMost: Double = 360.0
                val polyLinePoints = ArrayList<LatLong>()
                for (str in splitStr) {
                    latLong = str.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                    val lng0: Double = latLong[0].toDouble()
                    val lat0: Double = latLong[1].toDouble()
                    sumLat += lat0
                    sumLng += lng0
                    if (EastMost < lng0) EastMost = lng0
                    if (WestMost > lng0) WestMost = lng0
                    if (NorthMost < lat0) NorthMost = lat0
                    if (SouthMost > lat0) SouthMost = lat0
                    polyLinePoints.add(LatLong(lat0, lng0))
                }
                strTmp = row[0].substring(1)
                xColor = strTmp.toLong(16).toInt()
                // Unlike the polygon fill, this is parsed as decimal, and an empty field gives 0.
                // onPostExecute tests bits 4 and 8 of this value for a logger marker.
                val xFillColor = if (row[2].length > 0) row[2].toLong().toInt() else 0
                strTmp = row[1].substring(0)
                width = strTmp.toFloat()
                val polyLineOverlay = PolygonOptions()
                        .addAll3(polyLinePoints)
                        .strokeColor(xColor)
                        .fillColor(xFillColor)
                        .strokeWidth(width)
                        .visible(true)
                // A line is not closed, so its centre is the plain mean of all points. Two points
                // give their midpoint.
                val polyLineCenter = LatLong(sumLat / counts, sumLng / counts)
                prmOL.po = PolygonOptions.nullOption
                prmOL.plo = polyLineOverlay
                prmOL.pCenter = polyLineCenter
                prmOL.bFiltered = false
                prmOL.lo = MarkerOptions()
                    .anchor(0f, 0f)
                    .position(polyLineCenter)
                    .visible(false)
                    .icon(null)
                    .label(row[3])
                lstOverlayPolyParams!!.add(prmOL)
            } else continue
        }
    }

    /**
     * Takes every picture on the photo sheet and builds a table from the sheet rows that maps a
     * key to a comment. Each picture is written to a temporary file, its EXIF UserComment is
     * rewritten with the sheet comment, and the result is saved as photo-NN-MM.jpg. PhotoIO's maps
     * and list record each file. Any failure returns false, and readExcelFile then turns photos
     * off.
     */
    private fun readPhotoSheet(): Boolean {
        val photoSheet = workbook.getSheetAt(xPhotoSheet)
        // 写真をファイル出力する
        val lstPhoto0 = ArrayList<XSSFPictureData>()
        try {
            // Picture data is kept in the order of drawing.shapes. That order gives each picture's
            // index in the loops below.
            val drawing = photoSheet.createDrawingPatriarch()
            for (shape: XSSFShape in drawing.shapes) {
                if (shape is Picture) {
                    // shapeを解析してデータ取り出し
                    val pictures = (shape as XSSFPicture).getPictureData()
                    lstPhoto0.add(pictures)
                }
            }
        } catch (e: Exception) {
            return false
        }
        // 写真の撮影時刻(または番号)とシート上のコメントの対応表
        val cache = HashMap<String, String>()
        // Existing .jpg and .jpeg files are removed first. Subdirectories are left alone.
        val cFiles = PhotoIO.pictureDir.listFiles()
        if(cFiles != null && cFiles.size > 0)
            for(cFile in cFiles) {
                if(!cFile.isDirectory) {
                    val fileName = cFile.name
                    if(fileName.contains(".jpg") || fileName.contains(".jpeg")) cFile.delete()	// 既存の画像ファイルを削除しておく
                }
            }
        // Row pn+2 gives picture pn its comment from column A and its key from column B. The first
        // missing row ends the table.
        val picCount0 = lstPhoto0.size
        for(pn in 0 until picCount0) {
            val cellOfCache: Cell?
            var photoKey: String
            var photoComment: String
            try {
                // A missing row ends the table through the NullPointerException. Any other error
                // is rethrown, and readExcelFile then turns photos off.
                cellOfCache = photoSheet.getRow(pn + 2).getCell(0)  // コメント行
            } catch (e: Exception) {
                // 行が無ければ終了
                if (e is NullPointerException) break
                else throw(UnsupportedOperationException("写真関連"))
            }
            // An empty or missing comment is stored as a single space.
            photoComment = cellOfCache?.let {
                val photoCmt = it.toString()
                if (photoCmt.isEmpty()) " " else photoCmt
            } ?: " "  //コメント空白の行では nullはだめ
            photoKey = photoSheet.getRow(pn + 2).getCell(1)?.toString().orEmpty()
            // Without a key, the two-digit picture number is used. Example: picture 3 gives 03.
            if(photoKey.isEmpty()) photoKey = String.format(Locale.JAPAN,"%02d",pn)
            cache[photoKey] = photoComment
        }

        // Each picture is written under a temporary name, then rewritten to its final name.
        var picCount = lstPhoto0.size
        // 一旦ファィルに落とす
        for (index in 0 until picCount) {
            val xlPicture = lstPhoto0[index]
            val phType = xlPicture.suggestFileExtension()
            val photoData = xlPicture.data
            // The write here uses PhotoIO.pictureDir, and the read below uses
            // PhotoIO.PictureDirName with the same strPath. Both must name the same folder.
            val strPath = "/img" + index + "." + phType
            val imgFile = File(PhotoIO.pictureDir, strPath)
            try {
                val fos = FileOutputStream(imgFile)
                fos.write(photoData)
                fos.close()
            } catch (e: Exception) {
                return false
            }
            // シートのタイムスタンプを得てキャッシュに登録する
            try {
                val picFile = File("${PhotoIO.PictureDirName}$strPath")
                val metadata = Sanselan.getMetadata(picFile)
                // A picture that is not a JPEG, or has no EXIF or UserComment, makes the whole
                // photo read fail.
                if (metadata !is JpegImageMetadata) return false
                val exif = metadata.getExif() ?: return false
                // Stays at 0,0 when the picture has no GPS data, and that is the position written
                // back below.
                var latitude = 0.0
                var longitude = 0.0
                val gps = exif.getGPS()
                if (gps != null) {
                    latitude = gps.getLatitudeAsDegreesNorth()
                    longitude = gps.getLongitudeAsDegreesEast()
                }
                // UserComment の形式: index>番号$comment>コメント$撮影時刻>タイムスタンプ
                // 現在の UserCommentを読み込む
                val userComment = exif.findField(ExifTagConstants.EXIF_TAG_USER_COMMENT) ?: return false
                // The UserComment is Base64 text, decoded as UTF-8 and split on $ into key>value
                // parts.
                val base64Comment = userComment.getStringValue()
                val comment0 = Base64.decode(base64Comment,Base64
                    .DEFAULT).toString(charset("UTF-8"))
                val comments = comment0.split("\$")
                if (comments.isEmpty()) return false
                var photoTimeStamp = ""
                var photoComment = ""
                var commentIndex = -1
                // Example: index>3$comment>old gives commentIndex 3 and photoComment old. Keys
                // other than these three are ignored.
                for (comment in comments) {
                    val vstr = comment.split(">").toMutableList()
                    vstr[0] = vstr[0].lowercase(Locale.getDefault())
                    if (vstr[0] == "index") commentIndex = vstr[1].toInt()
                    else if(vstr[0] == "comment") photoComment = vstr[1]
                    else if (vstr[0] == "撮影時刻") photoTimeStamp = vstr[1]
                }
                // Both an index and a non-empty comment must be present. Otherwise the photo read
                // fails.
                if (commentIndex == -1) return false
                if(photoComment == "") return false
                // シート上のコメントに置き換える
                // A sheet that keys the photo by its number has no entry for the time; the number
                // is tried next.
                photoComment = cache[photoTimeStamp].orEmpty()
                // If neither the time key nor the two-digit number is in the table, the !! throws,
                // and the catch returns false.
                if (photoComment.isEmpty()) {
                    val pictureNumber = String.format("%02d",index)
                    photoComment = cache[pictureNumber]!!
                }
                // The sheet comment is recorded under the capture time.
                PhotoIO.dicCommentTimeStamp.put(photoTimeStamp, photoComment)
                // Keeps everything through "$comment>" (9 characters), puts the comment from the
                // sheet, and keeps the parts after the old comment.
                val tail = comment0.indexOf("\$", comment0.indexOf("\$comment>") + 9)
                val modifiedComment =
                    comment0.substring(
                        0,
                        comment0.indexOf("\$comment>") + 9
                    ) + photoComment + (if (tail < 0) "" else comment0.substring(tail))
                var commentBytes: ByteArray = modifiedComment.toByteArray()
                var modifiedB64 = Base64.encode(commentBytes, Base64.DEFAULT)
                // The value stored is the Base64 text as bytes, the same form that is decoded
                // above.
                val newComment = String(modifiedB64).toByteArray()
                // The GPS position is written back together with the new UserComment.
                val outputSet = exif.getOutputSet() ?: return false
                // Note the order: longitude first, then latitude.
                outputSet.setGPSInDegrees(longitude, latitude)     // * 座標情報代入
                val tagUserComment = ExifTagConstants.EXIF_TAG_USER_COMMENT
                val directory = outputSet.getOrCreateExifDirectory()
                // 既存のUserCommentを削除してから付け直す
                directory.removeField(tagUserComment)
                directory.add(
                    TiffOutputField(
                        tagUserComment,
                        tagUserComment.dataTypes[0],
                        newComment.size,
                        newComment
                    )
                )
                // Counts photos per comment index. Example: the second photo with index 3 gets seq
                // 03-01 and the file photo-03-01.jpg.
                val idx =
                    PhotoIO.dicPhotoIndex.getOrPut(commentIndex) { 0 }
                PhotoIO.dicPhotoIndex[commentIndex] = idx + 1
                val seq: String = String.format(Locale.JAPAN, "%02d-%02d", commentIndex, idx)
                val newName = "photo-${seq}"
                val filePath =
                    PhotoIO.PictureDirName + "/" + newName + ".jpg"
                val outputStream: OutputStream = FileOutputStream(File(filePath))
                val bos: OutputStream = BufferedOutputStream(outputStream)

                // Copies the image data unchanged into the new file with the edited EXIF. The
                // temporary file is deleted afterwards.
                ExifRewriter().updateExifMetadataLossless(picFile, bos, outputSet)

                // お片づけ
                bos.close()
                outputStream.close()

                // The maps link the new file name to its capture time, and commentList collects
                // each sequence.
                PhotoIO.dicTimeStampFilename.put(newName, photoTimeStamp)
                PhotoIO.commentList.add(seq)
                picFile.delete()
            } catch (e: Exception) {
                return false
            }
        }
        // The zero padding keeps string order numeric up to 99. For example, 03-00 sorts before
        // 03-01, which sorts before 10-00.
        PhotoIO.commentList.sort()
        return true
    }

    /**
     * Switches between polygon and marker display for the current data. It refuses to switch to
     * markers when dT has more than 300 rows.
     */
    fun switchDisplayMode() {
        // dT.rowCount counts data rows only, unlike rowCount, which adds the two header rows.
        if (MainActivity.shapeData.bPolygonDispMode && MainActivity.shapeData.dT.rowCount > 300) {
            Toast.makeText(
                mainActivity,
                "データ行数が300以下の場合だけ\nマーカー表示への切り替えは可能です", Toast.LENGTH_LONG
            ).show()
            return
        }
        // The new mode is saved through Options before the layers change.
        MainActivity.shapeData.bPolygonDispMode = !MainActivity.shapeData.bPolygonDispMode
        Options.save()
        // ポリゴンを表示する
        if (MainActivity.shapeData.bPolygonDispMode) {
            // Every polygon is made visible. Markers stay in their layer, which is hidden.
            for (polygon3: Layer in mainActivity.polyLayer.layers)
                polygon3.setVisible(true)
            mainActivity.polyLayer.setVisible(true)
            mainActivity.markerLayer.setVisible(false)
        } else {
            // マーカーを表示する
            for(marker3 in mainActivity.markerLayer.layers) {
                // Every marker gets an icon in Options.xPolyFillColor, which replaces the per-row
                // colour used at load. The cast requires markerLayer to hold only Marker3 objects.
                marker3.setVisible(true)
                (marker3 as Marker3).setIcon(XPolygon.createMarkerBMP(Options.xPolyFillColor))
            }
            mainActivity.polyLayer.setVisible(false)
            mainActivity.markerLayer.setVisible(true)
        }
        // Called after the visibility changes so that the map redraws.
        mainActivity.updateLayers()
    }

    /**
     * Shared state that stays after a load. Other classes read the workbook, sheet indexes and
     * parameter lists from here.
     */
    companion object {
        /**
         * Stays open after the load, for isProtectedCell and ExcelDDL. It is closed at the start
         * of the next readExcelFile.
         */
        lateinit var workbook: XSSFWorkbook
        lateinit var lstPolyParams: MutableList<PolyParams>
        lateinit var lstCellFormula: MutableList<String>
        /**
         * The exclusive end row of the GIS data, which is the data rows plus 2.
         */
        private var rowCount = 0
        /**
         * Holds a workbook index when set by the sheet scan, or a position in lstXLSheetNum when
         * set from Options or the dialog.
         */
        @JvmField
        var xGisSheet = 0
        lateinit var lstXLSheetName: MutableList<String>
        lateinit var lstXLSheetNum: MutableList<Int>
        /**
         * Always the workbook index of the GIS sheet in use. getSheetAt and isProtectedCell use
         * it.
         */
        @JvmField
        var xxGisSheet = 0
        /**
         * -1 when the workbook has no overlay sheet.
         */
        @JvmField
        var xOverlay = 0
        private var lstOverlayPolyParams: MutableList<PolyParams>? = null
        @JvmField
        var xPhotoSheet = 0

        /**
         * Copied from FileIO.XLFilename in onPreExecute, and saved to Options only after a
         * successful load.
         */
        private var XLFilename: String = ""
        @JvmField
        var GisSheetName: String = ""
        @JvmField
        var strAutoZoom = ""
        @JvmField
        var strAutoCenter = ""

        /**
         * Turns a cell into the text stored in the data table. A null cell gives an empty string,
         * and any type not handled below gives #N/A.
         */
        private fun getCellValue(cell: Cell?, pos: Int): String {
            if (cell == null) return ""
            when (cell.cellType) {
                Cell.CELL_TYPE_NUMERIC -> {
                    // A date cell is formatted as yyyy/M/d. A time-only value, whose date falls
                    // before 1900, is shown as h:mm instead. Example: 18:00 gives 6:00, because h
                    // is the 12-hour field.
                    return if (DateUtil.isCellDateFormatted(cell)) { // 日付
                        val date = cell.dateCellValue
                        var formatter: SimpleDateFormat = SimpleDateFormat("yyyy/M/d", Locale.JAPAN)
                        val cal = Calendar.getInstance()
                        cal.time = date
                        if (cal[Calendar.YEAR] < 1900) formatter = SimpleDateFormat("h:mm", Locale.JAPAN)
                        formatter.format(date)
                    } else { // それ以外すべてnumericとみなす
                        // Other numbers keep their Excel display format through DataFormatter.
                        val fmt = DataFormatter()
                        var cellValue = fmt.formatCellValue(cell)
                        // A trailing underscore and space is removed. Example: 1,234_ becomes
                        // 1,234.
                        if (cellValue.endsWith("_ ")) cellValue = cellValue.substring(0, cellValue.length - 2)
                        cellValue
                    }
                }

                // Only the plain text of a rich string is kept. Formatting runs are dropped.
                Cell.CELL_TYPE_STRING -> return cell.richStringCellValue.string

                Cell.CELL_TYPE_BOOLEAN -> return cell.booleanCellValue.toString()

                // A formula with empty text falls back to the cached string, then the cached
                // number, then an empty string.
                Cell.CELL_TYPE_FORMULA -> {
                    if (cell.cellFormula == "") {
                        return try {
                            cell.stringCellValue
                        } catch (e: Exception) {
                            try {
                                cell.numericCellValue.toString()
                            } catch (e: Exception) {
                                ""
                            }
                        }
                    } else {
                        // evaluateInCell writes the result into the cell and removes the formula.
                        // That is why readExcelFile records formulas before any sheet is read.
                        var mEvaluator: FormulaEvaluator = cell.sheet.workbook.getCreationHelper()
                            .createFormulaEvaluator()
                        try {
                            // The recursion reads the evaluated cell as its new type.
                            return getCellValue(mEvaluator.evaluateInCell(cell), pos)
                        } catch (e: Exception) {
                            cell.richStringCellValue.string
                        }
                    }
                }

                // Blank cells, including the ones readGISSheet creates, give an empty string.
                Cell.CELL_TYPE_BLANK -> return ""

            }
            // Reached by cell types not listed, and by a formula whose evaluation throws.
            return "#N/A"
        }

        /**
         * Maps table coordinates to the sheet. The row is shifted by 2 for the headers and the
         * column by 1 for the geometry column. Example: row 0, column 0 is cell B3. A cell counts
         * as protected only when the sheet is locked and the cell's style is locked.
         */
        fun isProtectedCell(xRow: Int, xCol: Int): Boolean {
            val xlSheet = workbook.getSheetAt(xxGisSheet)
            if (xlSheet.isSheetLocked) {
                // The row and cell are expected to exist, since readGISSheet creates any missing
                // attribute cell.
                val cellStyle = xlSheet.getRow(xRow + 2)
                    .getCell(xCol + 1).cellStyle
                return cellStyle.locked
            } else return false
        }
    }
}
