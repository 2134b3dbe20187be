/*
 * Appends one blank row to the workbook sheet at ExcelIN.xxGisSheet, giving it one cell per
 * description column plus one, on a single background thread. It writes the whole workbook to
 * FileIO.XLFilename in the download folder and reloads it from that file. The outcome is posted to
 * the main looper: failure shows a toast, drops the file and dismisses progress, while success
 * chains into a local-only ExcelOUT save.
 */
package org.lanrolin.sgisa.asyncTask

import android.os.Handler
import android.os.Looper
import android.widget.Toast

import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.Executors

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.fileIO.FileIO
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class ExcelAppendLine {
    private val mainActivity = MainActivity.mainActivity.get()!!

    fun onPreExecute() {
        // none
    }

    fun execute() {
        onPreExecute()
        Executors.newSingleThreadExecutor().submit(AsyncRunnable())
    }
    private inner class AsyncRunnable : Runnable {
        override fun run() {
            var bResult: Boolean
            val handler = Handler(Looper.getMainLooper())
            val xlStream: BufferedInputStream
            try {
                val strXLFile = FileIO.downloadDir.absolutePath + "/" + FileIO.XLFilename

                val sheet = ExcelIN.workbook.getSheetAt(ExcelIN.xxGisSheet)
                // lastRowNum is zero-based, so a sheet with a header and three data rows gives 3
                // here and the new row gets index 4.
                val ixRow = sheet.lastRowNum + 1
                // With five descriptions, cells 0 through 5 are created; the extra column is the
                // +1.
                val nHeaderCol = MainActivity.shapeData.lstDesc.size + 1

                val line = sheet.createRow(ixRow)
                for ( i in 0 until nHeaderCol ) {
                    line.createCell(i)
                }
                // save change
                val out = FileOutputStream(strXLFile)
                ExcelIN.workbook.write(out)
                out.flush()
                out.close()
                // reload the saved xls
                xlStream = BufferedInputStream(
                    FileInputStream(
                        strXLFile
                    )
                )
                // Replaces the in-memory workbook with the freshly written file, so later steps
                // work on what is on disk.
                ExcelIN.workbook = XSSFWorkbook(xlStream)
                xlStream.close()

                bResult = true
            } catch (e: Exception) {
                bResult = false
            }
            // Toasts and progress dialogs must run on the main thread, hence the post.
            handler.post {
                onPostExecute(bResult)
            }
        }
    }

    fun onPostExecute( bResult: Boolean? ) {
        // run always passes a non-null value, so the !! cannot throw here.
        if ( ! bResult!! ) {
            Toast.makeText(mainActivity, R.string.faileddAppendLine, Toast.LENGTH_LONG)
                .show()
            FileIO.XLFilename = "" // reject the file
            ExcelIN.xGisSheet = -1
            mainActivity.utils.dismissProgress()
        } else {
            ExcelOUT().verbose(false).execute("localOnly")
        }
    }
}
