package org.lanrolin.sgisa

import android.app.AlertDialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.SeekBar
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.time.Duration
import java.util.Base64
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lanrolin.sgisa.asyncTask.ExcelIN
import org.lanrolin.sgisa.asyncTask.ExcelOUT
import org.lanrolin.sgisa.asyncTask.LocationSetter
import org.lanrolin.sgisa.dataStructure.ShapeData
import org.lanrolin.sgisa.dataStructure.XPolygon
import org.lanrolin.sgisa.dialogs.LoggerDialog
import org.lanrolin.sgisa.fileIO.FileIO
import org.lanrolin.sgisa.fileIO.PhotoIO
import org.lanrolin.sgisa.mapsforge.Label3
import org.lanrolin.sgisa.utils.CryptMan
import org.lanrolin.sgisa.webAPI.FileAPI
import org.lanrolin.sgisa.webAPI.FileAPISync
import org.mapsforge.core.model.LatLong
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standins.StandIns

/** The field tools of the menu: a point with its address, delete or clear, navigation, the track logger, decryption. */
@RunWith(RobolectricTestRunner::class)
class FieldToolsTest {

    /** Writes a workbook with one GIS sheet "data" of these field types, names and rows (WKT first). */
    private fun book(file: File, types: List<String>, names: List<String>, rows: List<Pair<String, List<Any>>>,
                     more: (XSSFWorkbook) -> Unit = {}) = file.also {
        val book = XSSFWorkbook()
        Workbooks.gisSheet(book, "data", types, names, rows)
        more(book)
        it.outputStream().use { out -> book.write(out) }
    }

    /** Three squares near Tokyo station, with a name and an address column. */
    private fun field(file: File, more: (XSSFWorkbook) -> Unit = {}) = book(file, listOf("c", "c"), listOf("名称", "住所"), listOf(
        Workbooks.square(139.7671, 35.6812) to listOf("東京駅", "丸の内"),
        Workbooks.square(139.7700, 35.6840) to listOf("大手町", "大手町"),
        Workbooks.square(139.7640, 35.6790) to listOf("有楽町", "有楽町")), more)

