package org.lanrolin.sgisa.bounceScrollView

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

/**
 * Horizontal scroll view that can be pulled past either end by up to MAX_OVERSCROLL_DP and springs
 * back when released. Holds the menu bar.
 */
class BounceScrollView : HorizontalScrollView {

    constructor(_context: Context) : super(_context)

    constructor(_context: Context, _attrs: AttributeSet?) : super(_context, _attrs)

    constructor(_context: Context, _attrs: AttributeSet?, _style: Int) : super(_context, _attrs, _style)

    private val maxOverScrollPxl = (MAX_OVERSCROLL_DP * resources.displayMetrics.density).toInt()

    // HorizontalScrollView springs back to the edge on release, so a non-zero limit is all the
    // bounce needs.
    override fun overScrollBy(deltaX: Int, deltaY: Int, scrollX: Int, scrollY: Int,
                              scrollRangeX: Int, scrollRangeY: Int,
                              maxOverScrollX: Int, maxOverScrollY: Int, isTouchEvent: Boolean): Boolean {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
            maxOverScrollPxl, maxOverScrollY, isTouchEvent)
    }

    companion object {
        private const val MAX_OVERSCROLL_DP = 60
    }
}
