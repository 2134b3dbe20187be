/*
 * Robolectric tests that drive the app's load screen against a plain FTP server, an FTPS server
 * started inside one test, and the file server's directory `dav`, then check the state left in
 * MainActivity, Options, FileIO, ExcelIN and the dialogs. A typical test places workbooks with
 * FileBooks or Remote.fresh, starts the app with AndroidHost.start, opens the file list through
 * `load`, taps entries by name and waits with `loaded` or `idleUntil` before asserting. The app
 * keeps its state in static fields (Options, FtpActivity, MainActivity.shapeData, ExcelIN,
 * AssistDialog), so each test sets and saves the options it depends on before a screen reads them.
 * Some tests call ExcelIN, FileAPI or FileManAPISync directly instead of going through the
 * screens.
 */
package org.lanrolin.sgisa

import android.app.AlertDialog
import android.graphics.Color
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.widget.SwitchCompat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lanrolin.sgisa.Remote.dav
import org.lanrolin.sgisa.Remote.load
import org.lanrolin.sgisa.Remote.loaded
import org.lanrolin.sgisa.Remote.names
import org.lanrolin.sgisa.Remote.tap
import org.lanrolin.sgisa.Remote.tapFile
import org.lanrolin.sgisa.Remote.type
import org.lanrolin.sgisa.asyncTask.ExcelIN
import org.lanrolin.sgisa.asyncTask.HttpIO
import org.lanrolin.sgisa.dataStructure.ShapeData
import org.lanrolin.sgisa.dialogs.AssistDialog
import org.lanrolin.sgisa.dialogs.FileUpdateDialog
import org.lanrolin.sgisa.dialogs.SelectSheetDialog
import org.lanrolin.sgisa.dialogs.XOwnerDialog
import org.lanrolin.sgisa.fileIO.FileIO
import org.lanrolin.sgisa.utils.CryptMan
import org.lanrolin.sgisa.webAPI.FileAPI
import org.lanrolin.sgisa.webAPI.FileManAPISync
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.DefaultFtplet
import org.apache.ftpserver.ftplet.FtpRequest
import org.apache.ftpserver.ftplet.FtpSession
import org.apache.ftpserver.ftplet.FtpletResult
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.ssl.SslConfigurationFactory
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Opening a workbook, a template or a sign-in file from the FTP server or the file server. */
@RunWith(RobolectricTestRunner::class)
class FileLoadTest {

    /** Not signed in: the user's own FTP server, typed in FtpActivity. */
    private fun startUnsignedIn(): MainActivity {
        val main = AndroidHost.start()
        // The flag is changed after AndroidHost.start and then saved, so any screen opened later
        // in the test sees the app as not signed in.
        Options.bLoggedIn = false
        Options.save()
        return main
    }

    /**
     * Fills the URL, ID and password fields and taps accept. The ID and password are the ones the
     * FTPS server below gives its only user, and the plain FTP server in these tests accepts them
     * too.
     */
    private fun connect(ftp: android.app.Activity, url: String) {
        type(ftp, R.id.ftp_etx_url, url)
        type(ftp, R.id.ftp_etx_id, "sgis")
        type(ftp, R.id.ftp_etx_password, "sgis-pass")
        tap(ftp, R.id.btn_ftp_accept)
    }

    private fun colour(ftp: android.app.Activity, name: String): Int {
        val list = ftp.findViewById<ListView>(R.id.ftp_file_list)
        // Finds the row whose filename matches, asks the list adapter for that row's view and
        // returns its filename text colour. If the name is not listed, indexOfFirst gives -1 and
        // that index is passed to getView.
        val row = list.adapter.getView(FtpActivity.lstFileItem.indexOfFirst { it.filename == name }, null, list)
        return row.findViewById<TextView>(R.id.ftp_item_filename).currentTextColor
    }

