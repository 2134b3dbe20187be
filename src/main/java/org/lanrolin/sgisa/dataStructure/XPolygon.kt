/*
 * Groups a polygon, polyline, marker and label with a center point for one shape, and keeps
 * companion state for a single selection over MainActivity.shapeData.lstXPoly. select stores the
 * chosen shape's list position in xSelected and its old fill color in xColor. It then recolors
 * either the polygon or the marker icon, depending on bPolygonDispMode, and redraws the layers.
 * deSelect and clearSelect restore from xColor, so xColor must still hold the color saved by the
 * last select. moveTo shifts the polygon, marker and label together by the offset between the old
 * and new center.
 */
package org.lanrolin.sgisa.dataStructure

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.mapsforge.Label3
import org.lanrolin.sgisa.mapsforge.Marker3
import org.lanrolin.sgisa.mapsforge.Polygon3
import org.lanrolin.sgisa.mapsforge.Polyline3
import org.mapsforge.core.model.LatLong

class XPolygon {
    companion object {
        /**
         * Read once when the companion initializes, so MainActivity.resourceMain must already be
         * set by then.
         */
        private val res: Resources = MainActivity.resourceMain
        /**
         * Shared placeholder whose parts are all the null objects; it has index 0 and bFiltered
         * false, so select on it returns early.
         */
        @JvmField val nullXPolygon = XPolygon() // Null object
        private var index0 = 0
        @JvmField var xColor = 0          // Color Before selected.
        /**
         * List position of the selected shape in lstXPoly, or -1 when nothing is selected.
         */
        @JvmField var xSelected = -1
        @JvmField var MarkerNullCheck = false

        @JvmField val nullBmp = createNullBmp()
        @JvmField val nullBmpDraw = BitmapDrawable(MainActivity.mainActivity.get()!!.resources, nullBmp)

        fun reInitXOnly(){
            xSelected = -1
            xColor = 0
        }

        fun reInit(){
            xSelected = -1
            xColor = 0
            index0 = 0
        }

        /**
         * Decodes a mutable copy of the marker drawable, because a Canvas can only draw into a
         * mutable bitmap, and fills an 18 dp square with the given color. For example, at density
         * 2 the square spans x 42 to 78 and y 18 to 54 pixels.
         */
        fun createMarkerBMP(xColor: Int): Bitmap {
            var opt = BitmapFactory.Options()
            opt.inMutable = true
            val bitmapSrc = BitmapFactory.decodeResource(res, R.drawable.map_marker, opt)

            val canvas = Canvas(bitmapSrc)
            val paint = Paint()
            paint.color = xColor
            paint.style = Paint.Style.FILL
            val magnify0 = res.displayMetrics.density
            canvas.drawRect(
                21 * magnify0,
                9 * magnify0,
                39 * magnify0,
                27 * magnify0,
                paint
            )
            return bitmapSrc
        }

        private fun createNullBmp(): Bitmap {
            return BitmapFactory.decodeResource(res, R.drawable.null_square, BitmapFactory.Options())
        }

        fun createVoidBMP(): Bitmap {
            var opt = BitmapFactory.Options()
            opt.inMutable = true
            return BitmapFactory.decodeResource(res, R.drawable.map_marker0, opt)
        }

        /**
         * Restores the selected shape's color before clearing the index; with nothing selected,
         * only the reset runs.
         */
        fun clearSelect() {
            if (xSelected != -1) MainActivity.shapeData.lstXPoly[xSelected].deSelect()
            xSelected = -1
        }
    }

    @JvmField var index     : Int = 0
    /**
     * Must be true for select to act on this shape.
     */
    @JvmField var bFiltered : Boolean
    @JvmField var polygon   : Polygon3 = Polygon3.nullPoly
    @JvmField var polyline  : Polyline3 = Polyline3.nullPolyLine
    @JvmField var marker    : Marker3 = Marker3.nullMarker3
    @JvmField var label     : Label3
    @JvmField var centerGP  : LatLong

    constructor() {
        polygon = Polygon3.nullPoly
        polyline = Polyline3.nullPolyLine
        marker = Marker3.nullMarker3
        label = Label3.nullLabel3
        centerGP = LatLong(0.0 , 0.0)
        bFiltered = false
    }

    constructor(_poly: Polygon3, _marker: Marker3, _labelMarker: Label3, _latlng: LatLong) {
        polygon = Polygon3.nullPoly
        polyline = Polyline3.nullPolyLine
        marker = Marker3.nullMarker3
        polygon = _poly
        marker = _marker
        this.label = _labelMarker
        this.centerGP = _latlng
        this.bFiltered = false
        // Only this constructor numbers shapes from the shared counter. After reInit, the first
        // shape built this way gets 0 and the next gets 1; the other constructors leave index at
        // 0.
        this.index = index0
        index0 ++
    }

    constructor(_poly: Polygon3, _polyLine: Polyline3, _labelMarker: Label3, _latlng: LatLong) {
        polygon = Polygon3.nullPoly
        polyline = Polyline3.nullPolyLine
        marker = Marker3.nullMarker3
        polygon = _poly
        polyline = _polyLine
        this.label = _labelMarker
        this.centerGP = _latlng
        this.bFiltered = false
    }

    constructor(_poly: Polygon3, _polyLine: Polyline3, _marker: Marker3, _labelMarker: Label3, _latlng: LatLong) {
        polygon = Polygon3.nullPoly
        polyline = Polyline3.nullPolyLine
        marker = Marker3.nullMarker3
        polygon = _poly
        polyline = _polyLine
        marker = _marker
        this.label = _labelMarker
        this.centerGP = _latlng
        this.bFiltered = false
    }

    fun select(){
        // Position is found by identity in lstXPoly. Selecting the current shape again, or a shape
        // not passing the filter, changes nothing.
        val xIndex = MainActivity.shapeData.lstXPoly.indexOf(this)
        if (xSelected == xIndex) return
        if (bFiltered == false) return

        if (xSelected != -1) {
            MainActivity.shapeData.lstXPoly[xSelected].deSelect()
        }
        xSelected = xIndex

        if(MainActivity.shapeData.bPolygonDispMode) {
            xColor = polygon.fillColor
            polygon.fillColor = Options.xPolySelectColor
        } else {
            // In marker mode the saved color is still the polygon fill, so deSelect later rebuilds
            // the marker icon in that color.
            xColor = polygon.fillColor
            MarkerNullCheck = true
            val markerBmp = createMarkerBMP(Options.xPolySelectColor)
            marker.setIcon(markerBmp)
        }

        MainActivity.mainActivity.get()!!.redrawLayers()
    }

    fun deSelect(){
        if(MainActivity.shapeData.bPolygonDispMode ) {
            polygon.fillColor = xColor
        } else {
            val bmp = createMarkerBMP(xColor)
            marker.setIcon(bmp)
        }
    }

    /**
     * Adds the same offset to every vertex. For example, moving the center from (35.0, 139.0) to
     * (35.1, 139.2) adds 0.1 to each latitude and 0.2 to each longitude.
     */
    fun moveTo(newPos: LatLong){
        val deltaLat = newPos.latitude - this.centerGP.latitude
        val deltaLong = newPos.longitude - this.centerGP.longitude

        val geoP = polygon.latLongs

        var listGP = mutableListOf<LatLong>()
        geoP.forEach {
            val newG = LatLong(it.latitude + deltaLat, it.longitude + deltaLong)
            listGP.add(newG)
        }
        polygon.setPoints(listGP)
        this.centerGP = newPos
        marker.latLong = newPos
        label.latLong = newPos
    }
}
