package org.lanrolin.sgisa

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import java.io.File
import java.time.Duration
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.lanrolin.sgisa.asyncTask.ExcelIN
import org.lanrolin.sgisa.fileIO.FileIO
import org.lanrolin.sgisa.fileIO.PhotoIO
import org.mapsforge.core.model.LatLong
import org.robolectric.Shadows.shadowOf

/**
 * The map screen as a user meets it: a workbook of squares loaded, frames shown on the display,
 * a finger on the map, the dialogs of the menu buttons.
 */
object MapScreen {
    /** The device the app was made for has a status bar this high; its touch handling subtracts it. */
    const val STATUS_BAR = 60

    const val POLYGONS = """[{"Key":"PolygonDisplayMode","Value":"true"}]"""
    const val MARKERS = """[{"Key":"PolygonDisplayMode","Value":"false"}]"""

    val NAMES = listOf("東京駅", "大手町", "有楽町", "神田", "日本橋")
    val AREAS = listOf(120, 80, 45, 9, 10)
    val STATES = listOf("未完了", "作業完了", "未完了", "作業中", "未完了")

    /** Centre of shape [i]: three to a row, 0.003° apart. */
    fun centre(i: Int) = LatLong(35.680 + 0.003 * (i / 3), 139.764 + 0.003 * (i % 3))

    /** A square of side 0.002° around [c], written as the app writes WKT ("x y,x y"). */
    fun square(c: LatLong, d: Double = 0.002) = Workbooks.square(c.longitude, c.latitude, d)

    /** Starts the app on a device with a status bar and loads a workbook of [n] squares. */
    fun open(n: Int = 5, settings: String = POLYGONS, more: (XSSFWorkbook) -> Unit = {}): MainActivity {
        val main = AndroidHost.start()
        main.findViewById<View>(android.R.id.content).setPadding(0, STATUS_BAR, 0, 0)
        later(50)
        load(main, n, settings, more = more)
        return main
    }

    /** Loads a workbook as the app does when the file screen returns it, and waits for the map to settle. */
    fun load(main: MainActivity, n: Int = 5, settings: String = POLYGONS,
             wkt: (Int) -> String = { square(centre(it)) }, more: (XSSFWorkbook) -> Unit = {}) {
        val book = XSSFWorkbook()
        val sheet = Workbooks.gisSheet(book, "data", listOf("c", "n", "c"), listOf("名称", "面積", "状況"),
            (0 until n).map { wkt(it) to listOf(NAMES[it % 5], AREAS[it % 5], STATES[it % 5]) })
        Workbooks.cellComment(sheet, 1, 0, settings)
        more(book)
        File(FileIO.downloadDir, "map.xlsx").outputStream().use { book.write(it) }
        FileIO.XLFilename = "map.xlsx"
        ExcelIN().execute()
        AndroidHost.idleUntil { MainActivity.shapeData.lstXPoly.size == n }
        settle(main)
    }

    /** Shows frames until the map stands still (the projection uses the frame on the display). */
    fun settle(main: MainActivity) {
        val model = main.mapView.model
        AndroidHost.idleUntil { frame(main); model.frameBufferModel.mapPosition == model.mapViewPosition.mapPosition }
    }

    /** The display draws one frame of the map. */
    fun frame(main: MainActivity) {
        val v = main.mapView
        v.draw(Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)))
        AndroidHost.idle(30)
    }

    /** Lets [ms] milliseconds of device time pass. */
    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Where on the screen a finger touches [ll]. */
    fun onScreen(main: MainActivity, ll: LatLong): Pair<Float, Float> {
        val p = main.mapView.mapViewProjection.toPixels(ll)
        return p.x.toFloat() to p.y.toFloat() + STATUS_BAR
    }

    /** A finger touches the map at [ll], stays [hold] ms, slides to [to] and lifts. */
    fun touch(main: MainActivity, ll: LatLong, hold: Long = 50, to: LatLong? = null) =
        finger(main, onScreen(main, ll), hold, to?.let { onScreen(main, it) })

    /** A finger touches the screen at [at], stays [hold] ms, slides quickly to [to] and lifts. */
    fun finger(main: MainActivity, at: Pair<Float, Float>, hold: Long = 50, to: Pair<Float, Float>? = null) {
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, y: Float) =
            main.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
        var (x, y) = at
        send(MotionEvent.ACTION_DOWN, x, y)
        later(hold)
        if (to != null) for (k in 1..4) {
            x = at.first + (to.first - at.first) * k / 4; y = at.second + (to.second - at.second) * k / 4
            later(20); send(MotionEvent.ACTION_MOVE, x, y)
        }
        send(MotionEvent.ACTION_UP, x, y)
        later(400)                                      // longer than a double tap's gap
    }

    /** Taps a menu or map button and returns the dialog it shows under [tag], if any. */
    fun press(main: MainActivity, id: Int, tag: String? = null): AlertDialog? {
        main.findViewById<View>(id).performClick()
        later(50)
        return tag?.let { (main.supportFragmentManager.findFragmentByTag(it) as androidx.fragment.app.DialogFragment).dialog as AlertDialog }
    }

    /** Picks item [pos] of the spinner [id] of [dialog]. */
    fun pick(dialog: AlertDialog, id: Int, pos: Int) {
        dialog.findViewById<Spinner>(id).setSelection(pos)
        later(50)
    }

    /** Taps a button of [dialog] (AlertDialog.BUTTON_...). */
    fun answer(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        later(50)
    }

    /** Runs a search: each condition is column position (0 = N/A), operator position (= ≠ > < ɔ), value. */
    fun search(main: MainActivity, vararg conditions: Triple<Int, Int, String>) {
        val dlg = press(main, R.id.btnSearch, "searchDialog")!!
        val ids = listOf(listOf(R.id.search_cond_spinner0, R.id.search_opr_spinner0, R.id.search_content0),
            listOf(R.id.search_cond_spinner1, R.id.search_opr_spinner1, R.id.search_content1))
        conditions.forEachIndexed { i, (column, oper, value) ->
            pick(dlg, ids[i][0], column)
            pick(dlg, ids[i][1], oper)
            dlg.findViewById<EditText>(ids[i][2]).setText(value)
        }
        answer(dlg, AlertDialog.BUTTON_POSITIVE)
    }

    fun search(main: MainActivity, column: Int, oper: Int, value: String) = search(main, Triple(column, oper, value))

    /** Paints by a key column (position) into a class count (position: 自動, 2, 4, 8, 16). */
    fun paint(main: MainActivity, column: Int, classes: Int) {
        val dlg = press(main, R.id.btnPaint, "paintDialog")!!
        pick(dlg, R.id.paint_keycolumn_spinner, column)
        pick(dlg, R.id.paint_colors_spinner, classes)
        answer(dlg, AlertDialog.BUTTON_POSITIVE)
    }

    /** Gives shape [index] a photo with [comment], as the photo sheet reader stores it. */
    fun photo(index: Int, comment: String) {
        val name = String.format("photo-%02d-00", index)
        File(PhotoIO.PictureDirName, "$name.jpg").outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        PhotoIO.commentList.add(name.substring(6))
        PhotoIO.dicPhotoIndex[index] = 1
        PhotoIO.dicTimeStampFilename[name] = "2024:07:11 10:00:0$index"
        PhotoIO.dicCommentTimeStamp["2024:07:11 10:00:0$index"] = comment
    }
}
