/*
 * Detects the on-screen keyboard from the gap between the menu bar's bottom and the root view's
 * bottom on each global layout. The smallest gap seen so far is the baseline, and any larger gap
 * counts as keyboard height. Subclasses call attachKeyboardListeners once a layout holding
 * R.id.menuBar is set, and onDestroy removes the listener.
 */
package org.lanrolin.sgisa.mapsforge

import android.view.ViewGroup
import android.view.ViewTreeObserver

import org.lanrolin.sgisa.R

open class BaseActivity : WebMapActivity() {
    private var menuBar: ViewGroup? = null
    private var minDiff = Int.MAX_VALUE
    private var kbHeight = 0
    private var keyboardListenersAttached = false

    private val keyboardLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val curHeight = menuBar!!.rootView.bottom - menuBar!!.bottom
        if (minDiff > curHeight) {
            minDiff = curHeight
        }
        if (curHeight > minDiff) {
            // Example: with a baseline of 0, a gap of 800 reports a keyboard height of 800.
            val newKbHeight = curHeight - minDiff
            if (newKbHeight != kbHeight) {
                kbHeight = newKbHeight
                onShowKeyboard(kbHeight)
            }
        } else {
            // Here curHeight equals minDiff, so newKbHeight is 0. It differs from kbHeight only
            // while a keyboard is reported, and resetting minDiff lets the next layout learn the
            // baseline again.
            val newKbHeight = curHeight - minDiff
            if (newKbHeight != kbHeight) {
                onHideKeyboard()
                minDiff = Int.MAX_VALUE
                kbHeight = 0
            }
        }
    }

    protected fun attachKeyboardListeners() {
        if (keyboardListenersAttached) {
            return
        }
        menuBar = findViewById(R.id.menuBar)
        menuBar!!.viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener)
        keyboardListenersAttached = true
    }

    override fun onDestroy() {
        super.onDestroy()
        if (keyboardListenersAttached) {
            menuBar!!.viewTreeObserver.removeOnGlobalLayoutListener(keyboardLayoutListener)
        }
    }

    protected open fun onShowKeyboard(keyboardHeight: Int) {
        // Noop by default; subclasses may override this
    }

    protected open fun onHideKeyboard() {
        // Noop by default; subclasses may override this
    }
}
