/*
 * Drives the map screen as a user would, through the MapScreen helpers: it presses menu buttons,
 * picks spinner items, answers dialogs and touches the map, then checks the static state left in
 * MainActivity.shapeData, Options, XPolygon.xSelected and the activity's layers. Each test starts
 * from MapScreen.open, which loads five squares whose 名称, 面積 and 状況 come from MapScreen's lists,
 * so expected indices follow from those lists. Robolectric shadows feed sensor and location events
 * and drive the picker activity. The private helpers at the end walk view trees, read private
 * fields and compare coordinates.
 */
package org.lanrolin.sgisa

import android.app.AlertDialog
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lanrolin.sgisa.MainActivity.Companion.shapeData
import org.lanrolin.sgisa.MapScreen.answer
import org.lanrolin.sgisa.MapScreen.centre
import org.lanrolin.sgisa.MapScreen.finger
import org.lanrolin.sgisa.MapScreen.later
import org.lanrolin.sgisa.MapScreen.pick
import org.lanrolin.sgisa.MapScreen.press
import org.lanrolin.sgisa.MapScreen.touch
import org.lanrolin.sgisa.dataStructure.XPolygon
import org.lanrolin.sgisa.dialogs.ThumbnailDialog
import org.lanrolin.sgisa.mapsforge.Label3
import org.lanrolin.sgisa.mapsforge.Polyline3
import org.lanrolin.sgisa.mapsforge.RotatingMarker
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.layer.GroupLayer
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The map jobs, each as a user does it: J19 search .. J26 GPS cursor. */
@RunWith(RobolectricTestRunner::class)
class MapJobsTest {

    @Test
    fun searchFiltersMapAndTableAndReleases() {
        val main = MapScreen.open()
        var dlg = press(main, R.id.btnSearch, "searchDialog")!!
        // Choosing a column fills the value spinner with that column's distinct values; they are
        // compared as a set because their order is not asserted.
        pick(dlg, R.id.search_cond_spinner0, 3)         // 状況
        val values = dlg.findViewById<Spinner>(R.id.search_content_spinner0)
        val offered = (0 until values.count).map { values.getItemAtPosition(it) }
        assertEquals(setOf("未完了", "作業完了", "作業中"), offered.toSet())
        // Picking an entry copies it into the free-text field, and the search reads its value from
        // that field.
        pick(dlg, R.id.search_content_spinner0, offered.indexOf("作業完了"))
        assertEquals("作業完了", dlg.findViewById<EditText>(R.id.search_content0).text.toString())
        // With ≠ 作業完了, only shape 1 drops out of the states 未完了, 作業完了, 未完了, 作業中, 未完了, which gives
        // 0, 2, 3, 4; shape 1 stays drawn but greyed with xPolyVoidColor, and the attribute table
        // shrinks to four rows.
        pick(dlg, R.id.search_opr_spinner0, 1)          // ≠
        answer(dlg, AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(0, 2, 3, 4), shapeData.lstFilteredIndex)
        assertEquals(Options.xPolyVoidColor, shapeData.lstXPoly[1].polygon.fillColor)
        assertEquals(4, main.attrTableAdapter.rowCount)

        dlg = press(main, R.id.btnSearch, "searchDialog")!!
        // The neutral button releases the filter: all five indices return, shape 1 gets the normal
        // fill back and the table shows five rows again.
        answer(dlg, AlertDialog.BUTTON_NEUTRAL)
        assertEquals(listOf(0, 1, 2, 3, 4), shapeData.lstFilteredIndex)
        assertEquals(Options.xPolyFillColor, shapeData.lstXPoly[1].polygon.fillColor)
        assertEquals(5, main.attrTableAdapter.rowCount)
    }

