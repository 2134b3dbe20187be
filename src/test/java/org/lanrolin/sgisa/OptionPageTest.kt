/*
 * Robolectric tests of the settings screen, driven from MainActivity the way a user reaches it.
 * options() taps the settings button, takes MainActivity through pause and stop, hands the started
 * OptionPageActivity to a block, then restarts and resumes MainActivity so its resume-time reload
 * of Options runs before any assertion. The Options statics are the shared state: each test
 * changes them through the screen or through save() and load(), then reads them back. twoSquares
 * writes the two-polygon workbook that the first test loads, so that a new fill colour can be
 * checked on shapes already drawn.
 */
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
import java.lang.reflect.Modifier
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
        // The click only starts OptionPageActivity; nothing runs on that screen until
        // runStartedActivity picks up the started intent.
        main.findViewById<View>(R.id.btnOption).performClick()
        // MainActivity must be stopped before the settings screen runs and restarted after it, or
        // the reload described further down would never happen and the test would read values set
        // directly by the screen.
        AndroidHost.mainController.pause().stop()
        AndroidHost.runStartedActivity(main) { use(it as OptionPageActivity) }
        AndroidHost.mainController.restart().resume()
        // Lets work posted during onResume finish before the caller asserts.
        AndroidHost.idle()
    }

    /**
     * Depth-first, parent before children: e.g. a root with children A (holding A1) and B gives
     * [root, A, A1, B].
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun returnAppliesAndSavesSwitchesColoursAndMapType() {
        val main = AndroidHost.start()
        // The workbook goes into the download folder under the name ExcelIN reads from
        // FileIO.XLFilename.
        twoSquares(File(FileIO.downloadDir, "plan.xlsx"))
        FileIO.XLFilename = "plan.xlsx"
        ExcelIN().execute()
        // Both polygons must exist before the settings change, so the fill colour check after
        // return has shapes to test.
        assertTrue(AndroidHost.idleUntil { MainActivity.shapeData.lstXPoly.size == 2 })

        // X-owner comes first: switching it off enables the device-name switch.
        val switches = linkedMapOf<Int, () -> Boolean>(
            R.id.optSwUseXOwner to { Options.bUseXOwner }, R.id.optSwUseDevName to { Options.bUseDevName },
            R.id.optSwRetainFile to { Options.bRetainFile }, R.id.optSwUseSound to { Options.bUseSound },
            R.id.optSwUseGreenCursor to { Options.bUseGreenCursor }, R.id.optSwAlwaysCursorCenter to { Options.bAlwaysCursorCenter },
            R.id.optSwDrawTargetVector to { Options.bDrawTargetVector }, R.id.optSwUseDDL to { Options.bUseDDL },
            R.id.optSwUseInput to { Options.bUseUseInput })
        // Each switch is clicked exactly once below, so after return every flag must be the
        // negation of this snapshot.
        val before = switches.mapValues { it.value() }
        val colours = listOf(Options.xPolyFillColor, Options.xPolyBorderColor, Options.xPolySelectColor)
            .mapIndexed { i, old -> Color.argb(Color.alpha(old), 0x40 * i, 0x80, 0xff) }
        options(main) { page ->
            switches.forEach { (id, flag) ->
                val sw = page.findViewById<SwitchCompat>(id)
                assertEquals(flag(), sw.isChecked)
                assertTrue(sw.isEnabled)
                sw.performClick()
            }
            // Map type index 3 is what the assertions after return expect in Options.xMapType and
            // in the tile URL.
            page.findViewById<Spinner>(R.id.map_spinner).setSelection(3)
            listOf(R.id.btnOptPolyFillColor, R.id.btnOptPolyBorderColor, R.id.btnOptPolySelectColor).forEachIndexed { i, id ->
                page.findViewById<View>(id).performClick()
                AndroidHost.runStartedActivity(page) { picker ->
                    val all = views(picker.window.decorView)
                    val bars = all.filterIsInstance<SeekBar>()
                    // Relies on the first three SeekBars of the picker being red, green and blue
                    // in that order, matching the values built into colours.
                    bars[0].progress = 0x40 * i; bars[1].progress = 0x80; bars[2].progress = 0xff
                    all.filterIsInstance<Button>().single { it.text == "OK" }.performClick()
                }
                // The colour button shows the picked colour as its background before anything is
                // saved.
                assertEquals(colours[i], (page.findViewById<View>(id).background as ColorDrawable).color)
            }
            // btnOptRet applies and saves; the cancel button of the second test discards instead.
            page.findViewById<View>(R.id.btnOptRet).performClick()
        }

        // onResume has loaded Options again, so these are the saved values.
        switches.forEach { (id, flag) -> assertEquals(main.resources.getResourceEntryName(id), !before[id]!!, flag()) }
        assertEquals(colours, listOf(Options.xPolyFillColor, Options.xPolyBorderColor, Options.xPolySelectColor))
        // Shapes drawn before the change take the new fill colour too.
        MainActivity.shapeData.lstXPoly.forEach { assertEquals(colours[0], it.polygon.fillColor) }
        assertEquals(3, Options.xMapType)
        val layer = main.findViewById<MapView>(R.id.mapViewX).layerManager.layers.filterIsInstance<TileDownloadLayer>().single()
        // tileSource is a private field of TileDownloadLayer, so reflection is the only way to see
        // which source the map type selected.
        val source = TileDownloadLayer::class.java.getDeclaredField("tileSource").apply { isAccessible = true }.get(layer) as OnlineTileSource3
        // Any tile gives a URL containing the photo path; the coordinates only make the call
        // valid.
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
        // The menu bar's colour marks that the app is running against the alternate server.
        assertEquals(Color.argb(255, 255, 255, 180), (next.findViewById<View>(R.id.menuBar).background as ColorDrawable).color)
        // The alternate-server flag applies to one start only and is cleared once used.
        assertFalse(Options.bUseAltServer)
    }

    @Test
    fun loadReadsBackWhatSaveWrote() {
        AndroidHost.start()
        // Every public flag, number and text that is kept in the preferences; the rest are fixed or not kept.
        val kept = Options::class.java.declaredFields.filter {
            // Only static, public Boolean, Int and String fields count; the four excluded names
            // are not round-tripped.
            Modifier.isStatic(it.modifiers) && Modifier.isPublic(it.modifiers) && it.type in listOf(Boolean::class.java, Int::class.java, String::class.java) &&
                it.name !in listOf("fPolyBorderWidth", "xPolyVoidColor", "optXLFilename", "bFreezed")
        }
        val values = kept.associateWith { f ->
            when (val v = f.get(null)) { is Boolean -> !v; is Int -> v xor 3; else -> "v-" + f.name }
        }
        values.forEach { (f, v) -> f.set(null, v) }
        assertFalse(Options.bLoggedIn)
        FtpActivity.bUseFTP = true
        FtpActivity.strPW_X = "pw-ftp"
        Options.save()
        // Overwrites every kept field with something else (blank text, the opposite Boolean,
        // 12345) so only load() can bring the saved values back.
        kept.forEach { f -> f.set(null, if (f.type == String::class.java) "" else values[f].let { if (it is Boolean) !it else 12345 }) }
        FtpActivity.bUseFTP = false
        FtpActivity.strPW_X = ""
        Options.load()
        values.forEach { (f, v) -> assertEquals(f.name, v, f.get(null)) }
        assertTrue(FtpActivity.bUseFTP)
        assertEquals("pw-ftp", FtpActivity.strPW_X)
        // The FTP password is restored by load() but not kept as plain text in the "sgis.a"
        // preferences.
        assertFalse(MainActivity.mainActivity.get()!!.getSharedPreferences("sgis.a", 0).getString("strPW_X", "")!!.contains("pw-ftp"))

        // A signed-in user keeps neither FTP nor its connection.
        Options.bLoggedIn = true
        Options.save()
        Options.load()
        assertFalse(FtpActivity.bUseFTP)
        assertEquals("", FtpActivity.strPW_X)
    }
}

/** A workbook of two squares, its WKT points separated by "," alone as the app reads them. */
fun twoSquares(file: File): File {
    val book = XSSFWorkbook()
    Workbooks.gisSheet(book, "data", listOf("c"), listOf("名称"), listOf(139.7671 to 35.6812, 139.7700 to 35.6840)
        .map { (lon, lat) -> Workbooks.square(lon, lat) to listOf<Any>("$lon") })
    file.parentFile.mkdirs()
    file.outputStream().use { book.write(it) }
    return file
}
