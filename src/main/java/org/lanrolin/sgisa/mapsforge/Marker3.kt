/*
 * Shows a single bitmap icon on a mapsforge map at a geographic position and handles taps and long
 * presses on it. The constructor or createMarker supplies the bitmap and the pixel offsets, draw
 * projects latLong to screen pixels to place the bitmap, and contains tests taps against the same
 * offset box. A long press on the icon records the marker and its polygon in companion fields for
 * dragging, while a tap selects and scrolls to the polygon's row in the attribute table and may
 * show a photo thumbnail. setIcon and setFillColorx replace the bitmap through setBitmap0, which
 * shares the object lock with draw and onDestroy.
 */
package org.lanrolin.sgisa.mapsforge

import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.dataStructure.MarkerOptions
import org.lanrolin.sgisa.dataStructure.XPolygon
import org.lanrolin.sgisa.dialogs.ThumbnailDialog
import org.lanrolin.sgisa.fileIO.PhotoIO
import org.lanrolin.sgisa.utils.Utils
import org.mapsforge.core.graphics.Bitmap
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point
import org.mapsforge.core.model.Rectangle
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.Layer

@Suppress("KotlinConstantConditions")
class Marker3 : Layer {
	@JvmField var latLong = LatLong(0.0, 0.0)

	/**
	 * Holds the lock so draw never renders a bitmap that is being swapped; when
	 * XPolygon.MarkerNullCheck is false, the old bitmap's reference count is released before
	 * replacing it, and reassigning the same bitmap returns early so its count is not dropped.
	 */
	@Synchronized
     private fun setBitmap0(bitmapx: Bitmap) {
		if (!XPolygon.MarkerNullCheck){
			if (markerBmp == bitmapx) return
			markerBmp.decrementRefCount()
			this.markerBmp = bitmapx
		}else {
			this.markerBmp = bitmapx
		}
	}

	var fillColor = 0
	
	private lateinit var markerBmp: Bitmap
	private var draggable = false
	/**
	 * Pixel offsets added to the icon's centred position in both draw and contains, so drawing and
	 * hit testing stay aligned.
	 */
	private var horizontalOffset = 0
	private var verticalOffset = 0

	constructor(_latLong: LatLong, _bitmapx: Bitmap, _horizontalOffset: Int, _verticalOffset: Int) : super() {
        latLong  = _latLong
        markerBmp = _bitmapx
        horizontalOffset = _horizontalOffset
        verticalOffset = _verticalOffset
	}
    constructor() : super()

    /**
     * The box is centred on center and then shifted; for example, scaleFactor 2 and a
     * 30-pixel-wide bitmap give width 40, so center.x 100 with horizontalOffset 5 spans 85 to 125.
     */
    fun contains(center: Point, thePoint: Point?): Boolean {
		// hit area is at least 20 scaled pixels in each direction
		var icon_width =
			(20 * displayModel.scaleFactor).coerceAtLeast(markerBmp.width.toFloat()).toDouble()
		var icon_height =
			(20 * displayModel.scaleFactor).coerceAtLeast(markerBmp.height.toFloat()).toDouble()
		val element = Rectangle(
			center.x - icon_width / 2 + horizontalOffset,
			center.y - icon_height / 2 + verticalOffset,
			center.x + icon_width / 2 + horizontalOffset,
			center.y + icon_height / 2 + verticalOffset
		)
		return element.contains(thePoint)
	}

	/**
	 * When _layerXY is null the marker's own position, projected to pixels, is used as the box
	 * centre; it returns false, so the press is not reported as handled.
	 */
	override fun onLongPress(tapLatLong: LatLong, _layerXY: Point?, tapXY: Point): Boolean {
        try {
            val point = MainActivity.mainActivity.get()!!.mapView.mapViewProjection.toPixels(latLong)
			val layerXY = _layerXY ?: point
            if (contains(layerXY, tapXY)) {
                MainActivity.mainActivity.get()!!.utils.flashMapView()
                draggingMarker = this
                draggingXPoly = MainActivity.shapeData.findXPoly(this)
            }
        }catch(e: Exception){

        }
		return false
	}

	@Synchronized
	override fun draw(
		boundingBox: BoundingBox,
		zoomLevel: Byte,
		canvas: Canvas,
		topLeftPoint: Point
	) {
		// A destroyed bitmap cannot be drawn, so nothing is rendered after onDestroy.
		if (markerBmp.isDestroyed) return

		// Without a display model, a tile size of 256 is used to compute the world pixel size at
		// this zoom.
		val mapSize = if(displayModel != null){
			MercatorProjection.getMapSize(zoomLevel, displayModel.tileSize)
		}else{
			MercatorProjection.getMapSize(zoomLevel, 256)
		}
		val mx = MercatorProjection.longitudeToPixelX(latLong.longitude, mapSize)
		val my = MercatorProjection.latitudeToPixelY(latLong.latitude, mapSize)

		val shift_x = markerBmp.width / 2
		val shift_y = markerBmp.height / 2

		// For example, a 40-pixel bitmap at mx 1000 with topLeftPoint.x 900 and no offset gives
		// left 80 and right 120.
		val left = (mx - topLeftPoint.x - shift_x + horizontalOffset).toInt()
		val top = (my - topLeftPoint.y - shift_y + verticalOffset).toInt()
		val right = left + markerBmp.width
		val bottom = top + markerBmp.height

		val bmpRect = Rectangle(left.toDouble(), top.toDouble(), right.toDouble(), bottom.toDouble())
		val canvasRect = Rectangle(0.0, 0.0, canvas.width.toDouble(), canvas.height.toDouble())
		// Icons entirely outside the canvas are skipped.
		if (!canvasRect.intersects(bmpRect)) return
		canvas.drawBitmap( markerBmp, left, top )
	}

