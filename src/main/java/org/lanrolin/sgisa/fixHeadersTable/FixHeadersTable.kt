/*
 * Displays a scrollable two-dimensional table whose top header row and left header column stay
 * fixed while body cells scroll under them, and links cell taps to inline editing and to map
 * polygon selection. Cell views come from a TableAdapter2D and are built only for the visible
 * range; when they scroll out they go back to a Recycler keyed by view type. widths and heights
 * keep the header size at index 0 and the size of column or row i at index i+1. Scroll state is a
 * first visible column and row plus a pixel remainder. scrollBy changes it for drags and for the
 * Flinger, and onLayout rebuilds every view whenever needRelayout is set. A tap runs getCellView
 * to set row and column, then updateCell highlights the cell, selects its polygon and moves the
 * map; a long tap may first open an inline editor or a dialog, and stopEditing writes the edited
 * text back.
 */
package org.lanrolin.sgisa.fixHeadersTable

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.Selection
import android.text.Spannable
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Scroller
import android.widget.Toast

import androidx.core.content.ContextCompat

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.asyncTask.ExcelDDL
import org.lanrolin.sgisa.asyncTask.ExcelIN
import org.lanrolin.sgisa.dataStructure.ShapeData
import org.lanrolin.sgisa.dialogs.AssistDialog
import org.lanrolin.sgisa.dialogs.ParamSelectDdlDialog
import org.lanrolin.sgisa.utils.EditTextEx
import org.lanrolin.sgisa.utils.Utils

/**
 * Cell (-1,-1) is the top-left corner, row -1 is the column header row and column -1 is the row
 * header column; every child view carries these indices in its tags.
 */
@Suppress("DEPRECATION")
class FixHeadersTable(_context: Context, attrs: AttributeSet) : ViewGroup(_context, attrs) {

    /**
     * While true, onTouchEvent returns false at once, so the table neither scrolls nor retargets
     * row and column while the inline editor is open.
     */
    @JvmField
    var bEditing = false
    /**
     * Clear button taken from the activity layout when editing starts; stopEditing hides it, so
     * editing must have started before stopEditing runs.
     */
    private lateinit var btnX: Button
    /**
     * Cell content when editing started; a long click on the editor writes it back, discarding the
     * edit.
     */
    private var strHint: String? = null
    private lateinit var cellEditor: EditTextEx
    private var editedText: String? = null

    /**
     * Column header views in the top row, left to right, one per visible column; its size is the
     * number of visible columns used by addRight, removeRight and filledWidth.
     */
    private val rowViewList = ArrayList<View>()
    /**
     * Row header views in the left column, top to bottom, one per visible row; its size is the
     * number of visible rows.
     */
    private val columnViewList = ArrayList<View>()
    /**
     * One list per visible row holding that row's visible body cells; a cell at table address (r,
     * c) is at [r - firstRow][c - firstColumn].
     */
    private val bodyViewTable = ArrayList<MutableList<View>>()

    /**
     * Compared against a squared distance in raw pixels, so a gesture counts as a tap only if the
     * finger ends within about 8.5 pixels of where it went down.
     */
    private val thresFinger = 72 // touch予想領域
    /**
     * Milliseconds a finger must stay down for the tap to count as a long tap.
     */
    private val thresLongTap = 700L  //long tap threshold

    /**
     * Index 0 is the row header column width; index i+1 is the width of body column i.
     */
    private lateinit var widths: IntArray
    private lateinit var heights: IntArray

    /**
     * Last raw touch position; onInterceptTouchEvent uses it for the slop test and ACTION_MOVE
     * uses it for the scroll delta.
     */
    private var currentX = 0
    private var currentY = 0
    /**
     * Size of this view, set in onLayout and used as the limit when filling cells.
     */
    private var widthView = 0
    private var heightView = 0
    /**
     * Pixels of the first visible column hidden behind the row header; scrollBy keeps it between 0
     * and that column's width once layout is done.
     */
    private var scrollDotX = 0
    private var scrollDotY = 0
    /**
     * Index of the first body row (and, below, column) that has views.
     */
    private var firstRow = 0
    private var firstColumn = 0
    /**
     * Window position of this view, refreshed by getCellView to turn raw touch positions into
     * local ones.
     */
    private var _offsetY: Int = 0
    private var _offsetX: Int = 0
    /**
     * Set by the adapter setter and the data observer; while true, scrollTo and scrollBy only
     * store offsets and onLayout rebuilds every view.
     */
    private var needRelayout = true
    private var rowCount = 0
    private var columnCount = 0
    private var recycler: Recycler? = null
    private var _adapter: TableAdapter2D? = null
    private val flinger = Flinger(_context)
    private lateinit var tableAdapterDataSetObserver: TableAdapterDataSetObserver
    private var headView: View? = null
    private var velocityTracker: VelocityTracker? = null
    private var touchSlop = 0
    private var minimumVelocity = 0
    private var maximumVelocity = 0
    private var lastTappedView: View? = null
    /**
     * Reset to Long.MAX_VALUE after a tap is handled, so the elapsed-time test cannot pass until
     * the next ACTION_DOWN stores a new time.
     */
    private var timePressed = Long.MAX_VALUE
    /**
     * Raw position at ACTION_DOWN, used to measure how far the finger moved before ACTION_UP.
     */
    var tappedX = 0
    var tappedY = 0
    /**
     * Set for a long tap and read by updateCell to pick the tone, the highlight colour and whether
     * the cell content is kept.
     */
    private var bLongTapped: Boolean = false
    /**
     * Set when a long tap lands on a cell that is only partly inside the table area; updateCell
     * then plays the error tone and clears it.
     */
    private var bWrongTapped: Boolean = false
    /**
     * Content of the last tapped cell, shown in a toast when the row header of the selected row is
     * tapped.
     */
    private lateinit var lastCellContent: String
    var cellViewSelected: View? = null
    /**
     * Address of the selected cell; -99 means none. makeView paints the view at this address as
     * selected whenever it is recreated.
     */
    var rowSelected = 0
    var columnSelected = -99
    /**
     * Address last computed by getCellView; the editor, stopEditing and updateCell all read it, so
     * any getCellView call moves the editing target.
     */
    var row = 0
    var column = 0
    /**
     * Raw position at ACTION_UP of a tap.
     */
    private var ery = 0
    private var erx = 0
    /**
     * Row header painted green by paintRowHeader, restored to gray on the next call.
     */
    private var lastPaintedHeader: View? = null

    private val context0: Context
    private val mainActivity: MainActivity
    /**
     * The context must be a MainActivity or the cast throws; the slop is three times the system
     * value so small drags still reach child views.
     */
    init {
        context0 = _context
        mainActivity = _context as MainActivity
        val configuration = ViewConfiguration.get(context0)
        touchSlop = configuration.scaledTouchSlop * 3
        minimumVelocity = configuration.scaledMinimumFlingVelocity
        maximumVelocity = configuration.scaledMaximumFlingVelocity
        // A ViewGroup skips its own drawing by default; this turns drawing on.
        setWillNotDraw(false)
    }

