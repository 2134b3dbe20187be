package org.lanrolin.sgisa

import android.view.View
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lanrolin.sgisa.asyncTask.ExcelIN
import org.lanrolin.sgisa.asyncTask.ExcelOUT
import org.lanrolin.sgisa.asyncTask.LocationSetter
import org.lanrolin.sgisa.fileIO.FileIO
import org.mapsforge.core.model.LatLong
import org.robolectric.RobolectricTestRunner

/** The field tools of the menu: a point with its address, delete or clear, navigation, the track logger, decryption. */
@RunWith(RobolectricTestRunner::class)
class FieldToolsTest {

    /** Three squares near Tokyo station, with a name and an address column. */
    private fun field(file: File) = Workbooks.book(file, listOf("c", "c"), listOf("名称", "住所"), listOf(
        Workbooks.appSquare(139.7671, 35.6812) to listOf("東京駅", "丸の内"),
        Workbooks.appSquare(139.7700, 35.6840) to listOf("大手町", "大手町"),
        Workbooks.appSquare(139.7640, 35.6790) to listOf("有楽町", "有楽町")))

    /** Loads [book] as the app does after FtpActivity returns OK. */
    private fun load(book: (File) -> File = ::field) {
        val file = book(File(FileIO.downloadDir, "field.xlsx"))
        FileIO.XLFilename = file.name
        Options.optXLFilename = ""
        ExcelIN().execute()
        assertTrue(AndroidHost.idleUntil { Options.optXLFilename == file.name })
    }

    /** Runs the app until the cells of [sheet] in the saved file [name] meet [done], and returns them. */
    private fun saved(name: String, sheet: String, done: (List<List<String>>) -> Boolean): List<List<String>> {
        var rows: List<List<String>> = listOf()
        assertTrue(AndroidHost.idleUntil {
            try {
                !ExcelOUT.bBusy && !LocationSetter.isBusy && done(FileInputStream(File(FileIO.downloadDir, name))
                    .use { XSSFWorkbook(it) }.getSheet(sheet).map { row -> row.map { it.toString() } }.also { rows = it })
            } catch (e: Exception) { false }
        })
        return rows
    }

    /** What the geocoding stand-in answers for [at], as the app stores it with its time. */
    private fun address(at: LatLong) = String.format(Locale.ROOT, "北緯%.5f度 東経%.5f度付近@", at.latitude, at.longitude)

    private fun tap(main: MainActivity, id: Int) = main.findViewById<View>(id).performClick()

    @Test
    fun setMarkWithoutDataMakesNewWorkbookWithAddress() {
        val main = AndroidHost.start()
        tap(main, R.id.btnSetMark)
        val rows = saved("新規作成.xlsx", "sheet1") { it.size > 2 && it[2][2].isNotEmpty() }
        assertEquals(listOf(".", "属性", "住所（推定）"), rows[1])
        assertTrue(rows[2][2], rows[2][2].startsWith(address(MainActivity.shapeData.lstXPoly.single().centerGP)))
    }

    @Test
    fun setMarkWithDataAppendsRowWithAddress() {
        val main = AndroidHost.start()
        load()
        tap(main, R.id.btnSetMark)
        val rows = saved("field.xlsx", "data") { it.size > 5 }
        assertEquals("有楽町", rows[4][2])
        assertTrue(rows[5][2], rows[5][2].startsWith(address(MainActivity.shapeData.lstXPoly[3].centerGP)))
    }
}