    /** Loads [book] as the app does after FtpActivity returns OK. */
    private fun load(book: (File) -> File = { field(it) }) {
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
    /** The stand-in's address for a position as the app sends it, with six decimals. */
    private fun address(at: LatLong) = String.format(Locale.ROOT, "北緯%.5f度 東経%.5f度付近@",
        String.format(Locale.ROOT, "%f", at.latitude).toDouble(), String.format(Locale.ROOT, "%f", at.longitude).toDouble())

    private fun tap(main: MainActivity, id: Int) = main.findViewById<View>(id).performClick()

    /** Lets the map end its move on the device's clock and show its frames, until it stands still. */
    private fun settle(main: MainActivity) {
        val model = main.mapView.model
        assertTrue(AndroidHost.idleUntil(5000) {
            MapScreen.later(500)
            MapScreen.frame(main)
            model.frameBufferModel.mapPosition == model.mapViewPosition.mapPosition
        })
    }

    /** Taps shape [i] on the map with a short press, once the map stands still. */
    private fun select(main: MainActivity, i: Int) {
        settle(main)
        MapScreen.touch(main, MainActivity.shapeData.lstXPoly[i].centerGP)
        assertEquals(i, XPolygon.xSelected)
    }

    /** The dialog of the fragment shown under [tag]. */
    private fun dialog(main: MainActivity, tag: String): AlertDialog {
        AndroidHost.idle()
        return (main.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    private fun ok(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AndroidHost.idle()
    }

    /** A GPS fix at lat/lon, as the location service delivers it. */
    private fun fix(main: MainActivity, lat: Double, lon: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))    // the app asks for a fix every 1.5 s
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(main.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        AndroidHost.idle(100)
    }

    /** Lets [seconds] pass on the app's clock, then lets its background work post back. */
    private fun later(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        AndroidHost.idle(500)
    }

    private fun navOn() = MainActivity::class.java.getDeclaredField("bNavON").apply { isAccessible = true }.getBoolean(null)

    private fun toast() = ShadowToast.getTextOfLatestToast() ?: ""

    // ---- J29 a point with its address ----

    @Test
    fun setMarkWithoutDataMakesNewWorkbookWithAddress() {
        val main = AndroidHost.start()
        val centre = main.mapView.model.mapViewPosition.center
        tap(main, R.id.btnSetMark)
        val rows = saved("新規作成.xlsx", "sheet1") { it.size > 2 && it[2][2].isNotEmpty() }
        assertEquals(listOf(".", "属性", "住所（推定）"), rows[1])
        assertEquals(centre, MainActivity.shapeData.lstXPoly.single().centerGP)
        assertTrue(rows[2][2], rows[2][2].startsWith(address(centre)))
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

    @Test
    fun newPointRowGoesToGisSheetInUse() {
        val main = AndroidHost.start()
        // A notes sheet first, then two GIS sheets; the user picks the first GIS sheet.
        val file = File(FileIO.downloadDir, "two.xlsx")
        XSSFWorkbook().apply {
            createSheet("notes").createRow(0).createCell(0).setCellValue("memo")
            for (name in listOf("north", "south"))
                Workbooks.gisSheet(this, name, listOf("c"), listOf("住所"), listOf(Workbooks.square(139.7671, 35.6812) to listOf(name)))
            file.outputStream().use { write(it) }
        }
        FileIO.XLFilename = file.name
        ExcelIN().execute()
        assertTrue(AndroidHost.idleUntil { main.supportFragmentManager.findFragmentByTag("selectSheetDlg") != null })
        val list = dialog(main, "selectSheetDlg").findViewById<ListView>(R.id.sheet_select_list)
        list.performItemClick(list.getChildAt(0), 0, 0)
        assertTrue(AndroidHost.idleUntil { Options.optXLFilename == file.name })
        tap(main, R.id.btnSetMark)
        val rows = saved("two.xlsx", "north") { it.size > 3 }
        assertTrue(rows[3][1], rows[3][1].startsWith(address(MainActivity.shapeData.lstXPoly[1].centerGP)))
        assertEquals(1, saved("two.xlsx", "notes") { true }.size)

        // Cleared, the next point makes a new workbook, whose only sheet is its GIS sheet.
        tap(main, R.id.btnClear)
        ok(dialog(main, "reinitDlg"))
        tap(main, R.id.btnSetMark)
        val created = saved("新規作成.xlsx", "sheet1") { it.size > 2 && it[2][2].isNotEmpty() }
        assertTrue(created[2][2], created[2][2].startsWith(address(MainActivity.shapeData.lstXPoly.single().centerGP)))
    }

    // ---- J30 delete or clear ----

    @Test
    fun clearDeletesSelectedItemItsPhotosAndSheetRow() {
        val main = AndroidHost.start()
        load { f -> field(f) {
            Workbooks.cellComment(it.getSheet("data"), 1, 0, MapScreen.POLYGONS)
            Workbooks.photoSheet(it, listOf(Triple(1, "北口", "2024/05/01 10:00:00"), Triple(2, "南口", "2024/05/02 10:00:00")))
        } }
        select(main, 1)
        tap(main, R.id.btnClear)
        ok(dialog(main, "reinitDlg"))
        assertEquals(listOf("東京駅", "有楽町"), saved("field.xlsx", "data") { it.size == 4 }.drop(2).map { it[1] })
        assertEquals(listOf("東京駅", "有楽町"), MainActivity.shapeData.dT.rows.map { it.rowData[0] })
        assertEquals(2, main.polyLayer.layers.size)
        // The photo of the deleted row is gone; the next row's photo takes its number.
        assertEquals(listOf("01-00"), PhotoIO.commentList)
        assertEquals(listOf("photo-01-00.jpg"), PhotoIO.pictureDir.list()!!.toList())
        assertEquals("南口", PhotoIO.listPhotoComment().single())
    }

    @Test
    fun clearAllReleasesServerLockThisDeviceOwns() {
        val main = AndroidHost.start()
        load()
        val onServer = File(AndroidHost.standInData, "dav/common/field.xlsx")
        File(FileIO.downloadDir, "field.xlsx").copyTo(onServer, true)
        Options.bUseXOwner = true
        Options.OwnedPath = "common/field.xlsx"
        FileAPI().execute("setOwnerAndX", Options.OwnedPath)
        assertTrue(Options.bXOwnering && Files.isExecutable(onServer.toPath()))

        tap(main, R.id.btnClear)
        ok(dialog(main, "reinitDlg"))
        assertTrue(MainActivity.shapeData == ShapeData.nullShape)
        assertEquals(0, main.polyLayer.layers.size)
        assertEquals("", FileIO.XLFilename)
        assertFalse(Options.bXOwnering)
        assertEquals("", Options.OwnedPath)
        FileAPISync.getOwner("common/field.xlsx")
        assertEquals("", FileAPISync.strResult)
        assertFalse(Files.isExecutable(onServer.toPath()))
    }

    // ---- J27 navigation ----

    @Test
    fun navigationDrawsRouteToSelectionAndStopsOnSecondTap() {
        val main = AndroidHost.start()
        load()
        fix(main, 35.6895, 139.6917)
        select(main, 0)
        tap(main, R.id.btnXNav)
        assertTrue(AndroidHost.idleUntil { toast().startsWith("距離") })
        assertTrue(toast(), toast().matches(Regex("距離： \\d+\\.\\d\\d km")))
        assertTrue(MainActivity.polyRoute3.isVisible)
        assertEquals(listOf(LatLong(35.6895, 139.6917), MainActivity.shapeData.lstXPoly[0].centerGP),
            MainActivity.polyRoute3.latLongs.toList())
        tap(main, R.id.btnXNav)
        assertFalse(navOn())
        assertFalse(MainActivity.polyRoute3.isVisible)
    }

    @Test
    fun navigationNeedsTargetWithin250kmAndStopsAfterFiveFailures() {
        val main = AndroidHost.start()
        load()
        select(main, 0)
        fix(main, 34.6937, 135.5023)    // Osaka, about 400 km away
        tap(main, R.id.btnXNav)
        assertFalse(navOn())
        fix(main, 35.6895, 139.6917)
        StandIns.stop()    // the routing service cannot be reached
        try {
            tap(main, R.id.btnXNav)
            AndroidHost.idle(500)
            repeat(3) { later(20) }    // the re-route timer tries every 20 s
            assertTrue(navOn())
            later(20)
            assertTrue(AndroidHost.idleUntil(5000) { !navOn() })
        } finally {
            StandIns.start(AndroidHost.standInData)
        }
    }

    // ---- J28 track logger ----

    @Test
    fun loggerRecordsTrackPausesResumesAndNextSaveWritesOverlaySheet() {
        val main = AndroidHost.start()
        load()
        // The label dialog's comment switch shows each segment's label on the map.
        settle(main)
        tap(main, R.id.btnLabel)
        val labels = dialog(main, "labelDialog")
        labels.findViewById<SwitchCompat>(R.id.comment_switch).isChecked = true
        ok(labels)
        fix(main, 35.6800, 139.7600)
        tap(main, R.id.btnXNav)
        val dialog = dialog(main, "loggerDlg")
        val record = dialog.findViewById<View>(R.id.logger_rec_button)
        record.performClick()    // start, every 10 s
        fix(main, 35.6810, 139.7600); later(10)
        fix(main, 35.6820, 139.7600); later(10)
        record.performClick()    // pause
        fix(main, 35.6830, 139.7600); later(10)
        assertEquals(2, LoggerDialog.recPolyLine.size)
        AndroidHost.mainController.pause().stop()              // the app goes to the background while paused
        AndroidHost.mainController.restart().resume()          // and comes back: the track is kept
        AndroidHost.idle()
        assertEquals(2, LoggerDialog.recPolyLine.size)
        record.performClick()    // resume
        later(10)
        assertEquals(3, LoggerDialog.recPolyLine.size)
        assertEquals(3, main.overlayLayer.layers.size)
        assertEquals(4, main.overlayMarkerLayer.layers.size)    // the start and the end of each segment
        assertTrue((main.overlayLabelLayer.layers[0] as Label3).labelContent.startsWith("11"))
        assertEquals(3, main.overlayLabelLayer.layers.size)
        assertTrue(LoggerDialog.recLogLabel[0].labelContent, LoggerDialog.recLogLabel[0].labelContent.matches(Regex("!11\\dm\\d\\d:\\d\\d:\\d\\d")))

        ExcelOUT().execute("localOnly")
        val rows = saved("field.xlsx", "overlay") { it.size == 5 }
        assertEquals(listOf("__overlay__", "c", "c", "c", "c"), rows[0])
        assertEquals(listOf("LineString(139.76 35.68,139.76 35.681)", "#8000FFF0", "5.0", "8.0"), rows[2].take(4))
        assertTrue(rows[2][4], rows[2][4].startsWith("!11"))
        assertEquals(0, LoggerDialog.recPolyLine.size)
    }

    @Test
    fun loggerIntervalTapModeAndTwoHourLimit() {
        val main = AndroidHost.start()
        load()
        tap(main, R.id.btnXNav)
        val dialog = dialog(main, "loggerDlg")
        val seek = dialog.findViewById<SeekBar>(R.id.logger_seekBar)
        seek.progress = 0    // every 5 s
        dialog.findViewById<View>(R.id.logger_rec_button).performClick()
        later(4)
        assertEquals(0, LoggerDialog.recPolyLine.size)
        later(1)
        assertEquals(1, LoggerDialog.recPolyLine.size)

        // After two hours the recording pauses by itself.
        LoggerDialog::class.java.getDeclaredField("startTime").apply { isAccessible = true }
            .set(main.loggerDialog, Date(System.currentTimeMillis() - 121 * 60 * 1000L - 1000))
        later(5)
        assertEquals("記録時間の制限（2時間）を超過", toast())
        later(5)
        assertEquals(1, LoggerDialog.recPolyLine.size)

        // Closed and opened again, the dialog clears the last track; in TAP mode each tap records.
        dialog.cancel()
        AndroidHost.idle()
        tap(main, R.id.btnXNav)
        val again = dialog(main, "loggerDlg")
        assertEquals(0, LoggerDialog.recPolyLine.size + main.overlayLayer.layers.size)
        again.findViewById<SeekBar>(R.id.logger_seekBar).progress = 5
        val record = again.findViewById<View>(R.id.logger_rec_button)
        record.performClick()
        later(30)
        assertEquals(0, LoggerDialog.recPolyLine.size)
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            (record.parent as View).dispatchTouchEvent(MotionEvent.obtain(t, t + action * 50, action, 20f, 200f, 0))
        assertEquals(1, LoggerDialog.recPolyLine.size)
    }

    // ---- J31 decryption ----

    /** [plain] encrypted as the app decrypts it with [passcode]: its own IV and key, AES/CBC, Base64. */
    private fun encrypt(passcode: String, plain: String): String {
        CryptMan.Companion::class.java.getDeclaredMethod("initKey", String::class.java).apply { isAccessible = true }
            .invoke(CryptMan.Companion, passcode)
        fun field(name: String) = CryptMan::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as ByteArray
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(field("baKey"), "AES"), IvParameterSpec(field("baIV")))
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray()))
    }

