/*
 * An image view that consumes every touch event and calls performClick when the finger lifts, so
 * click listeners fire on ACTION_UP and touches never pass to parent views.
 */
package org.lanrolin.sgisa.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatImageView

@Suppress("DEPRECATION")
class CustomImageView : AppCompatImageView {
    constructor(_context: Context): super(_context)

    constructor(_context: Context, _attrs: AttributeSet?): super(_context, _attrs)

    constructor(_context: Context, _attrs: AttributeSet?, _style: Int): super(_context, _attrs, _style)

    override fun performClick(): Boolean {
        super.performClick()

        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent (event: MotionEvent): Boolean {
        super.onTouchEvent(event)

        if(event.action == MotionEvent.ACTION_UP) performClick()

        // Returning true keeps receiving the rest of the gesture.
        return true
    }
}
