// Stands in for ColorPickerEventListener of the simplecolorpicker library
// (com.appstoremarketresearch.simplecolorpicker), which no package registry serves.
package com.appstoremarketresearch.simplecolorpicker.event

interface ColorPickerEventListener {
    fun onColorSelected(colorValue: Int)
}
