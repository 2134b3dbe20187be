package org.lanrolin.sgisa.dataStructure

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.mapsforge.Label3
import org.lanrolin.sgisa.mapsforge.Marker3
import org.lanrolin.sgisa.mapsforge.Polygon3
import org.lanrolin.sgisa.mapsforge.Polyline3
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong

class ShapeData {
    @JvmField var bound: BoundingBox? = null
    @JvmField var dT = JDataTable()
    @JvmField var dTSelected = JDataTable()
    @JvmField var lstXPoly: Vector<XPolygon> = mutableListOf()
    @JvmField var lstDesc: Vector<DBFDescription>
    @JvmField var center: LatLong
    @JvmField var lstFilteredIndex: Vector<Int>
    private val figCount = 0
    @JvmField var count: Int = 0
    @JvmField var bPolygonDispMode: Boolean = true
    @JvmField var lstCryptedColumn: Vector<Int>
    @JvmField var lstStrCrypted: Vector<Vector<String>>
    //Used for selectors
    @JvmField var lstOverlayXPoly: Vector<XPolygon>
    //Consider information bound with maps
    private var bNullShape: Boolean

    /**
     * Every construction calls XPolygon.reInit(). This includes nullShape, built when the
     * companion object loads.
     */
    constructor() {
        bNullShape = false
        XPolygon.reInit()
        lstDesc = mutableListOf()
        center = LatLong(36.0, 135.0)
        lstFilteredIndex = mutableListOf()
        count = 0
        bPolygonDispMode = true
        lstCryptedColumn = mutableListOf()
        lstStrCrypted = mutableListOf()
        lstOverlayXPoly = mutableListOf()
    }

    /**
     * Runs after the primary constructor, so only bNullShape differs from a default ShapeData.
     */
    constructor(bNull: Boolean) : this() {
        bNullShape = bNull
    }

    /**
     * Marks the match as selected. If no polygon owns the marker, returns the shared
     * XPolygon.nullXPolygon.
     */
    fun findXPoly(marker: Marker3): XPolygon {
        for (xPoly in lstXPoly) {
            if (marker == xPoly.marker) {
                xPoly.select()
                return xPoly
            }
        }
        return XPolygon.nullXPolygon
    }

    /**
     * @param gpTapped: the tapped point
     * @return: First filtered polygon in the list that contains the tapped point
     */
    fun findXPoly(gpTapped: LatLong): XPolygon {
        for (xPoly in lstXPoly) {
            if (!xPoly.bFiltered)
                continue
            val poly3 = xPoly.polygon
            // The cheap rectangle tests run before the ray cast. Polygons whose center lies
            // outside the visible map rectangle are never matched.
            if (MainActivity.mapBoundingRect.contains(xPoly.centerGP) && poly3.boundingBox().contains(gpTapped)
                    && ShapeData.pointInPolygon(gpTapped, poly3)) {
                xPoly.select()
                return xPoly
            }
        }
        return XPolygon.nullXPolygon
    }

    fun isFiltered(marker: Marker3): Boolean {
        for (xPoly in lstXPoly) {
            if (marker == xPoly.marker)
                return xPoly.bFiltered
        }
        // A marker that belongs to no polygon counts as not filtered.
        return false
    }

    /**
     * @param poly, marker, labelMarker: Places to hold geographic data.
     * @param pp: Place to hold temporary Polygon parameters
     * @return Newly constructed XPolygon
     */
    fun addXPoly(poly: Polygon3, marker: Marker3,
                 labelMarker: Label3, pp: PolyParams): XPolygon {
        val xpTemp = XPolygon(poly, marker, labelMarker, pp.pCenter)
        xpTemp.bFiltered = pp.bFiltered
        lstXPoly.add(xpTemp)
        // count must stay equal to lstXPoly.size, because the index loops run to count. Overlay
        // polygons are not counted.
        count++
        return xpTemp
    }

    fun addOverlayXPoly(poly: Polygon3, polyLine: Polyline3,
                        labelMarker: Label3, pp: PolyParams): XPolygon {
        val xpOverLstTemp = XPolygon(poly, polyLine, labelMarker, pp.pCenter)
        lstOverlayXPoly.add(xpOverLstTemp)
        return xpOverLstTemp
    }

    fun addOverlayXPoly(poly: Polygon3, polyLine: Polyline3, marker: Marker3,
                        labelMarker: Label3, pp: PolyParams): XPolygon {
        val xpOverLstTemp = XPolygon(poly, polyLine, marker, labelMarker, pp.pCenter)
        lstOverlayXPoly.add(xpOverLstTemp)
        return xpOverLstTemp
    }


    fun findIndexInLstXPoly(xpoly: XPolygon): Int {
        val sz = count
        for (i in 0..sz - 1) {
            if (lstXPoly[i] == xpoly)
                return i
        }
        return 0
    }

    /*Initialize filtration information*/
    fun reInitFiltered() {
        // Afterwards every polygon is filtered. With distinct entries, the index list is 0 to
        // count-1.
        lstFilteredIndex = mutableListOf()
        for (i in 0..count - 1) {
            lstXPoly[i].bFiltered = true
            val ind = findIndexInLstXPoly(lstXPoly[i])
            lstFilteredIndex.add(ind)
        }
    }


    companion object {
        @JvmField val nullShape = ShapeData(true)

        /**
         * @param point: the tapped point
         * @return boolean indicating the point is within range of the polygon
         */
        fun pointInPolygon(point: LatLong, polygon: Polygon3?): Boolean {
            val pointsClosed = mutableListOf<LatLong>()
            pointsClosed.addAll(polygon!!.latLongs)
            val num = pointsClosed.size
            //Drop the closing point, which repeats the first one
            pointsClosed.removeAt(num - 1)
            var iCross = 0
            for (i in pointsClosed.indices) {
                //Check all segments of the polygon
                val a = pointsClosed[i]
                // The last vertex is joined back to index 0 to close the ring.
                val b = pointsClosed[if (i + 1 >= pointsClosed.size) 0 else i + 1]
                if (rayCrossesSegment(
                                point = point,
                                a = a,
                                b = b
                        )) iCross++
            }/*Get to the end of list instead of the last-1 item*/
            return iCross % 2 == 1
        }

        private fun rayCrossesSegment(point: LatLong, a: LatLong, b: LatLong): Boolean {
            var pX = point.getLongitude();
            var pY = point.getLatitude();
            var aX = a.getLongitude();
            var aY = a.getLatitude();
            var bX = b.getLongitude();
            var bY = b.getLatitude();
            // Order the ends so that a is never north of b. The range test below relies on this.
            if (aY > bY) {
                aX = b.getLongitude();
                aY = b.getLatitude();
                bX = a.getLongitude();
                bY = a.getLatitude();
            }
            if (pX < 0 || aX < 0 || bX < 0) {
                pX += 360.0;
                aX += 360.0;
                bX += 360.0;
            }
            //Fix Y withe some degree of offset
            if (pY == aY || pY == bY) {
                pY += 0.00000001;
            }
            //After fixed, just be regular ones
            //m1 is negative when aX>pX
            val m1 = if (aX != pX) (pY - aY) / (pX - aX) else java.lang.Double.POSITIVE_INFINITY;
            val m2 = if (aX != bX) (bY - aY) / (bX - aX) else java.lang.Double.POSITIVE_INFINITY;
            //Out of bound, or not left of the segment and its slope is less than m2
            return !(pY > bY || pY < aY || pX > kotlin.math.max(aX, bX) || (!(pX < kotlin.math.min(aX, bX)) && !(m1 >= m2)));
        }
    }
}
