/*
 * Lets the user narrow the loaded shape records with up to two conditions, then redraws the map
 * and the attribute table to match. Each condition is a column spinner, an operator spinner and a
 * text field, and a value spinner can fill that field with one of the column's distinct values.
 * Running applies the first condition to the rows still filtered in, then the second to what the
 * first kept, and dims every row that fails. Spinner positions and field text go into the
 * companion object when the fragment is destroyed and come back in onStart, so the next dialog
 * opens with the last query.
 */
package org.lanrolin.sgisa.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import java.util.HashSet
import java.util.Locale
import java.util.regex.Pattern
import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.SgisApp
import org.lanrolin.sgisa.dataStructure.JDataTable
import org.lanrolin.sgisa.dataStructure.XPolygon
import org.lanrolin.sgisa.mapsforge.Marker3
import org.lanrolin.sgisa.utils.Utils

class SearchDialog : DialogFragment() {
	
	/**
	 * Selected positions of the column spinners; 0 is "N/A" (no condition), and position n means
	 * column n - 1 of the row data.
	 */
	private var xCond0: Int = 0
	private var xCond1: Int = 0
	/**
	 * Selected positions of the operator spinners, indexes into operItems: 0 equal, 1 not equal, 2
	 * greater, 3 less, 4 contains. compareX relies on this order.
	 */
	private var xOper0: Int = 0
	private var xOper1: Int = 0
	/**
	 * Longer values are cut to this many characters in the value spinners.
	 */
	private val maxStrlen = 9
	private val strEQ = "="
	private val strNE = "≠"
	private val strGT = ">"
	private val strLT = "<"
	private val strContain = "\u0254"		// elements of contains
	
	private lateinit var edtxContent0: EditText
	private lateinit var edtxContent1: EditText
	
	private lateinit var spnrCond0: Spinner
	private lateinit var spnrCond1: Spinner
	private lateinit var spnrOper0: Spinner
	private lateinit var spnrOper1: Spinner
	private lateinit var spnrContent0: Spinner
	private lateinit var spnrContent1: Spinner
	
	/**
	 * The order here must match the when branches in compareX.
	 */
	private val operItems = arrayOf<String>(strEQ, strNE, strGT, strLT, strContain)
	/**
	 * Shown (shortened) distinct values for each condition, rebuilt by makeContentSet0 and
	 * makeContentSet1 whenever a column is picked.
	 */
	private lateinit var setContent0: HashSet<String>
	private lateinit var setContent1: HashSet<String>
	private var contentItems0 = arrayOf<String>()
	private var contentItems1 = arrayOf<String>()
	/**
	 * Full values matching the shown sets position by position; the value spinners copy from these
	 * into the text fields.
	 */
	private lateinit var setContent0X: HashSet<String>
	private lateinit var setContent1X: HashSet<String>
	private var contentItems0X = arrayOf<String>()
	private var contentItems1X = arrayOf<String>()
	private lateinit var mainActivity: MainActivity
	private lateinit var condItems : Array<String>
	private lateinit var inputMethodManager: InputMethodManager
	private lateinit var searchdlgLayout: LinearLayout
	
	/**
	 * Resets the remembered query to no condition, equal operator and empty text, so the next
	 * onStart restores a blank dialog.
	 */
	fun reInit() {
		xxCond0 = 0
		xxCond1 = 0
		xxOper0 = 0
		xxOper1 = 0
		strContent0 = ""
		strContent1 = ""
	}
	
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val context = requireActivity()
		mainActivity = (context.getApplicationContext() as SgisApp).mainActivity
		val builder = AlertDialog.Builder(context)
		
		val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		val view = inflater.inflate(R.layout.search_dialog, null)
		builder.setView(view)
		
		// Run: closes the keyboard, filters, pushes searchDlg onto the activity's objStack and
		// redraws the layers.
		builder.setPositiveButton(" 実　行 ") { _, _ ->
				Utils.toneButtonTap()
				hideKB()
				applyFilter()
				mainActivity.objStack.push(mainActivity.searchDlg)
				mainActivity.redrawLayers()
			}
			.setNeutralButton(" 解　除 ") { _, _ ->
				Utils.toneButtonTap()
				hideKB()
				// The live positions are zeroed as well as the saved ones, so onDestroy does not
				// write the old query back into the companion object.
				xOper1 = 0
				xOper0 = 0
				xCond1 = 0
				xCond0 = 0
				reInit()
				releaseFilter()
				mainActivity.redrawLayers()
			}
			.setNegativeButton("キャンセル") { _, _ ->
				Utils.toneButtonTap()
				hideKB()
			}
		
		inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		
		searchdlgLayout = view.findViewById(R.id.search_dlg_layout)
		
		// One slot more than the column count: slot 0 is "N/A" and slot i holds the title of
		// column i - 1.
		condItems = Array(MainActivity.shapeData.lstDesc.size + 1) {" "}
		condItems[0] = "N/A"
		for (i in 1..condItems.size - 1)
			condItems[i] = MainActivity.shapeData.lstDesc[i - 1].title
		
		spnrCond0 = view.findViewById(R.id.search_cond_spinner0)
		val dataAdapter = ArrayAdapter(context, R.layout.spinner_item, condItems)
		dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
		spnrCond0.adapter = dataAdapter
		spnrCond0.setSelection(0)
		spnrCond0.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i:Int, l:Long) {
				// Picking a column rebuilds its value list and puts a new adapter on the value
				// spinner. bAutomatic makes that spinner skip the selection event the new adapter
				// fires, so the text field keeps what the user typed. With "N/A" picked, the field
				// is cleared instead.
				xCond0 = adapterView.getSelectedItemPosition()
				contentItems0 = arrayOf<String>()
				contentItems0X = arrayOf<String>()
				if (xCond0 > 0) {
					makeContentSet0(xCond0)
					contentItems0 = setContent0.toTypedArray()
					contentItems0X = setContent0X.toTypedArray()
					val dataAdapter = ArrayAdapter(context, R.layout.spinner_item, contentItems0)
					dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
					spnrContent0.adapter = dataAdapter
					bAutomatic = true
				}
				else
					edtxContent0.setText("")
			}
			override fun onNothingSelected(adapterView: AdapterView<*>) {}
		}
		// Returns false so the spinner still handles the touch and opens its list; the listener
		// only adds the tap sound.
		spnrCond0.setOnTouchListener { v , event ->
			v.performClick()
			Utils.toneSmallSound()
			false
		}

		spnrCond1 = view.findViewById(R.id.search_cond_spinner1)
		val dataAdapter1 = ArrayAdapter(context, R.layout.spinner_item, condItems)
		dataAdapter1.setDropDownViewResource(R.layout.spinner_dropdown_item)
		spnrCond1.adapter = dataAdapter1
		spnrCond1.setSelection(0)
		// Same as the first column spinner, but for the second condition's value spinner and text
		// field.
		spnrCond1.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i:Int, l:Long) {
				xCond1 = adapterView.getSelectedItemPosition()
				contentItems1 = arrayOf<String>()
				contentItems1X = arrayOf<String>()
				if (xCond1 > 0) {
					makeContentSet1(xCond1)
					contentItems1 = setContent1.toTypedArray()
					contentItems1X = setContent1X.toTypedArray()
					val dataAdapter = ArrayAdapter(context, R.layout.spinner_item, contentItems1)
					dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
					spnrContent1.adapter = dataAdapter
					bAutomatic = true
				}
				else
					edtxContent1.setText("")
			}
			override fun onNothingSelected(adapterView: AdapterView<*>) {}
		}
		spnrCond1.setOnTouchListener { v , event ->
			v.performClick()
			Utils.toneSmallSound()
			false
		}
		
		spnrOper0 = view.findViewById(R.id.search_opr_spinner0)
		val dataAdapter2 = ArrayAdapter(context, R.layout.spinner_item, operItems)
		dataAdapter2.setDropDownViewResource(R.layout.spinner_dropdown_item)
		spnrOper0.adapter = dataAdapter2
		spnrOper0.setSelection(0)
		spnrOper0.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i:Int, l:Long) {
				xOper0 = adapterView.getSelectedItemPosition()
			}
			override fun onNothingSelected(adapterView: AdapterView<*>) {}
		}
		spnrOper0.setOnTouchListener { v , event ->
			v.performClick()
			Utils.toneSmallSound()
			false
		}
		
		spnrOper1 = view.findViewById(R.id.search_opr_spinner1)
		val dataAdapter3 = ArrayAdapter(context, R.layout.spinner_item, operItems)
		dataAdapter3.setDropDownViewResource(R.layout.spinner_dropdown_item)
		spnrOper1.adapter = dataAdapter3
		spnrOper1.setSelection(0)
		spnrOper1.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i:Int, l:Long) {
				xOper1 = adapterView.getSelectedItemPosition()
			}
			override fun onNothingSelected(adapterView: AdapterView<*>) {}
		}
		spnrOper1.setOnTouchListener { v , event ->
			v.performClick()
			Utils.toneSmallSound()
			false
		}
		
		edtxContent0 = view.findViewById(R.id.search_content0)
		edtxContent1 = view.findViewById(R.id.search_content1)
		// A value picked from the spinner is written in full, so the field takes as much as a cell
		// holds (32767 characters in Excel).
		edtxContent0.setFilters(arrayOf(InputFilter.LengthFilter(32767)))
		edtxContent1.setFilters(arrayOf(InputFilter.LengthFilter(32767)))
		
		spnrContent0 = view.findViewById(R.id.search_content_spinner0)
		val dataAdapter4 = ArrayAdapter(context, R.layout.spinner_item, contentItems0)
		dataAdapter4.setDropDownViewResource(R.layout.spinner_dropdown_item)
		spnrContent0.adapter = dataAdapter4
		// Copies the full value at the picked position into the text field, not the shortened
		// label. This is skipped once after a column change (bAutomatic), and when the list is
		// empty, because makeContentSet0 clears it above 15 values.
		spnrContent0.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i:Int, l:Long) {
				if (!bAutomatic) {
					if (contentItems0.size != 0) {
						val yCond0 = adapterView.getSelectedItemPosition()
						edtxContent0.setText(contentItems0X[yCond0])
					}
				}
				bAutomatic = false
			}
			override fun onNothingSelected(adapterView: AdapterView<*>) {}
		}
		spnrContent0.setOnTouchListener { v , event ->
			v.performClick()
			Utils.toneSmallSound()
			false
		}
		
		spnrContent1 = view.findViewById(R.id.search_content_spinner1)
		val dataAdapter5 = ArrayAdapter(context, R.layout.spinner_item, contentItems1)
		dataAdapter5.setDropDownViewResource(R.layout.spinner_dropdown_item)
		spnrContent1.adapter = dataAdapter5
		// Mirror of the first value spinner for the second condition.
		spnrContent1.onItemSelectedListener  = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i:Int, l:Long) {
				if (!bAutomatic) {
					if (contentItems1.size != 0) {
						val yCond1 = adapterView.getSelectedItemPosition()
						edtxContent1.setText(contentItems1X[yCond1])
					}
				}
				bAutomatic = false
			}
			override fun onNothingSelected(adapterView: AdapterView<*>) {}
		}
		spnrContent1.setOnTouchListener { v , event ->
			v.performClick()
			Utils.toneSmallSound()
			false
		}
		
		val alertDialog = builder.create()
		// Together with the back-key handler in onResume, the dialog can only be closed with its
		// three buttons.
		alertDialog.setCanceledOnTouchOutside(false)
		alertDialog.setCancelable(false)
		val textSize = resources.getDimensionPixelSize(R.dimen.base_font_size).toFloat()
		// Button text size is set in the show listener because getButton returns the buttons only
		// once the dialog has been shown.
		alertDialog.setOnShowListener { dialog ->
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
			alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
			alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
		}
		
		return alertDialog
	}
	
	public override fun onViewCreated(v: View, b: Bundle?) {
		super.onViewCreated(v, b)
		
		val dlg = getDialog()!!
		// Sets the enter and exit animation of the dialog window.
		dlg.getWindow()?.attributes?.windowAnimations = R.style.animation_Dialog
	}
	
	override fun onResume() {
		super.onResume()
		val dlg = getDialog()!!
		dlg.setOnKeyListener(object : DialogInterface.OnKeyListener {
			override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
				// Consumes Back so it neither cancels nor closes the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true	// don't pass this event to DialogInterface
				}
				return false
			}
		})
	}
	
	override fun onDestroy() {
		super.onDestroy()
		// Saves the query into the companion object so it outlives this fragment; onStart of the
		// next instance reads it back.
		xxCond0 = xCond0
		xxCond1 = xCond1
		xxOper0 = xOper0
		xxOper1 = xOper1
		strContent0 = edtxContent0.text.toString()
		strContent1 = edtxContent1.text.toString()
	}
	
	
	override fun onStart() {
		super.onStart()
		val alertDialog = getDialog() as AlertDialog
		var dlgWidth: Int
		val dlgHeight: Int
		var dlgHeightDP = 0
		
		// Width and height are picked from the screen width in dp and scaled to pixels. For
		// example, x = 400 with density 2 gives 395 * 2 = 790 px wide and 300 * 2 = 600 px high.
		if (MainActivity.screenSizeDPI.x > 580) {
			dlgWidth = (440 * MainActivity.density).toInt()
			dlgHeightDP = 320
		} else {
			if (MainActivity.screenSizeDPI.x > 360) {
				dlgWidth = (395 * MainActivity.density).toInt()
				dlgHeightDP = 300
			} else {
				if (MainActivity.screenSizeDPI.x > 320) {
					dlgWidth = (340 * MainActivity.density).toInt()
					dlgHeightDP = 265
				} else {
					dlgWidth = (315 * MainActivity.density).toInt()
					dlgHeightDP = 270
				}
			}
		}
		dlgHeight = (dlgHeightDP * MainActivity.density).toInt()
		alertDialog.window!!.setLayout(dlgWidth, dlgHeight)
		
		// Turns the system click sound on the spinners, fields and buttons on or off to follow
		// Options.bUseSound.
		val bUseSound = Options.bUseSound
		spnrCond0.setSoundEffectsEnabled(bUseSound)
		spnrCond1.setSoundEffectsEnabled(bUseSound)
		spnrOper0.setSoundEffectsEnabled(bUseSound)
		spnrOper1.setSoundEffectsEnabled(bUseSound)
		edtxContent0.setSoundEffectsEnabled(bUseSound)
		edtxContent1.setSoundEffectsEnabled(bUseSound)
		
		val button1 = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
		val button2 = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
		val button3 = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
		button1.setSoundEffectsEnabled(bUseSound)
		button2.setSoundEffectsEnabled(bUseSound)
		button3.setSoundEffectsEnabled(bUseSound)
		
		// Restores the saved query. The column spinners report their selection later through their
		// listeners, which rebuild the value lists and set bAutomatic, so the restored field text
		// is not replaced by the value spinner's first item.
		xCond0 = xxCond0
		spnrCond0.setSelection(xCond0)
		xCond1 = xxCond1
		spnrCond1.setSelection(xCond1)
		xOper0 = xxOper0
		spnrOper0.setSelection(xOper0)
		xOper1 = xxOper1
		spnrOper1.setSelection(xOper1)
		
		edtxContent0.setText(strContent0)
		edtxContent1.setText(strContent1)
	}
	
	/**
	 * Collects the distinct values of column xCol - 1 over the rows that are still filtered in.
	 * The shown set cuts values longer than maxStrlen to 9 characters plus "…", so "abcdefghijkl"
	 * becomes "abcdefghi…". The X set keeps, in the same order, the full value of the first row
	 * behind each shown value, so a position in the spinner picks its full value.
	 */
	private fun makeContentSet0(xCol:Int) {
		setContent0 = LinkedHashSet<String>()
		setContent0X = LinkedHashSet<String>()
		var strItem : String
		for (i in MainActivity.shapeData.lstFilteredIndex) {
			strItem = MainActivity.shapeData.dT.rows[i].rowData[xCol - 1]
			val strFull = strItem
			if (strItem.length > maxStrlen)
				strItem = strItem.substring(0, maxStrlen) + "…"
			if (setContent0.add(strItem)) setContent0X.add(strFull)
		}
		// Above 15 distinct shown values both sets are emptied, leaving the value spinner blank,
		// so the user has to type the value.
		if (setContent0.size > 15) {
			setContent0.clear()
			setContent0X.clear()
		}
	}
	
	/**
	 * Same as makeContentSet0, but fills the second condition's sets.
	 */
	private fun makeContentSet1(xCol:Int) {
		setContent1 = LinkedHashSet<String>()
		setContent1X = LinkedHashSet<String>()
		var strItem : String
		for (i in MainActivity.shapeData.lstFilteredIndex) {
			strItem = MainActivity.shapeData.dT.rows[i].rowData[xCol - 1]
			val strFull = strItem
			if (strItem.length > maxStrlen)
				strItem = strItem.substring(0, maxStrlen) + "…"
			if (setContent1.add(strItem)) setContent1X.add(strFull)
		}
		if (setContent1.size > 15) {
			setContent1.clear()
			setContent1X.clear()
		}
	}
	
	/**
	 * Filters in two stages. The first condition keeps only the rows of lstFilteredIndex that pass
	 * and stores them as the new lstFilteredIndex and dTSelected, so the second condition only
	 * sees those rows: an AND of both conditions. Failing rows get the void fill and void marker,
	 * and their label is hidden while labels are shown.
	 */
	private fun applyFilter() {
		val lst1 = ArrayList<Int>()
		var dt1 = JDataTable ()
		var data: JDataTable.JRowData
		var strLeft: String
		var strRight: String
		
		XPolygon.clearSelect()
		if (xCond0 > 0) {
			// Compares as numbers only when every filtered-in value of the column matches
			// isNumeric. For example, "10" > "9" is true as numbers but false as strings, because
			// "1" sorts before "9".
			var bAllNumber = true	// for auto switch string or number compare
			for (row in MainActivity.shapeData.lstFilteredIndex) {
				if (!isNumeric(MainActivity.shapeData.dT.rows[row].rowData[xCond0 - 1])) {
					bAllNumber = false
					break
				}
			}
			for (i in MainActivity.shapeData.lstFilteredIndex) {
				data = MainActivity.shapeData.dT.rows[i]
				strLeft = data.rowData[xCond0 - 1]
				strRight = edtxContent0.text.toString()
				if (compareX(strLeft, xOper0, strRight, bAllNumber)) {
					lst1.add(i)
					dt1.addRow(data.rowData)
				}
				else {
					// Rows already out stay out: only rows in lstFilteredIndex are visited, and a
					// row that is dropped is never switched back on here.
					MainActivity.shapeData.lstXPoly[i].bFiltered = false
					MainActivity.shapeData.lstXPoly[i].polygon.fillColor = Options.xPolyVoidColor
					if (MainActivity.shapeData.lstXPoly[i].marker != Marker3.nullMarker3) {
						val bmp = XPolygon.createVoidBMP()
						MainActivity.shapeData.lstXPoly[i].marker.setIcon(bmp)
					}
					if (LabelDialog.bShowingLabel) {
						MainActivity.shapeData.lstXPoly[i].label.isVisible = false
					}
				}
			}
			MainActivity.shapeData.dTSelected = dt1
			MainActivity.shapeData.lstFilteredIndex = lst1
		}
		
		// 2nd
		if (xCond1 > 0) {
			var bAllNumber = true
			for (row in MainActivity.shapeData.lstFilteredIndex) {
				if (!isNumeric(MainActivity.shapeData.dT.rows[row].rowData[xCond1 - 1])) {
					bAllNumber = false
					break
				}
			}
			val lst2 = ArrayList<Int>()
			var dt2 = JDataTable ()
			for (i in MainActivity.shapeData.lstFilteredIndex) {
				data = MainActivity.shapeData.dT.rows[i]
				strLeft = data.rowData[xCond1 - 1]
				strRight = edtxContent1 .text.toString()
				if (compareX(strLeft, xOper1, strRight, bAllNumber)) {
					lst2.add(i)
					dt2.addRow(data.rowData)
				}
				else {
					MainActivity.shapeData.lstXPoly[i].bFiltered = false
					MainActivity.shapeData.lstXPoly[i].polygon.fillColor = Options.xPolyVoidColor
					if (MainActivity.shapeData.lstXPoly[i].marker != Marker3.nullMarker3) {
						val bmp = XPolygon.createVoidBMP()
						MainActivity.shapeData.lstXPoly[i].marker.setIcon(bmp)
					}
					if (LabelDialog.bShowingLabel) {
						MainActivity.shapeData.lstXPoly[i].label.isVisible = false
					}
				}
			}
			MainActivity.shapeData.dTSelected = dt2
			MainActivity.shapeData.lstFilteredIndex = lst2
			// After a second-stage filter, XPolygon.xSelected is set to -1.
			XPolygon.xSelected = -1
		}
		// Puts the filtered table into the attribute list and refreshes it.
		mainActivity.attrTableAdapter.setDT(MainActivity.shapeData.dTSelected)
		mainActivity.attrTableAdapter.notifyDataSetChanged()
		mainActivity.attrTable.adapter = mainActivity.attrTableAdapter
		mainActivity.attrTable.invalidate()
	}
	
	/**
	 * Matches an optional minus sign, digits and an optional fraction, such as "-3" or "2.50";
	 * "1e3", "+4" and ".5" do not match.
	 */
	private val pattern = Pattern.compile("-?\\d+(\\.\\d+)?")
	private fun isNumeric(strNum: String?): Boolean {
		return if (strNum == null || strNum.isEmpty()) {
			true
		} else pattern.matcher(strNum).matches()
	}
	
	/**
	 * Brings back all count rows: each row goes into a new dTSelected and into lstFilteredIndex,
	 * its normal fill, marker colour and label are restored, and then shapeData.reInitFiltered()
	 * runs and the table view is refreshed.
	 */
	fun releaseFilter() {
		val count = MainActivity.shapeData.count
		MainActivity.shapeData.dTSelected = JDataTable ()
		var data: JDataTable.JRowData
		for (i in 0..count - 1) {
			data = MainActivity.shapeData.dT.rows[i]
			MainActivity.shapeData.dTSelected.addRow(data.rowData)
			MainActivity.shapeData.lstFilteredIndex.add(i)
			MainActivity.shapeData.lstXPoly[i].bFiltered = true
			MainActivity.shapeData.lstXPoly[i].polygon.fillColor = Options.xPolyFillColor
			if (MainActivity.shapeData.lstXPoly[i].marker != Marker3.nullMarker3) {
				val bmp = XPolygon.createMarkerBMP(Options.xPolyFillColor)
				MainActivity.shapeData.lstXPoly[i].marker.setIcon(bmp)
			}
			if (LabelDialog.bShowingLabel) {
				MainActivity.shapeData.lstXPoly[i].label.isVisible = true
			}
		}
		MainActivity.shapeData.reInitFiltered()
		mainActivity.attrTableAdapter.setDT(MainActivity.shapeData.dTSelected)
		mainActivity.attrTableAdapter.notifyDataSetChanged()
		mainActivity.attrTable.adapter = mainActivity.attrTableAdapter
		mainActivity.attrTable.invalidate()
	}
	
	private fun hideKB() {
		// HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly. Moving focus
		// to the layout takes it off the text fields.
		inputMethodManager.hideSoftInputFromWindow(searchdlgLayout.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
		searchdlgLayout.requestFocus()
	}
	
	/**
	 * Both sides are lowercased with the default locale, so the comparison ignores case. In string
	 * mode, > and < use lexicographic order, for example "b" > "abc". In number mode, both sides
	 * are parsed as Double. If either fails to parse, the exception is swallowed and the row does
	 * not match, so a non-numeric search text makes every row fail. Contains always compares the
	 * text, even in number mode, so "12" contains "1".
	 */
	private fun compareX(strLeft:String, oper: Int, strRight:String, bAllNumber:Boolean):Boolean {
		val lowerLeft = strLeft.lowercase(Locale.getDefault())
		val lowerRight = strRight.lowercase(Locale.getDefault())
		if (!bAllNumber) {
			when (oper) {
				0-> if (lowerLeft == lowerRight) return true
				1-> if (lowerLeft != lowerRight) return true
				2-> if (lowerLeft.compareTo(lowerRight) > 0) return true
				3-> if (lowerLeft.compareTo(lowerRight) < 0) return true
				4-> if (lowerLeft.contains(lowerRight)) return true
			}
		}
		else {
			try {
				val n1 = lowerLeft.toDouble()
				val n2 = lowerRight.toDouble()
				when (oper) {
					0-> if (n1 == n2) return true
					1-> if (n1 != n2) return true
					2-> if (n1 > n2) return true
					3-> if (n1 < n2) return true
					4-> if (lowerLeft.contains(lowerRight)) return true
				}
			} catch (exp : Exception) {
			}
		}
		return false
	}
	
	companion object {
		/**
		 * Kept at class level so the query outlives each DialogFragment instance. bAutomatic is
		 * shared by the column and value spinner listeners to skip exactly one automatic value
		 * selection.
		 */
		private var xxCond0 = 0
		private var xxCond1 = 0
		private var xxOper0 = 0
		private var xxOper1 = 0
		private var strContent0 = ""
		private var strContent1 = ""
		private var bAutomatic = false
	}
}
