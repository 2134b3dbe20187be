/*
 * Shows a dialog for choosing up to two attribute columns of the loaded shape data to print as map
 * labels (an upper and a lower line), setting the label font size, and switching an overlay of
 * comment labels on or off. onCreateDialog builds the views and wires listeners that write
 * straight into companion fields. onStart restores the controls from the saved copies and Options,
 * and onDestroy copies the live choices back so the next instance reopens with them. Because the
 * selection state lives in the companion object, setupAutoDisplay, showLabel and hideLabel work
 * without any dialog open.
 */
package org.lanrolin.sgisa.dialogs

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.MainActivity.Companion.screenSizeDPI
import org.lanrolin.sgisa.MainActivity.Companion.shapeData
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.SgisApp
import org.lanrolin.sgisa.dataStructure.ShapeData
import org.lanrolin.sgisa.mapsforge.Label3
import org.lanrolin.sgisa.mapsforge.Polygon3
import org.lanrolin.sgisa.mapsforge.Polyline3
import org.lanrolin.sgisa.utils.Utils
import android.view.inputmethod.InputMethodManager

@Suppress("DEPRECATION")
class LabelDialog : DialogFragment() {

    /**
     * Binds every lateinit view field. onStart, onDestroy and showOverlayComment read these fields
     * unchecked, so they rely on this method having run first.
     */
    @SuppressLint("ClickableViewAccessibility", "InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        // This activity reference is used only as the Toast context below.
        mainActivity = (activity.applicationContext as SgisApp).mainActivity

        val builder: AlertDialog.Builder = AlertDialog.Builder(this.activity)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val body = inflater.inflate(R.layout.label_dialog, null)
        builder.setView(body)
        // Execute refuses when both spinners sit at position 0 (N/A). The overlay comments are
        // refreshed either way, because the switch is independent of the column choice.
        builder.setPositiveButton(" 実　行 ") { _, _ ->
            // ポジティブ（実行）ボタンが押された
            if (xLabelColumnU <= 0 && xLabelColumnL <= 0) {
                Utils.toneError()
                Toast.makeText(mainActivity, "表示カラムが未指定です", Toast.LENGTH_SHORT).show()
            } else {
                Utils.toneButtonTap()
                hideKB()
                showLabel()
            }
            showOverlayComment()
        }.setNeutralButton(" 解　除 ") { _, _ ->
            // ニュートラル（解除）ボタンが押された
            Utils.toneButtonTap()
            hideKB()
            hideLabel()
            showOverlayComment()
        }.setNegativeButton("キャンセル") { _, _ ->
            // ネガティブ（キャンセル）ボタンが押された
            Utils.toneButtonTap()
            hideKB()
            showOverlayComment()
        }

        inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        labeldlgLayout = body.findViewById(R.id.label_dlg_layout)
        spnrLabelColumnU = body.findViewById(R.id.label_column_spinnerU)
        spnrLabelColumnL = body.findViewById(R.id.label_column_spinnerL)
        seekBar = body.findViewById(R.id.label_seekBar)
        tvFontSize = body.findViewById(R.id.label_FontSizeView)
        swDispOverlayComment = body.findViewById(R.id.comment_switch)

        // 表示項目列のコンボ
        columnItems = arrayOfNulls(shapeData.lstDesc.size + 1)
        columnItems[0] = "N/A"
        for (i in 1 until columnItems.size) {
            columnItems[i] = shapeData.lstDesc[i - 1].title
        }
        val adapterColumnU = ArrayAdapter(activity, R.layout.spinner_base_item, columnItems)
        adapterColumnU.setDropDownViewResource(R.layout.spinner_dropdown_base_item)
        spnrLabelColumnU.adapter = adapterColumnU
        spnrLabelColumnU.setSelection(0)
        // Stores the chosen position in the companion field that Execute and showLabel read.
        spnrLabelColumnU.onItemSelectedListener =  object : OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                xLabelColumnU = adapterView.selectedItemPosition
            }
            override fun onNothingSelected(adapterView: AdapterView<*>?) {
                // NOP
            }
        }
        // Returning false leaves the touch to the spinner so it still opens its dropdown; the
        // listener only adds the click and the sound.
        spnrLabelColumnU.setOnTouchListener { view: View, _: MotionEvent ->
            view.performClick()
            Utils.toneSmallSound()
            false
        }

        // Both spinners share one adapter, so they always offer the same column list.
        spnrLabelColumnL.adapter = adapterColumnU
        spnrLabelColumnL.setSelection(0)
        spnrLabelColumnL.onItemSelectedListener =  object : OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                xLabelColumnL = adapterView.selectedItemPosition
            }
            override fun onNothingSelected(adapterView: AdapterView<*>?) {
                // NOP
            }
        }
        spnrLabelColumnL.setOnTouchListener { view: View, _: MotionEvent ->
            view.performClick()
            Utils.toneSmallSound()
            false
        }

        // Seek bar for font size
        seekBar.progress = fontSize - minFontSize
        seekBar.max = maxFontSize - minFontSize
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progressValue: Int, fromUser: Boolean) {
                // Every change is saved to Options at once, so Cancel does not undo a font-size
                // change.
                fontSize = seekBar.progress + minFontSize
                Options.labelFontSize = fontSize
                Options.save()
                tvFontSize.textSize = fontSize.toFloat()
                tvFontSize.invalidate()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // ダイアログ作成
        val dialog = builder.create()
        // Together with the back-key listener in onResume, this lets the dialog close only through
        // its three buttons.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)

        // ダイアログの表示イベント
        val dfs = resources.getDimensionPixelSize(R.dimen.base_font_size).toFloat()
        // The buttons exist only once the dialog is shown, so their text size is set in the show
        // listener.
        dialog.setOnShowListener { _ ->
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, dfs)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, dfs)
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_PX, dfs)
        }

        // reInit touches swDispOverlayComment only after this flag is set, because that lateinit
        // view exists only once a dialog has been built.
        bDialogCreated = true

        return dialog
    }

    // 再初期化
    fun reInit() {
        xLabelColumnU = 0
        xLabelColumnL = 0
        xxColumnU = xLabelColumnU
        xxColumnL = xLabelColumnL
        fontSize = Options.labelFontSize
        xfontSize = fontSize
        if(LabelDialog.bDialogCreated) {
            swDispOverlayComment.isChecked = false
        }
    }

    override fun onViewCreated(v: View, b: Bundle?) {
        super.onViewCreated(v, b)

        // ダイアログのアニメーションを有効化する
        val dialog = dialog!!
        val window = dialog.window
        window?.attributes?.windowAnimations = R.style.animation_Dialog
    }

    /**
     * Sizes the window by screen width in dp, applies the sound preference and restores the
     * controls. At 400 dp wide and density 2, the window becomes 720×940 px.
     */
    override fun onStart() {
        super.onStart()

        val dialog = dialog as AlertDialog

        val window: Window = dialog.window !!
        //
        // ダイアログのサイズ設定
        //
        val w: Int
        val h: Int
        val density = MainActivity.density
        if(screenSizeDPI.x > 360) {
            w = (360 * density).toInt() ;    h = (470 * density).toInt()
        } else if(screenSizeDPI.x > 320) {
            w = (320 * density).toInt() ;    h = (415 * density).toInt()
        } else {
            w = (315 * density).toInt() ;    h = (410 * density).toInt()
        }
        window.setLayout(w, h)

        val bEnb = Options.bUseSound
           seekBar.isSoundEffectsEnabled = bEnb
           spnrLabelColumnU.isSoundEffectsEnabled = bEnb
           swDispOverlayComment.isSoundEffectsEnabled = bEnb

        val btPos = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val btNeg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        val btNal = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        btPos.isSoundEffectsEnabled = bEnb
        btNeg.isSoundEffectsEnabled = bEnb
        btNal.isSoundEffectsEnabled = bEnb

        fontSize = Options.labelFontSize
        xfontSize = fontSize
           seekBar.progress = fontSize - minFontSize
        tvFontSize.textSize = fontSize.toFloat()
        tvFontSize.invalidate()

           // Restores the choices from the copies saved in onDestroy. setSelection then fires the
           // listeners, which write the same positions back.
           xLabelColumnU = xxColumnU
           xLabelColumnL = xxColumnL
           spnrLabelColumnU.setSelection(xLabelColumnU)
           spnrLabelColumnL.setSelection(xLabelColumnL)
           swDispOverlayComment.isChecked = bbSwDisplayOverlay
    }

    override fun onResume() {
        super.onResume()

        //
        // 戻るボタンの押下を無視する
        val dialog = dialog !!
        // Returning true only for KEYCODE_BACK consumes that key; every other key passes through.
        dialog.setOnKeyListener { _: DialogInterface, keyCode: Int, _: KeyEvent -> keyCode == KeyEvent.KEYCODE_BACK }
    }

    /**
     * These fields outlive each dialog instance and are shared with code that never opens the
     * dialog.
     */
    companion object {
        @JvmField
        var bDialogCreated = false
        @JvmField
        var bShowingLabel = false
        /**
         * The overlay switch state, saved in onDestroy and restored in onStart.
         */
        private var bbSwDisplayOverlay = false
        var xLabelColumnU = 0
        var     xLabelColumnL = 0
        /**
         * Copies of the column choices taken in onDestroy; onStart restores the spinners from
         * them.
         */
        private var xxColumnU = 0
        private var xxColumnL = 0
        /**
         * Read by setupAutoDisplay as "upper,lower" spinner positions, for example "2,0".
         */
        var strAutoDisplay = ""
        private var xfontSize = 15
        var fontSize = 15

        // Automatic label display
        fun setupAutoDisplay() {
            val strDT = strAutoDisplay.split(",")
            if (strDT[0] != "0") {
                xLabelColumnU = strDT[0].toInt()
                xxColumnU = xLabelColumnU
            }
            if (strDT[1] != "0") {
                xLabelColumnL = strDT[1].toInt()
                xxColumnL = xLabelColumnL
            }
        }

        /**
         * For each row i of dT, joins the upper column's value, a newline and the lower column's
         * value, then writes the result into the label of lstXPoly[i]; rows and polygons are
         * paired by index. With U=1, L=3 and a row A,B,C the text is "A\nC"; with U=0 it is just
         * "C", with no leading newline.
         */
        public fun showLabel() {
            // Font size is scaled by screen density once, before the loop, and set on Label3.
            val fs = fontSize * MainActivity.density
            Label3.setFontSize(fs)
            val cnt = shapeData.dT.rowCount
            for (i in 0 until cnt) {
                val srd = shapeData.dT.rows[i]
                var content = ""
                if(xLabelColumnU > 0) {
                    content += srd.rowData[xLabelColumnU-1]
                }
                if(xLabelColumnL > 0) {
                    if(content.isNotEmpty()) {
                        content += "\n"
                    }
                    content += srd.rowData[xLabelColumnL-1]
                }

                val xpoly = shapeData.lstXPoly[i]
                    val thisLabel = xpoly.label

                thisLabel.labelContent = content
                thisLabel.isVisible = false
                // Only polygons whose bFiltered flag is set get a visible label; all others are
                // hidden.
                if (xpoly.bFiltered) {
                    thisLabel.isVisible = true
                }
                if(shapeData.bPolygonDispMode) {
                    thisLabel.verticalOffset = 0
                } else {
                    thisLabel.verticalOffset = 92
                }
                thisLabel.bReverse = false
                // Labels are drawn reversed whenever the dark map option is on.
                if(Options.isDarkMap) {
                    thisLabel.bReverse = true
                }
            }
            bShowingLabel = true

            // The layer is made visible only after every label has been updated.
            MainActivity.mainActivity.get()!!.labelLayer.isVisible = true
        }

        /**
         * Only hides the layer and resets the columns; label contents stay as showLabel left them.
         */
        fun hideLabel() {
            MainActivity.mainActivity.get()!!.labelLayer.isVisible = false
            xLabelColumnU = 0
            xLabelColumnL = xLabelColumnU
            bShowingLabel = false
        }

        /**
         * True only while labels are showing, a shape is loaded, and the upper column's data index
         * (position minus 1) is in lstCryptedColumn. With U=0 it tests index -1.
         */
        fun bShowingCrypted(): Boolean {
            if(!bShowingLabel) {
                return false
            }
            if(shapeData == ShapeData.nullShape) {
                return false
            }
            return shapeData.lstCryptedColumn.contains(xLabelColumnU-1)
        }
    }

    /**
     * Saves the live selection into the companion copies so the next instance's onStart can
     * restore it. It reads swDispOverlayComment, which onCreateDialog binds.
     */
    override fun onDestroy() {
        super.onDestroy()
        xxColumnU = xLabelColumnU
        xxColumnL = xLabelColumnL
        xfontSize = fontSize
        bbSwDisplayOverlay = swDispOverlayComment.isChecked
    }

    /**
     * When the switch is on, rebuilds overlayLabelLayer from duplicates of the overlay-polygon
     * labels and the logger labels. Only texts starting with "!" are kept, with the marker
     * stripped, so "!Gate" shows as "Gate". The source labels stay unchanged because only the dups
     * are edited.
     */
    private fun showOverlayComment() {
        val fs = (fontSize * MainActivity.density).toInt()

        if (swDispOverlayComment.isChecked) {
            // The layer is emptied and hidden first so labels from an earlier run do not linger.
            MainActivity.mainActivity.get()!!.overlayLabelLayer.layers.clear()
            MainActivity.mainActivity.get()!!.overlayLabelLayer.setVisible(false)

            MainActivity.mainActivity.get()!!.getMapRect()

            var polyHeight: Int
            for (idx in shapeData.lstOverlayXPoly.indices) {
                val xpoly = shapeData.lstOverlayXPoly[idx]
                val xlabel = xpoly.label

                val thisLabel = Label3.dup(xlabel)
                var content = thisLabel.labelContent
                // Empty texts are skipped here because substring(0, 1) would throw on them.
                if(content.isEmpty()) {
                    continue
                }
                val desc = content.substring(0, 1)
                if(desc == "!") {
                    content = content.substring(1)
                    thisLabel.labelContent = content

                    // The height comes from the polygon, else the polyline, else 0 when neither is
                    // set.
                    if(xpoly.polygon != Polygon3.nullPoly) {
                        polyHeight = xpoly.polygon.polyHeight()
                    } else if(xpoly.polyline != Polyline3.nullPolyLine) {
                        polyHeight = xpoly.polyline.polyHeight()
                    } else {
                        polyHeight = 0
                    }

                    Label3.setFontSize(fs.toFloat())
                    // Raises the label above the shape by half its height plus 1.5 lines. For
                    // example, height 40 and fs 30 give 20 + 45 = 65.
                    thisLabel.verticalOffset = (polyHeight / 2) + (fs * 1.5).toInt()
                    // Uses the unscaled fontSize, so size 15 gives 150.
                    thisLabel.horizontalOffset2 = (fontSize * 10)
                    thisLabel.bBreakLine = true
                    MainActivity.mainActivity.get()!!.overlayLabelLayer.layers.add(thisLabel)
                }
            }
            // Logger labels get the same "!" filtering but keep their own vertical offset.
            for (idx in LoggerDialog.recLogLabel.indices) {
                val logLabel = LoggerDialog.recLogLabel[idx]

                val thisLabel = Label3.dup(logLabel)
                var content = thisLabel.labelContent
                if(content.isEmpty()) {
                    continue
                }
                val desc = content.substring(0, 1)
                if(desc == "!") {
                    content = content.substring(1)
                    thisLabel.labelContent = content

                    Label3.setFontSize(fs.toFloat())
                    thisLabel.horizontalOffset2 = (fontSize * 10)
                    thisLabel.bBreakLine = true
                    MainActivity.mainActivity.get()!!.overlayLabelLayer.layers.add(thisLabel)
                }
            }
            // Layers are refreshed before the rebuilt overlay is made visible.
            MainActivity.mainActivity.get()!!.updateLayers()
            MainActivity.mainActivity.get()!!.overlayLabelLayer.setVisible(true)

        } else {
            MainActivity.mainActivity.get()!!.overlayLabelLayer.setVisible(false)
        }
    }


    private lateinit var seekBar : SeekBar
    private lateinit var tvFontSize : TextView

    /**
     * Font-size bounds for the seek bar, 9 to 32.
     */
    private val maxFontSize = 32
    private val minFontSize = 9

    // spinner items
    private lateinit var columnItems : Array<String?>

    private lateinit var mainActivity : MainActivity
    private var labeldlgLayout : LinearLayout? = null
    private lateinit var spnrLabelColumnU : Spinner
    private lateinit var spnrLabelColumnL : Spinner
    lateinit var  swDispOverlayComment: SwitchCompat
    private var inputMethodManager : InputMethodManager? = null

    /**
     * Hides the soft keyboard using the dialog layout's window token, then moves focus to the
     * layout so no input field keeps it.
     */
    private fun hideKB() {
        inputMethodManager!!.hideSoftInputFromWindow(labeldlgLayout!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        labeldlgLayout!!.requestFocus()
    }
}
