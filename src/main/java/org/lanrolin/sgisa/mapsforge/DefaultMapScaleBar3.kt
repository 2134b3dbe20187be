/*
 * Draws a map scale bar into MapScaleBar's bitmap, in one unit or, in BOTH mode, with the imperial
 * unit as well. redraw computes each bar's length and value. It then draws the bars and the texts
 * twice each: first with a wide white stroke paint, then with a black paint on top. drawScaleBar
 * and drawScaleText choose their layout from whether a secondary length or text exists and from
 * scaleBarPosition. setScaleBarMode marks the bitmap for a redraw.
 */
package org.lanrolin.sgisa.mapsforge

import kotlin.math.max
import kotlin.math.roundToInt

import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Cap
import org.mapsforge.core.graphics.Color
import org.mapsforge.core.graphics.FontFamily
import org.mapsforge.core.graphics.FontStyle
import org.mapsforge.core.graphics.GraphicFactory
import org.mapsforge.core.graphics.Paint
import org.mapsforge.core.graphics.Style
import org.mapsforge.map.model.DisplayModel
import org.mapsforge.map.model.IMapViewPosition
import org.mapsforge.map.model.MapViewDimension
import org.mapsforge.map.scalebar.DistanceUnitAdapter
import org.mapsforge.map.scalebar.ImperialUnitAdapter
import org.mapsforge.map.scalebar.MapScaleBar

/**
 * Port of mapsforge DefaultMapScaleBar whose sizes are mutable companion fields. Set them before
 * construction: the bitmap size and the paints are fixed then.
 */