    /**
     * Clears the selection and editing state and hides the shared cell editor; rowSelected and
     * columnSelected both become -99.
     */
    fun reInit(){
        bEditing = false
        lastPaintedHeader = null
        columnSelected = -99
        rowSelected = -99
        cellEditor = mainActivity.findViewById(R.id.cellEditor)
        cellEditor.visibility = View.INVISIBLE
    }

    /**
     * The getter requires an adapter to have been set. The setter resizes widths and heights with
     * one extra slot for the headers (getWidth(-1), getHeight(-1)), moves the observer to the new
     * adapter, replaces the recycler, resets scrolling to the top-left and requests a full
     * rebuild.
     */
    var adapter: TableAdapter2D
        get() = _adapter!!
        set(adapterX) {
            _adapter?.unregisterDataSetObserver(tableAdapterDataSetObserver)
            _adapter = adapterX
            rowCount = adapterX.rowCount
            columnCount = adapterX.columnCount
            widths = IntArray(columnCount + 1)
            for (i in -1 until columnCount) {
                // The arrays are new and zero-filled, so += here just stores the adapter's size.
                widths[i + 1] += adapterX.getWidth(i)
            }
            heights = IntArray(rowCount + 1)
            for (i in -1 until rowCount) {
                heights[i + 1] += adapterX.getHeight(i)
            }
            tableAdapterDataSetObserver = TableAdapterDataSetObserver()
            adapterX.registerDataSetObserver(tableAdapterDataSetObserver)
            recycler = Recycler(adapterX.viewTypeCount)
            scrollDotX = 0
            scrollDotY = 0
            firstColumn = 0
            firstRow = 0
            needRelayout = true
            requestLayout()
        }

    /**
     * Child cells get events until the finger moves more than touchSlop on either axis from
     * ACTION_DOWN; from then on this view takes the gesture and its onTouchEvent scrolls.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        val action = event.action
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                currentX =
                    event.rawX.toInt()
                currentY =
                    event.rawY.toInt()
            }
            MotionEvent.ACTION_MOVE -> {
                val rx: Int =
                    event.rawX.toInt()
                val ry: Int =
                    event.rawY.toInt()
                val slopX = abs(currentX - rx)
                val slopY = abs(currentY - ry)
                if (slopX > touchSlop || slopY > touchSlop) {
                    return true
                }
                return false
            }
        }
        return false
    }

    /**
     * Moves the open editor and its clear button vertically to the last tapped cell, for example
     * after that cell has moved. It does nothing if no cell was tapped or editing never started.
     */
    fun adjustEditorPosy(){
        val tappedView = lastTappedView ?: return
        if (!::cellEditor.isInitialized || !::btnX.isInitialized) return
        // editor box
        val table2d = mainActivity.findViewById<ViewGroup>(R.id.table2d)
        val y0 = table2d.top
        // The cell's y is inside the table, so the top of table2d is added to place the editor in
        // the activity layout.
        cellEditor.y = tappedView.y + y0
        btnX.y = cellEditor.y + (cellEditor.height - btnX.height) / 2
    }

