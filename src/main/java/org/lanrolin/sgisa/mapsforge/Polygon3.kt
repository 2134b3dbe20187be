/*
 * Draws a filled, outlined polygon as a mapsforge map layer and tells whether a geographic point
 * falls inside it. The vertices live in a copy-on-write list that setPoints replaces as a whole,
 * after which the bounding box is recomputed from them. draw projects each vertex to pixels
 * relative to the frame's top-left point and paints the resulting path. The fill and stroke paints
 * are rebuilt when a colour changes rather than altered. Drawing, hit testing and point
 * replacement share the object's lock, so a redraw does not run while setPoints is swapping the
 * vertices.
 */
package org.lanrolin.sgisa.mapsforge

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.dataStructure.PolygonOptions
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.GraphicFactory
import org.mapsforge.core.graphics.Paint
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point
import org.mapsforge.core.util.LatLongUtils
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.Layer

class Polygon3 : Layer {
    /**
     * Assigned only by updatePoints, so it stays unset until setPoints has run, which the
     * no-argument constructor never does.
     */
    private lateinit var boundingBox: BoundingBox
    val latLongs: MutableList<LatLong> = CopyOnWriteArrayList()
    private var graphicFactory: GraphicFactory = AndroidGraphicFactory.INSTANCE
    /**
     * Setting the colour rebuilds paintFill with a fixed width of 2, so the fill paint follows
     * this value.
     */
    var fillColor = 0
        set(_fillColor) {
            paintFill = Utils3.createPaint(_fillColor, 2, Style.FILL)
            field = _fillColor
        }
    private var strokeColor: Int
    private var strokeWidth: Int

    @get:Synchronized
    var paintFill: Paint
        private set

    @get:Synchronized
    var paintStroke: Paint
        private set

    /**
     * Default border: the colour comes from Options.xPolyBorderColor and the width is a fixed 4,
     * ignoring the stroke settings in po.
     */
    constructor(po: PolygonOptions) : super() {
        fillColor = po.fillColor
        strokeColor = Options.xPolyBorderColor
        strokeWidth = 4
        paintFill = Utils3.createPaint(fillColor, 2, Style.FILL)
        paintStroke = Utils3.createPaint(strokeColor, strokeWidth, Style.STROKE)
        setPoints(po.points3)
        setVisible(po.isVisible)
    }

    /**
     * With bStroke the border uses po's colour and its width scaled by screen density, truncated
     * to whole pixels, for example 3 × 1.5 = 4.5 becomes 4; without it the result matches the
     * single-argument constructor.
     */
    constructor(po: PolygonOptions, bStroke: Boolean) : super() {
        if (bStroke) {
            fillColor = po.fillColor
            strokeColor = po.strokeColor
            strokeWidth = (po.strokeWidth * MainActivity.density).toInt()
            paintFill = Utils3.createPaint(fillColor, 2, Style.FILL)
            paintStroke = Utils3.createPaint(strokeColor, strokeWidth, Style.STROKE)
            setPoints(po.points3)
            setVisible(po.isVisible)
        } else {
            fillColor = po.fillColor
            strokeColor = Options.xPolyBorderColor
            strokeWidth = 4
            paintFill = Utils3.createPaint(fillColor, 2, Style.FILL)
            paintStroke = Utils3.createPaint(strokeColor, strokeWidth, Style.STROKE)
            setPoints(po.points3)
            setVisible(po.isVisible)
        }
    }

    /**
     * Builds an empty, hidden polygon with zero colours and a 1-pixel border; it has no points and
     * no bounding box.
     */
    constructor() : super() {
        fillColor = 0
        strokeColor = 0
        strokeWidth = 1
        paintFill = Utils3.createPaint(fillColor, 2, Style.FILL)
        paintStroke = Utils3.createPaint(strokeColor, strokeWidth, Style.STROKE)
        setVisible(false)
    }

    /**
     * Tests the point against the vertex list in latitude and longitude, without projecting to
     * pixels.
     */
    @Synchronized
    operator fun contains(tapLatLong: LatLong?): Boolean {
        return LatLongUtils.contains(latLongs, tapLatLong)
    }

    @Synchronized
    override fun draw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point) {
        if (!boundingBox.intersects(boundingBox)) {
            return
        }
        val iterator: Iterator<LatLong?> = latLongs.iterator()
        val path = graphicFactory.createPath()
        val ll = iterator.next()
        // Falls back to a 256-pixel tile when the layer has no display model yet.
        val mapSize: Long = if (displayModel != null) {
            MercatorProjection.getMapSize(zoomLevel, displayModel.tileSize)
        } else {
            MercatorProjection.getMapSize(zoomLevel, 256)
        }
        // Pixel positions are taken relative to topLeftPoint so the path lands in the canvas
        // coordinates of this frame.
        path.moveTo(
            (MercatorProjection.longitudeToPixelX(ll!!.longitude, mapSize) - topLeftPoint.x).toFloat(),
            (MercatorProjection.latitudeToPixelY(ll.latitude, mapSize) - topLeftPoint.y).toFloat()
        )
        while (iterator.hasNext()) {
            val ll1 = iterator.next()
            path.lineTo(
                (MercatorProjection.longitudeToPixelX(ll1!!.longitude, mapSize) - topLeftPoint.x).toFloat(),
                (MercatorProjection.latitudeToPixelY(ll1.latitude, mapSize) - topLeftPoint.y).toFloat()
            )
        }
        // The stroke is painted first and the fill second, so the fill lies over the inner part of
        // the border wherever they overlap.
        canvas.drawPath(path, paintStroke)
        canvas.drawPath(path, paintFill)
    }

    /**
     * Replaces paintStroke with a new paint at the current width instead of changing the existing
     * one, so anyone holding the old paint object does not see the change.
     */
    fun setStrokeColor(_strokeColor: Int) {
        paintStroke = Utils3.createPaint(_strokeColor, strokeWidth, Style.STROKE)
        strokeColor = _strokeColor
    }

    /**
     * Clears and refills the same list, then recomputes the bounding box; a null argument throws
     * from the !! after the list has already been cleared.
     */
    @Synchronized
    fun setPoints(points: List<LatLong>?) {
        latLongs.clear()
        latLongs.addAll(points!!)
        updatePoints()
    }

    private fun updatePoints() {
        boundingBox = BoundingBox(latLongs)
    }

    fun boundingBox(): BoundingBox {
        return boundingBox
    }

    /**
     * Returns the bounding box's pixel height at MainActivity.mapZoom; pixel y grows southward, so
     * the north edge has the smaller value and abs keeps the result positive, e.g. north at y 1000
     * and south at 1250 gives 250. Needs a display model and a prior setPoints.
     */
    fun polyHeight(): Int {
        val mapSize = MercatorProjection.getMapSize(MainActivity.mapZoom, displayModel.tileSize)
        val north = MercatorProjection.latitudeToPixelY(boundingBox.maxLatitude, mapSize)
        val south = MercatorProjection.latitudeToPixelY(boundingBox.minLatitude, mapSize)
        return abs(north - south).toInt()
    }

    /**
     * nullPoly is one shared empty, invisible instance, so any change made to it is seen by every
     * holder.
     */
    companion object {
        @JvmField
        val nullPoly: Polygon3 = Polygon3()
    }
}