    @Test
    fun paintColoursShapesAndLegendOpensAndCloses() {
        val main = MapScreen.open()
        val dlg = press(main, R.id.btnPaint, "paintDialog")!!
        pick(dlg, R.id.paint_keycolumn_spinner, 2)      // 面積
        pick(dlg, R.id.paint_colors_spinner, 1)         // 2
        val rgb = listOf(listOf(0, 0, 255), listOf(0, 255, 0), listOf(255, 0, 255))
        // Each colour button starts a picker activity; the runner sets that picker's seek bars to
        // one RGB triple in view-tree order and clicks its OK button.
        listOf(R.id.btnPaintColor0, R.id.btnPaintColor1, R.id.btnPaintColor2).zip(rgb).forEach { (button, pick) ->
            dlg.findViewById<View>(button).performClick()
            AndroidHost.runStartedActivity(main) { picker ->
                val views = all(picker.window.decorView)
                views.filterIsInstance<SeekBar>().zip(pick).forEach { (bar, v) -> bar.progress = v }
                views.filterIsInstance<Button>().first { it.text == "OK" }.performClick()
            }
        }
        // The expected colours keep an alpha byte of 0xB0 whatever RGB was picked, so they join
        // that alpha to the picked channels.
        val blue = 0xB00000FF.toInt()
        val magenta = 0xB0FF00FF.toInt()
        assertEquals(listOf(blue, 0xB000FF00.toInt(), magenta), listOf(Options.xPaintColor0, Options.xPaintColor1, Options.xPaintColor2))
        answer(dlg, AlertDialog.BUTTON_POSITIVE)
        // Two classes over the areas 120, 80, 45, 9, 10: shapes 0 and 1 (80 and 120) take the
        // third colour and the other three take the first, which matches the two legend labels.
        val fills = shapeData.lstXPoly.map { it.polygon.fillColor }
        assertEquals(listOf(magenta, magenta, blue, blue, blue), fills)
        assertEquals(listOf("9～45", "80, 120"), MainActivity.lstLegendItem.map { it.LegendLabel })
        assertTrue(MainActivity.bLegendReady)

        // The legend starts moved sideways; y aims 50 px into it, and STATUS_BAR is added because
        // finger sends raw screen coordinates.
        val legend = main.legendScrollView
        val closed = legend.translationX
        val y = MapScreen.STATUS_BAR + legend.translationY + 50
        // A tap near the left edge slides the legend fully in (translationX 0) once 500 ms have
        // passed.
        finger(main, 8f to y)                                        // a tap opens it
        later(500)
        assertEquals(0f, legend.translationX)
        // The drag runs from x 150 to x 20 in four moves after a 10 ms hold, and it returns
        // translationX to the value it had before the tap.
        finger(main, 150f to y, 10, 20f to y)                        // a swipe to the left closes it
        later(500)
        assertEquals(closed, legend.translationX)

        // The neutral button of a fresh paint dialog clears every fill back to xPolyFillColor and
        // empties the legend.
        answer(press(main, R.id.btnPaint, "paintDialog")!!, AlertDialog.BUTTON_NEUTRAL)
        assertTrue(shapeData.lstXPoly.all { it.polygon.fillColor == Options.xPolyFillColor })
        assertTrue(MainActivity.lstLegendItem.isEmpty())
    }

    @Test
    fun labelsOverlayCommentsAndSheetSetting() {
        // The overlay sheet adds squares at centre(6) and centre(7), beyond the five data shapes;
        // only the comment that starts with "!" is expected to become an overlay label, shown
        // without the "!".
        val main = MapScreen.open(more = { Workbooks.overlaySheet(it, listOf(
            MapScreen.square(centre(6)) to listOf("#FF0000FF", "2", "#400000FF", "!工事中"),
            MapScreen.square(centre(7)) to listOf("#FF0000FF", "2", "#400000FF", "メモ"))) })
        val dlg = press(main, R.id.btnLabel, "labelDialog")!!
        // The upper label comes from column 1 and the lower one from column 2, joined by a
        // newline, so shape 0 reads "東京駅\n120".
        pick(dlg, R.id.label_column_spinnerU, 1)
        pick(dlg, R.id.label_column_spinnerL, 2)
        // The font size is the progress plus 9, so progress 11 gives a size of 20.
        dlg.findViewById<SeekBar>(R.id.label_seekBar).progress = 20 - 9
        dlg.findViewById<SwitchCompat>(R.id.comment_switch).performClick()
        answer(dlg, AlertDialog.BUTTON_POSITIVE)
        assertTrue(main.labelLayer.isVisible)
        assertEquals("東京駅\n120", shapeData.lstXPoly[0].label.labelContent)
        assertEquals(20, Options.labelFontSize)
        assertTrue(main.overlayLabelLayer.isVisible)
        assertEquals(listOf("工事中"), main.overlayLabelLayer.layers.map { (it as Label3).labelContent })

        // After recreate, the old activity reference is stale, so the new one is taken from
        // MainActivity.mainActivity before the next load.
        main.recreate()                                 // the screen turns; a workbook set to show labels is loaded
        later(100)
        val turned = MainActivity.mainActivity.get()!!
        // The Label setting alone is expected to turn labels on without the dialog, and shape 0's
        // label then shows its 状況 value.
        MapScreen.load(turned, settings = """[{"Key":"PolygonDisplayMode","Value":"true"},{"Key":"Zoom","Value":""},""" +
            """{"Key":"Center","Value":""},{"Key":"Label","Value":"3,0,true"}]""")
        assertTrue(turned.labelLayer.isVisible)
        assertEquals("未完了", shapeData.lstXPoly[0].label.labelContent)
    }

