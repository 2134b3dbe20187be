/*
 * Records a track log on the map from a floating dialog. The record button cycles through start,
 * pause and resume. Starting puts the current fix into the point list and drops a terminal marker.
 * After that, a main-looper Handler calls registerNewPos at each chosen interval, or each tap does
 * so in TAP mode. registerNewPos asks prmPolyline for a segment from the previous fix to the new
 * one, adds its polyline, marker and labels to the map's overlay layers, and keeps each of them in
 * companion lists that outlive the dialog. onPause and onResume stop and restart the timer during
 * a recording, and onStart clears the previous log only on a fresh open.
 */
package org.lanrolin.sgisa.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment

import java.util.Calendar
import java.util.Date

import kotlin.math.abs

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.SgisApp
import org.lanrolin.sgisa.dataStructure.MarkerOptions
import org.lanrolin.sgisa.dataStructure.PolyParams
import org.lanrolin.sgisa.dataStructure.PolygonOptions
import org.lanrolin.sgisa.mapsforge.Label3
import org.lanrolin.sgisa.mapsforge.Marker3
import org.lanrolin.sgisa.mapsforge.Polyline3
import org.lanrolin.sgisa.utils.Utils
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.model.IMapViewPosition

/**
 * The lifecycle methods are steered by three flags: bRecording and bPaused follow the record
 * button, and bBGEntered marks a recording that onPause interrupted.
 */
class LoggerDialog: DialogFragment() {

    private lateinit var btnRecord: ImageButton
    private lateinit var tvDuration: TextView
    private lateinit var seekDuration: SeekBar
    private lateinit var swDrawLine: SwitchCompat

    /**
     * Index into both strDuration and valDuration, which are parallel arrays of six entries; the
     * last index selects TAP mode.
     */
    private var xDuration: Int = -1
    private val strDuration = arrayOf(" 5 秒", "10 秒", "20 秒", "30 秒", "60 秒", " TAP")
    /**
     * Seconds between automatic fixes; 999 pairs with TAP and never reaches timeDuration, because
     * the seek listener skips that index.
     */
    private val valDuration = intArrayOf(5, 10, 20, 30, 60, 999)
    /**
     * Timer period in seconds; while TAP is selected it keeps the last timed choice, so the timer
     * still ticks at that rate for the time-limit check.
     */
    private var timeDuration: Int = -1

    private lateinit var thisDlg: Dialog
    /**
     * Copied from the switch when recording starts, so flipping the switch later does not change
     * the line color.
     */
    private var bDrawLine: Boolean = false
    /**
     * Set by onPause when it interrupts a recording, so onStart keeps the log and onResume
     * restarts the timer.
     */
    private var bBGEntered: Boolean = false
    private var bTapMode: Boolean = false
    var bPaused: Boolean = false
    var bRecording: Boolean = false

    private lateinit var mainActivity: MainActivity
    private lateinit var bmpTerm: Bitmap
    private lateinit var bwTimer: Handler
    private lateinit var newLoc: LatLong
    private lateinit var startTime: Date
    /**
     * Window y offset read in onStart; an upward fling moves the dialog back to this position.
     */
    private var initPosy: Int = 0
    private val logLineColor: Int = 0x8000FFF0.toInt()
    /**
     * Restarts at 0.002 on a fresh open in onStart and grows by 0.002 for each recorded segment.
     */
    private var delta = 0.002

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity: Activity = requireActivity()
        // The main activity is reached through the application object, which must be an SgisApp or
        // the cast throws.
        mainActivity = (activity.applicationContext as SgisApp).mainActivity