    @Test
    fun ftpListsFoldersAndLoadsWorkbook() {
        // The workbook sits in a "site" folder, so the root listing shows the folder, and inside
        // the folder only ".." and this file appear.
        FileBooks.write(File(Remote.ftpHome, "site/ftp-book.xlsx"))
        val main = startUnsignedIn()
        load(main) { ftp ->
            connect(ftp, "ftp://127.0.0.1")
            // Only requires these two entries, so other entries in the root do not make the check
            // fail.
            assertTrue(names().containsAll(listOf("..", "site")))
            tapFile(ftp, "site")
            assertEquals(listOf("..", "ftp-book.xlsx"), names())
            // Going up and back down checks that ".." returns to the root and that the folder
            // opens a second time before the file is tapped.
            tapFile(ftp, "..")
            tapFile(ftp, "site")
            tapFile(ftp, "ftp-book.xlsx")
        }
        // The count 3 is the number of default rows that FileBooks.write puts in the data sheet.
        assertTrue(loaded(3))
        assertEquals("ftp-book.xlsx", Options.optXLFilename)
        // The first cell of the first data row is the 名称 column, so the value of the first default
        // row shows the sheet was actually read.
        assertEquals("東京駅", MainActivity.shapeData.dT.rows[0].rowData[0])
    }

    /** An FTPS server (explicit TLS) on 127.0.0.2; [seen] gets each command with whether its session and data channel were secure. */
    private fun ftpsServer(seen: MutableList<String>): FtpServer {
        // The certificate and key come from a PKCS12 keystore file, given by a path relative to
        // the test's working directory.
        val ssl = SslConfigurationFactory().apply {
            keystoreFile = File("stubs/standins.p12"); keystoreType = "PKCS12"; keystorePassword = "standins"; setKeyPassword("standins")
        }.createSslConfiguration()
        val factory = FtpServerFactory()
        factory.addListener("default", ListenerFactory().apply { serverAddress = "127.0.0.2"; port = 21; sslConfiguration = ssl }.createListener())
        // With the clear-text encryptor the saved password is compared exactly as typed. The only
        // user's home is ftpHome, the same folder the plain FTP tests list.
        factory.userManager = PropertiesUserManagerFactory().apply { passwordEncryptor = ClearTextPasswordEncryptor() }.createUserManager()
            .apply { save(BaseUser().apply { name = "sgis"; password = "sgis-pass"; homeDirectory = Remote.ftpHome.absolutePath }) }
        factory.ftplets = hashMapOf("seen" to object : DefaultFtplet() {
            override fun beforeCommand(session: FtpSession, request: FtpRequest): FtpletResult? {
                // Each entry reads "COMMAND sessionSecure dataSecure". The test looks for these
                // exact strings, so this format must not change without changing the assertions.
                seen.add("${request.command} ${session.isSecure} ${session.dataConnection.isSecure}")
                return super.beforeCommand(session, request)
            }
        })
        // The server is already running when it is returned, and the caller must stop it.
        return factory.createServer().apply { start() }
    }

    @Test
    fun ftpsKeepsPasswordAndListingInsideTls() {
        // The folder has to exist so that a successful listing has an entry the test can look for.
        File(Remote.ftpHome, "site").mkdirs()
        val seen = mutableListOf<String>()
        val server = ftpsServer(seen)
        try {
            load(startUnsignedIn()) { ftp ->
                // A refused password ends the job; it is not sent again over plain FTP.
                type(ftp, R.id.ftp_etx_url, "ftps://127.0.0.2")
                type(ftp, R.id.ftp_etx_id, "sgis")
                type(ftp, R.id.ftp_etx_password, "wrong")
                tap(ftp, R.id.btn_ftp_accept)
                // 530 is the FTP reply code for a refused login, and it reaches the user through
                // the toast text.
                assertTrue(ShadowToast.getTextOfLatestToast().contains("Login Status:530"))
                // "PASS false false" would mean a password was sent on a session without TLS. The
                // check passes only if no such command was recorded during the refused attempt.
                assertFalse(seen.contains("PASS false false"))
                connect(ftp, "ftps://127.0.0.2")
                assertTrue(names().contains("site"))
                // Back closes the FTP screen before the block ends.
                tap(ftp, R.id.btn_ftp_back)
            }
            // A LIST recorded as "true true" means the listing ran with both the control session
            // and the data channel under TLS.
            assertTrue(seen.contains("LIST true true"))
        } finally {
            // The server is stopped in finally so that a failed assertion does not leave it
            // running and holding its port for later tests.
            server.stop()
        }
    }