    @Test
    fun revertUndoesPaintThenSearchThenSwitchesToMarkers() {
        val main = MapScreen.open()
        // The search keeps shapes 0, 2, 3 and 4, and the paint then colours them by area, so two
        // undo steps are stacked.
        MapScreen.search(main, 3, 1, "作業完了")
        MapScreen.paint(main, 2, 1)
        // The first revert undoes only the paint: shape 0 gets the normal fill back, while shape 1
        // stays void because the search still holds.
        press(main, R.id.btnRevert)
        assertEquals(Options.xPolyFillColor, shapeData.lstXPoly[0].polygon.fillColor)
        assertEquals(Options.xPolyVoidColor, shapeData.lstXPoly[1].polygon.fillColor)
        // The second revert undoes the search; all five rows return and the polygon layer stays
        // visible.
        press(main, R.id.btnRevert)
        assertEquals(5, shapeData.lstFilteredIndex.size)
        assertTrue(main.polyLayer.isVisible)
        // With nothing left to undo, revert switches the display from polygons to markers.
        press(main, R.id.btnRevert)
        assertFalse(shapeData.bPolygonDispMode)
        assertTrue(main.markerLayer.isVisible)
        assertFalse(main.polyLayer.isVisible)
    }

    @Test
    fun mapTapSelectsShapeAndRowAndShowsItsPhoto() {
        val main = MapScreen.open()
        MapScreen.photo(4, "北側の壁")
        // Filtering 未完了 keeps shapes 0, 2 and 4, so shape 4 is row 2: the selected table row is a
        // position in the filtered list, not a shape index.
        MapScreen.search(main, 3, 0, "未完了")          // shapes 0, 2, 4: shape 4 is row 2
        // A tap inside the square selects the shape, highlights it with xPolySelectColor, selects
        // its row and opens the thumbnail dialog with its photo comment.
        touch(main, centre(4))
        assertEquals(4, XPolygon.xSelected)
        assertEquals(2, main.attrTable.rowSelected)
        assertEquals(Options.xPolySelectColor, shapeData.lstXPoly[4].polygon.fillColor)
        assertEquals("北側の壁", thumbnail(main))
    }

    @Test
    fun markerTapSelectsShapeAndShowsItsPhoto() {
        val main = MapScreen.open(settings = MapScreen.MARKERS)
        MapScreen.photo(2, "入口")
        // Shape 2 is the second found shape, so it is expected as row 1.
        MapScreen.search(main, 3, 0, "未完了")          // shapes 0, 2, 4: shape 2 is row 1
        touch(main, centre(2))
        assertEquals(2, XPolygon.xSelected)
        assertEquals(1, main.attrTable.rowSelected)
        assertEquals("入口", thumbnail(main))
    }

    @Test
    fun draggedMarkerMovesItsPolygon() {
        val main = MapScreen.open(settings = MapScreen.MARKERS)
        val xPoly = shapeData.lstXPoly[0]
        val before = xPoly.polygon.latLongs.toList()
        val to = LatLong(35.6815, 139.7655)
        // A 700 ms hold followed by a slide drags the marker; its centre only has to land within
        // 0.0006° because the drop point is mapped back from pixels.
        touch(main, centre(0), 700, to)
        assertTrue(near(to, xPoly.centerGP, 0.0006))
        assertEquals(xPoly.centerGP, xPoly.marker.latLong)
        // Every vertex moves by the same latitude offset as the centre, checked here on vertex 2.
        val dLat = xPoly.centerGP.latitude - centre(0).latitude
        assertEquals(before[2].latitude + dLat, xPoly.polygon.latLongs[2].latitude, 1e-9)
    }