    private fun loadProtected(main: MainActivity) {
        load { f -> book(f, listOf("c", "C"), listOf("名称", "暗証"), listOf(
            Workbooks.square(139.7671, 35.6812) to listOf("東京駅", encrypt("2468", "秘密A")),
            Workbooks.square(139.7700, 35.6840) to listOf("大手町", encrypt("2468", "秘密B")))) }
        assertEquals(View.VISIBLE, main.btnXCrypt.visibility)
        assertEquals("******", MainActivity.shapeData.dT.rows[0].rowData[1])
    }

    private fun enterPasscode(main: MainActivity, code: String) {
        tap(main, R.id.btnXCrypt)
        val dialog = dialog(main, "cryptDialog")
        listOf(R.id.contents_Picker, R.id.pw_Picker1, R.id.pw_Picker2, R.id.pw_Picker3).forEachIndexed { i, id ->
            dialog.findViewById<NumberPicker>(id).value = code[i].digitToInt()
        }
        ok(dialog)
    }

    @Test
    fun cryptPasscodeDecryptsProtectedColumn() {
        val main = AndroidHost.start()
        loadProtected(main)
        enterPasscode(main, "1111")
        assertEquals(1, Options.xFailDecrypt)
        enterPasscode(main, "2468")
        assertEquals(listOf("秘密A", "秘密B"), MainActivity.shapeData.dT.rows.map { it.rowData[1] })
        // A right passcode clears the count of failures.
        assertEquals(0, Options.xFailDecrypt)
        // A save keeps the cipher text in the file, and the table stays readable.
        ExcelOUT().execute("localOnly")
        assertEquals(encrypt("2468", "秘密A"), saved("field.xlsx", "data") { true }[2][2])
        assertEquals("秘密A", MainActivity.shapeData.dT.rows[0].rowData[1])
    }

