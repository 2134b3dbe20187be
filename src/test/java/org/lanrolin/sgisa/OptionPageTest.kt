package org.lanrolin.sgisa

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import androidx.appcompat.widget.SwitchCompat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lanrolin.sgisa.asyncTask.ExcelIN
import org.lanrolin.sgisa.fileIO.FileIO
import org.lanrolin.sgisa.mapsforge.OnlineTileSource3
import org.lanrolin.sgisa.webAPI.IdpwAPI
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.mapsforge.core.model.Tile
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.download.TileDownloadLayer
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J32: the settings screen, its colour picker, the map type and the hidden alternate-server switch. */
@RunWith(RobolectricTestRunner::class)
class OptionPageTest {

    /** Taps btnOption; the map is paused while the settings screen is up and resumed on return, as Android does. */
    private fun options(main: MainActivity, use: (OptionPageActivity) -> Unit) {
        main.findViewById<View>(R.id.btnOption).performClick()
        AndroidHost.mainController.pause().stop()
        AndroidHost.runStartedActivity(main) { use(it as OptionPageActivity) }
        AndroidHost.mainController.restart().resume()
        AndroidHost.idle()
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun returnAppliesAndSavesSwitchesColoursAndMapType() {
        val main = AndroidHost.start()
        twoSquares(File(FileIO.downloadDir, "plan.xlsx"))
        FileIO.XLFilename = "plan.xlsx"
        ExcelIN().execute()
        assertTrue(AndroidHost.idleUntil { MainActivity.shapeData.lstXPoly.size == 2 })

        // X-owner comes first: switching it off enables the device-name switch.
        val switches = linkedMapOf<Int, () -> Boolean>(
            R.id.optSwUseXOwner to { Options.bUseXOwner }, R.id.optSwUseDevName to { Options.bUseDevName },
            R.id.optSwRetainFile to { Options.bRetainFile }, R.id.optSwUseSound to { Options.bUseSound },
            R.id.optSwUseGreenCursor to { Options.bUseGreenCursor }, R.id.optSwAlwaysCursorCenter to { Options.bAlwaysCursorCenter },
            R.id.optSwDrawTargetVector to { Options.bDrawTargetVector }, R.id.optSwUseDDL to { Options.bUseDDL },
            R.id.optSwUseInput to { Options.bUseUseInput })
        val before = switches.mapValues { it.value() }
        val oldFill = Options.xPolyFillColor
        options(main) { page ->
            switches.forEach { (id, flag) ->
                val sw = page.findViewById<SwitchCompat>(id)
                assertEquals(flag(), sw.isChecked)
                assertTrue(sw.isEnabled)
                sw.performClick()
            }
            page.findViewById<Spinner>(R.id.map_spinner).setSelection(3)
            page.findViewById<View>(R.id.btnOptPolyFillColor).performClick()
            AndroidHost.runStartedActivity(page) { picker ->
                val all = views(picker.window.decorView)
                val bars = all.filterIsInstance<SeekBar>()
                bars[0].progress = 0; bars[1].progress = 0x80; bars[2].progress = 0xff
                all.filterIsInstance<Button>().single { it.text == "OK" }.performClick()
            }
            val fillButton = page.findViewById<View>(R.id.btnOptPolyFillColor)
            assertEquals(Color.argb(Color.alpha(oldFill), 0, 0x80, 0xff), (fillButton.background as ColorDrawable).color)
            page.findViewById<View>(R.id.btnOptRet).performClick()
        }

        // onResume has loaded Options again, so these are the saved values.
        switches.forEach { (id, flag) -> assertEquals(main.resources.getResourceEntryName(id), !before[id]!!, flag()) }
        val fill = Color.argb(Color.alpha(oldFill), 0, 0x80, 0xff)
        assertEquals(fill, Options.xPolyFillColor)
        MainActivity.shapeData.lstXPoly.forEach { assertEquals(fill, it.polygon.fillColor) }
        assertEquals(3, Options.xMapType)
        val layer = main.findViewById<MapView>(R.id.mapViewX).layerManager.layers.filterIsInstance<TileDownloadLayer>().single()
        val source = TileDownloadLayer::class.java.getDeclaredField("tileSource").apply { isAccessible = true }.get(layer) as OnlineTileSource3
        assertTrue(source.getTileUrl(Tile(1, 2, 13, 256)).toString().contains("/xyz/seamlessphoto/"))
    }

    @Test
    fun cancelDropsChangesButLogoTapsSetAlternateServerForNextStart() {
        val main = AndroidHost.start()
        val sound = Options.bUseSound
        options(main) { page ->
            page.findViewById<View>(R.id.optSwUseSound).performClick()
            repeat(10) { page.findViewById<View>(R.id.imgZgis).performClick() }
            page.findViewById<View>(R.id.btnOptCancel).performClick()
        }
        assertEquals(sound, Options.bUseSound)
        assertTrue(Options.bUseAltServer)

        // The next start: a new process holds no FtpActivity yet.
        AndroidHost.mainController.pause().stop().destroy()
        (RuntimeEnvironment.getApplication() as SgisApp).ftpActivity = null
        val next = AndroidHost.start()
        assertTrue(AndroidHost.idleUntil { IdpwAPI.strBaseURI == "https://alt-server.example/@api/idpw" })
        assertEquals(Color.argb(255, 255, 255, 180), (next.findViewById<View>(R.id.menuBar).background as ColorDrawable).color)
        assertFalse(Options.bUseAltServer)
    }
}

/** A workbook of two squares, its WKT points separated by "," alone as the app reads them. */
fun twoSquares(file: File): File {
    val book = XSSFWorkbook()
    Workbooks.gisSheet(book, "data", listOf("c"), listOf("名称"), listOf(139.7671 to 35.6812, 139.7700 to 35.6840)
        .map { (lon, lat) -> Workbooks.square(lon, lat).replace(", ", ",") to listOf<Any>("$lon") })
    file.parentFile.mkdirs()
    file.outputStream().use { book.write(it) }
    return file
}
