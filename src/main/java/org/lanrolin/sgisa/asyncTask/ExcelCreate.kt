/*
 * Creates a new Excel workbook under the name passed to execute. On a background thread, it copies
 * the raw resource new_xl into the download folder and opens the copy as ExcelIN.workbook. It
 * records the index of "sheet1" as the data sheet, adds a "@PhotoImages" sheet with a "marker"
 * header cell, marks there as being no overlay sheet, and empties the cell-formula list. The
 * result is posted to the main thread. Success flags the file as updated and chains a local-only
 * ExcelOUT save; failure resets the filename and flags and dismisses progress.
 */
package org.lanrolin.sgisa.asyncTask

import android.os.Handler
import android.os.Looper
import android.widget.Toast

import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executors

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.fileIO.FileIO
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class ExcelCreate {
    private val mainActivity: MainActivity
    private var param: String = ""

    init {
        mainActivity = MainActivity.mainActivity.get()!!
    }

    fun onPreExecute() {
        // none
    }

    fun execute(_param: String) {
        param = _param
        onPreExecute()
        val executor = Executors.newSingleThreadExecutor()
        // Calling shutdown right after submit still lets the queued task run.
        executor.submit(AsyncRunnable())
        // The worker thread ends once the task has run.
        executor.shutdown()
    }
    private inner class AsyncRunnable : Runnable {
        private var bResult: Boolean = false
        var handler = Handler(Looper.getMainLooper())

        override fun run() {
            var inStream: InputStream? = null
            var xlStream: BufferedInputStream? = null
            // An empty name skips all work, so bResult stays false and the failure path runs.
            if (param.isNotEmpty()) {

                // The filename is set before copying so that the failure path can clear it again.
                FileIO.XLFilename = param
                val strXLFile = FileIO.downloadDir.absolutePath + "/" + FileIO.XLFilename
                val buff = ByteArray(10240)
                var len: Int

                var outStream: FileOutputStream? = null
                try {
                    // copy new_xl from raw resources
                    inStream = MainActivity.resourceMain.openRawResource(R.raw.new_xl)
                    outStream = FileOutputStream(strXLFile)
                    // Copies in 10 KB chunks; read returns -1 at end of stream, which ends the
                    // loop.
                    do {
                        len = inStream.read(buff)
                        if ( len == -1 ) break
                        outStream.write(buff, 0, len)
                    } while (true)
                    outStream.close()
                    inStream.close()

                    // invoke it as a workbook
                    xlStream = BufferedInputStream( FileInputStream( strXLFile ) )
                    ExcelIN.workbook = XSSFWorkbook(xlStream)
                    // start work on sheet1
                    val sheet = ExcelIN.workbook.getSheet("sheet1")
                    // The index of sheet1 becomes the data sheet that other tasks, such as the
                    // line appender, write rows into.
                    ExcelIN.xxGisSheet = ExcelIN.workbook.getSheetIndex(sheet)
                    // create @PhotoImages
                    val sheet2 = ExcelIN.workbook.createSheet("@PhotoImages")
                    // Later photo code looks up this sheet through ExcelIN.xPhotoSheet.
                    ExcelIN.xPhotoSheet = ExcelIN.workbook.getSheetIndex(sheet2)
                    // no @Overlay
                    ExcelIN.xOverlay = -1
                    // clear CellFormula
                    ExcelIN.lstCellFormula = ArrayList()

                    // create Header
                    val row2 = sheet2.createRow(0)
                    row2.createCell(0).setCellValue("marker")

                    xlStream.close()

                    bResult = true // success
                } catch (e: Exception) {
                    // Closes whichever streams were opened before the failure; errors while
                    // closing are ignored so that bResult is still set.
                    try {
                        inStream?.close()
                        outStream?.close()
                        xlStream?.close()
                    } catch (e2: IOException) {
                    }
                    bResult = false
                }
            }
            handler.post {
                onPostExecute(bResult)
            }
        }
    }

    fun onPostExecute( bResult: Boolean ) {
        if ( ! bResult ) {
            Toast.makeText(mainActivity, R.string.failedMakeNewExcel, Toast.LENGTH_LONG)
                .show()
            FileIO.XLFilename = "" // reject the file
            ExcelIN.xGisSheet = -1
            Options.bInternalUpdated = false
            Options.bFileUpdated = false
            mainActivity.utils.dismissProgress()
        } else {
            Options.bFileUpdated = true
            ExcelOUT().verbose(false).execute("localOnly")
        }
    }
}
