/*
 * Shows an options screen that copies the stored Options values into local flags and switches,
 * lets the user change them, and writes them back only when the return button is tapped. onCreate
 * loads Options and sets each switch while bCreating is true, so onCheckedChanged ignores those
 * initial settings; after that, each toggle only updates a local flag. The three polygon color
 * buttons keep their pending color as their background color. Tapping one opens
 * ColorPickerActivity, and onActivityResult paints the picked color back onto that button. On
 * return, onClick reads those backgrounds, recolors every polygon when a color changed, copies the
 * flags into Options, then reflects and saves before finishing; cancel finishes without copying
 * anything.
 */
package org.lanrolin.sgisa

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner

import androidx.appcompat.widget.SwitchCompat

import com.appstoremarketresearch.simplecolorpicker.controller.ColorPickerActivity
import com.appstoremarketresearch.simplecolorpicker.event.ColorPickerEventListener
import com.appstoremarketresearch.simplecolorpicker.event.ColorPickerEventNotifier

import org.lanrolin.sgisa.dataStructure.XPolygon
import org.lanrolin.sgisa.mapsforge.Marker3
import org.lanrolin.sgisa.mapsforge.Polygon3
import org.lanrolin.sgisa.utils.Utils

class OptionPageActivity : Activity(), View.OnClickListener,
 CompoundButton.OnCheckedChangeListener, ColorPickerEventListener {
	/**
	 * Counts taps on zgisImg. Only the tap that makes it exactly 10 sets the alternative server
	 * flag and saves, so later taps do nothing more until onCreate resets the count.
	 */
	private var zgisClicked = 0
	// checkbox controls
	private lateinit var swAlwaysCursorCenter: SwitchCompat
	private lateinit var swDrawTargetVector: SwitchCompat
	private lateinit var swRetainFile: SwitchCompat
	private lateinit var swUseDDL: SwitchCompat
	private lateinit var swUseGreenCursor: SwitchCompat
	private lateinit var swUseInput: SwitchCompat
	private lateinit var swUseSound: SwitchCompat
	private lateinit var swUseXOwner: SwitchCompat
	private lateinit var swUseDevName: SwitchCompat
	private lateinit var spnrMapType: Spinner
	private lateinit var layoutUseXOwner : LinearLayout
	private lateinit var layoutUseDevName : LinearLayout
	/**
	 * True only while onCreate assigns the initial isChecked values, so onCheckedChanged returns
	 * at once and plays no tone for those assignments.
	 */
	private var bCreating = false
	// local flags
	private var bLocalAlwaysCursorCenter = false
	private var bLocalDrawTargetVector = false
	private var bLocalRetainFile = false
	/**
	 * bLocalUseDropbox, bLocalUseGPSHeading and bLocalLoggedIn have no switch. They are copied
	 * from Options in onCreate and written back unchanged on return.
	 */
	private var bLocalUseDropbox = false
	private var bLocalUseDDL = false
	private var bLocalUseGPSHeading = false
	private var bLocalLoggedIn = false
	private var bLocalUseGreenCursor = false
	private var bLocalUseSound = false
	private var bLocalUseInput = false
	/**
	 * Besides being saved, this flag decides whether swUseDevName can be toggled.
	 */
	private var bUseXOwner = false
	private var bLocalUseDevName = false

	// control
	private lateinit var btnRet: Button
	private lateinit var btnCancel: Button

	private lateinit var btnPolyFillColor: Button
	private lateinit var btnPolyBorderColor: Button
	private lateinit var btnPolySelectColor: Button

	private lateinit var mainActivity: MainActivity

	/**
	 * Each color button starts the picker with its own request code, and onActivityResult uses the
	 * code to decide which button receives the picked color.
	 */
	private val reqCodeFillColor = 0x1234FFFF
	private val reqcodeBorderColor = 0x1234FFF8
	private val reqcodeSelectColor = 0x1234FFF0

	/**
	 * The selected position (0-4) is stored directly as Options.xMapType, so the order of these
	 * labels fixes what each saved number means.
	 */
	private val spinnerItems: Array<String?> = arrayOf(
        "CDS電子地図", "CDSハイブリッド",
        "地理院淡色", "地理院写真", "CDS航空写真") // 5(0-4)

	private lateinit var zgisImg: ImageView

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_options)

		mainActivity = (application as SgisApp).mainActivity

		// Must run before any Options field is read below, so the controls show the stored values.
		Options.load()
		bCreating = true

		btnRet = findViewById<Button>(R.id.btnOptRet)
		btnRet.setOnClickListener(this)

		btnCancel = findViewById<Button>(R.id.btnOptCancel)
		btnCancel.setOnClickListener(this)

		btnPolyFillColor = findViewById<Button>(R.id.btnOptPolyFillColor)
		btnPolyFillColor.setOnClickListener(this)
		// The background color doubles as the pending value. onClick later reads it back by
		// casting the background to ColorDrawable.
		btnPolyFillColor.setBackgroundColor(Options.xPolyFillColor)

		btnPolyBorderColor = findViewById<Button>(R.id.btnOptPolyBorderColor)
		btnPolyBorderColor.setOnClickListener(this)
		btnPolyBorderColor.setBackgroundColor(Options.xPolyBorderColor)

		btnPolySelectColor = findViewById<Button>(R.id.btnOptPolySelectColor)
		btnPolySelectColor.setOnClickListener(this)
		btnPolySelectColor.setBackgroundColor(Options.xPolySelectColor)

		zgisImg = findViewById<ImageView>(R.id.imgZgis)

		bLocalUseDropbox = Options.bUseDropbox
		bLocalRetainFile = Options.bRetainFile
		swRetainFile = findViewById<SwitchCompat>(R.id.optSwRetainFile)
		swRetainFile.setOnCheckedChangeListener(this)
		swRetainFile.isChecked = Options.bRetainFile

		bLocalUseSound = Options.bUseSound
		swUseSound = findViewById<SwitchCompat>(R.id.optSwUseSound)
		swUseSound.setOnCheckedChangeListener(this)
		swUseSound.isChecked = Options.bUseSound

		bLocalUseGreenCursor = Options.bUseGreenCursor
		swUseGreenCursor = findViewById<SwitchCompat>(R.id.optSwUseGreenCursor)
		swUseGreenCursor.setOnCheckedChangeListener(this)
		swUseGreenCursor.isChecked = Options.bUseGreenCursor

		bLocalAlwaysCursorCenter = Options.bAlwaysCursorCenter
		swAlwaysCursorCenter = findViewById<SwitchCompat>(R.id.optSwAlwaysCursorCenter)
		swAlwaysCursorCenter.setOnCheckedChangeListener(this)
		swAlwaysCursorCenter.isChecked = Options.bAlwaysCursorCenter

		bLocalDrawTargetVector = Options.bDrawTargetVector
		swDrawTargetVector = findViewById<SwitchCompat>(R.id.optSwDrawTargetVector)
		swDrawTargetVector.setOnCheckedChangeListener(this)
		swDrawTargetVector.isChecked = Options.bDrawTargetVector

		bLocalUseGPSHeading = Options.bUseGPSHeading

		bLocalUseDDL = Options.bUseDDL
		swUseDDL = findViewById<SwitchCompat>(R.id.optSwUseDDL)
		swUseDDL.setOnCheckedChangeListener(this)
		swUseDDL.isChecked = Options.bUseDDL

		bLocalLoggedIn = Options.bLoggedIn
		bUseXOwner = Options.bUseXOwner
		layoutUseXOwner = findViewById<LinearLayout>(R.id.LayoutUseXowner)
		swUseXOwner = findViewById<SwitchCompat>(R.id.optSwUseXOwner)
		swUseXOwner.setOnCheckedChangeListener(this)
		swUseXOwner.isChecked = bUseXOwner

		bLocalUseDevName = Options.bUseDevName
		layoutUseDevName = findViewById<LinearLayout>(R.id.LayoutUseDevName)
		swUseDevName = findViewById<SwitchCompat>(R.id.optSwUseDevName)
		swUseDevName.setOnCheckedChangeListener(this)
		swUseDevName.isChecked = bLocalUseDevName
		// While XOwner is on, the device-name switch stays disabled but keeps its own checked
		// value.
		swUseDevName.isEnabled = !bUseXOwner

		bLocalUseInput = Options.bUseUseInput
		swUseInput = findViewById<SwitchCompat>(R.id.optSwUseInput)
		swUseInput.setOnCheckedChangeListener(this)
		swUseInput.isChecked = Options.bUseUseInput

		// Colour Picker EventNotifier
		ColorPickerEventNotifier.subscribe(this)

		spnrMapType = findViewById<Spinner>(R.id.map_spinner)
		val spinnerAdapter = ArrayAdapter<String>(this, R.layout.spinner_item, spinnerItems)

		spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
		spnrMapType.adapter = spinnerAdapter
		// Options.xMapType must be a valid index into spinnerItems, which means 0 to 4.
		spnrMapType.setSelection(Options.xMapType)
		spnrMapType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
			}
			override fun onNothingSelected(parent: AdapterView<*>?) {   }
		}
		// Plays a tone and calls performClick when the finger lifts. Returning false leaves the
		// touch unconsumed, so the spinner still opens its dropdown.
		spnrMapType.setOnTouchListener(View.OnTouchListener { v, event ->
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Utils.toneButtonTap()
				v.performClick()
			}
			false
		})

		// tapping the image ten times enables the alternative server
		zgisClicked=0
		zgisImg.setOnClickListener{
			Utils.toneSmallSound()
			if (++zgisClicked == 10) {
				Utils.toneButtonTap()
				Options.bUseAltServer = true
				Options.save()
			}
		}

		// Cleared only after every initial isChecked assignment, so from here on user toggles
		// reach onCheckedChanged.
		bCreating=false
		// Uses Options.bUseSound as loaded, not bLocalUseSound, so flipping the sound switch does
		// not change these click sounds while the screen is open.
		setSoundEffect()

	}

	override fun onPause() {
		super.onPause()
	}

	override fun onStop() {
		super.onStop()
	}

	override fun onClick(v: View) {
		// Becomes true if any of the three button colors differs from its stored option, and only
		// then are the polygons recolored.
		var bColor = false
		var dwBColor: ColorDrawable
		Utils.toneButtonTap()
		// "return"
		if (v === btnRet) {
			// get color
			dwBColor = (this.btnPolyFillColor.background) as ColorDrawable
			if (Options.xPolyFillColor != dwBColor.color) {
				bColor = true
				Options.xPolyFillColor = dwBColor.color
			}
			dwBColor = (this.btnPolyBorderColor.background) as ColorDrawable
			if (Options.xPolyBorderColor != dwBColor.color) {
				bColor = true
				Options.xPolyBorderColor = dwBColor.color
			}
			dwBColor = (this.btnPolySelectColor.background) as ColorDrawable
			if (Options.xPolySelectColor != dwBColor.color) {
				bColor = true
				Options.xPolySelectColor = dwBColor.color
			}
			if (bColor) {
				// Even if only one color changed, every polygon gets both fill and stroke
				// reassigned. For example, a new border color alone still rewrites each fill with
				// the same value.
				for (xPoly : XPolygon in MainActivity.shapeData.lstXPoly) {
					val pPoly : Polygon3 = xPoly.polygon
					pPoly.fillColor = Options.xPolyFillColor
					pPoly.setStrokeColor(Options.xPolyBorderColor)

					val pMarker : Marker3 = xPoly.marker
					// Polygons whose marker is the Marker3.nullMarker3 value are skipped, so only
					// real markers get the fill color.
					if (pMarker != Marker3.nullMarker3) {
						pMarker.setFillColorx( Options.xPolyFillColor)
					}
				}
				// The shared XPolygon.xColor also takes the new fill color.
				XPolygon.xColor = Options.xPolyFillColor
			}

			Options.xMapType = spnrMapType.selectedItemPosition

			// option
			Options.bUseDropbox = bLocalUseDropbox
			Options.bRetainFile = bLocalRetainFile
			Options.bUseSound = bLocalUseSound
			Options.bUseGreenCursor = bLocalUseGreenCursor
			Options.bAlwaysCursorCenter = bLocalAlwaysCursorCenter
			Options.bDrawTargetVector = bLocalDrawTargetVector
			Options.bUseGPSHeading = bLocalUseGPSHeading
			Options.bUseDDL = bLocalUseDDL
			Options.bLoggedIn = bLocalLoggedIn
			// When logged in, Dropbox and FTP are forced off whatever the local Dropbox flag held.
			if (Options.bLoggedIn) {
				Options.bUseDropbox = false
				FtpActivity.bUseFTP = false
			}
			Options.bUseXOwner = bUseXOwner
			Options.bUseDevName = bLocalUseDevName
			Options.bUseUseInput = bLocalUseInput
			// reflect runs before save, so the updated values are applied and then persisted.
			Options.reflect()
			Options.save()
			// RESULT_OK tells the caller that options may have changed; cancel reports
			// RESULT_CANCELED instead.
			setResult(RESULT_OK, Intent())

			finish()
		} else if (v === btnCancel) {
			// "btnCancel"
			setResult(RESULT_CANCELED, Intent())
			finish()
		} else if (v === btnPolyFillColor) {
			// The button's current background color is sent as "initialColor", so the picker opens
			// on the pending color rather than the saved option.
			val pickerIntent = Intent(this, ColorPickerActivity::class.java)
			val dwBG = btnPolyFillColor.background as ColorDrawable
			pickerIntent.putExtra("initialColor", dwBG.color)
			startActivityForResult(pickerIntent, reqCodeFillColor, null)
		} else if (v === btnPolyBorderColor) {
			val pickerIntent = Intent(this, ColorPickerActivity::class.java)
			val dwBG = btnPolyBorderColor.background as ColorDrawable
			pickerIntent.putExtra("initialColor", dwBG.color)
			startActivityForResult(pickerIntent, reqcodeBorderColor, null)
		} else if (v === btnPolySelectColor) {
			val pickerIntent = Intent(this, ColorPickerActivity::class.java)
			val dwBG = btnPolySelectColor.background as ColorDrawable
			pickerIntent.putExtra("initialColor", dwBG.color)
			startActivityForResult(pickerIntent, reqcodeSelectColor, null)
		}
	}

	override fun onColorSelected(dialogId: Int) {
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// A cancelled picker returns early, and the button keeps its previous color.
		if(resultCode != Activity.RESULT_OK) return

		// カラーピッカーから変更を受け取る
		data?.let {
			val extras = it.extras
			// With no extras nothing changes. If extras lack "colorValue", getInt returns 0, which
			// paints a fully transparent background.
			if (extras != null) {
				if (requestCode == reqCodeFillColor) {
					btnPolyFillColor.setBackgroundColor(extras.getInt("colorValue"))
				} else if (requestCode == reqcodeBorderColor) {
					btnPolyBorderColor.setBackgroundColor(extras.getInt("colorValue"))
				} else if (requestCode == reqcodeSelectColor) {
					btnPolySelectColor.setBackgroundColor(extras.getInt("colorValue"))
				}
			}
		}
	}


	/**
	 * Plays a tone and records the new state in the matching local flag. Options stays untouched
	 * until the return button is tapped.
	 */
	override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
		if (bCreating) return
		Utils.toneButtonTap()
		when (buttonView) {
			swRetainFile -> bLocalRetainFile = isChecked
			swUseSound -> bLocalUseSound = isChecked
			swUseGreenCursor -> bLocalUseGreenCursor = isChecked
			swAlwaysCursorCenter -> bLocalAlwaysCursorCenter = isChecked
			swDrawTargetVector -> bLocalDrawTargetVector = isChecked
			swUseDDL -> bLocalUseDDL = isChecked
			swUseDevName -> bLocalUseDevName = isChecked
			// Turning XOwner on disables swUseDevName, and turning it off re-enables it.
			// bLocalUseDevName is left as it was either way.
			swUseXOwner -> {
				bUseXOwner = isChecked
				swUseDevName.isEnabled = !bUseXOwner
			}
			swUseInput -> bLocalUseInput = isChecked

			else -> {}
		}
	}

	/**
	 * Applies the loaded sound setting to both buttons, the three color buttons, the spinner and
	 * every switch except swUseXOwner and swUseDevName, which are left unchanged.
	 */
	private fun setSoundEffect(){
		// スイッチ
		var bSndEfc=Options.bUseSound
		btnRet.setSoundEffectsEnabled(bSndEfc)
		btnCancel.setSoundEffectsEnabled(bSndEfc)
		btnPolyFillColor.setSoundEffectsEnabled(bSndEfc)
		btnPolyBorderColor.setSoundEffectsEnabled(bSndEfc)
		btnPolySelectColor.setSoundEffectsEnabled(bSndEfc)

		swRetainFile.setSoundEffectsEnabled(bSndEfc)
		swUseSound.setSoundEffectsEnabled(bSndEfc)
		swAlwaysCursorCenter.setSoundEffectsEnabled(bSndEfc)
		swDrawTargetVector.setSoundEffectsEnabled(bSndEfc)
		swUseDDL.setSoundEffectsEnabled(bSndEfc)
		swUseGreenCursor.setSoundEffectsEnabled(bSndEfc)

		spnrMapType.setSoundEffectsEnabled(bSndEfc)
		swUseInput.setSoundEffectsEnabled(bSndEfc)
	}
}
