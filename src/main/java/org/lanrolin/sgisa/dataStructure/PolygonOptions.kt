/*
 * Builds polygon drawing settings through chained setters that each return the same instance:
 * vertex list, fill and stroke colors, stroke width and visibility.
 */
package org.lanrolin.sgisa.dataStructure

import android.graphics.Color
import org.mapsforge.core.model.LatLong

class PolygonOptions {
    companion object {
        /**
         * One shared instance, so setters called on it change it for every holder.
         */
        val nullOption = PolygonOptions()
    }

    /**
     * Reading points3 before addAll3 has been called throws.
     */
    lateinit var points3: List<LatLong>
         private set
    var fillColor: Int = 0
        private set
    var strokeColor: Int = Color.BLACK
         private set
    var strokeWidth: Float = 1f
         private set
    /**
     * New options start hidden, with fill color 0 and a black stroke of width 1.
     */
    var isVisible: Boolean = false
         private set

    /**
     * Stores the caller's list itself, so later changes to that list show here.
     */
    fun addAll3(coord: List<LatLong>): PolygonOptions {
        this.points3 = coord
        return this
    }


    fun fillColor(xPolyfillColor: Int): PolygonOptions {
        this.fillColor = xPolyfillColor
        return this
    }

    fun strokeColor(xPolyStrokeColor: Int): PolygonOptions {
        this.strokeColor = xPolyStrokeColor
        return this
    }

    fun strokeWidth(xPolyBorderWidth: Float): PolygonOptions {
        this.strokeWidth = xPolyBorderWidth
        return this
    }

    fun visible(bVisible: Boolean): PolygonOptions {
        this.isVisible = bVisible
        return this
    }
}
