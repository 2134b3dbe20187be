// Stands in for ColorPickerActivity of the simplecolorpicker library
// (com.appstoremarketresearch.simplecolorpicker), which no package registry serves.
package com.appstoremarketresearch.simplecolorpicker.controller

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.appstoremarketresearch.simplecolorpicker.event.ColorPickerEventNotifier

/**
 * Picks a colour with three sliders (R, G, B), starting from the Int extra "initialColor" and
 * keeping its alpha. OK returns RESULT_OK with the Int extra "colorValue"; Cancel and Back return
 * RESULT_CANCELED.
 */
class ColorPickerActivity : Activity() {

    private var color = Color.WHITE
    private lateinit var preview: View
    private lateinit var valueText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        color = intent.getIntExtra("initialColor", Color.WHITE)
        setResult(RESULT_CANCELED)

        val density = resources.displayMetrics.density
        val pad = (16 * density).toInt()
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(pad, pad, pad, pad)

        preview = View(this)
        root.addView(preview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (80 * density).toInt()))
        valueText = TextView(this)
        valueText.gravity = Gravity.CENTER
        root.addView(valueText)

        addSlider(root, "R", Color.red(color)) { v -> color = Color.argb(Color.alpha(color), v, Color.green(color), Color.blue(color)) }
        addSlider(root, "G", Color.green(color)) { v -> color = Color.argb(Color.alpha(color), Color.red(color), v, Color.blue(color)) }
        addSlider(root, "B", Color.blue(color)) { v -> color = Color.argb(Color.alpha(color), Color.red(color), Color.green(color), v) }

        val buttons = LinearLayout(this)
        buttons.orientation = LinearLayout.HORIZONTAL
        val btnCancel = Button(this)
        btnCancel.text = "Cancel"
        btnCancel.setOnClickListener { finish() }
        val btnOk = Button(this)
        btnOk.text = "OK"
        btnOk.setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra("colorValue", color))
            ColorPickerEventNotifier.notifyColorSelected(color)
            finish()
        }
        buttons.addView(btnCancel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(btnOk, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(buttons)

        setContentView(root)
        showColor()
    }

    private fun addSlider(parent: LinearLayout, label: String, initial: Int, onChange: (Int) -> Unit) {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        val text = TextView(this)
        text.text = label
        row.addView(text)
        val seekBar = SeekBar(this)
        seekBar.max = 255
        seekBar.progress = initial
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                onChange(progress)
                showColor()
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
        row.addView(seekBar, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        parent.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    private fun showColor() {
        preview.setBackgroundColor(color)
        valueText.text = String.format("#%08X", color)
    }
}
