/*
 * Draws the map legend into a bitmap and slides its panel in from the left edge and back out. init
 * takes views from the main activity, positions them and hooks touch handlers. updateContents
 * redraws from MainActivity.lstLegendItem and sets bLegendReady, which gates every open and close.
 * Sizes, text sizes and the Canvas live in the companion, so drawRect and drawString draw onto the
 * canvas last made by updateContents.
 */
package org.lanrolin.sgisa.legend

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.widget.ImageView
import android.widget.ScrollView
import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.SgisApp
import org.lanrolin.sgisa.utils.Utils

class LegendMan {
    private lateinit var legendScrollView: ScrollView
    private lateinit var legendView: ImageView
    private lateinit var legendSwiper: ImageView
    private lateinit var mainActivity: MainActivity
    fun init(_context: Context) {
        val app = _context.applicationContext as SgisApp
        mainActivity = app.mainActivity
        legendScrollView = mainActivity.legendScrollView
        legendView = mainActivity.legendView
        legendSwiper = mainActivity.legendSwiper
        // Read from layout params rather than measured size, so they are the declared sizes even
        // before layout.
        svWidthPxl = legendScrollView.layoutParams.width
        svHeightPxl = legendScrollView.layoutParams.height
        lvWidthPxl = legendView.layoutParams.width
        lvHeightPxl = legendView.layoutParams.height
        // Screens wider than 360 dp keep the large sizes; the other two branches set identical
        // values. E.g. a 200 px panel shifts 180 px left on a big screen, leaving a 20 px strip.
        if (MainActivity.screenSizeDPI.x > 360) {
            swipeDist = svWidthPxl - 20
            bBigScreen = true
        } else if (MainActivity.screenSizeDPI.x > 320) {
            swipeDist = svWidthPxl - 16
            bBigScreen = false
        } else {
            swipeDist = svWidthPxl - 16
            bBigScreen = false
        }

        legendScrollView.translationX = -swipeDist.toFloat()
        // Centers the panel vertically, e.g. a 1920 px screen and 600 px panel give translationY
        // 660.
        legendScrollView.translationY = ((MainActivity.screenSizePxl.y - svHeightPxl) / 2).toFloat()
        legendSwiper.translationY =
            ((MainActivity.screenSizePxl.y - legendSwiper.layoutParams.height) / 2).toFloat()
        // A tap toggles, swipe right only opens and swipe left only closes; each plays the tap
        // tone even when bLegendReady is false and nothing moves.
        legendScrollView.setOnTouchListener(object : OnSwipeTouchListener(_context) {
            override fun onClick() {
                super.onClick()
                Utils.toneMapTap()
                if (MainActivity.bLegendReady) {
                    if (!bOpened) {
                        open()
                    } else {
                        close()
                    }
                }
            }

            override fun onSwipeRight() {
                Utils.toneMapTap()
                if (MainActivity.bLegendReady) {
                    if (!bOpened) {
                        open()
                    }
                }
            }

            override fun onSwipeLeft() {
                Utils.toneMapTap()
                if (MainActivity.bLegendReady) {
                    if (bOpened) {
                        close()
                    }
                }
            }
        })
        legendSwiper.setOnTouchListener(object : OnSwipeTouchListener(_context) {
            override fun onSwipeRight() {
                Utils.toneMapTap()
                if (MainActivity.bLegendReady) {
                    if (!bOpened) {
                        open()
                    }
                }
            }
        })
    }

    fun close() {
        if (!bOpened) {
            return
        }
        // Moves to the closed offset, so a tap or swipe during the slide does not move it twice.
        // bOpened flips only when the animation ends.
        legendScrollView.animate().translationX(-swipeDist.toFloat()).withEndAction {
            bOpened = false
        }.start()
    }

    internal fun open() {
        if (bOpened) {
            return
        }
        // bOpened turns true only when the slide ends, and both views scroll back to the top so
        // each opening starts at the first row.
        legendScrollView.animate().translationX(0f).withEndAction {
            bOpened = true
            legendView.scrollTo(0, 0)
            legendScrollView.scrollTo(0, 0)
        }.start()
    }

