/*
 * Draws a text label as a mapsforge layer at a geographic position, using two paints that every
 * instance shares through the companion object. draw projects latLong to pixels relative to the
 * canvas's top-left point. It then writes each line three times: two passes shifted down and right
 * by shadeShift + 1 and by shadeShift, and a main pass at the position itself, so the main text
 * gets a contrasting shadow. bBreakLine chooses between wrapping into 14-character rows and
 * splitting on newlines with truncation.
 */
package org.lanrolin.sgisa.mapsforge

import kotlin.math.min

import org.lanrolin.sgisa.dataStructure.MarkerOptions
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Color
import org.mapsforge.core.graphics.FontFamily
import org.mapsforge.core.graphics.FontStyle
import org.mapsforge.core.graphics.Paint
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.Layer

class Label3 : Layer {
    /**
     * When true, the main text is WHITE over a BLACK outer pass. When false, it is BLACK over two
     * WHITE passes.
     */
    @JvmField
    var bReverse = false
    @JvmField
    var bBreakLine = false
    /**
     * Extra horizontal shift in pixels, added only in the wrapped, non-reversed branch of draw.
     */
    @JvmField
    var horizontalOffset2 = 0

    /**
     * The outer pass uses this value plus one, so a value of 1 puts the three passes at +2, +1 and
     * 0.
     */
    @JvmField
    var shadeShift = 1
    @JvmField
    var latLong: LatLong = LatLong(0.0, 0.0)
    @JvmField
    var horizontalOffset = 0
    /**
     * Added to the projected y before any line is placed; positive values move the whole label
     * down.
     */
    @JvmField
    var verticalOffset = 0
    @JvmField
    var labelContent = ""