    /**
     * Calls super.performClick so accessibility click handling still runs; onTouchEvent calls it
     * on every ACTION_UP.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (bEditing) return false

        // One tracker per gesture; the tap path recycles it at ACTION_UP and the next gesture
        // obtains a new one.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }
        velocityTracker!!.addMovement(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // A touch during a fling stops the fling where it is.
                if (!flinger.isFinished) {
                    flinger.forceFinished()
                }
                currentX = event.rawX.toInt()
                tappedX = currentX
                currentY = event.rawY.toInt()
                tappedY = currentY
                timePressed = System.currentTimeMillis()
                cellViewSelected = null
                bLongTapped = false
                return true
            }

            // The delta is old minus new, so dragging the finger left gives a positive dx and
            // scrolls the content right.
            MotionEvent.ACTION_MOVE -> {
                val rx = event.rawX.toInt()
                val ry = event.rawY.toInt()
                val dx = currentX - rx
                val dy = currentY - ry
                currentX = rx
                currentY = ry
                scrollBy(dx, dy)
                return true
            }

            MotionEvent.ACTION_UP -> {
                performClick()
                velocityTracker?.computeCurrentVelocity(1000, maximumVelocity.toFloat())
                val initialXVelocity = velocityTracker!!.xVelocity.toInt()
                val initialYVelocity = velocityTracker!!.yVelocity.toInt()
                // A release faster than the system minimum on either axis becomes a fling from the
                // current absolute scroll, bounded by 0 and the maximum scroll; otherwise the
                // gesture is tested as a tap.
                if (abs(initialXVelocity) > minimumVelocity || abs(initialYVelocity) > minimumVelocity) {
                    flinger.start(
                        actualScrollX,
                        actualScrollY,
                        initialXVelocity,
                        initialYVelocity,
                        maxScrollX,
                        maxScrollY
                    )
                } else {
                    velocityTracker?.recycle()
                    velocityTracker = null
                    erx = event.rawX.toInt()
                    ery = event.rawY.toInt()
                    // Squared distance from ACTION_DOWN: moving 6 and 5 pixels gives 36 + 25 = 61,
                    // a tap; 6 and 6 gives 72, which is not below thresFinger and is ignored.
                    val dot = (erx - tappedX)* (erx - tappedX) + (ery-tappedY)* (ery-tappedY)
                    if (dot < thresFinger){
                        // long tap
                        if (System.currentTimeMillis() - timePressed > thresLongTap) {
                            bLongTapped = true
                            // Besides returning the view, getCellView sets row and column, which
                            // every check below relies on.
                            val cellView = getCellView(erx, ery) as LinearLayout?
                            // editor box
                            val table2d = findViewById<ViewGroup>(R.id.table2d)
                            val y0 = table2d.top
                            // Cells in a column listed in lstCryptedColumn can only be selected;
                            // no editor or dialog opens.
                            if (MainActivity.shapeData.lstCryptedColumn.size > 0 && MainActivity.shapeData.lstCryptedColumn.contains(column)) {
                                updateCell(erx, ery)
                                timePressed = Long.MAX_VALUE
                                return true
                            }
                            // whether entry is permitted
                            if (!ExcelIN.isProtectedCell(row, column)) {
                                bWrongTapped = false
                                // The editor opens only when the whole cell lies inside the table
                                // area; a cell cut off at the right or bottom edge is handled as a
                                // wrong tap.
                                if ((cellView != null) && (cellView.right <= table2d.right) && ((cellView.bottom + y0) <= table2d.bottom)) {
                                    //------------------------------
                                    // check if the cell has ddllist
                                    //------------------------------
                                    val ddlCell: ExcelDDL.DdlTarget? = ExcelDDL.checkDDL(column, row)
                                    // While the assist dialog is active, a long tap remembers the
                                    // cell and opens the parameter selection dialog instead of
                                    // editing.
                                    if (AssistDialog.bActive) {
                                        cellViewSelected = cellView
                                        mainActivity.paramSelectDlg.show(
                                            mainActivity.supportFragmentManager,
                                            "paramSelect"
                                        )
                                    } else {
                                        // Free text input is used when the cell has no drop-down
                                        // list or when drop-down lists are switched off in
                                        // Options.
                                        if ((ddlCell == null) || !Options.bUseDDL) {
                                            //------------------------
                                            // direct text input
                                            //------------------------
                                            bEditing = true
                                            cellEditor = mainActivity.findViewById(R.id.cellEditor)
                                            cellEditor.visibility = View.INVISIBLE
                                            cellEditor.setSingleLine()
                                            cellEditor.setImeOptions(EditorInfo.IME_ACTION_DONE)
                                            cellEditor.isSoundEffectsEnabled = true
                                            val green: Int = ContextCompat.getColor(context0, R.color.colorCellFill0)
                                            cellEditor.setBackgroundColor(green)
                                            //------------------------------------------------------
                                            // cellViewによるeditorのセル位置調整
                                            // * cellViewは table2Dのchild（LinearLayout）を指す
                                            // * scrollされるとcellView.xはマイナスになる
                                            // * cellEditorはraltive layoutのため, マイナスは無視される
                                            //
                                            //------------------------------------------------------
                                            val layoutParams =
                                                RelativeLayout.LayoutParams(
                                                    cellView.width,
                                                    cellView.height
                                                )
                                            cellEditor.layoutParams = layoutParams
                                            val pL: Int = context0.resources.getDimension(R.dimen.table_cell_paddingLeft).toInt()
                                            val btnWidth: Int = context0.resources.getDimensionPixelSize(R.dimen.table_cell_clearbtn_size)
                                            // The right padding reserves the clear button's width
                                            // so typed text does not run under it.
                                            cellEditor.setPadding(pL, 2, btnWidth, 0)

                                            // Same placement as the cell, shifted down by the
                                            // table's top.
                                            cellEditor.x = cellView.x
                                            cellEditor.y = cellView.y + y0
                                            //------------------------------------------------------
                                            // 現在のセル内容を初期表示
                                            //------------------------------------------------------
                                            strHint = MainActivity.shapeData.dTSelected.getContent(row, column)
                                            cellEditor.hint = strHint
                                            cellEditor.setText(strHint)
                                            // Puts the caret after the existing text.
                                            Selection.setSelection(cellEditor.getText() as Spannable, strHint!!.length)
                                            // Enter, the IME Done action and the IME back key all
                                            // commit the same way: stopEditing writes the text, a
                                            // tone plays, the update flags are set and Options are
                                            // saved.
                                            cellEditor.setOnKeyListener { v, keyCode, event1 ->
                                                if (event1.action == KeyEvent.ACTION_DOWN
                                                    && keyCode == KeyEvent.KEYCODE_ENTER
                                                ) {
                                                    stopEditing()
                                                    Utils.toneSmallSound()
                                                    Options.bInternalUpdated = true
                                                    Options.bFileUpdated = true
                                                    Options.save()
                                                    return@setOnKeyListener true
                                                }
                                                false
                                            }
                                            // When the editor gets focus, the soft keyboard opens
                                            // and the rest of the screen is masked; stopEditing
                                            // removes the mask.
                                            cellEditor.setOnFocusChangeListener { v, hasFocus ->
                                                if (hasFocus) {
                                                    oprKeyboard(true)
                                                    mainActivity.utils.maskScreen(true)
                                                }
                                            }
                                            cellEditor.setKeyImeChangeListener(object :
                                                EditTextEx.KeyImeChange {
                                                override fun onKeyIme(
                                                    keyCode: Int,
                                                    event: KeyEvent?
                                                ) {
                                                    // Back closes the editor and keeps what was typed,
                                                    // like Enter.
                                                    if (KeyEvent.KEYCODE_BACK == event!!.keyCode) {
                                                        stopEditing()
                                                        Utils.toneSmallSound()
                                                        Options.bInternalUpdated = true
                                                        Options.bFileUpdated = true
                                                        Options.save()
                                                    }
                                                }
                                            })
                                            cellEditor.setOnEditorActionListener { v, actionId, event ->
                                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                                    stopEditing()
                                                    Utils.toneSmallSound()
                                                    Options.bInternalUpdated = true
                                                    Options.bFileUpdated = true
                                                    Options.save()
                                                    return@setOnEditorActionListener true
                                                }
                                                false
                                            }

                                            // A long click writes the original content back into
                                            // the editor before committing, so the cell keeps its
                                            // old value.
                                            cellEditor.setOnLongClickListener {
                                                cellEditor.setText(strHint)
                                                stopEditing()
                                                Utils.toneSmallSound()
                                                Options.bInternalUpdated = true
                                                Options.bFileUpdated = true
                                                Options.save()
                                                return@setOnLongClickListener true
                                            }

                                            // The clear button sits inside the cell's right edge
                                            // and is centred vertically: a cell at x 100 with
                                            // width 200 and a 40-pixel button puts the button at
                                            // 100 + 200 - 40 - 1 = 259.
                                            btnX = mainActivity.findViewById(R.id.clearable_button_clear)
                                            btnX.x = cellView.x + cellView.width - btnWidth - 1
                                            btnX.y = cellView.y + y0 +
                                                    (cellView.height - btnWidth) / 2
                                            btnX.setOnClickListener { cellEditor.setText("") }
                                            // Made visible before requestFocus so it can take
                                            // focus; bringToFront keeps the editor and button
                                            // above the table.
                                            cellEditor.visibility = View.VISIBLE
                                            cellEditor.requestFocus()
                                            cellEditor.bringToFront()
                                            btnX.visibility = View.VISIBLE
                                            btnX.bringToFront()
                                        } else {  // DDL Select
                                            cellViewSelected = cellView
                                            ParamSelectDdlDialog.ExcelDDLItems =
                                                ddlCell.ddlSource!!.lstValue
                                            val dlg = ParamSelectDdlDialog()
                                            dlg.show(mainActivity.supportFragmentManager, "paramXLSelect")
                                        }
                                    } // end if (AssistDialog.bActive)
                                } else {
                                    // A cell only partly inside the table area: updateCell will
                                    // play the error tone and use the plain highlight.
                                    bWrongTapped = true
                                    bLongTapped = false
                                }
                            } else {
                                // Cells locked in the spreadsheet only show a toast saying so and
                                // are selected, without an editor.
                                Toast.makeText(context0, "編集不可セル（エクセルでロック）", Toast.LENGTH_LONG).show()
                                updateCell(erx, ery)
                                timePressed = Long.MAX_VALUE
                                return true
                            } // end if (!ExcelIN.isProtectedCell(row, column))
                        } // end if (System.currentTimeMillis() - timePressed > thresLongTap)

                        // Short taps, and long taps that did not return above, all end by
                        // selecting the tapped cell on the table and the map.
                        updateCell(erx, ery)
                        timePressed = Long.MAX_VALUE
                    } // if (dot < thresFinger)
                } // if (abs(initialXVelocity) > minimumVelocity || abs(initialYVelocity) > minimumVelocity)
            }
        } // end when
        return true
    } // end onTouchEvent

    /**
     * Order matters: the mask and keyboard close before the text is read. The text is written to
     * the address in row and column, which cannot change meanwhile because onTouchEvent ignores
     * touches while bEditing. The edited cell then becomes the selection.
     */
    fun stopEditing(){
        mainActivity.utils.maskScreen(false)
        bEditing = false
        btnX.visibility = View.INVISIBLE
        oprKeyboard(false)
        cellEditor.visibility = View.INVISIBLE
        editedText = cellEditor.text.toString()

        MainActivity.shapeData.dTSelected.setJDataTable(
            editedText!!,
            row,
            column
        )
        cellViewSelected = lastTappedView
        rowSelected = row
        columnSelected = column
    }

