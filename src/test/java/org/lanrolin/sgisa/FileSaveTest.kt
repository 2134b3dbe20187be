/*
 * Robolectric tests of saving an edited workbook. edit() changes the first row's name and marks
 * the file updated. save() taps btnFileSave and waits for ExcelOUT. The saved file is then read
 * back with POI from the file server's directory, the FTP home or downloadDir. The tests cover
 * where the upload goes under each sign-in, lock and read-only state, the toast shown in each
 * case, and a round trip through ExcelOUT("localOnly") and ExcelIN that checks formats, formulas,
 * comments, the cover sheet, photos and the logger track. State sits in static fields of Options,
 * FtpActivity, ExcelIN, ExcelOUT and LoggerDialog, so tests that change a flag put it back in
 * finally.
 */
package org.lanrolin.sgisa

import android.app.AlertDialog
import android.view.View
import java.io.File
import java.util.Calendar
import java.util.Date
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.xssf.usermodel.XSSFPicture
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lanrolin.sgisa.Remote.dav
import org.lanrolin.sgisa.Remote.load
import org.lanrolin.sgisa.Remote.loaded
import org.lanrolin.sgisa.Remote.tapFile
import org.lanrolin.sgisa.asyncTask.ExcelIN
import org.lanrolin.sgisa.asyncTask.ExcelOUT
import org.lanrolin.sgisa.dataStructure.MarkerOptions
import org.lanrolin.sgisa.dataStructure.PolygonOptions
import org.lanrolin.sgisa.dialogs.LoggerDialog
import org.lanrolin.sgisa.dialogs.XOwnerDialog
import org.lanrolin.sgisa.fileIO.FileIO
import org.lanrolin.sgisa.fileIO.PhotoIO
import org.lanrolin.sgisa.mapsforge.Label3
import org.lanrolin.sgisa.mapsforge.Polyline3
import org.lanrolin.sgisa.utils.ProgressDialog2
import org.mapsforge.core.model.LatLong
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Saving an edited workbook: ExcelOUT, then the upload to the file server or the FTP server. */
@RunWith(RobolectricTestRunner::class)
class FileSaveTest {

    private fun edit() {
        // rowData[0] is the 名称 column. On the sheet it is column 1 of row 2, which is where
        // firstName reads it: two header rows come first and column 0 holds the WKT.
        MainActivity.shapeData.dT.rows[0].rowData[0] = "東京駅北"
        // The save paths read this flag, and the first test checks that a save clears it.
        Options.bFileUpdated = true
        Options.save()
    }

    /** Taps btnFileSave; the button is off while the save runs and on again after it. */
    private fun save(main: MainActivity) {
        val button = main.findViewById<View>(R.id.btnFileSave)
        button.performClick()
        // Checked straight after the click, before any idling, so the button must already be
        // disabled by the time performClick returns.
        assertFalse(button.isEnabled)
        assertTrue(AndroidHost.idleUntil { button.isEnabled && !ExcelOUT.bBusy })
        // Runs after ExcelOUT has finished, so that the upload and lock calls complete before the
        // server files are checked.
        Remote.settle()
    }

    /**
     * `use` closes the workbook after reading, so the file is not left open for later steps.
     */
    private fun firstName(f: File) = XSSFWorkbook(f).use { it.getSheet("data").getRow(2).getCell(1).stringCellValue }

    @Test
    fun signedInSaveUploadsToFileServerAndSetsLockAgain() {
        Remote.fresh("save/plan.xlsx")
        val main = AndroidHost.start()
        Remote.deviceName(main, "Tab A")
        load(main) { ftp -> tapFile(ftp, "save"); tapFile(ftp, "plan.xlsx") }
        assertTrue(loaded(3))
        edit()
        save(main)
        assertEquals("保存しました", ShadowToast.getTextOfLatestToast())
        assertEquals("東京駅北", firstName(File(dav, "save/plan.xlsx")))
        // The save sets the lock again for this device and keeps the execute bit on the server
        // copy.
        assertEquals("TabA", Remote.owner("save/plan.xlsx"))
        assertTrue(File(dav, "save/plan.xlsx").canExecute())
        assertFalse(Options.bFileUpdated)
        // The upload has closed the local file.
        val local = File(FileIO.downloadDir, "plan.xlsx").canonicalPath
        // Searches /proc/self/fd for any descriptor pointing at the local copy. This only works on
        // Linux, where each open file of the process appears there.
        assertFalse(File("/proc/self/fd").listFiles()!!.any { runCatching { it.canonicalPath }.getOrNull() == local })
    }