	@Synchronized override fun getPosition(): LatLong {
		return latLong
	}

	@Synchronized override fun onDestroy() {
		markerBmp.decrementRefCount()
	}

    override fun onTap(tapLatLong: LatLong?, _layerXY: Point?, tapXY: Point): Boolean {
        try {
			val point = MainActivity.mainActivity.get()!!.mapView.mapViewProjection.toPixels(latLong)
			val layerXY = _layerXY ?: point
			if (contains(layerXY, tapXY) ) {
                val xPoly = MainActivity.shapeData.findXPoly(this)
                // Only markers that pass the current filter and belong to a real polygon react; a
                // negative polygon index plays the small sound instead.
                if (MainActivity.shapeData.isFiltered(this) && xPoly != XPolygon.nullXPolygon){
                    val rowHeight = MainActivity.mainActivity.get()!!.attrTable.adapter.getHeight(1)
                    val index = xPoly.index
                    if (index >= 0) {
                        Utils.toneMapTap()
                        val selectedXPoly = MainActivity.shapeData.findIndexInLstXPoly(xPoly)
						// The row is located among the filtered rows, so the table scroll is
						// fIndex times the row height, and nothing is scrolled if the shape is not
						// listed.
						val fIndex = MainActivity.shapeData.lstFilteredIndex.indexOf(selectedXPoly)
                        if (fIndex != -1) {
							MainActivity.mainActivity.get()!!.attrTable.scrollTo(0, fIndex * rowHeight)
							MainActivity.mainActivity.get()!!.attrTable.paintRowHeader(fIndex)
							MainActivity.mainActivity.get()!!.attrTable.rowSelected = fIndex
						}

                        if (PhotoIO.havingPhoto()) {
                            // Stores the marker's screen position for the thumbnail dialog before
                            // it is shown.
                            ThumbnailDialog.tappedPos = point
                            MainActivity.mainActivity.get()!!.showPhotoThumbnail(selectedXPoly)	// photos are keyed by shape, not by table row
                        }
                    }else{
                        Utils.toneSmallSound()
                    }
                }
            }
        }catch (e: Exception){

        }
		return false
	}

    /**
     * Wraps the Android bitmap in a drawable so mapsforge can convert it, then hands it to
     * setBitmap0.
     */
    fun setIcon(_bmp :android.graphics.Bitmap?) {
        val drawable = BitmapDrawable(MainActivity.mainActivity.get()!!.resources, _bmp)
        val b = AndroidGraphicFactory.convertToBitmap(drawable)
        setBitmap0(b)
    }

    fun setFillColorx(fillColor: Int) {
        // Builds a marker bitmap in the given colour; the fillColor field itself is not changed
        // here.
        val bmp_MarkerWithColor = XPolygon.createMarkerBMP(fillColor)
        val drawable = BitmapDrawable(MainActivity.mainActivity.get()!!.resources, bmp_MarkerWithColor)
        val b = AndroidGraphicFactory.convertToBitmap(drawable)
        setBitmap0(b)
    }

    companion object {
		/**
		 * Built with the no-argument constructor, so it has position (0,0) and no bitmap assigned.
		 */
		@JvmField var nullMarker3 = Marker3()
		/**
		 * Set by onLongPress when a press hits a marker.
		 */
		@JvmField var draggingMarker: Marker3? = null
		@JvmField var draggingXPoly: XPolygon? = null

		 fun createMarker(mo: MarkerOptions): Marker3 {
			var anchorX: Int
			var anchorY: Int
			val drawable: Drawable = mo.icon!!
			val bounds: Rect = drawable.bounds
			var bmpMarker :Bitmap = AndroidGraphicFactory.convertToBitmap(XPolygon.nullBmpDraw)
			// An icon with empty bounds falls back to the XPolygon.nullBmpDraw bitmap with zero
			// offsets.
			if (bounds.isEmpty) {
                anchorX = 0
                anchorY = 0
			} else {
				bmpMarker = AndroidGraphicFactory.convertToBitmap(drawable)
				// Anchor fractions become pixel offsets; a 48-pixel-wide icon with anchorX 0.5
				// gives 24.
				anchorX = (bmpMarker.width * mo.anchorX()).toInt()
				anchorY = (bmpMarker.height * mo.anchorY()).toInt()
			}
            val marker =  Marker3(mo.position, bmpMarker, anchorX, anchorY)
            marker.draggable = mo.isDraggable
			marker.fillColor = mo.fillColor
            marker.setVisible(mo.isVisible)
			return marker
	 	}
    }
}