    /**
     * Opens or hides the soft keyboard for the cell editor.
     */
    private fun oprKeyboard(bOpen: Boolean) {
        val inputMethodManager: InputMethodManager = mainActivity.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        if (bOpen) {
            inputMethodManager.showSoftInput(cellEditor, 0)
        } else {
            inputMethodManager.hideSoftInputFromWindow(
                cellEditor.windowToken,
                0
            )
        }
    }

    /**
     * When touch xX,xY, return cell view specified.
     *
     * @param _erx,_ery raw position values
     * @return view of the clicked body cell, or null
     */
    private fun getCellView(_erx: Int, _ery: Int):View? {
        // get this view offset
        val location = IntArray(2)
        // Raw touch positions are screen positions; the view's window position is subtracted to
        // get local ones.
        getLocationInWindow(location)
        _offsetY = location[1]
        _offsetX = location[0]
        var cellView: View? = null
        val ex = _erx - _offsetX
        val ey = _ery - _offsetY
        // detect column
        column = -1
        // Every body column is assumed to be widths[1] wide. With a 100-pixel header, widths[1]
        // 150, ex 420, scrollDotX 30 and firstColumn 2: (420 - 100 + 30) / 150 = 2, plus 2 gives
        // column 4.
        if (ex >= widths.get(0)) {
            column = (ex - widths.get(0) + scrollDotX) / widths.get(1) + firstColumn
        }
        // detect row
        row = -1
        if (ey >= heights.get(0)) {  // 上端以外
            // The header row is counted as one row of heights[1], then removed by the -1. With
            // heights[1] 50, ey 130 and scrollDotY 10: 140 / 50 = 2, minus 1 gives row 1 when
            // firstRow is 0.
            row = (ey + scrollDotY) / heights.get(1) - 1 + firstRow
        }
        // check limits
        if (row > rowCount) return null
        // A tap just below the last row is clamped onto the last row.
        if (row == rowCount) row -= 1
        // A corner tap returns null with both indices -1, which updateCell treats as a request for
        // the assist dialog.
        if ((column == -1) && (row == -1)) return null
        // Tapping the header of the selected row shows that row's selected cell content; header
        // taps return no view.
        if (column == -1  && row == rowSelected){
            Toast.makeText(mainActivity, lastCellContent, Toast.LENGTH_LONG).show()
        } else if (column >= 0 && row >= 0) {   //body cell address
            //get clicked linear layout
            cellView = bodyViewTable[row-firstRow][column-firstColumn]
        }
        return cellView
    }