    @Test
    fun readOnlySaveUploadsUnderDeviceNameAndTakesThatFile() {
        Remote.fresh("ro/held.xlsx")
        // Any copy with the device name left from an earlier run is deleted, so the checks below
        // only see what this save writes.
        File(dav, "ro/held-TabA.xlsx").delete()
        val main = AndroidHost.start()
        Remote.deviceName(main, "Tab A")
        Remote.lock("ro/held.xlsx", "Other")
        load(main) { ftp -> tapFile(ftp, "ro"); tapFile(ftp, "held.xlsx") }
        val dlg = main.supportFragmentManager.fragments.filterIsInstance<XOwnerDialog>().single()
        AndroidHost.idle()
        (dlg.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(loaded(3))
        edit()
        save(main)
        // In read-only mode the save goes to a new name with the device name added, and the toast
        // says so.
        assertEquals("端末名を付加して\n保存しました", ShadowToast.getTextOfLatestToast())
        assertEquals("東京駅北", firstName(File(dav, "ro/held-TabA.xlsx")))
        // The original file and the other device's lock on it are not changed.
        assertEquals("東京駅", firstName(File(dav, "ro/held.xlsx")))
        assertEquals("TabA", Remote.owner("ro/held-TabA.xlsx"))
        assertEquals("Other", Remote.owner("ro/held.xlsx"))
        // After the save this device holds the new file, so it leaves read-only mode and starts
        // locking.
        assertTrue(Options.bXOwnering && !Options.bReadOnly)
        assertEquals("common/ro/held-TabA.xlsx", Options.OwnedPath)
    }

    @Test
    fun unsignedSaveAfterFtpVisitStoresOnFtpServer() {
        // The file is written under ftpHome so that firstName can read what the FTP upload
        // replaced.
        val remote = FileBooks.write(File(Remote.ftpHome, "back/ftp-save.xlsx"))
        val main = AndroidHost.start()
        Options.bLoggedIn = false
        Options.save()
        load(main) { ftp ->
            Remote.type(ftp, R.id.ftp_etx_url, "ftp://127.0.0.1")
            Remote.type(ftp, R.id.ftp_etx_id, "sgis")
            Remote.type(ftp, R.id.ftp_etx_password, "sgis-pass")
            Remote.tap(ftp, R.id.btn_ftp_accept)
            tapFile(ftp, "back")
            tapFile(ftp, "ftp-save.xlsx")
        }
        assertTrue(loaded(3))
        edit()
        save(main)
        assertEquals("保存しました", ShadowToast.getTextOfLatestToast())
        assertEquals("東京駅北", firstName(remote))
    }

    @Test
    fun unsignedSaveWithoutUtf8GoesOverHttp() {
        Remote.fresh("typed/http-save.xlsx")
        val main = AndroidHost.start()
        Options.bLoggedIn = false
        Options.save()
        load(main) { ftp ->
            Remote.type(ftp, R.id.ftp_etx_url, "https://zgis.example/common")
            Remote.type(ftp, R.id.ftp_etx_id, "common")
            Remote.type(ftp, R.id.ftp_etx_password, "x")
            Remote.tap(ftp, R.id.btn_ftp_accept)
            // Turning UTF-8 off on this typed HTTPS address is the state the test name refers to,
            // where the save goes over HTTP to the dav directory.
            ftp.findViewById<android.widget.ToggleButton>(R.id.tgb_ftp_encode).performClick()
            Options.bUseXOwner = false
            tapFile(ftp, "typed")
            tapFile(ftp, "http-save.xlsx")
        }
        try {
            assertTrue(loaded(3))
            edit()
            save(main)
            assertEquals("東京駅北", firstName(File(dav, "typed/http-save.xlsx")))
        } finally {
            // bUseUTF8 is static, so it is put back even if the test fails, keeping later tests on
            // the default.
            FtpActivity.bUseUTF8 = true
        }
    }

    @Test
    fun unsignedSaveWithoutLoadPageAsksToOpenIt() {
        val main = AndroidHost.start()
        Options.bLoggedIn = false
        Options.save()
        Remote.loadLocal("local.xlsx")
        // With bOnceOpened false the save stops with a toast, uploads nothing and leaves the
        // button enabled.
        FtpActivity.bOnceOpened = false
        try {
            main.findViewById<View>(R.id.btnFileSave).performClick()
            assertEquals("「読みこみ」ページを開いて対象URLを確認した後、再度保存してください", ShadowToast.getTextOfLatestToast())
            assertTrue(main.findViewById<View>(R.id.btnFileSave).isEnabled)
        } finally {
            // Restored because FtpActivity.bOnceOpened is static and other tests rely on it being
            // true.
            FtpActivity.bOnceOpened = true
        }
    }

    @Test
    fun progressDialogsGoAfterARepeatAndATurn() {
        val main = AndroidHost.start()
        main.utils.showProgress2("HTTP処理中...", "お待ちください")
        // A second request arrives before the first dialog shows, and one dismiss must still leave
        // no ProgressDialog2 once a second has passed.
        main.utils.showProgress2("HTTP処理中...", "お待ちください")          // again before the first shows
        main.utils.dismissProgress2()
        MapScreen.later(1000)
        assertTrue(main.supportFragmentManager.fragments.none { it is ProgressDialog2 })
        main.utils.showProgress("処理中...", "Excelファイル保存")
        MapScreen.later(100)
        assertTrue(main.supportFragmentManager.fragments.any { it is ProgressDialog2 })
        // After recreate, the check looks at the new activity through MainActivity.mainActivity.
        // The dialog shown before the turn must not come back there.
        main.recreate()                                                    // the screen turns while it shows
        MapScreen.later(1000)
        assertTrue(MainActivity.mainActivity.get()!!.supportFragmentManager.fragments.none { it is ProgressDialog2 })
    }

    @Test
    fun excelOutWritesWhatExcelInReadsBack() {
        val main = AndroidHost.start()
        // clear() resets every field before set(), so the date has no time part and can be
        // compared exactly with the saved cell.
        val day = Calendar.getInstance().apply { clear(); set(2024, 4, 1) }.time
        Remote.loadLocal("round.xlsx") { book, sheet ->
            val types = sheet.getRow(0)
            types.createCell(4).setCellValue("d"); sheet.getRow(1).createCell(4).setCellValue("日付")
            types.createCell(5).setCellValue("n"); sheet.getRow(1).createCell(5).setCellValue("倍")
            val dateStyle = book.createCellStyle().apply { dataFormat = book.creationHelper.createDataFormat().getFormat("yyyy/m/d") }
            for (r in 2..4) {
                sheet.getRow(r).createCell(4).apply { setCellValue(day); cellStyle = dateStyle }
                // r is zero-based, so row index 2 gets the formula "C3*2". The 120 checked later
                // in column C gives the 240 that is read back after the reload.
                sheet.getRow(r).createCell(5).cellFormula = "C${r + 1}*2"
            }
            // The calc chain that Excel keeps, from which the app takes the formulas to restore.
            val chain = book.createRelationship(org.apache.poi.xssf.usermodel.XSSFRelation.CALC_CHAIN,
                org.apache.poi.xssf.usermodel.XSSFFactory.getInstance()) as org.apache.poi.xssf.model.CalculationChain
            // Calc chain entries for F3 to F5, sheet id 1, matching the formula cells written
            // above.
            for (r in 3..5) chain.ctCalcChain.addNewC().apply { this.r = "F$r"; i = 1 }
            // One legend entry plus settings that select polygon display. After the save the first
            // line must still hold the entry and the second line must come back unchanged.
            FileBooks.comment(sheet, 1, 0, "[{\"Color\":{\"value\":4294901760},\"Description\":\"未完了\",\"HatchStyle\":-1}]\n" +
                "[{\"Key\":\"PolygonDisplayMode\",\"Value\":\"True\"}]")
            // The middle data row's "-" colour comment. The other two rows get "+" comments when
            // the file is saved.
            FileBooks.comment(sheet, 3, 0, "-#ff00ff00")
            FileBooks.overlay(book, listOf(listOf(Workbooks.square(139.768, 35.682), "#ff0000ff", "2", "#400000ff", "区域")))
            // The photo's EXIF index is 1 and its comment text is "...". After the save its row
            // carries the sheet comment instead of that text.
            FileBooks.photoSheet(book, "polygon", listOf(Triple(FileBooks.photo(1, "...", "20240501100000"), "入口", "20240501100000")))
            // A cover sheet, copied as the photos are saved: a bold title, a formula on the data, gaps.
            val cover = book.createSheet("表紙")
            cover.createRow(0).createCell(0).apply { setCellValue("題"); cellStyle = book.createCellStyle().apply { setFont(book.createFont().apply { bold = true }) } }
            cover.getRow(0).createCell(2).cellFormula = "SUM(data!C3:C5)"
            cover.createRow(2).createCell(1).setCellValue("後")
            book.setSheetOrder("表紙", 0)
        }
        // A logger track of one segment, recorded as LoggerDialog records it.
        val track = PolygonOptions().addAll3(listOf(LatLong(35.680, 139.766), LatLong(35.681, 139.767))).strokeColor(0x80ff0000.toInt())
        // The polyline, its stroke colour and its label go into three parallel lists at the same
        // index, which is how the save pairs them into one overlay row.
        LoggerDialog.recPolyLine.add(Polyline3(track))
        LoggerDialog.recColorPL.add(track.strokeColor)
        LoggerDialog.recLogLabel.add(Label3.createLabel(MarkerOptions().position(LatLong(35.681, 139.767)).label("!141m10:00:00")))
        edit()
        // "localOnly" writes the workbook into downloadDir, where it is opened next, and uploads
        // nothing.
        ExcelOUT().execute("localOnly")
        assertTrue(AndroidHost.idleUntil { !ExcelOUT.bBusy })

        val file = File(FileIO.downloadDir, "round.xlsx")
        XSSFWorkbook(file).use { book ->
            val sheet = book.getSheet("data")
            assertTrue(sheet.isColumnHidden(0))
            assertTrue(sheet.getRow(2).getCell(0).stringCellValue.startsWith("Polygon((139.7666"))
            // Only the sign is compared for rows 2 to 4. Row 3's full colour string is checked on
            // its own on the next line.
            assertEquals(listOf("+#ff191970", "-#ff00ff00", "+#ff191970").map { it.take(1) },
                (2..4).map { sheet.getRow(it).getCell(0).cellComment.string.string.take(1) })
            assertEquals("-#ff00ff00", sheet.getRow(3).getCell(0).cellComment.string.string)
            val a2 = sheet.getRow(1).getCell(0).cellComment.string.string.split("\n")
            assertTrue(a2[0].contains("\"value\":4294901760") && a2[0].contains("未完了"))
            assertEquals("[{\"Key\":\"PolygonDisplayMode\",\"Value\":\"True\"}]", a2[1])
            val row = sheet.getRow(2)
            assertEquals("東京駅北", row.getCell(1).stringCellValue)
            assertEquals(120.0, row.getCell(2).numericCellValue, 0.0)
            assertTrue(DateUtil.isCellDateFormatted(row.getCell(4)))
            assertEquals(day, row.getCell(4).dateCellValue)
            // The formula restored in the first data row is the one the test wrote there.
            assertEquals("C3*2", row.getCell(5).cellFormula)
            val cover = book.getSheet("表紙")
            assertTrue(book.getFontAt(cover.getRow(0).getCell(0).cellStyle.fontIndex).bold)
            // A cell on the cover sheet with no style written must not pick up the bold title
            // font.
            assertFalse(book.getFontAt(cover.getRow(2).getCell(1).cellStyle.fontIndex).bold)
            assertEquals("SUM(data!C3:C5)", cover.getRow(0).getCell(2).cellFormula)
            assertEquals("後", cover.getRow(2).getCell(1).stringCellValue)
            val photos = book.getSheet("@PhotoImages")
            // On a sheet that already has a drawing, createDrawingPatriarch returns it, so the
            // count is of the pictures the save wrote.
            assertEquals(1, photos.createDrawingPatriarch().shapes.filterIsInstance<XSSFPicture>().size)
            assertEquals("入口", photos.getRow(2).getCell(0).stringCellValue)
            assertEquals("20240501100000", photos.getRow(2).getCell(1).stringCellValue)
            // Column 2 holds the photo's UserComment text, with the sheet comment in place of the
            // "..." written into the EXIF.
            assertTrue(photos.getRow(2).getCell(2).stringCellValue.startsWith("index>1\$comment>入口"))
            val track = book.getSheet("overlay").getRow(3)
            // The track is overlay row 3, after the two header rows and the 区域 row. Its colour is
            // written in upper case and its numbers as doubles.
            assertEquals(listOf("LineString(139.766 35.68,139.767 35.681)", "#80FF0000", "5.0", "8.0", "!141m10:00:00"),
                (0..4).map { track.getCell(it).toString() })
        }
        // Saving empties the logger's recording lists, so the track comes back only through the
        // overlay sheet.
        assertTrue(LoggerDialog.recPolyLine.isEmpty())

        // Loaded again: the same rows, colours, photo and overlay, with the track as a logger line.
        ExcelIN().execute()
        // The overlay now has two shapes: the 区域 square and the saved track.
        assertTrue(AndroidHost.idleUntil { MainActivity.shapeData.lstOverlayXPoly.size == 2 })
        assertTrue(loaded(3))
        assertEquals("東京駅北", MainActivity.shapeData.dT.rows[0].rowData[0])
        // The date cell comes back formatted with the cell's year/month/day format, and the
        // formula column comes back as its computed value.
        assertEquals("2024/5/1", MainActivity.shapeData.dT.rows[0].rowData[3])
        assertEquals("240", MainActivity.shapeData.dT.rows[0].rowData[4])
        // The second polygon keeps the "-" colour from its row comment.
        assertEquals(0xff00ff00.toInt(), MainActivity.shapeData.lstXPoly[1].polygon.fillColor)
        assertEquals(2, MainActivity.shapeData.dTSelected.rowCount)
        assertEquals(listOf("未完了"), MainActivity.lstLegendItem.map { it.LegendLabel })
        assertEquals(listOf("入口"), PhotoIO.listPhotoComment())
        assertEquals(1, main.overlayMarkerLayer.layers.size)
    }

    @Test
    fun saveWithPhotosKeepsAValueTypedIntoAnEmptyCellAndTellsOfABadPhoto() {
        AndroidHost.start()
        Remote.loadLocal("bad-photo.xlsx") { book, sheet ->
            FileBooks.photoSheet(book, "polygon", listOf(Triple(FileBooks.photo(0, "...", "20240501100000"), "入口", "20240501100000")))
            // Removes the 状況 cell of the third data row, so the value set below is typed into a
            // cell that did not exist.
            sheet.getRow(4).removeCell(sheet.getRow(4).getCell(3))
        }
        // A file named like a photo in pictureDir that is not a JPEG. It makes the save show the
        // "could not be saved" toast.
        File(PhotoIO.pictureDir, "photo-09-00.jpg").writeText("not a picture")
        edit()
        // rowData[2] is sheet column 3, because rowData has no WKT column.
        MainActivity.shapeData.dT.rows[2].rowData[2] = "作業完了"
        ExcelOUT().execute("localOnly")
        assertTrue(AndroidHost.idleUntil { !ExcelOUT.bBusy })
        assertEquals("写真または塗り色は保存できませんでした", ShadowToast.getTextOfLatestToast())
        val file = File(FileIO.downloadDir, "bad-photo.xlsx")
        assertEquals("東京駅北", firstName(file))
        // The value typed into the missing cell is written even though the photo could not be
        // saved.
        assertEquals("作業完了", XSSFWorkbook(file).use { it.getSheet("data").getRow(4).getCell(3).stringCellValue })
    }

    @Test
    fun sheetSettingsKeepTheirPlacesThroughASave() {
        AndroidHost.start()
        Remote.loadLocal("settings.xlsx") { _, sheet ->
            FileBooks.comment(sheet, 1, 0, "[{\"Key\":\"PolygonDisplayMode\",\"Value\":\"True\"},{\"Key\":\"Zoom\",\"Value\":\"\"}," +
                "{\"Key\":\"Center\",\"Value\":\"c\"},{\"Key\":\"Label\",\"Value\":\"0,2,true\"}]")
        }
        ExcelOUT().execute("localOnly")
        assertTrue(AndroidHost.idleUntil { !ExcelOUT.bBusy })
        ExcelIN().execute()
        assertTrue(loaded(3))
        assertEquals("c", ExcelIN.strAutoCenter)
        assertEquals("0,2,true", org.lanrolin.sgisa.dialogs.LabelDialog.strAutoDisplay)
        // The next workbook, whose settings hold no centre, does not take this one's.
        Remote.loadLocal("plain.xlsx") { _, sheet -> FileBooks.comment(sheet, 1, 0, "[{\"Key\":\"PolygonDisplayMode\",\"Value\":\"True\"}]") }
        assertEquals("", ExcelIN.strAutoCenter)
    }

    @Test
    fun procDevNameRenamesForReadOnlyForeignOrStaleLocksAndDeviceNames() {
        Remote.fresh("dev/p.xlsx")
        val main = AndroidHost.start()
        Remote.deviceName(main, "Tab A")
        // Writes a local workbook under the given name, sets the name and OwnedPath, applies the
        // test's setup, runs procDevName and returns the resulting name. It also checks that a
        // local file with that name exists.
        val rename = { name: String, set: () -> Unit ->
            FileBooks.write(File(FileIO.downloadDir, name))
            FileIO.XLFilename = name
            Options.OwnedPath = "common/dev/$name"
            set()
            main.fileIO.procDevName()
            assertTrue(File(FileIO.downloadDir, FileIO.XLFilename).exists())
            FileIO.XLFilename
        }
        Options.bUseXOwner = true
        // In read-only mode the device name is added both to the file name and to OwnedPath.
        assertEquals("p-TabA.xlsx", rename("p.xlsx") { Options.bReadOnly = true })
        assertEquals("common/dev/p-TabA.xlsx", Options.OwnedPath)
        assertTrue(FileIO.bDeviceNameAdded)
        Options.bReadOnly = false
        Options.bXOwnering = true
        Remote.lock("dev/p.xlsx", "TabA")
        // A fresh lock held by this device leaves the name unchanged.
        assertEquals("p.xlsx", rename("p.xlsx") { Options.dateXOwned = Date() })
        // A lock taken a day ago (86400000 ms) gets the device name added, and this device's lock
        // on the original file is removed.
        assertEquals("p-TabA.xlsx", rename("p.xlsx") { Options.dateXOwned = Date(System.currentTimeMillis() - 86400000L) })
        assertEquals("", Remote.owner("dev/p.xlsx"))
        Remote.lock("dev/p.xlsx", "Other")
        // A lock held by another device also gets the device name added.
        assertEquals("p-TabA.xlsx", rename("p.xlsx") { Options.dateXOwned = Date() })
        // Without the local file only the name changes, when taken over and in read-only mode.
        for (readOnly in listOf(false, true)) {
            // The local file is deleted first, so only the name has to change, in both modes.
            File(FileIO.downloadDir, "p.xlsx").delete()
            FileIO.XLFilename = "p.xlsx"
            Options.OwnedPath = "common/dev/p.xlsx"
            Options.bReadOnly = readOnly
            main.fileIO.procDevName()
            assertEquals("p-TabA.xlsx", FileIO.XLFilename)
        }
        Options.bReadOnly = false
        Options.bUseXOwner = false
        // With bUseXOwner off, bUseDevName alone decides: on adds the device name, off takes an
        // added one away again.
        assertEquals("q-TabA.xlsx", rename("q.xlsx") { Options.bUseDevName = true })
        assertEquals("q.xlsx", rename("q-TabA.xlsx") { Options.bUseDevName = false })
    }
}