    @Test
    fun longPressClearsSelection() {
        val main = MapScreen.open()
        touch(main, centre(1))
        assertEquals(1, XPolygon.xSelected)
        // This point lies between the squares (each has a half-side of 0.001°), so the long press
        // hits no shape; it clears the selection and restores shape 1's fill.
        touch(main, LatLong(35.6815, 139.7655), 700)
        assertEquals(-1, XPolygon.xSelected)
        assertEquals(Options.xPolyFillColor, shapeData.lstXPoly[1].polygon.fillColor)
    }

    @Test
    fun gpsCursorFollowsFixesTurnsIntoArrowAndCentres() {
        val app = RuntimeEnvironment.getApplication()
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        // The sensors are registered before the screen opens so that the app can find them when it
        // subscribes.
        sensors.addSensor(acc); sensors.addSensor(mag)
        val main = MapScreen.open()
        // The cursor and its target line live in the same group layer, which is found by the
        // RotatingMarker it holds.
        val top = main.mapView.layerManager.layers.filterIsInstance<GroupLayer>().first { g -> g.layers.any { it is RotatingMarker } }
        val cursor = top.layers.filterIsInstance<RotatingMarker>().first()
        val target = top.layers.filterIsInstance<Polyline3>().first()
        // With no orientation reading yet, the cursor bitmap is 24 px wide; after readings it
        // becomes 40 px wide with a bearing of 90.
        assertEquals(24, field<org.mapsforge.core.graphics.Bitmap>(cursor, "markerBmp").width)

        // held upright, facing east: gravity along y, the field north (-x) and down (-y)
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(floatArrayOf(0f, 9.8f, 0f)).build())
        repeat(3) { sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag).setValues(floatArrayOf(-20f, -30f, 0f)).build()) }
        assertEquals(40, field<org.mapsforge.core.graphics.Bitmap>(cursor, "markerBmp").width)
        assertEquals(90, field<Int>(cursor, "bearing"))

        // Selecting shape 2 sets the target line's end, so the line runs from the fix to that
        // shape's centre.
        touch(main, centre(2))
        val locations = shadowOf(main.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val t = System.currentTimeMillis()
        // Each fix carries its own wall-clock time but the current elapsed time, and then 2 s of
        // device time pass.
        fun fix(provider: String, lat: Double, lon: Double, at: Long) {
            locations.simulateLocation(Location(provider).apply { latitude = lat; longitude = lon; time = at
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
            later(2000)
        }
        fix(LocationManager.GPS_PROVIDER, 35.6790, 139.7630, t)
        assertEquals(LatLong(35.6790, 139.7630), cursor.latLong)
        assertTrue(target.isVisible)
        assertEquals(listOf(LatLong(35.6790, 139.7630), shapeData.lstXPoly[2].centerGP), target.latLongs)
        // A network fix 5 s after a GPS fix is ignored, but one 12 s after it is taken, so GPS
        // keeps priority for 10 s of fix time.
        fix(LocationManager.NETWORK_PROVIDER, 35.6800, 139.7600, t + 5000)      // GPS holds for 10 s
        assertEquals(LatLong(35.6790, 139.7630), cursor.latLong)
        fix(LocationManager.NETWORK_PROVIDER, 35.6800, 139.7600, t + 12000)
        assertEquals(LatLong(35.6800, 139.7600), cursor.latLong)

        // The button centres the map on the cursor, and the check waits until the frame buffer
        // matches the new view position.
        press(main, R.id.btnXDir)
        MapScreen.settle(main)
        assertTrue(near(LatLong(35.6800, 139.7600), main.mapView.model.mapViewPosition.center, 1e-6))
    }

    private fun thumbnail(main: MainActivity): String? {
        // Returns null when no thumbnail dialog has been shown.
        val thumb = main.supportFragmentManager.findFragmentByTag("thumbnailDlg") as ThumbnailDialog? ?: return null
        return thumb.dialog!!.findViewById<TextView>(R.id.photo_comment).text.toString()
    }

    /**
     * Compares latitude and longitude separately against d, which makes a square tolerance rather
     * than a distance.
     */
    private fun near(a: LatLong, b: LatLong, d: Double) = Math.abs(a.latitude - b.latitude) < d && Math.abs(a.longitude - b.longitude) < d

    /**
     * Lists the view and all its descendants in pre-order, so sibling order decides which seek bar
     * takes which channel.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Reads a private field by reflection; the cast is unchecked, so a wrong T fails only where
     * the caller uses the value.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(o: Any, name: String): T = o.javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(o) as T }
}
