/*
 * An edit text that hands each key event reaching it before the input method to one optional
 * listener, then lets normal handling continue.
 */
package org.lanrolin.sgisa.utils

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

class EditTextEx : AppCompatEditText
{
    interface KeyImeChange
    {
        fun onKeyIme(keyCode: Int, event: KeyEvent?)
    }

    private var keyImeChangeListener: KeyImeChange? = null

    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    fun setKeyImeChangeListener(listener: KeyImeChange?)
    {
        keyImeChangeListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        keyImeChangeListener?.onKeyIme(keyCode, event)

        // Returning false leaves the key unconsumed, so the input method and view still process
        // it.
        return false
    }
}
