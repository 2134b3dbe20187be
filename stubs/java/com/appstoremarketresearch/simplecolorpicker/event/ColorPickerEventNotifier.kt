// Stands in for ColorPickerEventNotifier of the simplecolorpicker library
// (com.appstoremarketresearch.simplecolorpicker), which no package registry serves.
package com.appstoremarketresearch.simplecolorpicker.event

import java.lang.ref.WeakReference

/**
 * Keeps the subscribed listeners (weakly, so a closed screen can be freed) and tells them the
 * colour ColorPickerActivity returns.
 */
class ColorPickerEventNotifier {
    companion object {
        private val listeners = mutableListOf<WeakReference<ColorPickerEventListener>>()

        @JvmStatic
        fun subscribe(listener: ColorPickerEventListener) {
            synchronized(listeners) {
                listeners.removeAll { it.get() == null || it.get() === listener }
                listeners.add(WeakReference(listener))
            }
        }

        internal fun notifyColorSelected(colorValue: Int) {
            val live = synchronized(listeners) { listeners.mapNotNull { it.get() } }
            for (listener in live) listener.onColorSelected(colorValue)
        }
    }
}
