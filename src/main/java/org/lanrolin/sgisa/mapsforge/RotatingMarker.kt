/*
 * Draws one bitmap marker at a geographic position, rotated about its own centre by a bearing in
 * degrees, as a mapsforge layer. draw converts the position to pixels relative to the frame's
 * top-left corner, applies the pixel offsets, skips markers that fall outside the canvas and
 * rotates the underlying Android canvas for this one bitmap only. contains builds a hit box at
 * least 20 scaled pixels on each side around a given screen centre. The layer holds a reference
 * count on its bitmap, which it releases when the bitmap is replaced or the layer is destroyed.
 */
package org.lanrolin.sgisa.mapsforge

import androidx.core.content.res.ResourcesCompat

import org.lanrolin.sgisa.MainActivity
import org.mapsforge.core.graphics.Bitmap
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point
import org.mapsforge.core.model.Rectangle
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.Layer

class RotatingMarker(
        @JvmField
        var latLong: LatLong,
        private var markerBmp: Bitmap,
        @get:Synchronized
        @set:Synchronized
        var horizontalOffset: Int,
        @get:Synchronized
        @set:Synchronized
        var verticalOffset: Int) : Layer() {
    /**
     * Degrees of clockwise rotation applied in draw; starts at 90 until setBearing is called.
     */
    private var bearing: Int = 90

    @Synchronized
    override fun getPosition(): LatLong {
        return latLong
    }

    /**
     * center is the marker's screen position; the box is widened to at least 20 scaled pixels so
     * small icons stay tappable, e.g. scaleFactor 1.5 and a 24-pixel bitmap give a 30-pixel width,
     * 15 on each side, then moved by the offsets.
     */
    @Synchronized
    fun contains(center: Point, point: Point?): Boolean {
        val baseSize = 20f
        val width = (baseSize * displayModel.scaleFactor).toDouble().coerceAtLeast(markerBmp.width.toDouble())
        val height = (baseSize * displayModel.scaleFactor).toDouble().coerceAtLeast(markerBmp.height.toDouble())
        val halfWidth = width / 2
        val halfHeight = height / 2
        val left = center.x - halfWidth + horizontalOffset
        val top = center.y - halfHeight + verticalOffset
        val right = center.x + halfWidth + horizontalOffset
        val bottom = center.y + halfHeight + verticalOffset
        val bounds = Rectangle(left, top, right, bottom)
        return bounds.contains(point)
    }

    @Synchronized
    override fun draw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point) {
        // A bitmap whose resources were released cannot be drawn, so the marker is skipped.
        if (markerBmp.isDestroyed) {
            return
        }
        val mapSize = if (displayModel != null) {
            MercatorProjection.getMapSize(zoomLevel, displayModel.tileSize)
        } else {
            MercatorProjection.getMapSize(zoomLevel, 256)
        }
        val longitudeToPixelX = MercatorProjection.longitudeToPixelX(latLong.longitude, mapSize)
        val latitudeToPixelY = MercatorProjection.latitudeToPixelY(latLong.latitude, mapSize)
        // Integer halves, so an odd size leaves the bitmap half a pixel off centre, e.g. width 25
        // gives 12.
        val halfWidth = markerBmp.width / 2
        val halfHeight = markerBmp.height / 2
        val left = (longitudeToPixelX - topLeftPoint.x - halfWidth + horizontalOffset).toInt()
        val top = (latitudeToPixelY - topLeftPoint.y - halfHeight + verticalOffset).toInt()
        val right = left + markerBmp.width
        val bottom = top + markerBmp.height
        val bitmapRectangle = Rectangle(left.toDouble(), top.toDouble(), right.toDouble(), bottom.toDouble())
        val canvasRectangle = Rectangle(0.0, 0.0, canvas.width.toDouble(), canvas.height.toDouble())
        // Markers lying wholly outside the canvas are not drawn.
        if (!canvasRectangle.intersects(bitmapRectangle)) {
            return
        }
        val androidCanvas = AndroidGraphicFactory.getCanvas(canvas)
        // save and restore bracket the rotation so it applies only to this bitmap and not to later
        // drawing on the same canvas; the pivot is the bitmap's centre.
        androidCanvas.save()
        androidCanvas.rotate(bearing.toFloat(), (right + left) / 2f, (bottom + top) / 2f)
        canvas.drawBitmap(markerBmp, left, top)
        androidCanvas.restore()
    }

    @Synchronized
    override fun onDestroy() {
        markerBmp.decrementRefCount()
    }

    /**
     * Releases one count on the old bitmap and takes the new one without adding a count, so the
     * caller's reference passes to this marker; passing the current bitmap again changes nothing.
     */
    @Synchronized
    fun setBitmap0(bmp: Bitmap) {
        if (markerBmp == bmp) {
            return
        }
        markerBmp.decrementRefCount()
        markerBmp = bmp
    }

    /**
     * Takes effect on the next draw.
     */
    fun setBearing(_bearing: Int) {
        bearing = _bearing
    }

    companion object {
        /**
         * Loads a drawable resource through the main activity and converts it to a mapsforge
         * bitmap; the marker starts with zero offsets and the default bearing.
         */
        fun createMarker(latLong: LatLong, drawable: Int): RotatingMarker {
            val markerDrawable = ResourcesCompat.getDrawable(MainActivity.mainActivity.get()!!.resources, drawable,
                    null
            )
            val markerBitmap = AndroidGraphicFactory.convertToBitmap(markerDrawable)
            return RotatingMarker(
                    latLong, markerBitmap, 0, 0
            )
        }
    }
}
