/*
 * Drives the attribute table screens under Robolectric much as a user would. Most tests start the
 * app through AndroidHost, write a workbook with TableBooks into FileIO.downloadDir and load it
 * with ExcelIN. They then tap table cells, dialogs and InputActivity and check the strings in
 * MainActivity.shapeData's rows. The helpers rely on that order: tap and the dialog lookups need
 * the table and fragments that open creates. The last two tests call ExcelDDL and
 * ExcelIN.isProtectedCell on workbooks built in place, without the app's screens.
 */
package org.lanrolin.sgisa

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lanrolin.sgisa.asyncTask.ExcelDDL
import org.lanrolin.sgisa.asyncTask.ExcelIN
import org.lanrolin.sgisa.asyncTask.ParamIN
import org.lanrolin.sgisa.dataStructure.ShapeData
import org.lanrolin.sgisa.dataStructure.XPolygon
import org.lanrolin.sgisa.dialogs.AssistDialog
import org.lanrolin.sgisa.fileIO.FileIO
import org.lanrolin.sgisa.fixHeadersTable.FixHeadersTable
import org.lanrolin.sgisa.utils.EditTextEx
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The attribute table (J15), its list and template input (J16), the row editor (J17) and the input screen (J18). */
@RunWith(RobolectricTestRunner::class)
class AttrTableTest {

    // Spinners report a selection after their layout, with the selected view, as on Android.
    @Before fun realSpinners() { System.setProperty("robolectric.useRealSpinnerSelection", "true") }
    /**
     * Cleared after each test, so other test classes get Robolectric's default spinner behaviour.
     */
    @After fun plainSpinners() { System.clearProperty("robolectric.useRealSpinnerSelection") }