    /**
     * Does nothing until shape data with at least one shape is loaded. A body cell becomes the
     * selection and its polygon is selected on the map; a corner tap opens the assist dialog.
     */
    private fun updateCell(_erx: Int, _ery: Int){
        if (MainActivity.shapeData != ShapeData.nullShape && MainActivity.shapeData.count != 0){
            val cellView = getCellView(_erx, _ery)
            // body cell tapped
            if (cellView != null  ) {
                rowSelected = row
                columnSelected = column
                lastCellContent = ""
                val lastViewBG = GradientDrawable()
                var color = Color.WHITE
                // Colour and tone depend on the tap kind: a wrong tap uses the error tone and
                // colorCellFill1, a long tap uses colorCellFill0, and a short tap uses
                // colorCellFill1. Only the last two record the cell content.
                if (bWrongTapped) {
                    Utils.toneError()
                    bWrongTapped = false
                    color = ContextCompat.getColor(mainActivity, R.color.colorCellFill1)
                } else {
                    if (bLongTapped) {
                        Utils.toneButtonTap()
                        color = ContextCompat.getColor(mainActivity, R.color.colorCellFill0)
                        lastCellContent = MainActivity.shapeData.dTSelected.getContent(row, column)
                    } else {
                        Utils.toneMapTap()
                        color = ContextCompat.getColor(mainActivity, R.color.colorCellFill1)
                        lastCellContent = MainActivity.shapeData.dTSelected.getContent(row, column)
                    }
                }
                // last cell の背景の色を元に戻す
                if (lastTappedView != null) {
                    val color1: Int = 0xFFA0A0A0.toInt()
                    lastViewBG.setStroke(1, color1)
                    lastViewBG.setColor(Color.WHITE)
                    val bgLayer1 = LayerDrawable(arrayOf(lastViewBG))
                    bgLayer1.setLayerInset(0, 0, 0, 0, 0)
                    lastTappedView!!.background = bgLayer1
                }
                //cellを反転
                cellView.setBackgroundColor(color)
                // Cells with a drop-down list are always shown light yellow, overriding the tap
                // colour.
                if (ExcelDDL.checkDDL(column, row) != null) {
                    cellView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.light_yellow))
                }
                lastTappedView = cellView
                // 選択のPolygonを指定色に変更
                val iPoly = MainActivity.shapeData.lstFilteredIndex.get(row)
                val selectedPoly = MainActivity.shapeData.lstXPoly[iPoly]
                // 選択したポリゴンを描色して、セルの反転色と合わせる
                selectedPoly.select()
                // geometory center pos へ移動
                val activity = MainActivity.mainActivity.get()
                // Animates the map to the centre of the selected polygon.
                activity!!.mapView.model.mapViewPosition.animateTo(selectedPoly.centerGP)
            } else {
                // A corner tap opens the assist dialog only when it is not already open, a key
                // list is loaded and drop-down use is enabled in Options; otherwise an error tone
                // and a toast explain the refusal.
                if (MainActivity.shapeData != ShapeData.nullShape
                    && row == -1
                    && column == -1
                    && !AssistDialog.bActive
                ) {
                    if (AssistDialog.bNoKeyList) {
                        Utils.toneError()
                        Toast.makeText(
                            context0,
                            "補助入力パラメータ・ファイルが読み込まれていません",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        if (Options.bUseDDL) {
                            Utils.toneMapTap()
                            mainActivity.assistDlg
                                .show(mainActivity.supportFragmentManager, "assistDialog")
                        } else {
                            Utils.toneError()
                            Toast.makeText(
                                context0,
                                "補助入力はオプション設定で禁止されています",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        }
    }
    /**
     * Before layout, the absolute offset is stored against column and row 0, and onLayout splits
     * it into first cell and remainder. After layout, it becomes a relative scroll: with
     * firstColumn 2, widths[1..2] of 100 each and scrollDotX 30, the current position is 230, so
     * scrollTo(300, …) becomes scrollBy(70, …).
     */
    override fun scrollTo(x: Int, y: Int) {
        if (needRelayout) {
            scrollDotX = x
            firstColumn = 0
            scrollDotY = y
            firstRow = 0
        } else {
            scrollBy(
                x - sumArray(widths, 1, firstColumn) - scrollDotX,
                y - sumArray(heights, 1, firstRow) - scrollDotY
            )
        }
    }

    /**
     * Paints the visible row header whose tag row is r green and returns the previously painted
     * header to gray; if row r has no header view, nothing changes.
     */
    fun paintRowHeader(r: Int){
        var iRow: Int
        // detect row
        for (headerView in columnViewList) {
            iRow = headerView.getTag(R.id.tag_row) as Int
            if (iRow == r){
                if (lastPaintedHeader != null) {
                    val color: Int = ContextCompat.getColor(mainActivity, R.color.colorLightLightGray)
                    val bgShape = GradientDrawable()
                    bgShape.setStroke(1, 0xFFA0A0A0.toInt())
                    bgShape.setColor(color)
                    val bgLayer = LayerDrawable(arrayOf(bgShape))
                    bgLayer.setLayerInset(0, 0, 0, 0, 0)
                    lastPaintedHeader!!.background = bgLayer
                }
                val headerColor = ContextCompat.getColor(mainActivity, R.color.colorThinGreen)
                headerView.setBackgroundColor(headerColor)
                lastPaintedHeader = headerView
                break
            }
        }
    }

    /**
     * Adds the delta to the remainders and, once laid out, clamps them, drops views that scrolled
     * fully out, adds views for newly exposed cells and lays everything out again. Before layout
     * only the offsets are stored.
     */
    override fun scrollBy(x: Int, y: Int) {
        scrollDotX += x
        scrollDotY += y
        if (needRelayout) return

        scrollBounds()
        if (scrollDotX != 0) {
            if (scrollDotX > 0) {
                // Scrolling right
                while (widths[firstColumn + 1] < scrollDotX) { // while the 1st column is off-screen
                    if (rowViewList.isNotEmpty()) removeLeft()
                    scrollDotX -= widths[firstColumn + 1] // reduce the scroll amount
                    firstColumn++ // and bump the first column along
                }
                // Columns are added on the right until their right edge reaches the view's width.
                while (filledWidth < widthView) {
                    addRight()
                }
            } else {
                // Scrolling left
                while (rowViewList.isNotEmpty() && (filledWidth - widths[firstColumn + rowViewList.size] >= widthView)) {
                    removeRight()
                }
                // With no columns left, firstColumn simply steps back, and addRight then rebuilds
                // the visible columns from the new first one.
                if (rowViewList.isEmpty()) { // we will add columns left-ward
                    while (scrollDotX < 0) {
                        firstColumn--
                        scrollDotX += widths[firstColumn + 1]
                    }
                    while (filledWidth < widthView) {
                        addRight()
                    }
                } else {
                    // addLeft builds firstColumn - 1, so the index is decremented only after the
                    // views exist.
                    while (scrollDotX < 0) {
                        addLeft()
                        firstColumn--
                        scrollDotX += widths[firstColumn + 1]
                    }
                }
            }
        }
        if (scrollDotY != 0) {
            if (scrollDotY > 0) {
                // Scrolling down
                while (heights[firstRow + 1] < scrollDotY) { // while the 1st row is off-screen
                    if (columnViewList.isNotEmpty()) removeTop()
                    scrollDotY -= heights[firstRow + 1] // reduce the scroll amount
                    firstRow++ // and bump the first row along
                }
                while (filledHeight < heightView) {
                    addBottom()
                }
            } else {
                // Scrolling up
                while ((columnViewList.isNotEmpty()
                            && (filledHeight - heights[firstRow + columnViewList.size]) >= heightView)
                ) {
                    removeBottom()
                }
                if (columnViewList.isEmpty()) { // we will add rows up-ward
                    while (scrollDotY < 0) {
                        firstRow--
                        scrollDotY += heights[firstRow + 1]
                    }
                    while (filledHeight < heightView) {
                        addBottom()
                    }
                } else {
                    while (scrollDotY < 0) {
                        addTop()
                        firstRow--
                        scrollDotY += heights[firstRow + 1]
                    }
                }
            }
        }
        // Every step changed the views or offsets, so all views are laid out again and the scroll
        // bars are shown.
        repositionViews()
        awakenScrollBars()
    }

    /**
     * Clamps both remainders so the table cannot scroll before its first cell or past its last.
     */
    private fun scrollBounds() {
        scrollDotX = scrollBounds(
            scrollDotX, firstColumn, widths, widthView
        )
        scrollDotY = scrollBounds(
            scrollDotY, firstRow, heights, heightView
        )
    }

    /**
     * A negative remainder is limited to the width of the columns before firstCell. A positive one
     * is limited to the remaining content, header included, minus the view size and never below 0.
     * For example, widths [100, 200, 200, 200], firstCell 0 and a 450-pixel view allow 600 + 100 -
     * 450 = 250.
     */
    private fun scrollBounds(
        _desiredScroll: Int, firstCell: Int, sizes: IntArray,
        viewSize: Int
    ): Int {
        // INIt result by desiredScroll
        var desiredScroll = _desiredScroll
        if (desiredScroll != 0) {
            desiredScroll = if (desiredScroll < 0) {
                max(desiredScroll, -sumArray(sizes, 1, firstCell))
            } else {
                min(
                    desiredScroll,
                    max(
                        0,
                        sumArray(
                            sizes, firstCell + 1, sizes.size - 1 - firstCell
                        ) + sizes[0] - viewSize
                    )
                )
            }
        }
        return desiredScroll
    }

    /**
     * The thumb length is the visible share of the body times the body track. A 500-pixel view
     * with a 100-pixel header and a 1600-pixel body gives 400 / 1600 = 0.25 and an extent of 100.
     * No body width gives 0.
     */
    override fun computeHorizontalScrollExtent(): Int {
        val a = (widthView - widths[0]).toFloat()
        val b = a / (sumArray(widths) - widths[0])
        return if (java.lang.Float.isNaN(b) || b == Float.POSITIVE_INFINITY) 0 else (b * a).roundToInt()
    }

    /**
     * The fraction of the maximum scroll used moves the thumb across the track left after the
     * thumb, starting right of the row header. A table no wider than the view yields widths[0].
     */
    override fun computeHorizontalScrollOffset(): Int {
        val a = (sumArray(widths) - widthView).toFloat()
        val b = actualScrollX / a
        val c = (widthView - widths[0]) - computeHorizontalScrollExtent()
        return if (b == Float.POSITIVE_INFINITY || java.lang.Float.isNaN(b)) widths[0] else widths[0] + (b * c).roundToInt()
    }

    /**
     * Scroll bar values are in view pixels, so the range is the view's width.
     */
    override fun computeHorizontalScrollRange(): Int {
        return widthView
    }

    /**
     * As computeHorizontalScrollExtent: a zero body height would give NaN or infinity, so 0 is
     * returned.
     */
    override fun computeVerticalScrollExtent(): Int {
        val a = (heightView - heights[0]).toFloat()
        val b = a / (sumArray(heights) - heights[0])
        return if (java.lang.Float.isNaN(b) || b == Float.POSITIVE_INFINITY) 0 else (b * a).roundToInt()
    }

    /**
     * A table no taller than the view yields NaN or infinity, which maps to heights[0].
     */
    override fun computeVerticalScrollOffset(): Int {
        val a = (sumArray(heights) - heightView).toFloat()
        val b = actualScrollY / a
        val c = (heightView - heights[0]) - computeVerticalScrollExtent()
        return if (b == Float.POSITIVE_INFINITY || java.lang.Float.isNaN(b)) heights[0] else heights[0] + (b * c).roundToInt()
    }

    /**
     * Vertical values are in view pixels too.
     */
    override fun computeVerticalScrollRange(): Int {
        return heightView
    }

    /**
     * Absolute scroll: the widths of the fully hidden columns plus the remainder.
     */
    private val actualScrollX: Int
        private get() = scrollDotX + sumArray(widths, 1, firstColumn)
    private val actualScrollY: Int
        private get() = scrollDotY + sumArray(heights, 1, firstRow)

    /**
     * How far the table can scroll, 0 when it fits.
     */
    private val maxScrollX: Int
        private get() = max(0, sumArray(widths) - widthView)

    private val maxScrollY: Int
        private get() = max(0, sumArray(heights) - heightView)

    /**
     * Right edge, in view coordinates, of the last visible column: the header plus the visible
     * columns minus the hidden part of the first one.
     */
    private val filledWidth: Int
        private get() = widths[0] + sumArray(
            widths, firstColumn + 1, rowViewList.size
        ) - scrollDotX

    /**
     * Bottom edge of the last visible row, computed the same way.
     */
    private val filledHeight: Int
        private get() = heights[0] + sumArray(
            heights, firstRow + 1, columnViewList.size
        ) - scrollDotY

    /**
     * Adds the column before firstColumn at slot 0; the caller then decrements firstColumn.
     */
    private fun addLeft() {
        addLeftOrRight(firstColumn - 1, 0)
    }

    private fun addTop() {
        addTopAndBottom(firstRow - 1, 0)
    }

    /**
     * Adds the column after the last visible one at the end of each row.
     */
    private fun addRight() {
        val rightEdge: Int = rowViewList.size
        addLeftOrRight(firstColumn + rightEdge, rightEdge)
    }

    private fun addBottom() {
        val bottomEdge = columnViewList.size
        addTopAndBottom(firstRow + bottomEdge, bottomEdge)
    }

    /**
     * Builds the column's header and one body cell for every visible row at the same slot, keeping
     * each row in bodyViewTable aligned with rowViewList.
     */
    private fun addLeftOrRight(column: Int, insertIndex: Int) {
        val view = makeView(-1, column, widths[column + 1], heights[0])
        rowViewList.add(insertIndex, view)
        var row = firstRow
        for (columnCells in bodyViewTable) {
            // Arguments are evaluated left to right, so heights[row] sees the incremented row,
            // which is heights[oldRow + 1], the height of the cell's own row.
            columnCells.add(
                insertIndex,
                makeView(row++, column, widths[column + 1], heights[row])
            )
        }
    }

    /**
     * Builds the row's header and a full list of body cells for the visible columns, inserted at
     * the same slot in columnViewList and bodyViewTable.
     */
    private fun addTopAndBottom(row: Int, insertIndex: Int) {
        val view = makeView(row, -1, widths[0], heights[row + 1])
        columnViewList.add(insertIndex, view)
        val rowCells: MutableList<View> = ArrayList()
        var column = firstColumn
        val lim = firstColumn + rowViewList.size
        while (column < lim) {
            rowCells.add(
                makeView(row, column, widths[column + 1], heights[row + 1])
            )
            ++column
        }
        bodyViewTable.add(insertIndex, rowCells)
    }

    private fun removeLeft() {
        removeLeftOrRight(0)
    }

    private fun removeTop() {
        removeTopOrBottom(0)
    }

    private fun removeRight() {
        removeLeftOrRight(rowViewList.size - 1)
    }

    private fun removeBottom() {
        removeTopOrBottom(columnViewList.size - 1)
    }

    /**
     * Removes the header and the matching cell in every visible row; each view goes through
     * removeView and so can be recycled.
     */
    private fun removeLeftOrRight(position: Int) {
        val view = rowViewList.removeAt(position)
        removeView(view)
        for (columnView in bodyViewTable) {
            val rowView = columnView.removeAt(position)
            removeView(rowView)
        }
    }

    /**
     * Removes the header and the whole body row at the same slot.
     */
    private fun removeTopOrBottom(position: Int) {
        val view = columnViewList.removeAt(position)
        removeView(view)
        val rowViews = bodyViewTable.removeAt(position)
        for (rowView in rowViews) {
            removeView(rowView)
        }
    }

    /**
     * Detaches the view, resets a plain-colour or gradient background to white, and gives the view
     * to the recycler under its type tag. Views of IGNORE_ITEM_VIEW_TYPE are not recycled.
     */
    override fun removeView(view: View) {
        super.removeView(view)
        // reset the background before recycling
        if ((view.background).javaClass == ColorDrawable::class.java) {
            view.setBackgroundColor(Color.WHITE)
        } else if ((view.background).javaClass == GradientDrawable::class.java) {
            view.setBackgroundColor(Color.WHITE)
        }

        val viewType = view.getTag(R.id.tag_type_view) as Int
        if (viewType != TableAdapter.IGNORE_ITEM_VIEW_TYPE) {
            recycler!!.addRecycledView(view, viewType)
        }
    }

    /**
     * Lays out the visible views from the current offsets: header cells along the top from the row
     * header's edge, row headers down the left, then each body row. Sizes are read from widths and
     * heights with the same +1 indexing.
     */
    private fun repositionViews() {
        var left: Int
        var right: Int
        var top: Int
        var bottom: Int
        var columnViewIterator: Iterator<View> = rowViewList.iterator()
        var column = firstColumn
        var cell: View
        left = widths[0] - scrollDotX
        while (columnViewIterator.hasNext()) {
            cell = columnViewIterator.next()
            right = left + widths[++column]
            cell.layout(left, 0, right, heights[0])
            left = right
        }

        val rowViewIterator  = columnViewList.iterator()
        var row = firstRow
        var rowView: View
        top = heights[0] - scrollDotY
        while (rowViewIterator.hasNext()) {
            rowView = rowViewIterator.next()
            bottom = top + heights[++row]
            rowView.layout(0, top, widths[0], bottom)
            top = bottom
        }

        val bodyRowIterator  = bodyViewTable.iterator()
        var bodyRow = firstRow
        var bodyRowViews: List<View>
        top = heights[0] - scrollDotY
        while (bodyRowIterator.hasNext()) {
            bodyRowViews = bodyRowIterator.next()
            bottom = top + heights[++bodyRow]
            columnViewIterator = bodyRowViews.iterator()
            var bodyColumn = firstColumn
            left = widths[0] - scrollDotX
            while (columnViewIterator.hasNext()) {
                cell = columnViewIterator.next()
                right = left + widths[++bodyColumn]
                cell.layout(left, top, right, bottom)
                left = right
            }
            top = bottom
        }
        invalidate()
    }

    /**
     * With an adapter, the width fits the table within the given mode. An exact width larger than
     * the table stretches every column by the same factor, and the header column takes what
     * rounding leaves. Heights are never stretched.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        var widthSize =MeasureSpec.getSize(widthMeasureSpec)
        var heightSize = MeasureSpec.getSize(heightMeasureSpec)
        if (_adapter != null) {
            when (widthMode) {
                MeasureSpec.AT_MOST -> widthSize = min(
                    widthSize, sumArray(widths)
                )
                MeasureSpec.UNSPECIFIED -> widthSize = sumArray(widths)
                // Example: widths [100, 200, 200] total 500 and an exact width of 600 give a
                // factor of 1.2, columns of 240 each and a header of 600 - 480 = 120.
                MeasureSpec.EXACTLY -> if (sumArray(widths) < widthSize) {
                    val factor = widthSize / sumArray(widths).toFloat()
                    for (i in 1 until widths.size) {
                        widths[i] = (widths[i] * factor).roundToInt()
                    }
                    widths[0] = widthSize - sumArray(widths, 1, widths.size - 1)
                }
            }
            when (heightMode) {
                MeasureSpec.AT_MOST -> heightSize = min(
                    heightSize, sumArray(heights)
                )
                MeasureSpec.UNSPECIFIED -> heightSize = sumArray(heights)
            }
        } else {
            // Without an adapter, these modes measure the view as zero by zero.
            if (heightMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
                widthSize = 0
                heightSize = widthSize
            }
        }
        // セル定義変更時の補正
        if (firstRow >= rowCount || maxScrollY - actualScrollY < 0) {
            firstRow = 0
            scrollDotY = Int.MAX_VALUE
        }
        if (firstColumn >= columnCount || maxScrollX - actualScrollX < 0) {
            firstColumn = 0
            scrollDotX = Int.MAX_VALUE
        }
        setMeasuredDimension(widthSize, heightSize)
    }

    private fun sumArray(array: IntArray): Int {
        return sumArray(array, 0, array.size)
    }

    private fun sumArray(array: IntArray, firstIndex: Int, count: Int): Int {
        var sum = 0
        val lim = firstIndex + count
        for (i in firstIndex until lim) {
            sum += array[i]
        }
        return sum
    }

    /**
     * Does a full rebuild only when needRelayout is set or the size changed. All children are
     * discarded, the corner view is created, the offsets are clamped and split into first cell and
     * remainder, and then header and body views are created until they pass the view's right and
     * bottom edges.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (needRelayout || changed) {
            needRelayout = false
            resetTable()
            if (_adapter == null) return  // nothing to do
            widthView = right - left
            heightView = bottom - top
            widthView.coerceAtMost(sumArray(widths))
            heightView.coerceAtMost(sumArray(heights))
            //背景付きの empty box for left top
            //  from TableAdapter
            var y: Int
            var iRow: Int
            var x: Int
            var iCol: Int
            // The corner cell covers the area where the two headers meet and gets its own
            // drawable.
            headView = makeAndSetup(-1, -1, 0, 0, widths[0], heights[0])
            headView!!.background = ContextCompat.getDrawable(context0, R.drawable.cell_note_image)
            scrollBounds()
            // Turns the stored offsets into first cell and remainder so the loops below can start
            // building at the right cell.
            adjustFirstCellsAndScroll()
            // 列ヘッダ(上段)を作成
            iCol = firstColumn
            var left = widths[0] - scrollDotX
            var right: Int
            // iCol counts widths slots, so after ++iCol the view is for column iCol - 1.
            while (iCol < columnCount && left < widthView) {
                right = left + widths[++iCol]
                val view = makeAndSetup(
                    -1, iCol - 1, left, 0, right, heights[0]
                )
                rowViewList.add(view)
                left = right
            }
            // 行ヘッダ(左段)を作成
            iRow = firstRow
            var top = heights[0] - scrollDotY
            var bottom: Int
            while (iRow < rowCount && top < heightView) {
                bottom = top + heights[++iRow]
                val view = makeAndSetup(
                    iRow - 1, -1, 0, top, widths[0], bottom
                )
                columnViewList.add(view)
                top = bottom
            }
            // テーブルデータ部を作成
            y = heights[0] - scrollDotY
            iRow = firstRow
            var top0: Int
            while (iRow < rowCount && y < heightView) {
                top0 = y
                y += heights[++iRow]
                x = widths[0] - scrollDotX
                iCol = firstColumn
                var left0: Int
                val rowCells: MutableList<View> = ArrayList()
                while (iCol < columnCount && x < widthView) {
                    left0 = x
                    x += widths[++iCol]
                    rowCells.add(
                        makeAndSetup(
                            iRow - 1, iCol - 1, left0, top0, x, y
                        )
                    )
                }
                bodyViewTable.add(rowCells)
            }
        }
    }

    /**
     * Applies the split below to both axes.
     */
    private fun adjustFirstCellsAndScroll() {
        var values: IntArray
        values = adjustFirstCellsAndScroll(scrollDotX, firstColumn, widths)
        scrollDotX = values[0]
        firstColumn = values[1]
        values = adjustFirstCellsAndScroll(scrollDotY, firstRow, heights)
        scrollDotY = values[0]
        firstRow = values[1]
    }

    /**
     * A positive offset skips whole cells while each cell is narrower than what is left: sizes of
     * 100 and an offset of 250 give first cell 2 and remainder 50. A negative offset adds the size
     * at sizes[firstCell] and steps back until it is not negative.
     */
    private fun adjustFirstCellsAndScroll(
        _scroll: Int, _firstCell: Int, sizes: IntArray
    ): IntArray {
        var scroll = _scroll
        var firstCell = _firstCell
        if (scroll != 0) {
            if (scroll > 0) {
                var i = firstCell + 1
                while (sizes[i] < scroll) {
                    scroll -= sizes[i]
                    i = ++firstCell + 1
                }
            } else {
                while (scroll < 0) {
                    scroll += sizes[firstCell]
                    --firstCell
                }
            }
        }
        return intArrayOf(scroll, firstCell)
    }

    private fun setAlpha(imageView: ImageView, alpha: Float) {
        imageView.alpha = alpha
    }

    /**
     * Forgets the visible view lists and removes every child before onLayout builds new ones.
     */
    private fun resetTable() {
        rowViewList.clear()
        columnViewList.clear()
        bodyViewTable.clear()
        removeAllViews()
    }

    /**
     * Creates a cell view sized to the given box and places it there at once.
     */
    private fun makeAndSetup(
        row: Int, column: Int, left: Int, top: Int, right: Int,
        bottom: Int
    ): View {
        val view = makeView(
            row, column, right - left, bottom - top
        )
        view.layout(left, top, right, bottom)
        return view
    }

    /**
     * Body cells are clipped to the area below and right of the headers, and header cells to their
     * own strip, so scrolled cells never paint over the headers. The corner is drawn unclipped.
     */
    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        val row = child.getTag(R.id.tag_row) as Int
        val column = child.getTag(R.id.tag_column) as Int
        if (!(row == -1 && column == -1)) {
            canvas.save()
            /*
             * Clip the drawable so that column cells don't draw over
             * row cells.
             */
            if (row == -1) {
                // column header
                canvas.clipRect(widths[0], 0, canvas.width, canvas.height)
            } else if (column == -1) {
                // row header
                canvas.clipRect(0, heights[0], canvas.width, canvas.height)
            } else {
                // cell
                canvas.clipRect(widths[0], heights[0], canvas.width, canvas.height)
            }
            val more = super.drawChild(canvas, child, drawingTime)
            canvas.restore()
            return more
        }
        return super.drawChild(canvas, child, drawingTime)
    }

    /**
     * Passes a recycled view of the same type to the adapter, colours the result by role
     * (selected, header or body), stores the type and address tags used by drawChild, removeView
     * and paintRowHeader, measures it to the exact size and adds it as a child.
     */
    private fun makeView(row: Int, column: Int, w: Int, h: Int): View {
        val d = _adapter!!
        val viewType: Int = d.getItemViewType(row, column)
        val recycledView: View? = if (viewType != TableAdapter.IGNORE_ITEM_VIEW_TYPE) {
            recycler!!.getRecycledView(viewType)
        } else {
            null
        }
        val view: View
        view = d.getView(row, column, recycledView, this)!!
        // 選択セル・ヘッダー・本体で背景色を分ける
        val colorBG: Int
        // A recreated view of the selected cell becomes the tapped and selected view again, so the
        // highlight survives scrolling away and back.
        colorBG = if ((row == rowSelected) && (column == columnSelected)) {
            lastTappedView = view
            cellViewSelected = view
            ContextCompat.getColor(mainActivity, R.color.colorCellFill1)
        } else if (column == -1 || row == -1) {
            ContextCompat.getColor(mainActivity, R.color.colorLightLightGray)
        } else {
            Color.WHITE
        }
        val bgShape = GradientDrawable()
        bgShape.setStroke(1, 0xFFA0A0A0.toInt())
        bgShape.setColor(colorBG)
        val bgLayer = LayerDrawable(arrayOf(bgShape))
        bgLayer.setLayerInset(
            0,
            0,
            0,
            0,
            0
        )
        view.background = bgLayer
        view.setTag(R.id.tag_type_view, viewType)
        view.setTag(R.id.tag_row, row)
        view.setTag(R.id.tag_column, column)
        view.measure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
        )
        addTableView(view, row, column)
        return view
    }

    /**
     * Body cells go to child index 0 and headers near the end of the child list, so headers are
     * drawn after, and over, the body cells.
     */
    private fun addTableView(view: View, row: Int, column: Int) {
        if (row == -1 && column == -1) {
            // 背景付きの empty box for left top
            addView(view, childCount - 4)
        } else if (row == -1 || column == -1) {
            addView(view, childCount - 5)  // row / column header
        } else {
            addView(view, 0) // body view
        }
    }

    /**
     * Any data change marks the table for a full rebuild in the next onLayout.
     */
    inner  class TableAdapterDataSetObserver: DataSetObserver(){
        override fun onChanged() {
            this@FixHeadersTable.needRelayout = true
            requestLayout()
        }

        override fun onInvalidated() {
            // Ignore
        }
    }

    /**
     * Drives a fling frame by frame with a Scroller. Each run scrolls the table by the change in
     * the Scroller position and posts itself again until the fling ends.
     */
    inner class Flinger(context: Context) : Runnable {
        private val scroller: Scroller =
            Scroller(context)
        private var lastX = 0
        private var lastY = 0
        fun start(
            initX: Int, initY: Int, initialXVelocity: Int,
            initialYVelocity: Int, maxX: Int, maxY: Int
        ) {
            // The fling runs between 0 and the table's maximum scroll in each direction.
            scroller.fling(
                initX,
                initY,
                initialXVelocity,
                initialYVelocity,
                0,
                maxX,
                0,
                maxY
            )
            lastX = initX
            lastY = initY
            this@FixHeadersTable.post(this)
        }

        override fun run() {
            if (scroller.isFinished) return
            val more = scroller.computeScrollOffset()
            val x = scroller.currX
            val y = scroller.currY
            // The step is last minus current, the same sign rule as the drag delta in
            // onTouchEvent.
            val diffX = lastX - x
            val diffY = lastY - y
            if (diffX != 0 || diffY != 0) {
                this@FixHeadersTable.scrollBy(diffX, diffY)
                lastX = x
                lastY = y
            }
            // computeScrollOffset returns false once the fling has ended, which stops the
            // reposting.
            if (more) this@FixHeadersTable.post(this)
        }

        val isFinished: Boolean
            get() = scroller.isFinished

        /**
         * Stops the Scroller where it is; the next posted run sees it finished and returns without
         * scrolling.
         */
        fun forceFinished() {
            if (!scroller.isFinished) {
                scroller.forceFinished(true)
            }
        }
    }
}
