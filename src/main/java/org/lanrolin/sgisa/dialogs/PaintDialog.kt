/*
 * Colors the currently filtered shapes by the values of one chosen attribute column and builds a
 * matching legend. Two spinners choose the key column and the number of color buckets. Three
 * buttons open an external color picker; each picked color is stored in Options, and the preview
 * bar is redrawn from a ColorRange built from the three button colors. Spinner choices live in
 * companion fields, so they carry over to the next dialog instance. The last painted column and
 * count are kept per instance so doRePaint can repeat the paint, and the Release button restores
 * the default fill and clears the legend.
 */
package org.lanrolin.sgisa.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment

import com.appstoremarketresearch.simplecolorpicker.controller.ColorPickerActivity
import com.appstoremarketresearch.simplecolorpicker.event.ColorPickerEventListener
import com.appstoremarketresearch.simplecolorpicker.event.ColorPickerEventNotifier

import java.util.Collections
import java.util.regex.Pattern

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.SgisApp
import org.lanrolin.sgisa.dataStructure.XPolygon
import org.lanrolin.sgisa.legend.LegendItem
import org.lanrolin.sgisa.utils.ColorRange
import org.lanrolin.sgisa.utils.Utils

class PaintDialog : DialogFragment(), ColorPickerEventListener {
    /**
     * Index of the color button that launched the picker, read by the result callback; -1 matches
     * no branch there, but the colors are still saved and the bar still redrawn.
     */
    private var xColorButtonSelected = -1
    /**
     * Arguments of the last doPaint call, used by doRePaint. xxColorCount keeps the requested
     * count before doPaint clamps it, so 0 still means automatic.
     */
    private var xxKeyColumn = 0
    private var xxColorCount = 0
    private lateinit var btnPaintColor0: Button
    private lateinit var btnPaintColor1: Button
    private lateinit var btnPaintColor2: Button
    private lateinit var spnrKeyColumn: Spinner
    private lateinit var spnrColorCount: Spinner
    private lateinit var imvColorBar: ImageView
    private lateinit var paintdlgLayout: LinearLayout
    private lateinit var columnItems: Array<String>
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var mainActivity: MainActivity
    /**
     * Spinner labels, parallel to ixColorCount; the first label is the automatic choice.
     */
    private val strColorCount = arrayOf(
        "自動",
        "2",
        "4",
        "8",
        "16"
    )
    /**
     * Maps a color-count spinner position to a bucket count, e.g. position 3 gives 8; 0 asks
     * doPaint for one bucket per distinct value.
     */
    private val ixColorCount = intArrayOf(0, 2, 4, 8, 16)
    // color picker
    private val colorPickerActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The picked color comes from the "colorValue" extra; if the result carries no
                // extras, nothing changes.
                result.data!!.extras?.let {
                    val selectedColor = it.getInt("colorValue")
                    when (xColorButtonSelected) {
                        0 -> {
                            btnPaintColor0.setBackgroundColor(selectedColor)
                            Options.xPaintColor0 = selectedColor
                        }
                        1 -> {
                            btnPaintColor1.setBackgroundColor(selectedColor)
                            Options.xPaintColor1 = selectedColor
                        }
                        2 -> {
                            btnPaintColor2.setBackgroundColor(selectedColor)
                            Options.xPaintColor2 = selectedColor
                        }
                    }
                    // Persists the choice and redraws the preview bar so it matches the new button
                    // color.
                    Options.save()
                    paintColorBar()
                }
            }
        }

    /**
     * Resets the shared selections to "N/A" and automatic; otherwise the companion values persist
     * across dialog instances.
     */
    fun reInit() {
        xColumn = 0
        xColorCount = 0
    }

    /**
     * Picker results arrive through colorPickerActivityLauncher, so this listener callback does
     * nothing.
     */
    override fun onColorSelected(colorValue: Int) {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        mainActivity = (activity.applicationContext as SgisApp).mainActivity
        val dlgBldr = AlertDialog.Builder(activity)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        @SuppressLint("InflateParams")
        val v = inflater.inflate(R.layout.paint_dialog, null)
        dlgBldr.setView(v)

        dlgBldr.setPositiveButton(" 実　行 ") { _, _ ->
            Utils.toneButtonTap()
            // Position 0 is "N/A", so Execute does nothing until a real column is chosen.
            if (xColumn > 0) {
                // Passes the spinner position, which doPaint shifts down by one to reach the data
                // column, and converts the count position through ixColorCount.
                doPaint(xColumn, ixColorCount[xColorCount])
                // After painting, pushes mainActivity.paintDlg onto its objStack.
                mainActivity.objStack.push(mainActivity.paintDlg)
                hideKB()
            }
        }
        dlgBldr.setNeutralButton(" 解　除 ") { _, _ ->
            Utils.toneButtonTap()
            doRelease()
            hideKB()
        }
        dlgBldr.setNegativeButton("キャンセル") { _, _ ->
            Utils.toneButtonTap()
            hideKB()
        }

        inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        paintdlgLayout = v.findViewById(R.id.paint_dlg_layout)
        val dlg = dlgBldr.create()

        ColorPickerEventNotifier.subscribe(this)
        btnPaintColor0 = v.findViewById(R.id.btnPaintColor0)
        btnPaintColor0.setBackgroundColor(Options.xPaintColor0)
        btnPaintColor0.setOnClickListener {
            val colorIntent = Intent(activity, ColorPickerActivity::class.java)
            // The background is a ColorDrawable because setBackgroundColor was called above; its
            // color becomes the picker's initial color.
            val color: Int = (btnPaintColor0.background as ColorDrawable).color
            colorIntent.putExtra("initialColor", color)
            xColorButtonSelected = 0
            colorPickerActivityLauncher.launch(colorIntent)
        }

        btnPaintColor1 = v.findViewById(R.id.btnPaintColor1)
        btnPaintColor1.setBackgroundColor(Options.xPaintColor1)
        btnPaintColor1.setOnClickListener {
            val colorIntent = Intent(activity, ColorPickerActivity::class.java)
            val color: Int = (btnPaintColor1.background as ColorDrawable).color
            colorIntent.putExtra("initialColor", color)
            xColorButtonSelected = 1
            colorPickerActivityLauncher.launch(colorIntent)
        }

        btnPaintColor2 = v.findViewById(R.id.btnPaintColor2)
        btnPaintColor2.setBackgroundColor(Options.xPaintColor2)
        btnPaintColor2.setOnClickListener {
            val colorIntent = Intent(activity, ColorPickerActivity::class.java)
            val color: Int = (btnPaintColor2.background as ColorDrawable).color
            colorIntent.putExtra("initialColor", color)
            xColorButtonSelected = 2
            colorPickerActivityLauncher.launch(colorIntent)
        }

        imvColorBar = v.findViewById(R.id.paint_colorbar)
        // Runs after every layout pass, so the bar is drawn with the view's real size rather than
        // before it is measured.
        imvColorBar.viewTreeObserver.addOnGlobalLayoutListener {
            //レイアウトが終わったら呼ばれる
            paintColorBar()
        }

        // Key column spinner
        columnItems = Array(MainActivity.shapeData.lstDesc.size + 1) { "" }
        // Entry i maps to lstDesc[i - 1] and to rowData[i - 1] in doPaint, because entry 0 is the
        // "N/A" placeholder.
        columnItems[0] = "N/A"
        for (i in 1 until columnItems.size) columnItems[i] = MainActivity.shapeData.lstDesc[i - 1].title
        spnrKeyColumn = v.findViewById<View>(R.id.paint_keycolumn_spinner) as Spinner
        var adp: ArrayAdapter<String> = ArrayAdapter(activity!!, R.layout.spinner_base_item, columnItems)
        adp.setDropDownViewResource(R.layout.spinner_dropdown_base_item)
        spnrKeyColumn.adapter = adp
        // Restores the position kept in the companion object from an earlier dialog.
        spnrKeyColumn.setSelection(xColumn)
        spnrKeyColumn.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                xColumn = parent.selectedItemPosition
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Returning false lets the spinner still handle the touch and open normally; the listener
        // only adds a sound.
        spnrKeyColumn.setOnTouchListener { v, _ ->
            v.performClick()
            Utils.toneSmallSound()
            false
        }
        spnrColorCount = v.findViewById(R.id.paint_colors_spinner) as Spinner
        adp = ArrayAdapter(requireActivity(), R.layout.spinner_base_item, strColorCount)
        adp.setDropDownViewResource(R.layout.spinner_dropdown_base_item)
        spnrColorCount.adapter = adp
        spnrColorCount.setSelection(xColorCount)
        spnrColorCount.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                xColorCount = parent.selectedItemPosition
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spnrColorCount.setOnTouchListener { v, _ ->
            v.performClick()
            Utils.toneSmallSound()
            false
        }

        val window = dlg.window // Gravity pos, font
        // Anchors the dialog at the top center of the screen.
        window!!.attributes.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        dlg.setCanceledOnTouchOutside(false)
        // Outside touches and cancel cannot close the dialog; only its three buttons do, and
        // onResume also swallows Back.
        dlg.setCancelable(false)
        val fontSize: Float = resources.getDimensionPixelSize(R.dimen.base_font_size).toFloat()
        // The buttons exist only once the dialog is shown, so their font size is set here.
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
            dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
            dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
        }
        return dlg
    }

    override fun onViewCreated(v: View, b: Bundle?) {//animation
        super.onViewCreated(v, b)
        dialog!!.window?.attributes?.windowAnimations = R.style.animation_Dialog
    }

    override fun onStart() {
        super.onStart()
        // this only optional, if you want set dialog size
        val d: AlertDialog = dialog as AlertDialog
        val dw: Int
        val dh: Int
        val density = MainActivity.density
        // Size in px follows the screen width in dp: at 400 dp and density 2 it is 730 x 820; at
        // 340 dp it is 640 x 760; at 300 dp it is 630 x 760.
        if (MainActivity.screenSizeDPI.x > 360) {
            dw = (365 * density).toInt()
            dh = (410 * density).toInt()
        } else {
            dw = (( if (MainActivity.screenSizeDPI.x > 320) 320f else 315f) * density).toInt()
            dh = (380 * density).toInt()
        }
        d.window!!.setLayout(dw, dh)
        val bUseSound = Options.bUseSound
        btnPaintColor0.setSoundEffectsEnabled(bUseSound)
        btnPaintColor1.setSoundEffectsEnabled(bUseSound)
        btnPaintColor2.setSoundEffectsEnabled(bUseSound)
        spnrKeyColumn.setSoundEffectsEnabled(bUseSound)
        spnrColorCount.setSoundEffectsEnabled(bUseSound)

        val btnPositive: Button = d.getButton(AlertDialog.BUTTON_POSITIVE)
        val btnNegative: Button = d.getButton(AlertDialog.BUTTON_NEGATIVE)
        val btnNeutral: Button = d.getButton(AlertDialog.BUTTON_NEUTRAL)
        btnPositive.setSoundEffectsEnabled(bUseSound)
        btnNegative.setSoundEffectsEnabled(bUseSound)
        btnNeutral.setSoundEffectsEnabled(bUseSound)
    }

    override fun onResume() { //Ignore BackButton
        super.onResume()
        val dlg = dialog
        // Returning true for Back consumes that key; every other key passes through.
        dlg!!.setOnKeyListener { _, keyCode, _ ->
            keyCode == KeyEvent.KEYCODE_BACK
        }
    }

    private fun hideKB() {
        inputMethodManager.hideSoftInputFromWindow(paintdlgLayout.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        paintdlgLayout.requestFocus()
    }

    private fun paintColorBar() {
        val width = imvColorBar.width
        val height = imvColorBar.height
        val color0: Int = (btnPaintColor0.background as ColorDrawable).color
        val color1: Int = (btnPaintColor1.background as ColorDrawable).color
        val color2: Int = (btnPaintColor2.background as ColorDrawable).color
        // One color index per pixel column: indices run 0 to width - 1, and each column gets a
        // vertical line in colorAtIndex(i).
        val colorRange = ColorRange(color0, color1, color2, 0, width - 1, width)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bitmap)
        // Draws the view's current content into the bitmap; the color lines then cover it column
        // by column.
        imvColorBar.draw(c)
        val p = Paint()
        for (i in 0 until width) {
            p.color = colorRange.colorAtIndex(i)
            c.drawLine(i.toFloat(), 0f, i.toFloat(), height.toFloat(), p)
        }
        imvColorBar.setImageBitmap(bitmap)
    }

    /**
     * Repeats the last paint with the stored column and requested count, picking up current data
     * and button colors.
     */
    fun doRePaint() {
        doPaint(xxKeyColumn, xxColorCount)
    }

    private var bCompareAsNumber = false

    private fun doPaint(xKeyColumn: Int, count: Int) {
        var xColorCount = count
        xxKeyColumn = xKeyColumn
        xxColorCount = xColorCount
        // Values are compared as numbers only if every non-empty value is numeric
        bCompareAsNumber = true
        // Empty values pass isNumeric, so one empty cell does not force text ordering.
        for (index in MainActivity.shapeData.lstFilteredIndex) {
            val s: String = MainActivity.shapeData.dT.rows[index].rowData[xKeyColumn - 1]
            if (!isNumeric(s)) {
                bCompareAsNumber = false
                break
            }
        }
        // Distinct non-empty values only; these become the sorted, ranked items.
        val set = HashSet<String>()
        for (index in MainActivity.shapeData.lstFilteredIndex) {
            val s: String = MainActivity.shapeData.dT.rows[index].rowData[xKeyColumn - 1]
            if (s.isNotEmpty()) set.add(s)
        }
        var lstCol: MutableList<String> = ArrayList(set)
        Collections.sort(lstCol, object : Comparator<String> {
            override fun compare(o1: String, o2: String): Int {
                return if (!bCompareAsNumber) o1.compareTo(o2) else {
                    var v1: Double = 0.0
                    var v2: Double = 0.0
                    try { v1 = o1.toDouble() } catch (e: Exception) { }
                    try { v2 = o2.toDouble() } catch (e: Exception) { }
                    if (v1 == v2) 0 else if (v1 > v2) 1 else -1
                }
            }
        })
        var nItems = lstCol.size
        // Automatic (0), or a count at least the number of distinct values, gives one bucket per
        // value: 5 values with 8 requested gives 5, with 2 requested gives 2.
        if (xColorCount == 0 || nItems <= xColorCount) xColorCount = nItems
        val color0: Int = (btnPaintColor0.background as ColorDrawable).color
        val color1: Int = (btnPaintColor1.background as ColorDrawable).color
        val color2: Int = (btnPaintColor2.background as ColorDrawable).color
        val colorRange = ColorRange(color0, color1, color2, 0, xColorCount-1, xColorCount)
        val lstPaintColor: MutableList<Int> = ArrayList()
        for (index in MainActivity.shapeData.lstFilteredIndex) {
            val s: String = MainActivity.shapeData.dT.rows[index].rowData[xKeyColumn - 1]
            // Empty cells get color 0. Other values go to bucket rank * count / nItems, so with 10
            // values and 4 buckets, rank 7 gives 28 / 10 = 2.
            if (s.isEmpty()) {
                lstPaintColor.add(0)
            }
            else lstPaintColor.add(colorRange.colorAtIndex((lstCol.indexOf(s) * xColorCount / nItems)))
        }
        // Paint
        var ii = 0
        // lstPaintColor was filled in the same lstFilteredIndex order, so the running counter ii
        // matches each shape to its color.
        for (index in MainActivity.shapeData.lstFilteredIndex) {
            val xPoly = MainActivity.shapeData.lstXPoly[index]
            val color = lstPaintColor[ii++]
            // Polygons take the fill directly; in point mode the marker is recolored instead.
            if (MainActivity.shapeData.bPolygonDispMode) xPoly.polygon.fillColor =  color
            else xPoly.marker.setFillColorx(color)
        }
        // Legend
        val lstColor: MutableList<Int> = ArrayList()
        for (i in 0 until xColorCount) lstColor.add(colorRange.colorAtIndex(i))
        val leg: MutableList<LegendItem> = ArrayList()
        // The spinner offers at most 16, so the no-legend branch is reached only through automatic
        // mode with more than 16 distinct values.
        if (xColorCount <= 16) {
            val lst: MutableList<String?> = ArrayList()
            var last: String? = ""
            var color = 0
            var j = 0
            var i1 = 0
            // Consecutive values sharing a bucket are merged into one label; two buckets may
            // share a color, so the bucket index is compared, not the color.
            while (i1 < lstCol.size) {
                // Groups the run of ranks that share a bucket. With 10 values in 4 buckets, ranks
                // 0–2, 3–4, 5–7 and 8–9 share buckets, giving labels "v0～v2", "v3, v4", "v5～v7"
                // and "v8, v9".
                last = lstCol[i1]
                color = lstColor[i1 * xColorCount / nItems]
                j = 0
                var next = ""
                var i2 = i1 + 1
                while (i2 < lstCol.size && i2 * xColorCount / nItems == i1 * xColorCount / nItems) {
                    next = lstCol[i2]
                    j++
                    i2++
                }
                // With no follower, next stays empty (values are never empty here) and the label
                // is the single value; one follower is joined with a comma, more form a range.
                if (next.isNotEmpty()) last = "$last" + (if (j == 1) ", " else "～") + next
                lst.add(last)
                // Skips past the values just merged into this label.
                i1 += j + 1
                j = 0
            }
            // Because the count never exceeds nItems, consecutive ranks step by at most one
            // bucket, so every bucket gets a label and lst has exactly xColorCount entries.
            for (ii in 0 until xColorCount) {
                val cc = colorRange.colorAtIndex(ii)
                last = lst[ii]
                leg.add(LegendItem(cc, last ?: ""))
            }
            // Publishes the legend, refreshes its view, then redraws the map layers.
            MainActivity.lstLegendItem = leg
            mainActivity.legendMan.updateContents()
            mainActivity.redrawLayers()
        } else {
            // Shows a notice that no legend is made when there are more than 16 divisions, and
            // marks the legend as not ready.
            Toast.makeText(mainActivity, "分割数>16なので\n凡例は作成されません", Toast.LENGTH_LONG).show()
            MainActivity.bLegendReady = false
            mainActivity.mapLayerMan.redrawLayers()
        }
    }
    /**
     * Optional minus, digits, optional decimal part; "+5", ".5" and "1e3" do not match and force
     * text ordering.
     */
    private val pattern: Pattern = Pattern.compile("-?\\d+(\\.\\d+)?")

    // Empty values count as numeric
    private fun isNumeric(strNum: String): Boolean {
        return if (strNum.isEmpty()) true else pattern.matcher(strNum).matches()
    }

    /**
     * Restores every filtered shape to Options.xPolyFillColor; in point mode a new marker icon is
     * built rather than recoloring the marker.
     */
    fun doRelease() {
        for (index in MainActivity.shapeData.lstFilteredIndex) {
            val xPoly = MainActivity.shapeData.lstXPoly[index]
            val color: Int = Options.xPolyFillColor
            if (MainActivity.shapeData.bPolygonDispMode) {
                xPoly.polygon.fillColor = color
            } else {
                val markerIcon: Bitmap = XPolygon.createMarkerBMP(color)
                xPoly.marker.setIcon(markerIcon)
            }
        }
        // Errors while clearing the legend view are ignored, so the reset of legend state below
        // still runs.
        try { MainActivity.mainActivity.get()!!.legendMan.clearView()
        } catch (_: Exception) { }
        MainActivity.lstLegendItem = ArrayList()
        MainActivity.bLegendReady = false
        val activity = MainActivity.mainActivity.get()!!
        activity.updateLayers()
    }

    companion object{
        /**
         * Spinner positions shared by all instances: xColumn is the key-column position (0 is
         * "N/A") and xColorCount is an index into ixColorCount.
         */
        var xColumn = 0
        var xColorCount= 0
    }
}