    /**
     * Evaluated at each use, in the yyyy/M/d form that the ?date entry writes, so a single-digit
     * month has no leading zero.
     */
    private val today get() = SimpleDateFormat("yyyy/M/d", Locale.JAPAN).format(Date())
    private fun cell(row: Int, col: Int) = MainActivity.shapeData.dT.rows[row].rowData[col]
    /**
     * AndroidHost.idle runs the looper in wall time; this instead moves the looper's clock
     * forward, so posts delayed by up to ms run at once.
     */
    private fun time(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Starts the app, loads the workbook as after a download and, if [show], opens the table. */
    private fun open(show: Boolean = true, areaType: String = "n", edit: (XSSFWorkbook, XSSFSheet) -> Unit): MainActivity {
        val main = AndroidHost.start()
        // Only the file name goes into FileIO.XLFilename; the file itself is written into
        // FileIO.downloadDir.
        FileIO.XLFilename = TableBooks.write(File(FileIO.downloadDir, "table.xlsx"), areaType, edit).name
        ExcelIN().execute()
        // Loading runs in the background, and three shapes mark its end, one per data row of the
        // workbook.
        assertTrue(AndroidHost.idleUntil { MainActivity.shapeData != ShapeData.nullShape && MainActivity.shapeData.count == 3 })
        if (show) {
            main.findViewById<View>(R.id.btnTable).performClick()
            // One second of looper time lets the table finish opening before bAttrShown is read.
            time(1000)
            assertTrue(main.bAttrShown)
        }
        return main
    }

    /** Touches the table cell at data [row] and [col] (-1 for the headers), held for [holdMs]. */
    private fun tap(table: FixHeadersTable, row: Int, col: Int, holdMs: Long = 0) {
        // The cell is the child tagged with the given row and column, where -1 and -1 name the
        // header corner. first throws if no such cell was laid out.
        val cell = (0 until table.childCount).map { table.getChildAt(it) }
            .first { it.getTag(R.id.tag_row) == row && it.getTag(R.id.tag_column) == col }
        val loc = IntArray(2)
        table.getLocationInWindow(loc)
        // The touch point lies 10 px right of and 5 px below the cell's top-left corner, offset by
        // where the table sits in the window.
        val x = (loc[0] + cell.left + 10).toFloat()
        val y = (loc[1] + cell.top + 5).toFloat()
        val t = SystemClock.uptimeMillis()
        table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // The table measures the press with the wall clock.
        if (holdMs > 0) Thread.sleep(holdMs)
        // The up event's time is t plus the hold. The tests use 800 ms holds as long taps and a
        // zero hold as a short tap.
        table.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0))
        AndroidHost.idle()
    }

    private fun dialog(main: MainActivity, tag: String) =
        (main.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

    /** Picks the entry that shows [value] (padded with spaces) in a ParamSelect list. */
    private fun pick(dlg: AlertDialog, value: String) {
        val list = dlg.findViewById<ListView>(R.id.param_select_list)
        // The list's items are padded strings, so they are trimmed before the comparison; first
        // throws when no entry matches.
        val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as String).trim() == value }
        shadowOf(list).performItemClick(i)
        AndroidHost.idle()
    }

    @Test
    fun tableSelectsEditsRefusesLockedAndEncryptedAndCloses() {
        // 状況 is locked on a protected sheet and 面積 is an encrypted column.
        val main = open(areaType = "C") { book, sheet -> TableBooks.protect(book, sheet, listOf(0)) }
        val table = main.attrTable
        // A short tap selects the row in the table and the shape of the same index on the map. The
        // map then moves to that shape's centre, checked to within 1e-5 degrees for up to 5 s.
        tap(table, 1, 0)
        assertEquals(1, table.rowSelected)
        assertEquals(1, XPolygon.xSelected)
        val pos = main.mapView.model.mapViewPosition
        assertTrue(AndroidHost.idleUntil(5000) {
            Math.abs(pos.center.latitude - 35.6840) < 1e-5 && Math.abs(pos.center.longitude - 139.7700) < 1e-5 })

        // A long tap opens the editor over the cell; Done and Enter commit, a long click reverts.
        val editor = main.findViewById<EditTextEx>(R.id.cellEditor)
        // Cleared so that the check after Done proves the commit set it.
        Options.bFileUpdated = false
        tap(table, 0, 0, 800)
        assertEquals(View.VISIBLE, editor.visibility)
        assertEquals("東京駅", editor.text.toString())
        editor.setText("東京")
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(View.INVISIBLE, editor.visibility)
        assertEquals("東京", cell(0, 0))
        assertTrue(Options.bFileUpdated)
        tap(table, 2, 0, 800)
        val search = main.findViewById<View>(R.id.btnSearch)                    // the menu takes no tap while a cell is edited
        val at = IntArray(2).also { search.getLocationInWindow(it) }
        MapScreen.finger(main, (at[0] + search.width / 2f) to (at[1] + search.height / 2f))
        assertNull(main.supportFragmentManager.findFragmentByTag("searchDialog"))
        editor.setText("有楽町駅")
        editor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals("有楽町駅", cell(2, 0))
        // The long click drops the pending "x", so the cell keeps its last committed value.
        tap(table, 0, 0, 800)
        editor.setText("x")
        editor.performLongClick()
        assertEquals("東京", cell(0, 0))

        // Column 1 is the locked one here: a long tap only shows the lock toast and leaves the
        // editor hidden.
        tap(table, 0, 1, 800)
        assertEquals("編集不可セル（エクセルでロック）", ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, editor.visibility)
        // Column 2 holds the encrypted values; the long tap selects the column but opens no
        // editor.
        tap(table, 1, 2, 800)
        assertEquals(View.INVISIBLE, editor.visibility)
        assertEquals(2, table.columnSelected)

        val t = SystemClock.uptimeMillis()
        // A lone ACTION_UP on the swiper at (5, 5) is enough to close the table, and a second of
        // looper time lets the close finish.
        main.findViewById<View>(R.id.tableSwiper).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5f, 5f, 0))
        time(1000)
        assertFalse(main.bAttrShown)
    }

    @Test
    fun validationListAndAssistTemplateFillCells() {
        // By the sheet-to-table mapping given in the validation-lists test, C3:C5 is table column
        // 1, rows 0 to 2.
        val main = open { _, sheet -> TableBooks.validate(sheet, "C3:C5", "状況リスト") }
        val table = main.attrTable
        Options.bFileUpdated = false
        tap(table, 0, 1, 800)
        // A long tap on a validated cell opens the paramXLSelect list instead of the editor. Its
        // four entries include ?date and ?time.
        val ddl = dialog(main, "paramXLSelect")
        assertEquals(4, ddl.findViewById<ListView>(R.id.param_select_list).adapter.count)
        pick(ddl, "?date")
        assertEquals(today, cell(0, 1))
        assertTrue(Options.bFileUpdated)
        tap(table, 2, 1, 800)
        pick(dialog(main, "paramXLSelect"), "?time")
        // ?time writes the current time as two digits, a colon and two digits.
        assertTrue(cell(2, 1).matches(Regex("\\d\\d:\\d\\d")))

        // The .prm text holds entries that each end with $, and each entry is a key followed by
        // #-separated values. The keys read from it are 状況 and 日付, as asserted below.
        File(FileIO.downloadDir, "input.prm").writeText("状況 # 着手 # 完了 \$\n日付#?日付\$")
        FileIO.PRMFilename = "input.prm"
        // ParamIN works in the background, and AssistDialog.bNoKeyList turns false once the keys
        // are read.
        ParamIN().execute("")
        assertTrue(AndroidHost.idleUntil { !AssistDialog.bNoKeyList })
        assertEquals(listOf("状況", "日付"), AssistDialog.keyList)
        Options.bUseDDL = false
        // A tap on the header corner starts the assist template only while Options.bUseDDL is set;
        // otherwise a toast refuses it.
        tap(table, -1, -1)
        assertEquals("補助入力はオプション設定で禁止されています", ShadowToast.getTextOfLatestToast())
        Options.bUseDDL = true
        tap(table, -1, -1)
        assertTrue(AssistDialog.bActive)
        val assist = dialog(main, "assistDialog")

        // While the template is active, a long tap on column 0, which has no validation here,
        // opens the paramSelect list from the .prm file rather than the editor.
        tap(table, 1, 0, 800)
        pick(dialog(main, "paramSelect"), "完了")
        assertEquals("完了", cell(1, 0))
        // The positive button ends the template.
        assist.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AndroidHost.idle()
        assertFalse(AssistDialog.bActive)
    }

    @Test
    fun rowEditorWritesEveryColumnAndDisablesLockedCells() {
        val main = open { book, sheet ->
            TableBooks.validate(sheet, "C3:C5", "状況リスト")
            TableBooks.protect(book, sheet, listOf(0, 1))
        }
        // A short tap selects row 1, and btnCellEdit then opens the row editor on the tapped
        // column, whose value is 大手町.
        tap(main.attrTable, 1, 0)
        main.btnCellEdit.performClick()
        AndroidHost.idle()
        val dlg = dialog(main, "cellEditDialog")
        val editor = dlg.findViewById<EditTextEx>(R.id.cell_editor_edit)
        val picker = dlg.findViewById<NumberPicker>(R.id.cell_editor_picker)
        val spinner = dlg.findViewById<Spinner>(R.id.cell_editor_ddl_spinner)
        assertEquals("大手町", editor.text.toString())
        editor.setText("大手町駅")
        // The picker moves to 状況 as a swipe would; its list offers the validation values.
        val move = { v: Int -> ReflectionHelpers.callInstanceMethod<Any>(picker, "setValueInternal",
            ClassParameter.from(Int::class.java, v), ClassParameter.from(Boolean::class.java, true)) }
        // setValueInternal is a private NumberPicker method, called here by reflection. Passing
        // true notifies the value-change listener, as a swipe does. The column-0 edit is kept
        // while the picker moves on, as the row check at the end shows.
        move(1)
        assertEquals("作業完了", editor.text.toString())
        AndroidHost.idle()
        // The spinner fills only after a looper pass. Selecting entry 2 then writes 未完了 into the
        // editor.
        assertEquals(5, spinner.adapter.count)
        spinner.setSelection(2)
        AndroidHost.idle()
        assertEquals("未完了", editor.text.toString())
        // Column 2 is locked in this workbook, so both the field and the spinner are disabled.
        move(2)
        assertFalse(editor.isEnabled)
        assertFalse(spinner.isEnabled)
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AndroidHost.idle()
        // The positive button writes every column at once: column 0 as edited, column 1 from the
        // spinner and column 2 unchanged.
        assertEquals(listOf("大手町駅", "未完了", "80"), MainActivity.shapeData.dT.rows[1].rowData)

        tap(main.attrTable, 0, 1)                                               // opened on 状況, its list is there at once
        main.btnCellEdit.performClick()
        AndroidHost.idle()
        assertEquals(5, dialog(main, "cellEditDialog").findViewById<Spinner>(R.id.cell_editor_ddl_spinner).adapter.count)
    }

    @Test
    fun mapTapOpensInputScreenThatWritesBackOrCancels() {
        // show = false keeps the table closed, so the touch reaches the map. Options.bUseUseInput
        // makes a map tap open InputActivity.
        val main = open(show = false) { _, sheet -> TableBooks.validate(sheet, "C3:C5", "状況リスト") }
        Options.bUseUseInput = true
        // Android draws the map each frame; the map's projection needs a drawn frame.
        val map = main.mapView
        val frame = Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888))
        // The loop draws until the frame buffer's position equals the model's, so toPixels below
        // matches what is on screen.
        assertTrue(AndroidHost.idleUntil { map.draw(frame); map.model.frameBufferModel.mapPosition == map.model.mapViewPosition.mapPosition })
        // MainActivity shifts touches by (-10, -60) px before it projects them.
        val p = map.mapViewProjection.toPixels(MainActivity.shapeData.lstXPoly[1].centerGP)
        val t = SystemClock.uptimeMillis()
        // Adding 10 and 60 cancels MainActivity's shift, so the tap lands on the centre of shape
        // 1. The down and up events, 50 ms apart, make a tap.
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x.toFloat() + 10, p.y.toFloat() + 60, 0))
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x.toFloat() + 10, p.y.toFloat() + 60, 0))
        AndroidHost.idle()
        // Started activities are drained until InputActivity's intent appears; first throws if
        // none was started.
        val intent = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component!!.className == InputActivity::class.java.name }
        assertEquals(1, intent.getIntExtra("rowNumber", -1))

        val input = Robolectric.buildActivity(InputActivity::class.java, intent).setup().get()
        val list = input.findViewById<ListView>(R.id.listView)
        // choose clicks a row's check button and presses button how on the chooser that appears.
        // It returns the dialog that follows: a list for the positive button and a text field for
        // the negative one.
        val choose = { row: Int, how: Int ->
            list.adapter.getView(row, null, list).findViewById<View>(R.id.check_button).performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(how).performClick()
            AndroidHost.idle()
            ShadowAlertDialog.getLatestAlertDialog()
        }
        // 状況 offers the validation list; 名称 the built-in list with its date picker; 面積 a text field.
        shadowOf(choose(1, DialogInterface.BUTTON_POSITIVE)).clickOnItem(1)
        // Entry 3 of 名称's built-in list opens a date picker, whose months count from 0. The
        // written date is zero-padded, unlike the form ?date writes.
        shadowOf(choose(0, DialogInterface.BUTTON_POSITIVE)).clickOnItem(3)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2024, 0, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val text = choose(2, DialogInterface.BUTTON_NEGATIVE)
        (shadowOf(text).view as EditText).setText("95")
        text.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AndroidHost.idle()
        // The back button finishes InputActivity and writes all three values into row 1.
        input.findViewById<View>(R.id.input_button_back).performClick()
        assertTrue(input.isFinishing)
        assertEquals(listOf("2024/01/15", "未完了", "95"), MainActivity.shapeData.dT.rows[1].rowData)

        // The screen opened again drops its edits on cancel.
        val again = Robolectric.buildActivity(InputActivity::class.java, intent).setup().get()
        val edit = again.findViewById<ListView>(R.id.listView).let { l -> l.adapter.getView(2, null, l) }
        edit.findViewById<View>(R.id.check_button).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AndroidHost.idle()
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText("1")
        // "1" is confirmed in the dialog, but cancel then finishes the screen without writing, so
        // column 2 keeps 95.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AndroidHost.idle()
        again.findViewById<View>(R.id.input_button_cancel).performClick()
        assertEquals("95", cell(1, 2))
    }

    /** Reads the validations of a saved workbook as the app does after loading it. */
    private fun readDDL(file: File) {
        FileIO.downloadDir = file.parentFile
        FileIO.XLFilename = file.name
        ExcelIN.lstXLSheetName = mutableListOf("data")
        ExcelIN.GisSheetName = "data"
        assertTrue(ExcelDDL().readDDL(XSSFWorkbook(file)))
    }

    @Test
    fun validationListsComeFromNamesRangesAndExtensions() {
        // This test needs no running app; the workbook goes to the cache folder.
        val dir = RuntimeEnvironment.getApplication().cacheDir
        // Five validations are set: the named list on C3:C5, a Lists range on B3, an inline list
        // on B4, and a same-sheet range H1:H2 filled with 甲 and 乙 on B5. An extension validation
        // on D4:D5 is then added to the saved file.
        val file = TableBooks.write(File(dir, "ddl.xlsx")) { book, sheet ->
            TableBooks.validate(sheet, "C3:C5", "状況リスト")
            TableBooks.validate(sheet, "B3", "Lists!\$A\$2:\$A\$3")
            sheet.getRow(0).createCell(7).setCellValue("甲")
            sheet.getRow(1).createCell(7).setCellValue("乙")
            TableBooks.validate(sheet, "B5", "\$H\$1:\$H\$2")
            TableBooks.validate(sheet, "B4", "\"a,b\"")
        }
        TableBooks.addExtValidation(file, "D4:D5", "Lists!\$A\$1:\$A\$2")
        readDDL(file)
        // Table row r and column c are sheet row r+3 and column c+1 (B = 0).
        val values = { c: Int, r: Int -> ExcelDDL.checkDDL(c, r)?.ddlSource?.lstValue }
        // Worked example: values(1, 0) is sheet cell C3 and values(0, 2) is B5. Null comes back
        // for the inline list on B4, for D3 outside D4:D5 and for C6 below C3:C5.
        assertEquals(TableBooks.lists, values(1, 0))
        assertEquals(TableBooks.lists, values(1, 2))
        assertEquals(listOf("未完了", "?date"), values(0, 0))
        assertEquals(listOf("甲", "乙"), values(0, 2))
        assertNull(values(0, 1))
        assertEquals(listOf("作業完了", "未完了"), values(2, 1))
        assertNull(values(2, 0))
        assertNull(values(1, 3))
        // Validations are found only for the sheet named by ExcelIN.GisSheetName.
        ExcelIN.GisSheetName = "other"
        assertNull(values(1, 0))
    }

    @Test
    fun lockedCellsAreProtectedOnlyOnTheChosenProtectedSheet() {
        val book = XSSFWorkbook()
        val rows = (0..2).map { "POLYGON((0 0,1 0,1 1,0 0))" to listOf("x", "y", "z") }
        Workbooks.gisSheet(book, "a", listOf("c", "c", "c"), listOf("a", "b", "c"), rows)
        book.createSheet("Lists")
        val sheet = Workbooks.gisSheet(book, "b", listOf("c", "c", "c"), listOf("a", "b", "c"), rows)
        // The workbook is set directly, so nothing is loaded from a file.
        ExcelIN.workbook = book
        // The second of two GIS sheets was chosen: the second among them, the third of the workbook.
        ExcelIN.xGisSheet = 1
        ExcelIN.xxGisSheet = 2
        // Before sheet b is protected, no cell counts as protected. Afterwards the answer differs
        // from cell to cell, following what TableBooks.protect set.
        assertFalse(ExcelIN.isProtectedCell(0, 1))
        TableBooks.protect(book, sheet, listOf(0))
        assertFalse(ExcelIN.isProtectedCell(2, 0))
        assertTrue(ExcelIN.isProtectedCell(2, 1))
        assertTrue(ExcelIN.isProtectedCell(0, 2))
    }
}
