/*
 * Maps a map tap to a row of the attribute table. execute runs doInBackground on an executor but
 * blocks on the result, so the lookup and onPostExecute both finish before it returns. The lookup
 * finds the tapped polygon and converts its shape index into a row of the filtered table, and it
 * may open the input screen. onPostExecute then scrolls to that row and highlights it, may show a
 * photo thumbnail, and redraws. The static isBusy and result are shared by all instances.
 */
package org.lanrolin.sgisa.asyncTask

import java.util.concurrent.Callable
import java.util.concurrent.Executors

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.dataStructure.XPolygon
import org.lanrolin.sgisa.dialogs.ThumbnailDialog
import org.lanrolin.sgisa.fileIO.PhotoIO
import org.lanrolin.sgisa.utils.Utils
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point

// マーカーをタップした際にExcelFileIOVer.

class HitTest {
    private val mainActivity = MainActivity.mainActivity.get()!!

    /**
     * isBusy stays true until onPostExecute runs or the lookup fails; result starts false.
     */
    fun onPreExecute() {
        isBusy = true
        result = false
    }

    fun execute(latlong: LatLong): Boolean {
        paramLatLng = latlong
        var executor = Executors.newSingleThreadExecutor()
        try {
            onPreExecute()
            val f = executor.submit(AsyncCallable())
            // f.get() waits for the background call, which makes execute synchronous for its
            // caller.
            onPostExecute(f.get())
        } catch (e: Exception) {
            // On an exception, result keeps the false set in onPreExecute, so execute reports a
            // miss.
            isBusy = false
        }
        return result
    }
    private inner class AsyncCallable: Callable<Int> {
        @Throws(Exception::class)
        override fun call(): Int {
            return doInBackground()
        }
    }
    fun doInBackground(): Int {
        // check which tapped
        val latlong = paramLatLng
        val selectedXPoly: XPolygon
        var xTable = -1

        selectedXPoly = MainActivity.shapeData.findXPoly(latlong)
        // No polygon under the tap leaves xTable at -1, so onPostExecute does nothing but clear
        // isBusy.
        if ( selectedXPoly == XPolygon.nullXPolygon ) {
        } else { // detect the index and show the InputScreen
            if ( selectedXPoly.index >= 0 ) {
                Utils.toneMapTap()
                xTable =
                    MainActivity.shapeData.findIndexInLstXPoly( // xShape index
                        selectedXPoly
                    )
                // Converts the shape index to a filtered row: with lstFilteredIndex [2, 7, 9],
                // shape 7 becomes row 1, and a shape missing from the filter becomes -1.
                xTable = MainActivity.shapeData.lstFilteredIndex.indexOf(xTable)
            }
            // The input screen also opens for a polygon with a negative index, in which case
            // xTable is -1.
            if ( Options.bUseUseInput ) {
                mainActivity.showInputScreen(xTable)
                mainActivity.attrTableAdapter.setDT(MainActivity.shapeData.dTSelected)
            }
        }
        return xTable
    }
    fun onPostExecute(xRow: Int) {
        if ( xRow != -1 ) {
            // move scrollY to selected row
            val cellHeight = mainActivity.attrTable.adapter.getHeight(1) // row height is fixed
            // Rows have a fixed height, so the offset is height times row; for example, 40 px and
            // row 3 give 120.
            mainActivity.attrTable.scrollTo(0,cellHeight * xRow)
            mainActivity.attrTable.paintRowHeader(xRow)
            mainActivity.attrTable.rowSelected = xRow
            // photo show up if available
            if ( PhotoIO.havingPhoto() ) {
                val pos = Point(MainActivity.eventX.toDouble(),MainActivity.eventY.toDouble())
                ThumbnailDialog.tappedPos = pos
                mainActivity.showPhotoThumbnail(MainActivity.shapeData.lstFilteredIndex[xRow])	// photos are keyed by shape, not by table row
            }
            mainActivity.redrawLayers()
            result = true
        }
        // Cleared on every completed lookup, hit or miss.
        isBusy = false
    }

    companion object {
        @JvmField
        var isBusy = false
        @JvmField
        var result = false;
        private var paramLatLng =
            LatLong(0.0, 0.0)
    }
}