    fun updateContents() {
        clearView()
        // An empty list or more than 16 items leaves the view blank and bLegendReady false, so
        // touches cannot move the panel.
        if (MainActivity.lstLegendItem.isEmpty() || MainActivity.lstLegendItem.size > 16) {
            MainActivity.bLegendReady = false
            return
        }
        val bmp = Bitmap.createBitmap(lvWidthPxl, lvHeightPxl, Bitmap.Config.ARGB_8888)
        cv = Canvas(bmp)
        legendView.draw(cv)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        var baseX: Float
        var baseY: Float
        // These writes go to companion fields and stay in effect for every later call.
        if (!bBigScreen) {
            textSize0DP = 14
            textSize1DP = 12
            lineHeightDP = 21
        }
        // dp values scale by density, e.g. 16 dp at density 2.0 gives 32 px heading text.
        textSize0 = (textSize0DP * MainActivity.density).toInt()
        textSize1 = (textSize1DP * MainActivity.density).toInt()
        lineHeight = (lineHeightDP * MainActivity.density).toInt()
        val LgndLbl = "\u51e1\u3000\u4f8b"
        paint.textSize = textSize0.toFloat()
        paint.color = COLOR_BLACK
        baseX = (lvWidthPxl - paint.measureText(LgndLbl)) / 2
        baseY = 19 * MainActivity.density
        cv.drawText(LgndLbl, baseX, baseY, paint)
        val iLen = MainActivity.lstLegendItem.size
        baseX = 10 * MainActivity.density
        baseY = 44 * MainActivity.density
        for (i in 0 until iLen) {
            val item = MainActivity.lstLegendItem[i]
            // drawRect runs first because it sets size1, which places the label. E.g. at density 2
            // on a big screen, size1 = 4*2+21 = 29, so the label starts at 20+36.25 px.
            drawRect(baseX, baseY + lineHeight * i, item.LegendColor)
            drawString(size1 * 1.25f + baseX, baseY + lineHeight * i, item.LegendLabel)
        }
        legendView.setImageBitmap(bmp)
        legendView.scrollTo(0, 0)
        MainActivity.bLegendReady = true
    }

    /**
     * Replaces the legend image with a fresh white bitmap; updateContents calls it first, so a
     * rejected list still leaves the view blank.
     */
    fun clearView() {
        val bmp = Bitmap.createBitmap(lvWidthPxl, lvHeightPxl, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        legendView.draw(canvas)
        val paint = Paint()
        paint.color = COLOR_WHITE
        paint.style = Paint.Style.FILL
        canvas.drawPaint(paint)
        legendView.setImageBitmap(bmp)
    }

    companion object {
        private var svWidthPxl = 0
        private var svHeightPxl = 0
        private var lvWidthPxl = 0
        private var lvHeightPxl = 0
        private lateinit var cv: Canvas
        private const val COLOR_WHITE = -0x1
        private const val COLOR_BLACK = -0x1000000
        private var lineHeight = 0
        private var textSize0 = 0
        private var textSize1 = 0
        private var bBigScreen = true
        private var textSize0DP = 16
        private var textSize1DP = 14
        private var lineHeightDP = 24
        private var size1 = 0
        internal var bOpened = false
        private var swipeDist = 0
        /**
         * Draws the swatch with its bottom x2_i above basey. A black square of side size1 goes
         * down first, then a white square inset by y2_i, then the same inner square in xFillColor,
         * so a translucent color shows over white. It also stores size1 for drawString.
         */
        fun drawRect(basex: Float, basey: Float, xFillColor: Int) {
            var x2 = 2.7f
            var y2 = 2f
            var altImageSize1 = 10.7f
            val x2_i: Int
            val y2_i: Int
            val altImageSize1_i: Int
            if (!bBigScreen) {
                x2 = 2.0f
                altImageSize1 = 9.0f
                y2 = 1.7f
            }
            x2_i = (x2 * MainActivity.density).toInt()
            y2_i = (y2 * MainActivity.density).toInt()
            altImageSize1_i = (altImageSize1 * MainActivity.density).toInt()
            size1 = y2_i * 2 + altImageSize1_i
            val x = basex
            var y = basey
            y = y - x2_i
            val paint = Paint()
            var drawX1: Float
            var drawY1: Float
            var drawX2: Float
            var drawY2: Float

            // 外枠
            paint.color = COLOR_BLACK
            paint.style = Paint.Style.FILL
            drawX1 = x
            drawY1 = y - size1
            drawX2 = x + size1
            drawY2 = y
            cv.drawRect(drawX1, drawY1, drawX2, drawY2, paint)

            // 中の白枠(塗り潰し)
            paint.color = COLOR_WHITE
            paint.style = Paint.Style.FILL
            drawX1 = x + y2_i
            drawY1 = y - y2_i - altImageSize1_i
            drawX2 = drawX1 + altImageSize1_i
            drawY2 = y - y2_i
            cv.drawRect(drawX1, drawY1, drawX2, drawY2, paint)

            // 中の引数色塗り
            paint.color = xFillColor
            paint.style = Paint.Style.FILL
            cv.drawRect(drawX1, drawY1, drawX2, drawY2, paint)
        }

        fun drawString(baseX: Float, baseY: Float, strMsg: String) {
            var baseY = baseY
            // Raises the baseline 3.5 dp, truncated to whole pixels, e.g. 7 px at density 2.
            baseY -= (3.5 * MainActivity.density).toInt().toFloat()
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.textSize = textSize1.toFloat()
            paint.color = COLOR_BLACK
            cv.drawText(strMsg, baseX, baseY, paint)
        }
    }
}
