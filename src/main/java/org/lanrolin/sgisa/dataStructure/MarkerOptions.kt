/*
 * Collects marker settings through chained setters, each returning the same instance, so position,
 * anchor, icon, flags, fill color and label can be set in one expression while staying read-only
 * from outside.
 */
package org.lanrolin.sgisa.dataStructure

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.mapsforge.core.model.LatLong

class MarkerOptions {
    companion object {
        /**
         * One shared instance, so any setter called on it changes it for every holder.
         */
        val nullOption = MarkerOptions()
    }
    private var anchorX: Float = 0.0F
    private var anchorY: Float = 0.0F
    var position: LatLong = LatLong(0.0, 0.0)
          private set
    var icon: Drawable? = null
          private set
    var isDraggable: Boolean = false
          private set
    var isVisible: Boolean = true
          private set
    /**
     * Options.xPolyFillColor is read when each instance is created.
     */
    var fillColor: Int = Options.xPolyFillColor
          private set
    var label: String = ""
          private set

    fun anchor(ax: Float, ay: Float): MarkerOptions {
        anchorX = ax
        anchorY = ay
        return this
    }
    /**
     * The anchor fields are private, so these functions are how callers read them.
     */
    fun anchorX(): Float {return anchorX}
    fun anchorY(): Float {return anchorY}
    fun position(gp: LatLong): MarkerOptions {
        this.position = gp
        return this
    }
    /**
     * MainActivity.mainActivity must hold a live activity; if get() returns null, the !! throws.
     */
    fun icon(androidBmp: Bitmap?): MarkerOptions {
        //Convert Android BitMap to Drawable
        val resources = MainActivity.mainActivity.get()!!.resources
        icon = BitmapDrawable(resources, androidBmp)
        return this
    }
    fun draggable(_drag: Boolean): MarkerOptions {
        isDraggable = _drag
        return this
    }
    fun visible(bVisible: Boolean): MarkerOptions {
        isVisible = bVisible
        return this
    }
    fun fillColor(color: Int): MarkerOptions {
        fillColor = color
        return this
    }

    fun label(_label: String): MarkerOptions {
        label = _label
        return this
    }

}