    companion object {
        private const val MAXROWCHAR = 14
        /**
         * Reference text of 14 identical characters. In wrapped mode half its width is the left
         * offset of every row, so rows share one left edge instead of each being centred on its
         * own width.
         */
        private val MAXSTRING = "あああああああああああああああ".substring(0, 0) + "\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042"

        /**
         * Uses the no-argument constructor, which leaves labelContent empty so draw returns at
         * once. It does not touch BLACK or WHITE, which are initialized after this line.
         */
        @JvmField
        var nullLabel3 = Label3()
        private var fontSize: Float = 28.0f // by default 28
        /**
         * BLACK and WHITE are shared by all instances, so a size or typeface set for one label
         * applies to every label drawn afterwards.
         */
        private var BLACK: Paint = Utils3.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.BLACK), 0, Style.FILL)
        private var WHITE: Paint = Utils3.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.WHITE), 0, Style.FILL)

        /**
         * Copies position, text and visibility from the marker options; offsets start at zero and
         * the drawing flags keep their defaults.
         */
        fun createLabel(lo: MarkerOptions): Label3 {
            val label = Label3(lo.position, lo.label, 0, 0)
            label.isVisible = lo.isVisible
            return label
        }

        /**
         * Replaces both shared paints with new ones carrying the new size. The bold sans-serif
         * typeface is set again only when a label is next built with the four-argument
         * constructor.
         */
        fun setFontSize ( _size: Float) {
            fontSize= _size
            BLACK= Utils3.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.BLACK), 0, Style.FILL)
            WHITE= Utils3.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.WHITE), 0, Style.FILL)
            BLACK.setTextSize(fontSize)
            WHITE.setTextSize(fontSize)
        }

        /**
         * Copies only position and text. bReverse, bBreakLine, shadeShift and all offsets return
         * to their defaults, and the copy is always visible.
         */
        fun dup(src: Label3): Label3 {
            val copy = Label3(src.latLong, src.labelContent, 0, 0)
            copy.isVisible = true
            return copy
        }

        private fun splitEqually(text: String): List<String> {
            // Example: 30 characters give (30 + 13) / 14 = 3 rows, covering 0–14, 14–28 and 28–30.
            // An empty string gives no rows.
            val size = (text.length + MAXROWCHAR - 1) / MAXROWCHAR

            return List(size) { text.substring(it * MAXROWCHAR, min((it + 1) * MAXROWCHAR, text.length)) }
        }
    }

    constructor() : super()

    constructor(_latLong: LatLong, _text: String, _horizontalOffset: Int, _verticalOffset: Int) {
        latLong = _latLong
        horizontalOffset = _horizontalOffset
        verticalOffset = _verticalOffset
        labelContent = _text
        // Each four-argument construction sets size and typeface on the shared paints, so the
        // current fontSize reaches every label.
        BLACK.setTextSize(fontSize)
        BLACK.setTypeface(FontFamily.SANS_SERIF, FontStyle.BOLD)
        WHITE.setTextSize(fontSize)
        WHITE.setTypeface(FontFamily.SANS_SERIF, FontStyle.BOLD)
    }

    override fun draw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point) {
        // first check if the label has content
        if (labelContent.isEmpty()) {
            return
        }

        // second compute the map size from the tile size of the display model
        val tileSize: Long = if (this.displayModel != null) {
            // getMapSize gives the world width in pixels at this zoom, the tile size shifted left
            // by the zoom level: 256 at zoom 10 gives 262144.
            MercatorProjection.getMapSize(
                zoomLevel,
                this.displayModel.tileSize
            )
        } else {
            // Without a display model, a 256-pixel tile size is assumed.
            MercatorProjection.getMapSize(
                zoomLevel,
                256
            )
        }

        // third convert the geoposition into a pixel position inside the tile
        var x = (MercatorProjection.longitudeToPixelX(
            this.latLong.getLongitude(),
            tileSize
        ) - topLeftPoint.x).toInt()
        // Both coordinates are relative to topLeftPoint, the map pixel at the canvas origin, and
        // only y gets an offset.
        var y = (MercatorProjection.latitudeToPixelY(
            this.latLong.getLatitude(),
            tileSize
        ) - topLeftPoint.y).toInt() + this.verticalOffset

        var k: Int
        var canvasTextX: Int
        var canvasTextY: Int
        if (bBreakLine) {
            val list = splitEqually(labelContent)
            val alpha = 1.4

            // Row spacing is 1.4 times the height of a one-character reference text, so it does
            // not depend on the label's content.
            val heightInterval = (BLACK.getTextHeight("あ") * alpha).toInt()

            for (word in list) {

                if (bReverse) {
                    k = -(BLACK.getTextWidth(MAXSTRING) / 2) + shadeShift + 1
                    // Every row's vertical offset is half the height of the whole labelContent,
                    // the same for all rows, and y moves down by heightInterval after each row.
                    canvasTextY = y + ((BLACK.getTextHeight(labelContent) / 2) + shadeShift + 1)
                    canvasTextX = x + k
                    canvas.drawText(word, canvasTextX, canvasTextY, BLACK)

                    // shade
                    k = -(WHITE.getTextWidth(MAXSTRING) / 2) + shadeShift
                    canvasTextY = y + ((WHITE.getTextHeight(labelContent) / 2) + shadeShift)
                    canvasTextX = x + k
                    canvas.drawText(word, canvasTextX, canvasTextY, WHITE)

                    //main
                    k = -(WHITE.getTextWidth(MAXSTRING) / 2)
                    canvasTextY = y + (WHITE.getTextHeight(labelContent) / 2)
                    canvasTextX = x + k
                    canvas.drawText(word, canvasTextX, canvasTextY, WHITE)
                } else {
                    // Only this branch adds horizontalOffset2, and it adds it to all three passes.
                    k = -(WHITE.getTextWidth(MAXSTRING) / 2) + shadeShift + 1 + horizontalOffset2
                    canvasTextY = y + ((WHITE.getTextHeight(labelContent) / 2) + shadeShift + 1)
                    canvasTextX = x + k
                    canvas.drawText(word, canvasTextX, canvasTextY, WHITE)

                    // shade
                    k = -(BLACK.getTextWidth(MAXSTRING) / 2) + horizontalOffset2 + shadeShift
                    canvasTextY = y + ((BLACK.getTextHeight(labelContent) / 2) + shadeShift)
                    canvasTextX = x + k
                    canvas.drawText(word, canvasTextX, canvasTextY, BLACK)

                    //main
                    k = -(BLACK.getTextWidth(MAXSTRING) / 2) + horizontalOffset2
                    canvasTextY = y + (BLACK.getTextHeight(labelContent) / 2)
                    canvasTextX = x + k
                    canvas.drawText(word, canvasTextX, canvasTextY, BLACK)
                }
                y += heightInterval

            }
        } else {

            // Each newline-separated line is centred on its own width. Lines start at y and move
            // down by heightInterval.
            val lines = labelContent.split("\n").toTypedArray()
            // for labels with multiline, the line height is estimated from the height of a reference text
            val alpha = 1.6
            val heightInterval = (BLACK.getTextHeight("あ") * alpha).toInt()

            for (i in lines.indices) {
                // Maximum number of characters when line feed does not work (14 characters)
                var element = lines[i]
                // A 20-character line becomes its first 14 characters plus an ellipsis, 15 in all;
                // shorter lines are drawn whole.
                if (element.length > MAXROWCHAR) {
                    var work = element.substring(0, MAXROWCHAR)
                    work += "…"
                    element = work
                }

                if (bReverse) {
                    k = -(BLACK.getTextWidth(element) / 2) + shadeShift + 1
                    canvasTextY = y + ((BLACK.getTextHeight(element) / 2) + shadeShift + 1)
                    canvasTextX = x + k
                    canvas.drawText(element, canvasTextX, canvasTextY, BLACK)

                    // shade
                    k = -(WHITE.getTextWidth(element) / 2) + shadeShift
                    canvasTextY = y + ((WHITE.getTextHeight(element) / 2) + shadeShift)
                    canvasTextX = x + k
                    canvas.drawText(element, canvasTextX, canvasTextY, WHITE)

                    //main
                    k = -(WHITE.getTextWidth(element) / 2)
                    canvasTextY = y + (WHITE.getTextHeight(element) / 2)
                    canvasTextX = x + k
                    canvas.drawText(element, canvasTextX, canvasTextY, WHITE)
                } else {
                    // Later passes cover earlier ones, so the unshifted pass stays on top of the
                    // two shifted passes.
                    k = -(WHITE.getTextWidth(element) / 2) + shadeShift + 1
                    canvasTextY = y + ((WHITE.getTextHeight(element) / 2) + shadeShift + 1)
                    canvasTextX = x + k
                    canvas.drawText(element, canvasTextX, canvasTextY, WHITE)

                    // shade
                    k = -(BLACK.getTextWidth(element) / 2) + shadeShift
                    canvasTextY = y + ((BLACK.getTextHeight(element) / 2) + shadeShift)
                    canvasTextX = x + k
                    canvas.drawText(element, canvasTextX, canvasTextY, BLACK)

                    //main
                    k = -(BLACK.getTextWidth(element) / 2)
                    canvasTextY = y + (BLACK.getTextHeight(element) / 2)
                    canvasTextX = x + k
                    canvas.drawText(element, canvasTextX, canvasTextY, BLACK)
                }
                y += heightInterval
            }
        }
    }

}