        val builder = AlertDialog.Builder(requireActivity())
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.logger_dialog, null)
        builder.setView(dialogView)

        btnRecord = dialogView.findViewById(R.id.logger_rec_button)
        tvDuration = dialogView.findViewById(R.id.logger_duration)
        seekDuration = dialogView.findViewById(R.id.logger_seekBar)
        swDrawLine = dialogView.findViewById(R.id.logger_showline_switch)

        bmpTerm = BitmapFactory.decodeResource(mainActivity.resources, R.drawable.terminal_logger)
        // The terminal icon is scaled to 53 by 53 pixels and reused for every position marker.
        bmpTerm = Bitmap.createScaledBitmap(bmpTerm, 53, 53, true)
        bwTimer = Handler(Looper.getMainLooper())

        btnRecord.setOnClickListener {
            Utils.toneButtonTap()
            bRecording = !bRecording
            changeBtnImg()
            // bRecording was just toggled, so true here means the button left the stopped or
            // paused state.
            if (bRecording) {
                // Not paused means a new log: the timer starts, and the first fix goes into
                // llRecord so that prmPolyline always has a previous point.
                if (!bPaused) {
                    startTimerWork()
                    // startTime is set after startTimerWork but before the timer's first run,
                    // because the runnable only fires after timeDuration seconds on this same main
                    // looper.
                    startTime = Calendar.getInstance().time
                    llRecord.add(MainActivity.updatedLatLong)
                    val hot = Marker3.createMarker(prmMarker(MainActivity.updatedLatLong).mo)
                    hot.setIcon(bmpTerm)
                    mainActivity.overlayMarkerLayer.layers.add(hot)
                    recTermMarker.add(hot)
                    // While recording, a touch outside cannot close the dialog, and the line
                    // switch and interval bar are locked.
                    thisDlg. setCanceledOnTouchOutside(false)
                    Toast.makeText(mainActivity,"Log記録を開始します", Toast.LENGTH_SHORT).show()
                    swDrawLine.isEnabled = false
                    seekDuration.isEnabled = false
                    bDrawLine = swDrawLine.isChecked()
                } else {
                    // Resuming only clears bPaused. The pause button never stopped the timer, so
                    // it starts registering points again on its next tick.
                    thisDlg. setCanceledOnTouchOutside(false)
                    Toast.makeText(mainActivity,"Log記録を再開します", Toast.LENGTH_SHORT).show()
                    swDrawLine.isEnabled = false
                    seekDuration.isEnabled = false
                    bPaused = false
                }
            } else {
                // Pausing leaves the timer running, and its runnable skips registerNewPos while
                // bPaused is set. changeBtnImg runs a second time because the first call came
                // before bPaused was set and picked the start icon.
                bPaused = true
                changeBtnImg()
                thisDlg. setCanceledOnTouchOutside(true)
                Toast.makeText(mainActivity,"Log記録を中断しました", Toast.LENGTH_SHORT).show()
            }
        }

        swDrawLine.setChecked(true)
        swDrawLine.setEnabled(true)
        // The bar's progress is set before its listener is attached, so index 1 (10 seconds) is
        // applied to the label and the timer period by hand.
        xDuration = 1
        seekDuration.max = strDuration.size - 1
        seekDuration.progress = 1
        tvDuration.text = strDuration[xDuration]
        timeDuration = valDuration[xDuration]

        seekDuration.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                xDuration = progress
                tvDuration.text = strDuration[xDuration]
                // The last position is TAP; for example, moving from 20 seconds to TAP leaves
                // timeDuration at 20.
                if (xDuration == strDuration.size - 1) {
                    bTapMode = true
                } else {
                    bTapMode = false
                    timeDuration = valDuration[xDuration]
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        seekDuration.setEnabled(true)

        thisDlg = builder.create()
        thisDlg. setCanceledOnTouchOutside(true) // cancelable by touching outside
        thisDlg. setCancelable(false) // prohibit Back button

        val gestureDetector = GestureDetector(activity,object: GestureDetector.OnGestureListener {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                try {
                    if (e1 != null) {
                        // A fling of more than 40 pixels at over 80 pixels per second moves the
                        // dialog: up restores the onStart offset, and down puts its top at screen
                        // height minus window height.
                        if (e1.y - e2.y > 40 && abs(velocityY) > 80) { // UP
                            val lap = thisDlg.window!!.attributes
                            lap.y = initPosy
                            thisDlg.window!!.attributes = lap
                        } else if (e2.y - e1.y > 40 && abs(velocityY) > 80) { // DOWN
                            val lap = thisDlg.window!!.attributes
                            lap.y= MainActivity.screenSizePxl.y - lap.height
                            thisDlg.window!!.attributes = lap
                        }
                    }
                } catch (e: Exception) {}
                return false
            }
            // Claiming the down event lets the detector receive the rest of the gesture.
            override fun onDown(e: MotionEvent): Boolean {return true  }
            override fun onShowPress(e: MotionEvent) {  }
            override fun onLongPress(e: MotionEvent) {  }
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean { return false }
            // In tap mode each tap records the current position
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (bTapMode && bRecording) {
                    Utils.toneButtonTap()
                    registerNewPos()
                }
                return false
            }
        })

        // The listener returns the detector's result, so the view consumes exactly the events the
        // detector claims.
        dialogView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                v.performClick()
            }
            gestureDetector.onTouchEvent(event)
        }
        // Every flag starts cleared for each newly created dialog.
        bBGEntered = false
        bTapMode = false
        bRecording = false
        bPaused = false
        return thisDlg
    }

    override fun onViewCreated(v: View, b: Bundle?) {
        super.onViewCreated(v, b)
        val window = getDialog()!!.window
        val wlp = window?.attributes
        wlp?.windowAnimations = R.style.animation_Dialog
    }

    override fun onStart() {
        super.onStart()
        val dialog = getDialog() as AlertDialog?
        var width = 0
        var height = 0
        // Sizes are chosen by screen width in dp. Above 360 the dialog is 355 by 310 dp, which at
        // density 2.0 is 710 by 620 pixels.
        if (MainActivity.screenSizeDPI.x > 360) {
            width = (355 * MainActivity.density).toInt()
            height = (310 * MainActivity.density).toInt()
        } else if (MainActivity.screenSizeDPI.x > 320) {
            width = (325 * MainActivity.density).toInt()
            height = (307 * MainActivity.density).toInt()
        } else {
            width = (320 * MainActivity.density).toInt()
            height = (310 * MainActivity.density).toInt()
        }
        dialog!!.window!!.setLayout(width, height)
        // Gravity.TOP anchors the dialog at the top, and initPosy is read from this layout
        // afterwards.
        dialog!!.window!!.setGravity(Gravity.TOP)
        // A fresh open, not a return from the background (recording or paused), removes the
        // previous log from the map and empties the shared lists.
        if (!bBGEntered && !bPaused){
            if(llRecord.size > 0) {llRecord.clear()}
            if(recPolyLine.size > 0) {
                for(pl in recPolyLine){ mainActivity.overlayLayer.layers.remove(pl) }
                recPolyLine.clear()
                recColorPL.clear()
            }
            if(recTermMarker.size > 0) {
                for(tm in recTermMarker) mainActivity.overlayMarkerLayer.layers.remove(tm)
                recTermMarker.clear()
            }
            if(recDupLabel.size > 0) {
                for(dl in recDupLabel) {mainActivity.overlayLabelLayer.layers.remove(dl)}
                recDupLabel.clear()
                recLogLabel.clear()
            }
            delta = 0.002
            dir = -dir
        }
        val window = dialog!!.window
        if (window != null) {
            val lp = window.attributes
            lp.dimAmount = 0.4f
            window.attributes = lp
        }
        val lpx = window!!.attributes
        // Read after the layout and gravity above, so an upward fling restores exactly this
        // position.
        initPosy =  lpx.y
    }

    override fun onResume() {
        super.onResume()
        // Any onStart that ran in between saw bBGEntered set and kept the log, so this only needs
        // to restore recording and reschedule the timer.
        if(bBGEntered){
            bBGEntered = false
            bRecording = true
            startTimerWork()
        }
    }

    override fun onPause() {
        super.onPause()
        // Only an active recording is suspended; a log paused by the button has bRecording false
        // and keeps its state.
        if(bRecording){
            bRecording = false
            bBGEntered = true
            stopTimerWork()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        bBGEntered = false
        bTapMode = false
        bRecording = false
        bPaused = false
        // bwTimer is created in onCreateDialog, so it exists here even if recording never started.
        stopTimerWork()
    }

    private fun changeBtnImg() {
        // The button shows one of three icons: pause while recording, continue while paused, start
        // otherwise.
        val bmp =
            if (bRecording)  BitmapFactory.decodeResource(mainActivity.resources, R.drawable.sw_pause_rec)
            else  {
                if (bPaused) { BitmapFactory.decodeResource(mainActivity.resources, R.drawable.sw_cont_rec)
                } else {
                    BitmapFactory.decodeResource(mainActivity.resources, R.drawable.sw_start_rec)
                }
            }
        btnRecord.setImageBitmap(bmp)
    }

    private fun startTimerWork() {
        // Each call replaces the Handler reference. The first tick comes after one full interval,
        // for example 10 seconds after record is pressed.
        bwTimer = Handler(Looper.getMainLooper())
        bwTimer.postDelayed(object : Runnable {
            override fun run() {
                // Elapsed minutes count from the first start and include paused spans; once past
                // 120, an unpaused log is switched to paused and recording stops.
                val elapsedMinutes = (Calendar.getInstance().time.getTime() - startTime.getTime()) / (1000 * 60)
                if (elapsedMinutes > 120 && !bPaused) {
                    bPaused = true
                    bRecording = false
                    changeBtnImg()
                    thisDlg.setCanceledOnTouchOutside(true)
                    Toast.makeText(mainActivity,"記録時間の制限（2時間）を超過", Toast.LENGTH_SHORT).show()
                }
                if (!(bTapMode) && !bPaused) {
                    registerNewPos()
                }
                // Rescheduling reads timeDuration on every tick, so the timer follows the
                // currently selected interval.
                bwTimer.postDelayed(this, (timeDuration * 1000).toLong())
            }
        }, (timeDuration * 1000).toLong())
    }
    private fun stopTimerWork() {
        bwTimer.removeCallbacksAndMessages(null)
    }

    private fun prmPolyline():PolyParams {

//   Get the new fix and draw a line segment to it
        newLoc = MainActivity.updatedLatLong
        delta += .002
        // Appending makes the new fix the last element, which puts the previous fix just before
        // it.
        llRecord.add(newLoc)
        // Needs at least two points. The start branch seeds llRecord with the first fix, so index
        // iLast - 1 is always the previous point.
        val iLast = llRecord.size - 1
        val ll = ArrayList<LatLong>()
        ll.add(llRecord[iLast - 1]) // Line from this point to the new position
        ll.add(llRecord[iLast])

        // The sums give pCenter as the midpoint of the two points; for example, latitudes 35.0 and
        // 35.2 give 35.1.
        var minLat = 360.0
        var minLon = 360.0
        var maxLat = -1.0
        var maxLon = -1.0
        var sumLat = 0.0
        var sumLon = 0.0
        for (ll1 in ll) {
            val lat = ll1.latitude
            val lon = ll1.longitude
            sumLat += lat
            sumLon += lon
            if (lon > maxLon) maxLon = lon
            if (lon < minLon) minLon = lon
            if (lat > maxLat) maxLat = lat
            if (lat < minLat) minLat = lat
        }

        // distanceBetween writes the distance in meters into dist[0].
        val dist = FloatArray(10)
        Location.distanceBetween(
            ll.get(0).getLatitude(), ll.get(0).getLongitude(),
            ll.get(1).getLatitude(), ll.get(1).getLongitude(), dist
        )

        // logLineColor has 0x80 in its alpha byte; with line drawing off, a grey value with no
        // alpha bits is passed instead.
        val logColor = if (bDrawLine == true) logLineColor else 0x808080
        val plo: PolygonOptions = PolygonOptions().addAll3(ll).strokeColor(logColor)
            .strokeWidth(LogWidth).visible(true)

        // Only the polyline, marker and label are filled in; the polygon slot holds the null
        // option.
        val po: PolygonOptions = PolygonOptions.nullOption
        var mo: MarkerOptions = MarkerOptions().anchor(0.0f, 0.0f)
        mo = mo.position(newLoc).icon(null).visible(true).draggable(false)

        var plustime: String = ""
        val dd2 = Calendar.getInstance()
        val tt: CharSequence = DateFormat.format("kk:mm:ss", dd2.time)
        // The label is "!" followed by whole meters, "m" and the time with hours from 1 to 24; for
        // example, a 37.6 m segment gives "!37m14:05:09".
        plustime = "!" + dist[0].toInt() + "m" + tt

        val lo: MarkerOptions =  MarkerOptions().anchor(0.0f, 0.0f).position(ll[1]).visible(true).icon(null)
            .label(plustime)

        val polyparams = PolyParams()
        polyparams.po = po
        polyparams.plo = plo
        polyparams.pCenter = LatLong(sumLat / ll.size, sumLon / ll.size)
        polyparams.bFiltered = false
        polyparams.lo = lo
        polyparams.mo = mo

        return polyparams
    }

    /**
     * Builds parameters that hold only a marker at pt; pt must not be null, or the !! throws.
     */
    fun prmMarker(pt:LatLong?):PolyParams {
        var po: PolygonOptions = PolygonOptions.nullOption
        var plo: PolygonOptions = PolygonOptions.nullOption
        val lo: MarkerOptions = MarkerOptions.nullOption
        var mo: MarkerOptions = MarkerOptions().anchor(0.0f, 0.0f)

        mo = mo.position(pt!!).icon(null).visible(true).draggable(false)

        val polyparams = PolyParams()
        polyparams.po = po
        polyparams.plo = plo
        polyparams.lo = lo
        polyparams.mo = mo

        return polyparams
    }

    private fun registerNewPos() {
        // prmPolyline must run first, because it sets newLoc and appends the fix the camera then
        // moves to.
        val polyparams = prmPolyline()

        val mapViewPosition: IMapViewPosition = mainActivity.mapView.model.mapViewPosition
        mapViewPosition.animateTo(newLoc)
        // sleepThis blocks the calling main thread for 60 ms after the camera animation starts.
        sleepThis()

        // The three overlay layers are hidden while the new objects are added, and shown again at
        // the end.
        mainActivity.overlayLayer.setVisible(false)
        mainActivity.overlayLabelLayer.setVisible(false)
        mainActivity.overlayMarkerLayer.setVisible(false)

        val pl: Polyline3 = Polyline3(polyparams.plo)
        mainActivity.overlayLayer.layers.add(pl)

        recPolyLine.add(pl)
        // recColorPL grows in step with recPolyLine, so the same index refers to a line and its
        // color.
        recColorPL.add(polyparams.plo.strokeColor)

        val hot = Marker3.createMarker(polyparams.mo)
        hot.setIcon(bmpTerm)
        mainActivity.overlayMarkerLayer.layers.add(hot)
        recTermMarker.add(hot)

        // Put a label
        val labl = Label3.createLabel(polyparams.lo)

        // labl is stored in recLogLabel but not added to any layer here. A visible copy is made
        // only when the label dialog exists and its overlay comment switch is on.
        if (LabelDialog.bDialogCreated) { // copy existing ones
            if (mainActivity.labelDlg.swDispOverlayComment.isChecked) {
                val labelDup = Label3.createLabel(polyparams.lo)
                val content: String = labelDup.labelContent

                if (content.length > 0) {
                    // The copy drops the leading "!", so "!37m14:05:09" is shown as "37m14:05:09".
                    val head = content.substring(0, 1)
                    if (head == "!") {
                        labelDup.labelContent = content.substring(1)
                    }
                    // The font size is scaled by density and the offset is six times that size;
                    // for example, size 12 at density 2.0 gives 24 px and an offset of 144.
                    val fsize = (Options.labelFontSize * MainActivity.density).toInt()
                    Label3.setFontSize(fsize.toFloat())
                    labelDup.bBreakLine = true
                    labelDup.horizontalOffset2 = fsize * 6
                    recDupLabel.add(labelDup)
                    mainActivity.overlayLabelLayer.layers.add(labelDup)
                }
            }
        }
        recLogLabel.add(labl) // ALWAYS Store labels w "meters here."
        mainActivity.overlayLayer.setVisible(true)
        mainActivity.overlayLabelLayer.setVisible(true)
        mainActivity.overlayMarkerLayer.setVisible(true)
    }

    private fun sleepThis() {
        try {
            Thread.sleep(60)
        } catch (_: InterruptedException) {
        }

    }



    /**
     * These lists are shared across dialog instances and, through JvmField, with other code;
     * llRecord holds the fixes in recording order.
     */
    companion object {
        @JvmField
        var recPolyLine: MutableList<Polyline3> = ArrayList<Polyline3>()
        @JvmField
        var recColorPL: MutableList<Int> = ArrayList<Int>()
        private val recTermMarker: MutableList<Marker3> = ArrayList<Marker3>() // .layers.add(marker)
        @JvmField
        var recLogLabel: MutableList<Label3> = ArrayList<Label3>()
        private val recDupLabel: MutableList<Label3> = ArrayList<Label3>() // .layers.add(bookmarkerLabel)
        private var llRecord: MutableList<LatLong> = ArrayList<LatLong>()
        @JvmField
        var LogWidth: Float = 5.0f
        private var dir: Int = -1

        /**
         * Only empties the lists. Unlike the fresh-open path in onStart, it removes nothing from
         * the overlay layers.
         */
        fun clearRecords() {
            llRecord.clear()
            recPolyLine.clear()
            recColorPL.clear()
            recTermMarker.clear()
            recLogLabel.clear()
            recDupLabel.clear()
        }
    }
}