class DefaultMapScaleBar3(mapViewPosition: IMapViewPosition, mapViewDimension: MapViewDimension,
                          graphicFactory: GraphicFactory, displayModel: DisplayModel)
    : MapScaleBar(mapViewPosition, mapViewDimension, displayModel, graphicFactory,
        (BITMAP_WIDTH * displayModel.scaleFactor).toInt(), (BITMAP_HEIGHT * displayModel.scaleFactor).toInt(),
        displayModel.scaleFactor) {

    enum class ScaleBarMode { BOTH, SINGLE }

    private var scaleBarMode = ScaleBarMode.BOTH
    private val secondaryDistanceUnitAdapter: DistanceUnitAdapter = ImperialUnitAdapter.INSTANCE

    /**
     * The paints read STROKE_INTERNAL, STROKE_EXTERNAL and fontSize once, here, so later changes
     * to these fields reach only new instances. drawScaleBar and drawScaleText, by contrast, read
     * STROKE_EXTERNAL and TEXT_MARGIN on every redraw.
     */
    private val paintScaleBar = createScaleBarPaint(Color.BLACK, STROKE_INTERNAL, Style.FILL)
    private val paintScaleBarStroke = createScaleBarPaint(Color.WHITE, STROKE_EXTERNAL, Style.STROKE)
    private val paintScaleText = createTextPaint(Color.BLACK, 0f, Style.FILL)
    private val paintScaleTextStroke = createTextPaint(Color.WHITE, 2f, Style.STROKE)

    init {
        // The margins are multiplied by scale: with scale 2 the horizontal margin is 10 px.
        marginHorizontal = (DEFAULT_HORIZONTAL_MARGIN * scale).toInt()
        marginVertical = (DEFAULT_VERTICAL_MARGIN * scale).toInt()
    }

    fun setScaleBarMode(mode: ScaleBarMode) {
        scaleBarMode = mode
        redrawNeeded = true
    }

    private fun createScaleBarPaint(color: Color, strokeWidth: Float, style: Style): Paint {
        val paint = graphicFactory.createPaint()
        paint.setColor(color)
        paint.setStrokeWidth(strokeWidth * scale)
        paint.setStyle(style)
        paint.setStrokeCap(Cap.ROUND)
        return paint
    }

    private fun createTextPaint(color: Color, strokeWidth: Float, style: Style): Paint {
        val paint = graphicFactory.createPaint()
        paint.setColor(color)
        paint.setStrokeWidth(strokeWidth * scale)
        paint.setStyle(style)
        paint.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD)
        paint.setTextSize(fontSize * scale)
        return paint
    }

    override fun redraw(canvas: Canvas) {
        canvas.fillColor(Color.TRANSPARENT)

        // In SINGLE mode the secondary length is 0 and its text is empty. drawScaleBar and
        // drawScaleText take those values as the sign to draw the one-unit layout.
        val lengthAndValue = calculateScaleBarLengthAndValue()
        val lengthAndValue2 = if (scaleBarMode == ScaleBarMode.BOTH)
            calculateScaleBarLengthAndValue(secondaryDistanceUnitAdapter)
        else
            ScaleBarLengthAndValue(0, 0)

        // The stroke paint is drawn first, so the narrower black bar lands on its centre and
        // leaves a white rim.
        drawScaleBar(canvas, lengthAndValue.scaleBarLength, lengthAndValue2.scaleBarLength, paintScaleBarStroke)
        drawScaleBar(canvas, lengthAndValue.scaleBarLength, lengthAndValue2.scaleBarLength, paintScaleBar)

        val scaleText1 = distanceUnitAdapter.getScaleText(lengthAndValue.scaleBarValue)
        val scaleText2 = if (scaleBarMode == ScaleBarMode.BOTH)
            secondaryDistanceUnitAdapter.getScaleText(lengthAndValue2.scaleBarValue) else ""

        drawScaleText(canvas, scaleText1, scaleText2, paintScaleTextStroke)
        drawScaleText(canvas, scaleText1, scaleText2, paintScaleText)
    }

    private fun line(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, paint: Paint) {
        // The library's drawLine takes ints, so coordinates are rounded rather than truncated.
        canvas.drawLine(x1.roundToInt(), y1.roundToInt(), x2.roundToInt(), y2.roundToInt(), paint)
    }

    private fun isRight() = scaleBarPosition == ScaleBarPosition.BOTTOM_RIGHT ||
            scaleBarPosition == ScaleBarPosition.TOP_RIGHT

    private fun isTop() = scaleBarPosition == ScaleBarPosition.TOP_CENTER ||
            scaleBarPosition == ScaleBarPosition.TOP_LEFT || scaleBarPosition == ScaleBarPosition.TOP_RIGHT

    private fun isCenter() = scaleBarPosition == ScaleBarPosition.BOTTOM_CENTER ||
            scaleBarPosition == ScaleBarPosition.TOP_CENTER

    /**
     * Same geometry as DefaultMapScaleBar: one bar with end ticks (single), or a bar with a
     * middle line and the two units' ticks above and below it (both).
     */
    private fun drawScaleBar(canvas: Canvas, length1: Int, length2: Int, paint: Paint) {
        val w = canvas.width.toFloat()
        val h = canvas.height.toFloat()
        val margin = SCALE_BAR_MARGIN * scale
        val half = STROKE_EXTERNAL * scale * 0.5f
        // Worked example: w = 120, h = 40 and scale 1 give margin 10 and half 2. Anchored left,
        // x(d) = 2 + d; anchored right, x(d) = 118 - d.
        val maxLength = max(length1, length2)
        // x of a point "d" px along the bar from its anchored end
        val right = isRight()
        fun x(d: Int): Float = if (right) w - half - d else half + d

        if (length2 == 0) {
            val yBar = if (isTop()) margin else h - margin
            val x0: Float
            val x1: Float
            // Centred, an 80 px bar spans x 20 to 100, and its end ticks run from mid-height 20 to
            // the bar line at 30 (bottom) or 10 (top). Otherwise minOf and maxOf order the ends,
            // because x(d) falls as d grows when the bar is anchored right.
            if (isCenter()) {
                x0 = (w - maxLength) * 0.5f
                x1 = (w + maxLength) * 0.5f
            } else {
                x0 = minOf(x(0), x(maxLength))
                x1 = maxOf(x(0), x(maxLength))
            }
            line(canvas, x0, yBar, x1, yBar, paint)
            line(canvas, x0, h * 0.5f, x0, yBar, paint)
            line(canvas, x1, h * 0.5f, x1, yBar, paint)
        } else {
            // Both units share one line as long as the longer bar, with a full-height tick at the
            // anchored end. The primary tick rises from the middle and the secondary tick falls
            // from it. Centre positions use the left anchor here.
            line(canvas, x(0), h * 0.5f, x(maxLength), h * 0.5f, paint)
            line(canvas, x(0), margin, x(0), h - margin, paint)
            line(canvas, x(length1), margin, x(length1), h * 0.5f, paint)
            line(canvas, x(length2), h * 0.5f, x(length2), h - margin, paint)
        }
    }

    private fun drawScaleText(canvas: Canvas, text1: String, text2: String, paint: Paint) {
        val w = canvas.width.toFloat()
        val h = canvas.height.toFloat()
        val margin = SCALE_BAR_MARGIN * scale
        val stroke = STROKE_EXTERNAL * scale
        val textMargin = TEXT_MARGIN * scale
        val right = isRight()
        // Text is measured with the stroke paint in both passes, so both passes place it at the
        // same spot. Right-anchored text ends stroke plus textMargin short of the right edge.
        fun x(text: String): Float = if (right) w - stroke - textMargin - paintScaleTextStroke.getTextWidth(text)
            else stroke + textMargin

        if (text2.isEmpty()) {
            val xText = if (isCenter()) (w - paintScaleTextStroke.getTextWidth(text1)) * 0.5f else x(text1)
            // The baseline sits on the inner side of the bar. At the bottom, with h = 40 and scale
            // 1, it is 40 - 10 - 2 - 1 = 27. At the top the text height is added, so the glyphs
            // hang below the bar.
            val yText = if (isTop())
                margin + stroke * 0.5f + textMargin + paintScaleTextStroke.getTextHeight(text1)
            else
                h - margin - stroke * 0.5f - textMargin
            canvas.drawText(text1, xText.roundToInt(), yText.roundToInt(), paint)
        } else {
            // The primary text sits above the middle line; with the same numbers its baseline is
            // 20 - 2 - 1 = 17. The secondary text starts the same gap below that line.
            canvas.drawText(text1, x(text1).roundToInt(),
                (h * 0.5f - stroke * 0.5f - textMargin).roundToInt(), paint)
            canvas.drawText(text2, x(text2).roundToInt(),
                (h * 0.5f + stroke * 0.5f + textMargin + paintScaleTextStroke.getTextHeight(text2)).roundToInt(), paint)
        }
    }

    companion object {
        @JvmField var BITMAP_HEIGHT = 40
        @JvmField var BITMAP_WIDTH = 120
        @JvmField var STROKE_EXTERNAL = 4f
        @JvmField var STROKE_INTERNAL = 2f
        @JvmField var TEXT_MARGIN = 1
        @JvmField var fontSize = 12
        private const val DEFAULT_HORIZONTAL_MARGIN = 5
        private const val DEFAULT_VERTICAL_MARGIN = 0
        private const val SCALE_BAR_MARGIN = 10
    }
}
