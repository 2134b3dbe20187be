/*
 * Draws an open line through a list of geographic points as a mapsforge layer and detects taps
 * near it in screen pixels. Points come either from PolygonOptions, whose constructor also records
 * the northmost and southmost latitudes for polyHeight, or are added to the public latLongs list
 * by the caller. draw projects each point to pixels relative to the frame's top-left corner and
 * strokes the path with the single stroke paint; contains walks consecutive point pairs and
 * measures the tap's distance to each segment. Drawing, hit testing and paint access take the
 * object's lock.
 */
package org.lanrolin.sgisa.mapsforge

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

import org.lanrolin.sgisa.MainActivity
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
import org.mapsforge.map.util.MapViewProjection

class Polyline3 : Layer {
    val latLongs: MutableList<LatLong> = CopyOnWriteArrayList()
    private var strokeColor: Int
    private var strokeWidth = 1f
    /**
     * When set, draw shifts the paint's bitmap shader by the frame's top-left point so a patterned
     * stroke stays fixed to the map as it pans.
     */
    private var isKeepAligned: Boolean
    @get:Synchronized
    @set:Synchronized
    var paintStroke: Paint
    private var graphicFactory: GraphicFactory
    /**
     * Latitude extremes seen by the PolygonOptions constructor; later edits to latLongs do not
     * update them, and the paint-based constructor leaves both at 0.0.
     */
    private var maxLat = 0.0
    private var minLat = 0.0

    constructor() {
        strokeColor = 0
        strokeWidth = 1f
        paintStroke = Utils3.createPaint(strokeColor, strokeWidth.toInt(), Style.STROKE)
        isKeepAligned = false
        graphicFactory = AndroidGraphicFactory.INSTANCE
        // Starting from the opposite extremes lets the first point replace both values.
        maxLat = -90.0
        minLat = 90.0
    }

    constructor(po: PolygonOptions) : super() {
        strokeColor = po.strokeColor
        // Width is scaled by screen density; the paint receives it truncated to whole pixels.
        strokeWidth = po.strokeWidth * MainActivity.density
        paintStroke = Utils3.createPaint(strokeColor, strokeWidth.toInt(), Style.STROKE)
        isKeepAligned = false
        graphicFactory = AndroidGraphicFactory.INSTANCE
        maxLat = -90.0
        minLat = 90.0
        for (ll in po.points3) {
            latLongs.add(ll)
            if (ll.latitude > maxLat) maxLat = ll.latitude
            if (ll.latitude < minLat) minLat = ll.latitude
        }
    }

    /**
     * Takes the colour and width from the given paint and adds no points, so latLongs must be
     * filled by the caller.
     */
    @JvmOverloads
    constructor(paintStroke: Paint, graphicFactory: GraphicFactory, keepAligned: Boolean = false) {
        isKeepAligned = keepAligned
        this.paintStroke = paintStroke
        this.graphicFactory = graphicFactory
        strokeColor = paintStroke.color
        strokeWidth = paintStroke.strokeWidth
    }

    @Synchronized
    fun contains(tapXY: Point, mapViewProjection: MapViewProjection): Boolean {
        // The hit tolerance is the larger of 10 scaled pixels and half the stroke width, e.g.
        // scaleFactor 2 gives 20 px unless the stroke is wider than 40 px.
        val maxDistance = (10 * displayModel.scaleFactor).toDouble().coerceAtLeast((paintStroke.strokeWidth / 2).toDouble())
        var point: Point? = null
        val lastIndex = latLongs.size - 1
        // Each segment reuses the previous segment's end point, so every vertex is projected once;
        // with fewer than two points the loop does not run and the result is false.
        for (index in 0 until lastIndex) {
            point = if (index == 0) {
                mapViewProjection.toPixels(latLongs[index])
            } else {
                point!!
            }
            val point1 = mapViewProjection.toPixels(latLongs[index + 1])
            val distance = LatLongUtils.distanceSegmentPoint(point!!.x, point.y, point1.x, point1.y, tapXY.x, tapXY.y)
            if (distance <= maxDistance) {
                return true
            }
            point = point1
        }
        return false
    }

    @Synchronized
    override fun draw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point) {
        if (latLongs.isEmpty()) {
            return
        }
        val iterator: Iterator<LatLong> = latLongs.iterator()
        if (!iterator.hasNext()) {
            return
        }
        val ll = iterator.next()
        // Falls back to a 256-pixel tile when the layer has no display model yet.
        val mapSize = if (displayModel != null) {
            MercatorProjection.getMapSize(zoomLevel, displayModel.tileSize)
        } else {
            MercatorProjection.getMapSize(zoomLevel, 256)
        }
        val startX = (MercatorProjection.longitudeToPixelX(ll.longitude, mapSize) - topLeftPoint.x).toFloat()
        val startY = (MercatorProjection.latitudeToPixelY(ll.latitude, mapSize) - topLeftPoint.y).toFloat()
        val path = graphicFactory.createPath()
        path.moveTo(startX, startY)
        while (iterator.hasNext()) {
            val ll1 = iterator.next()
            path.lineTo(
                (MercatorProjection.longitudeToPixelX(ll1.longitude, mapSize) - topLeftPoint.x).toFloat(),
                (MercatorProjection.latitudeToPixelY(ll1.latitude, mapSize) - topLeftPoint.y).toFloat()
            )
        }
        if (isKeepAligned) {
            paintStroke.setBitmapShaderShift(topLeftPoint)
        }
        canvas.drawPath(path, paintStroke)
    }

    /**
     * Changes the existing paint in place, so every holder of paintStroke sees the new colour; the
     * width is unchanged.
     */
    fun setStrokeColor(_strokeColor: Int) {
        strokeColor = _strokeColor
        paintStroke.color = _strokeColor
    }

    /**
     * Uses maxLat and minLat rather than the live point list, so it reflects only points given
     * through PolygonOptions; pixel y grows southward and abs keeps the result positive.
     */
    fun polyHeight(): Int {
        val mapSize = MercatorProjection.getMapSize(MainActivity.mapZoom, displayModel.tileSize)
        val north = MercatorProjection.latitudeToPixelY(maxLat, mapSize)
        val south = MercatorProjection.latitudeToPixelY(minLat, mapSize)
        return abs(north - south).toInt()
    }

    /**
     * nullPolyLine is one shared placeholder with no points, which draw skips.
     */
    companion object {
        @JvmField
        val nullPolyLine = Polyline3()
    }
}