    @Test
    fun cryptFailuresCountAndFifthFreezesTheApp() {
        val main = AndroidHost.start()
        loadProtected(main)
        enterPasscode(main, "1111")
        assertEquals("暗号解除に失敗(1/4)", toast())
        assertEquals("******", MainActivity.shapeData.dT.rows[0].rowData[1])
        // The count is stored, so a restart does not clear it.
        Options.xFailDecrypt = 0
        Options.load()
        assertEquals(1, Options.xFailDecrypt)
        repeat(3) { enterPasscode(main, "1357") }
        assertEquals(4, Options.xFailDecrypt)
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "システム凍結")
        enterPasscode(main, "1357")
        val freeze = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("システム凍結", shadowOf(freeze).title)
        // Its OK ends the process; the freeze is stored first.
        val exit = object : SecurityManager() {
            override fun checkExit(status: Int) = throw SecurityException("exit")
            override fun checkPermission(perm: java.security.Permission) {}
        }
        System.setSecurityManager(exit)
        try {
            freeze.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            AndroidHost.idle()
        } catch (e: RuntimeException) {
        } finally {
            System.setSecurityManager(null)
        }
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("sgis.a", Context.MODE_PRIVATE).getBoolean("bFreezed", false))
        // The next start refuses to run.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("Z-GIS.aは起動できません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }
}
