package org.lanrolin.sgisa.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

class CustomLinearLayout :LinearLayout
{
    override fun performClick():Boolean
    {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        super.performClick()
        // Reports the click as handled whether or not a listener ran.
        return true
    }

    constructor(_context: Context) : super(_context) {}

    constructor(_context: Context, _attrs: AttributeSet?) : super(_context, _attrs) {}

    constructor(_context: Context, _attrs: AttributeSet?, _style: Int) : super(_context, _attrs, _style) {}

    // Every event is consumed so this view keeps getting the gesture up to ACTION_UP, even when it
    // is not clickable.
    override fun onTouchEvent(event: MotionEvent): Boolean {

        // Handle the event and fire the onClick() listener, if it exists
        super.onTouchEvent(event)
        // A click is fired only when the touch is released.
        if(event.action == MotionEvent.ACTION_UP)
        {
            performClick()
        }
        return true
    }
}