    @Test
    fun shortAddressIsTriedOnResumeAndAccept() {
        val main = startUnsignedIn()
        Options.strFTP_URL0 = "nas"
        Options.strFTP_ID0 = "sgis"
        Options.strFTP_PW0 = "sgis-pass"
        Options.save()
        load(main) { ftp ->
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Connect Failed"))
            // Clearing the toasts means the next check passes only if accepting the typed address
            // raises a new failure toast.
            ShadowToast.reset()
            connect(ftp, "ftp://nas")
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Connect Failed"))
            tap(ftp, R.id.btn_ftp_back)
        }
    }

    @Test
    fun ftpSlotsAcceptDeleteCycleAndBack() {
        val main = startUnsignedIn()
        load(main) { ftp ->
            for (url in listOf("ftp://127.0.0.1", "ftps://127.0.0.1", "ftp://localhost")) connect(ftp, url)
            val url = ftp.findViewById<EditText>(R.id.ftp_etx_url)
            // Tapping the icon brings the first slot's address back into the URL field.
            tap(ftp, R.id.img_ftp_icon)
            assertEquals("ftp://127.0.0.1", url.text.toString())
            type(ftp, R.id.ftp_etx_url, "")
            // Accepting an empty address removes the slot being shown, and the next slot moves
            // into the field. The stored slots are left as the other two addresses followed by an
            // empty one, as checked after the screen closes.
            tap(ftp, R.id.btn_ftp_accept)
            assertEquals("ftps://127.0.0.1", url.text.toString())
            // One click on each control must turn both passive mode and UTF-8 off, so both start
            // out on.
            ftp.findViewById<SwitchCompat>(R.id.sw_ftp_pasv).performClick()
            ftp.findViewById<ToggleButton>(R.id.tgb_ftp_encode).performClick()
            assertFalse(FtpActivity.bPassiveMode || FtpActivity.bUseUTF8)
            // The second clicks turn both flags back on. The check after the screen closes shows
            // this state is what remains.
            ftp.findViewById<SwitchCompat>(R.id.sw_ftp_pasv).performClick()
            ftp.findViewById<ToggleButton>(R.id.tgb_ftp_encode).performClick()
            tap(ftp, R.id.btn_ftp_back)
        }
        // Options.load reads back the values the screen saved, so the checks below test the stored
        // options, not just fields in memory.
        Options.load()
        assertEquals(listOf("ftps://127.0.0.1", "ftp://localhost", ""),
            listOf(Options.strFTP_URL0, Options.strFTP_URL1, Options.strFTP_URL2))
        // The password stays paired with its address when the slots shift up.
        assertEquals("sgis-pass", Options.strFTP_PW1)
        assertTrue(FtpActivity.bPassiveMode && FtpActivity.bUseUTF8)
    }

    @Test
    fun httpListsWithLockColoursAndLoads() {
        // Three workbooks are placed in the same server folder: one unlocked, one locked by this
        // device and one locked by another device.
        for (n in listOf("http-book", "mine", "theirs")) Remote.fresh("area/$n.xlsx")
        val main = AndroidHost.start()
        // The device name is set with a space, but the lock owner string is "TabA" without it.
        // That is the form every owner check in these tests uses.
        Remote.deviceName(main, "Tab A")
        Remote.lock("area/mine.xlsx", "TabA")
        Remote.lock("area/theirs.xlsx", "Other")
        // bUseXOwner is off here, so this test does not have to answer an XOwner dialog before
        // checking the load.
        Options.bUseXOwner = false
        Options.save()
        load(main) { ftp ->
            tapFile(ftp, "area")
            // Expected colours: black for a file no one has locked, blue for a file locked by this
            // device, red for a file locked by another device.
            assertEquals(listOf(Color.BLACK, Color.BLUE, Color.RED), listOf("http-book.xlsx", "mine.xlsx", "theirs.xlsx").map { colour(ftp, it) })
            // Leaving the folder and coming back rebuilds the listing before the file is tapped.
            tapFile(ftp, "..")
            tapFile(ftp, "area")
            tapFile(ftp, "http-book.xlsx")
        }
        assertTrue(loaded(3))
        // On this signed-in path the opened name is checked in FileIO.XLFilename, where the FTP
        // test checked Options.optXLFilename.
        assertEquals("http-book.xlsx", FileIO.XLFilename)
    }

