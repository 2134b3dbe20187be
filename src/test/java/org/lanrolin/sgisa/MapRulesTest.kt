/*
 * Checks the rules beneath the map jobs on the standard five-row workbook: how search compares
 * values, how paint splits a key column into classes and labels the legend, how the revert
 * button's undo stack behaves, and where a tap counts as a hit. found runs one search, copies the
 * filtered indices and then releases the filter, so each call starts from all five rows. Paint
 * expectations read Options colours and MainActivity.lstLegendItem, which are static. A tall
 * screen configuration is used for the hit test so that the map reaches shapes at both its top and
 * bottom edges.
 */
package org.lanrolin.sgisa

import android.app.AlertDialog
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lanrolin.sgisa.MainActivity.Companion.shapeData
import org.lanrolin.sgisa.MapScreen.answer
import org.lanrolin.sgisa.MapScreen.paint
import org.lanrolin.sgisa.MapScreen.pick
import org.lanrolin.sgisa.MapScreen.press
import org.lanrolin.sgisa.MapScreen.search
import org.lanrolin.sgisa.MapScreen.touch
import org.lanrolin.sgisa.dataStructure.XPolygon
import org.mapsforge.core.model.LatLong
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The rules the map jobs rest on: search comparisons, paint classes, the undo stack, the hit test. */
@RunWith(RobolectricTestRunner::class)
class MapRulesTest {
    // columns: 1 名称, 2 面積 (120 80 45 9 10), 3 状況 (未完了 作業完了 未完了 作業中 未完了); operators: 0 = 1 ≠ 2 > 3 < 4 ɔ
    private fun found(main: MainActivity, vararg conditions: Triple<Int, Int, String>): List<Int> {
        search(main, *conditions)
        // The indices are copied before the release, because the release refills lstFilteredIndex
        // with all rows.
        val rows = shapeData.lstFilteredIndex.toList()
        answer(press(main, R.id.btnSearch, "searchDialog")!!, AlertDialog.BUTTON_NEUTRAL)
        return rows
    }

    @Test
    fun searchComparesNumbersAsNumbersAndTextAsText() {
        val main = MapScreen.open()
        assertEquals(listOf(0, 1), found(main, Triple(2, 2, "45")))            // "9" > "45" as text, not as a number
        // The < test is strict: 10 itself is excluded, which leaves only 9 (shape 3).
        assertEquals(listOf(3), found(main, Triple(2, 3, "10")))
        // "45.0" equals 45 because both sides are read as numbers.
        assertEquals(listOf(2), found(main, Triple(2, 0, "45.0")))
        // ɔ is contains: 未完了 and 作業完了 both hold 完了, but 作業中 does not.
        assertEquals(listOf(0, 1, 2, 4), found(main, Triple(3, 4, "完了")))
        // Compared as text, only 作業中 sorts before 作業完了.
        assertEquals(listOf(3), found(main, Triple(3, 3, "作業完了")))
        assertEquals(listOf(0, 1, 4), found(main, Triple(2, 4, "0")))           // contains, on numbers as on text
        // The two conditions must both hold: 未完了 keeps shapes 0, 2 and 4, and ≠ 45 removes shape
        // 2.
        assertEquals(listOf(0, 4), found(main, Triple(3, 0, "未完了"), Triple(2, 1, "45")))
    }

    @Test
    fun paintSortsValuesIntoClassesAndLabelsTheLegend() {
        val main = MapScreen.open()
        fun legend() = MainActivity.lstLegendItem.map { it.LegendLabel }
        // With four classes over five values, 9 and 10 share one class, so shapes 3 and 4 get the
        // same colour.
        paint(main, 2, 2)                                                      // 4 classes of 5 values
        assertEquals(listOf("9, 10", "45", "80", "120"), legend())
        assertEquals(shapeData.lstXPoly[3].polygon.fillColor, shapeData.lstXPoly[4].polygon.fillColor)
        // The legend is sorted by value and coloured from xPaintColor0 up, so 作業中 (shape 3) gets
        // colour 0 and 未完了 (shape 0) gets colour 2.
        paint(main, 3, 0)                                                      // 自動: one class a value
        assertEquals(listOf("作業中", "作業完了", "未完了"), legend())
        assertEquals(listOf(Options.xPaintColor2, Options.xPaintColor1, Options.xPaintColor0),
            listOf(0, 1, 3).map { shapeData.lstXPoly[it].polygon.fillColor })
        search(main, 3, 0, "未完了")
        // Only the found areas 120, 45 and 10 are split, while shape 1 keeps the void colour.
        paint(main, 2, 1)                                                      // only the found shapes
        assertEquals(listOf("10, 45", "120"), legend())
        assertEquals(Options.xPolyVoidColor, shapeData.lstXPoly[1].polygon.fillColor)
        Options.xPaintColor0 = Options.xPaintColor1                            // one colour on all three buttons
        Options.xPaintColor2 = Options.xPaintColor1
        paint(main, 2, 0)                                                      // 自動, still one label a value
        assertEquals(listOf("10", "45", "120"), legend())
    }

