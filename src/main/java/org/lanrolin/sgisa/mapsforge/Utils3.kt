/*
 * Helpers for building mapsforge overlay objects: markers drawn from drawable resources, and
 * paints. Both marker builders load the drawable through AppCompatResources and convert it to a
 * mapsforge bitmap. They anchor it with a vertical offset of minus half its height, which puts the
 * image's bottom edge on the coordinate. The tappable variant also keeps an extra bitmap reference
 * and shows a toast for taps that land inside the image.
 */
package org.lanrolin.sgisa.mapsforge

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources

import org.mapsforge.core.graphics.Paint
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.overlay.Marker

class Utils3 private constructor()
{
    /**
     * The constructor is private and this block always throws, so no instance can exist; callers
     * use the companion functions only.
     */
    init {
        throw IllegalStateException()
    }

    companion object {
        fun setBackground(view: View, background: Drawable?) {
            view.setBackground(background)
        }

        fun createMarker(
            c: Context,
            resourceIdentifier: Int,
            latLong: LatLong?
        ): Marker {
            val bitmap = AndroidGraphicFactory.convertToBitmap(
                AppCompatResources.getDrawable(c, resourceIdentifier)
            )
            // Offset example: a 40-pixel-tall bitmap gets -20, lifting it so its bottom sits on
            // latLong.
            return Marker(latLong, bitmap, 0, -bitmap.getHeight() / 2)
        }

        fun createPaint(
            color: Int,
            strokeWidth: Int,
            style: Style?
        ): Paint {
            val paint: Paint = AndroidGraphicFactory.INSTANCE.createPaint()
            paint.setColor(color)
            paint.setStrokeWidth(strokeWidth.toFloat())
            paint.setStyle(style)
            return paint
        }

        fun createTappableMarker(
            c: Context, resourceIdentifier: Int, latLong: LatLong?
        ): Marker {
            val bitmap = AndroidGraphicFactory.convertToBitmap(
                AppCompatResources.getDrawable(c, resourceIdentifier)
            )
            // The tappable marker holds one more reference on its bitmap than the plain marker
            // from createMarker does.
            bitmap.incrementRefCount()
            return object : Marker(latLong, bitmap, 0, -bitmap.getHeight() / 2) {
                override fun onTap(geoPoint: LatLong, viewPosition: Point, tapPoint: Point): Boolean {
                    // contains tests the tap against the marker's drawn bounds. Returning true
                    // consumes the tap, and false lets other layers see it.
                    if (contains(viewPosition, tapPoint)) {
                        Toast.makeText(c, "The Marker was tapped " + geoPoint, Toast.LENGTH_SHORT).show()
                        return true
                    }
                    return false
                }
            }
        }
    }
}