    @Test
    fun xOwnerLocksFreeFileAndReadsHeldOneReadOnly() {
        // A "$" in the name must reach the file server as the name, not as an appended "$".
        Remote.fresh("lock/free\$1.xlsx")
        // This file is locked by another device, so opening it later must bring up the
        // XOwnerDialog.
        Remote.fresh("lock/held.xlsx")
        val main = AndroidHost.start()
        Remote.deviceName(main, "Tab A")
        Remote.lock("lock/held.xlsx", "Other")
        load(main) { ftp -> tapFile(ftp, "lock"); tapFile(ftp, "free\$1.xlsx") }
        assertTrue(loaded(3))
        // Opening a free file with bUseXOwner left as AndroidHost.start sets it locks the file
        // under this device's owner string.
        assertEquals("TabA", Remote.owner("lock/free\$1.xlsx"))
        // The server copy gains the execute bit together with the lock. lockStateCommands shows
        // the bit is cleared when the lock is removed.
        assertTrue(File(dav, "lock/free\$1.xlsx").canExecute())
        assertTrue(Options.bXOwnering && !Options.bReadOnly)

        load(main) { ftp -> tapFile(ftp, "lock"); tapFile(ftp, "held.xlsx") }
        // The held file must raise exactly one XOwnerDialog; single() fails if there is none or
        // more than one.
        val dlg = main.supportFragmentManager.fragments.filterIsInstance<XOwnerDialog>().single()
        // Idling lets the dialog build its buttons before the positive button is looked up.
        AndroidHost.idle()
        (dlg.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The wait covers both the new file name and its three polygons, because the read-only
        // load finishes in the background after the click.
        AndroidHost.idleUntil { FileIO.XLFilename == "held.xlsx" && MainActivity.shapeData.lstXPoly.size == 3 }
        assertTrue(loaded(3))
        assertTrue(Options.bReadOnly && !Options.bXOwnering)
        // OwnedPath keeps the "common/" prefix in front of the server path.
        assertEquals("common/lock/held.xlsx", Options.OwnedPath)
        // Reading the file read-only leaves the other device's lock in place.
        assertEquals("Other", Remote.owner("lock/held.xlsx"))
        // Its own lock was given up when it turned to read-only.
        assertEquals("", Remote.owner("lock/free\$1.xlsx"))

        // A held file gone from the server by the time Read is tapped: the tap does not wait for the download.
        Remote.fresh("lock/gone.xlsx")
        // This file is locked by another device and is deleted from the server only after the
        // dialog appears, so the download behind Read has nothing to fetch.
        Remote.lock("lock/gone.xlsx", "Other")
        load(main) { ftp -> tapFile(ftp, "lock"); tapFile(ftp, "gone.xlsx") }
        File(dav, "lock/gone.xlsx").delete()
        val start = System.currentTimeMillis()
        (main.supportFragmentManager.fragments.filterIsInstance<XOwnerDialog>().single().dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A single idle of the main looper runs the work queued by the click. The time check that
        // follows covers both the click and that work.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(System.currentTimeMillis() - start < 2000)
        // The background HTTP task must still finish and clear its in-use flag, or later HTTP jobs
        // would see it as busy.
        assertTrue(AndroidHost.idleUntil { !HttpIO.bInUse })
    }

    @Test
    fun excelInDrawsShapesOverlayPhotosTableAndLegend() {
        val main = AndroidHost.start()
        // The A2 comment holds two JSON lines. The first lists legend entries, in the order
        // lstLegendItem must show them. The second holds the settings: marker display, zoom 15, a
        // Center value of "c", and the label setting checked below.
        Remote.loadLocal("full.xlsx") { book, sheet ->
            FileBooks.comment(sheet, 1, 0,
                "[{\"Color\":{\"value\":4294901760},\"Description\":\"未完了\",\"HatchStyle\":-1},{\"Color\":{\"value\":4278255360},\"Description\":\"作業完了\",\"HatchStyle\":-1}]\n" +
                "[{\"Key\":\"PolygonDisplayMode\",\"Value\":\"False\"},{\"Key\":\"Zoom\",\"Value\":\"15\"},{\"Key\":\"Center\",\"Value\":\"c\"},{\"Key\":\"Label\",\"Value\":\"0,2,true\"}]")
            // A "+" or "-" colour comment on a data row becomes that row's polygon fill. The third
            // data row has no comment and so takes Options.xPolyFillColor, as the fill assertion
            // below expects.
            FileBooks.comment(sheet, 2, 0, "+#ffff0000")
            FileBooks.comment(sheet, 3, 0, "-#ff00ff00")
            // A drop-down on column 3 for sheet rows 2 to 100, taking its values from Z1:Z2 in the
            // order given here.
            FileBooks.validation(sheet, 3, listOf("作業完了", "未完了"))
            // A rule with an input message alone, without a formula; it gives no list.
            val h = sheet.dataValidationHelper
            sheet.addValidationData(h.createValidation(org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint(0, ""),
                org.apache.poi.ss.util.CellRangeAddressList(2, 100, 1, 1)).apply { createPromptBox("名称", "駅名"); showPromptBox = true })
            // The third overlay row has no colour and is not drawn.
            FileBooks.overlay(book, listOf(
                listOf(Workbooks.square(139.768, 35.682), "#ff0000ff", "2", "#400000ff", "!区域"),
                listOf("LineString(139.766 35.680,139.768 35.682)", "#80ff0000", "5", "8", "!12m10:00:00"),
                listOf("LineString(139.765 35.680,139.766 35.681)", "", "2", "0", "色なし")))
            // The second photo's row has no shooting time: it is matched by its number.
            FileBooks.photoSheet(book, "marker", listOf(Triple(FileBooks.photo(0, "...", "20240501100000"), "入口", "20240501100000"),
                Triple(FileBooks.photo(2, "...", "20240501110000"), "裏口", "")))
            // A sheet with no GIS header is put in front, so the data sheet is second in the
            // workbook but still counts as GIS sheet 0.
            book.createSheet("表紙")
            book.setSheetOrder("表紙", 0)
        }
        // The only GIS sheet is the first one, though the workbook's second: photos are allowed.
        assertEquals(0, Options.xSheetSelected)
        val shapes = MainActivity.shapeData
        // PolygonDisplayMode "False" in the settings selects markers, so the marker layer is
        // visible and the polygon layer hidden.
        assertFalse(shapes.bPolygonDispMode)
        assertTrue(main.markerLayer.isVisible && !main.polyLayer.isVisible)
        assertEquals(listOf(0xffff0000.toInt(), 0xff00ff00.toInt(), Options.xPolyFillColor), shapes.lstXPoly.map { it.polygon.fillColor })
        assertEquals(2, shapes.dTSelected.rowCount)
        assertEquals(listOf("未完了", "作業完了"), MainActivity.lstLegendItem.map { it.LegendLabel })
        // Only two of the three overlay rows are drawn.
        assertEquals(2, shapes.lstOverlayXPoly.size)
        assertEquals(1, main.overlayMarkerLayer.layers.size)
        assertEquals("0,2,true", org.lanrolin.sgisa.dialogs.LabelDialog.strAutoDisplay)
        // The list comes from the Z-column validation, in Z order. The prompt-only rule on column
        // 1 adds no list.
        assertEquals(listOf("作業完了", "未完了"), org.lanrolin.sgisa.asyncTask.ExcelDDL.checkDDL(2, 0)!!.ddlSource!!.lstValue)
        // One entry per photo, following the EXIF index numbers 0 and 2. The second entry is
        // matched by its number because its row has no shooting time.
        assertEquals(listOf("00-00", "02-00"), org.lanrolin.sgisa.fileIO.PhotoIO.commentList)
        assertEquals(listOf("入口", "裏口"), org.lanrolin.sgisa.fileIO.PhotoIO.listPhotoComment())
        // The settings ask for zoom 15, but the check only needs the map to end up between 15 and
        // 18.
        assertTrue(MainActivity.mapZoom in 15..18)
        // The map centre moves within three seconds to the latitude the squares are near.
        assertTrue(AndroidHost.idleUntil(3000) { Math.abs(main.mapView.model.mapViewPosition.center.latitude - 35.681) < 0.003 })
        assertEquals(2, main.attrTableAdapter.rowCount)
        // Column -1 asks the table adapter for a header, which is the first column's name.
        assertEquals("名称", main.attrTableAdapter.getCellString(-1, 0))
    }

    @Test
    fun excelInRowLimitsAndSheetWithoutSettingsCell() {
        val main = AndroidHost.start()
        // Builds n squares spaced 0.001 apart in longitude, each with a single name "r" followed
        // by its index.
        val rows = { n: Int -> List(n) { Workbooks.square(139.7 + it * 0.001, 35.68) to listOf<Any>("r$it") } }
        // Over 300 rows markers are refused and polygons drawn; the sheet has no A2 cell.
        Remote.loadLocal("many.xlsx", rows = rows(301)) { _, sheet -> sheet.getRow(1).removeCell(sheet.getRow(1).getCell(0)) }
        assertTrue(MainActivity.shapeData.bPolygonDispMode)
        assertTrue(MainActivity.lstLegendItem.isEmpty())
        // Over 2005 rows with the two header rows the workbook is refused.
        FileBooks.write(File(FileIO.downloadDir, "huge.xlsx"), rows(2004))
        FileIO.XLFilename = "huge.xlsx"
        ExcelIN().execute()
        // A refused workbook resets shapeData to ShapeData.nullShape, which is the condition the
        // wait uses.
        AndroidHost.idleUntil { MainActivity.shapeData == ShapeData.nullShape }
        assertEquals("2000 行を越える大きさのGISファイルは、\n処理できません。", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // A visibility of 0 is View.VISIBLE. takeIf returns null unless the button is visible, so
        // the check requires it to be hidden or gone.
        assertNull(main.findViewById<android.view.View>(R.id.btnXCrypt).takeIf { it.visibility == 0 })
    }

    @Test
    fun twoGisSheetsAskWhichOneAndKeepItsProtection() {
        val main = AndroidHost.start()
        File(FileIO.downloadDir, "two.xlsx").let { f ->
            FileBooks.write(f) { book, _ ->
                book.createSheet("表紙")
                book.setSheetOrder("表紙", 0)
                // The second GIS sheet comes third in the workbook, after the cover and the
                // default "data" sheet, and is password-protected.
                Workbooks.gisSheet(book, "second", listOf("c"), listOf("名称"),
                    listOf(Workbooks.square(139.7, 35.6) to listOf("一"), Workbooks.square(139.71, 35.6) to listOf("二")))
                    .protectSheet("pw")
            }
        }
        FileIO.XLFilename = "two.xlsx"
        ExcelIN().execute()
        val select = { main.supportFragmentManager.findFragmentByTag("selectSheetDlg") as SelectSheetDialog? }
        // With two GIS sheets the load stops until a sheet is chosen in selectSheetDlg.
        AndroidHost.idleUntil { select()?.dialog?.isShowing == true }
        val dlg = select()!!.dialog!!
        val list = dlg.findViewById<ListView>(R.id.sheet_select_list)
        // Position 1 in the list is the "second" sheet. Its index is stored in xSheetSelected, and
        // its two rows are what loaded(2) waits for.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertTrue(loaded(2))
        assertEquals("second", ExcelIN.GisSheetName)
        assertEquals(1, Options.xSheetSelected)
        // The protection of the chosen sheet is kept, so its first cell reports as protected.
        assertTrue(ExcelIN.isProtectedCell(0, 0))
    }

    @Test
    fun unsavedChangesAskBeforeOpening() {
        val main = AndroidHost.start()
        Remote.loadLocal("edited.xlsx")
        // The unsaved-changes flag is saved so that the next tap on btnFileLoad asks through
        // fileUpdateDlg before opening anything.
        Options.bFileUpdated = true
        Options.save()
        val ask = {
            main.findViewById<android.view.View>(R.id.btnFileLoad).performClick()
            AndroidHost.idle()
            (main.supportFragmentManager.findFragmentByTag("fileUpdateDlg") as FileUpdateDialog).dialog as AlertDialog
        }
        // The negative answer must leave the load screen closed, so no activity is queued.
        ask().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AndroidHost.idle()
        assertNull(shadowOf(main).peekNextStartedActivityForResult())
        // The positive answer opens the load screen. Closing it with back leaves the workbook
        // already loaded, with its three polygons.
        ask().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AndroidHost.idle()
        AndroidHost.runStartedActivity(main) { Remote.settle(); tap(it, R.id.btn_ftp_back) }
        assertEquals(3, MainActivity.shapeData.lstXPoly.size)
    }

    @Test
    fun templateFromServerFillsAssistLists() {
        File(dav, "tpl").mkdirs()
        // Each "$"-ended entry gives a key followed by its "#"-separated values. Only the first
        // key's values are checked, so the spaces in the second entry matter only to the key list.
        File(dav, "tpl/input.prm").writeText("状況#作業完了#未完了#?日付\$\n備考#なし # あり\$")
        val main = AndroidHost.start()
        Options.bUseXOwner = false
        Options.save()
        load(main) { ftp -> tapFile(ftp, "tpl"); tapFile(ftp, "input.prm") }
        // bNoKeyList turns false once the template has been read into keyList and menuDic.
        AndroidHost.idleUntil { !AssistDialog.bNoKeyList }
        assertEquals(listOf("状況", "備考"), AssistDialog.keyList)
        assertEquals(listOf("作業完了", "未完了", "?日付"), AssistDialog.menuDic["状況"])
        assertEquals("input.prm", FileIO.PRMFilename)
    }

    @Test
    fun loginFileSignsInAndIsDeletedOnServer() {
        val user = "surveyor@example.jp"
        // ID and password on lines of their own
        val file = File(dav, "login.txt").apply { writeText("$user\n${CryptMan.pw0(user)}\n") }
        Remote.fresh("login.txt", file)
        val main = AndroidHost.start()
        load(main) { ftp -> tapFile(ftp, "login.txt") }
        // The wait ends only after the sign-in is done and the file is gone from the server
        // directory.
        AndroidHost.idleUntil { Options.strUserID == user && !file.exists() }
        assertEquals(user, Options.strUserID)
        assertTrue(Options.bLoggedIn)
        assertFalse(file.exists())
        // The downloaded copy is removed too, not just the server file.
        assertFalse(File(FileIO.downloadDir, "login.txt").exists())
    }

    @Test
    fun lastWorkbookIsReloadedAtNextStartWhenRetained() {
        AndroidHost.start()
        // Saved before loadLocal, so the next MainActivity to start finds the retain setting on.
        Options.bRetainFile = true
        Options.save()
        Remote.loadLocal("kept.xlsx")
        // A second MainActivity is built and reloads the kept workbook without any tap.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(AndroidHost.idleUntil { MainActivity.shapeData != ShapeData.nullShape })
        assertTrue(loaded(3))
        assertEquals("kept.xlsx", FileIO.XLFilename)
    }

    @Test
    fun listReplyHidesBackupsAndDotFilesAndReadsSizesTimesAndOwners() {
        Remote.fresh("parse/a.xlsx")
        // A name with the backup marker is left out of the listing, and so is the dot file below.
        Remote.fresh("parse/a__\$backup\$__.xlsx")
        File(dav, "parse/.hidden").writeText("x")
        File(dav, "parse/sub").mkdirs()
        // Names with a space, a comma or a double quote are listed whole.
        val odd = listOf("two words.xlsx", "a,b.xlsx", "say\"hi\".xlsx")
        for (n in odd) File(dav, "parse/$n").writeText("x")
        val noon = java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse("2024/05/01 12:30:00")!!.time
        // A fixed timestamp in local time, set on the file so that modifiedTimeStamp can be
        // compared exactly.
        File(dav, "parse/a.xlsx").setLastModified(noon)
        Remote.lock("parse/a.xlsx", "Other")
        AndroidHost.start()
        // getList returns true on success and fills FileManAPISync.lstRemote, which is keyed by
        // filename below.
        assertTrue(FileManAPISync.getList("https://zgis.example/common/parse/"))
        val files = FileManAPISync.lstRemote.associateBy { it.filename }
        // An exact set: no backup, no dot file, the folder listed, and each odd name whole.
        assertEquals(setOf("a.xlsx", "sub") + odd, files.keys)
        // Downloading the name with double quotes checks that the name reaches the server as it is
        // written.
        assertTrue(FileManAPISync.getFile("https://zgis.example/common/parse/say\"hi\".xlsx"))
        val a = files.getValue("a.xlsx")
        assertTrue(a.bXOwned)
        assertEquals("Other", a.xOwner)
        assertEquals(File(dav, "parse/a.xlsx").length(), a.fileSize)
        assertEquals(noon, a.modifiedTimeStamp)
        // Folders are marked with the mime type "dir" and are never reported as locked.
        assertEquals("dir", files.getValue("sub").mimeType)
        assertFalse(files.getValue("sub").bXOwned)
        // A folder missing on the server makes getList return false.
        assertFalse(FileManAPISync.getList("https://zgis.example/common/none/"))
    }

    @Test
    fun lockStateCommands() {
        Remote.fresh("st/mine.xlsx")
        Remote.fresh("st/taken.xlsx")
        val main = AndroidHost.start()
        Remote.deviceName(main, "Tab A")
        Remote.lock("st/taken.xlsx", "Other")
        // Another device holds it: this device neither marks it nor reads it.
        assertFalse(FileAPI().execute("setOwnerAndRead", "/st", "taken.xlsx"))
        assertFalse(Options.bXOwnering)
        assertEquals("Other", Remote.owner("st/taken.xlsx"))
        // setOwnerAndX takes a file for this device, getOwner reads the owner, removeOwnerAndX gives it up.
        FileAPI().execute("setOwnerAndX", "common/st/mine.xlsx")
        assertTrue(Options.bXOwnering && File(dav, "st/mine.xlsx").canExecute())
        FileAPI().execute("getOwner", "common/st/mine.xlsx")
        assertEquals("TabA", FileAPI.strResult)
        FileAPI().execute("removeOwnerAndX", "common/st/mine.xlsx")
        assertEquals("", Remote.owner("st/mine.xlsx"))
        assertFalse(File(dav, "st/mine.xlsx").canExecute())
        // A double quote or backslash in a name reaches the server as part of the name.
        val odd = File(dav, "st/q\"\\1.xlsx").apply { writeText("x"); setExecutable(false, false) }
        FileAPI().execute("setOwnerAndX", "common/st/" + odd.name)
        assertTrue(odd.canExecute())
        assertTrue(FileAPI().execute("getOwner", "common/st/" + odd.name))
        assertEquals("TabA", FileAPI.strResult)
        // A command that fails ends with false and leaves nothing running.
        assertFalse(FileAPI().execute("getOwner"))
        FileAPI.waitIdle()
    }
}