    @Test
    fun searchValuePickedFromTheListIsTheWholeCell() {
        // Each name is lengthened to more than nine characters, so the value spinner shows a
        // shortened form.
        val long = MapScreen.NAMES.map { it + "の北側にある公園と広場" }
        val main = MapScreen.open(more = { b -> long.forEachIndexed { r, s -> b.getSheet("data").getRow(r + 2).getCell(1).setCellValue(s) } })
        val dlg = press(main, R.id.btnSearch, "searchDialog")!!
        pick(dlg, R.id.search_cond_spinner0, 1)                                // 名称
        val values = dlg.findViewById<Spinner>(R.id.search_content_spinner0)
        val field = dlg.findViewById<EditText>(R.id.search_content0)
        // Position 0 comes last so that every pick changes the selection.
        for (k in listOf(1, 2, 3, 4, 0)) {
            pick(dlg, R.id.search_content_spinner0, k)                         // shown cut to nine characters and "…"
            // The shown item minus its final "…" is a prefix of exactly one full name, and that
            // full name must be in the field.
            assertEquals(long.single { it.startsWith((values.getItemAtPosition(k) as String).dropLast(1)) }, field.text.toString())
        }
        val value = field.text.toString()
        answer(dlg, AlertDialog.BUTTON_POSITIVE)
        // Searching with the full value finds exactly the row that holds it.
        assertEquals(listOf(long.indexOf(value)), shapeData.lstFilteredIndex.toList())
    }

    @Test
    fun undoStackKeepsOneSearchAndOnePaint() {
        val main = MapScreen.open()
        paint(main, 2, 1)
        val painted = shapeData.lstXPoly.map { it.polygon.fillColor }
        search(main, 3, 0, "未完了")
        // Only one search is kept, so a single revert removes the search and leaves the paint.
        search(main, 3, 0, "未完了")                                           // replaces the first search
        press(main, R.id.btnRevert)                                            // the search goes, the paint comes back
        assertEquals(5, shapeData.lstFilteredIndex.size)
        // The earlier paint's colours and its two legend items come back.
        assertEquals(painted, shapeData.lstXPoly.map { it.polygon.fillColor })
        assertEquals(2, MainActivity.lstLegendItem.size)
        press(main, R.id.btnRevert)                                            // the paint goes
        assertTrue(shapeData.lstXPoly.all { it.polygon.fillColor == Options.xPolyFillColor })
        assertTrue(shapeData.bPolygonDispMode)
        // With the stack empty, revert toggles between markers and polygons.
        press(main, R.id.btnRevert)                                            // nothing left: markers
        assertFalse(shapeData.bPolygonDispMode)
        press(main, R.id.btnRevert)
        assertTrue(shapeData.bPolygonDispMode)

        // At 301 rows the switch to markers is refused with a toast and polygon mode stays on.
        MapScreen.load(main, 301)
        press(main, R.id.btnRevert)
        assertTrue(shapeData.bPolygonDispMode)
        assertEquals("データ行数が300以下の場合だけ\nマーカー表示への切り替えは可能です", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(qualifiers = "w320dp-h800dp")
    fun tapHitsInsideTheOutlineAcrossTheWholeTallMap() {
        val main = MapScreen.open()
        // an L at the top edge of the map (its top right quarter cut out), a square at the bottom edge
        val l = "POLYGON((139.764 35.698,139.768 35.698,139.768 35.700,139.766 35.700,139.766 35.702,139.764 35.702,139.764 35.698))"
        MapScreen.load(main, 2, wkt = { if (it == 0) l else MapScreen.square(LatLong(35.680, 139.766)) })
        touch(main, LatLong(35.701, 139.767))                                  // in the cut-out corner
        assertEquals(-1, XPolygon.xSelected)
        touch(main, LatLong(35.701, 139.765))
        assertEquals(0, XPolygon.xSelected)
        // The square lies at the bottom edge of the tall map, so a hit there shows the tap mapping
        // holds across the full height.
        touch(main, LatLong(35.680, 139.766))
        assertEquals(1, XPolygon.xSelected)
    }
}
