/*
 * Bundles option objects, a center point and a filter flag; reading any lateinit field before
 * assignment throws.
 */
package org.lanrolin.sgisa.dataStructure

import org.mapsforge.core.model.LatLong

class PolyParams {
    //Temporary parameters before constructing a XPolygon
    lateinit var po: PolygonOptions
    lateinit var plo: PolygonOptions
    lateinit var mo: MarkerOptions
    lateinit var pCenter: LatLong
    lateinit var lo: MarkerOptions
    @JvmField var bFiltered: Boolean = false
}
