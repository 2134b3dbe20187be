/*
 * Adapts a JDataTable into a grid with fixed headers, where a negative row or column index stands
 * for a header cell. Row headers show 1-based row numbers, and column headers show titles from the
 * current shape's lstDesc. Body cells come from the table. Counts come from setDT, sizes come from
 * dimension resources, and each cell's view type picks one of three layouts.
 */
package org.lanrolin.sgisa.fixHeadersTable

import android.content.Context
import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.dataStructure.JDataTable
import org.lanrolin.sgisa.dataStructure.ShapeData

class AttrTableAdapter(context: Context) : TableAdapter2D(context) {
    private lateinit var dt: JDataTable
    private val width: Int
    private val height: Int
    override var columnCount = 0
        private set
    override var rowCount = 0
        private set

    /**
     * Row -1 always gives type 0 whatever the column, so the corner cell uses the column-header
     * layout; column -1 gives type 1; every other cell gives type 2.
     */
    override fun getItemViewType(row: Int, column: Int): Int {
        return if (row < 0 && column < 0) 0 else if (row < 0) 0 else if (column < 0) 1 else 2
    }

    override val viewTypeCount: Int
        get() = 3

    /**
     * Call this before any body cell is drawn, since dt is lateinit; counts are copied once, so a
     * changed table needs another call.
     */
    fun setDT(DT: JDataTable) {
        this.dt = DT
        rowCount = dt.rowCount
        columnCount = dt.columnCount
    }

    override fun getWidth(column: Int): Int {
        // The row-header column is 70% as wide, e.g. 100 px becomes 70 px; the header row below is
        // 20% taller.
        return if (column < 0) (width * 0.7).toInt() else width
    }

    override fun getHeight(row: Int): Int {
        return if (row < 0) (height * 1.2).toInt() else height
    }

    override fun getCellString(row: Int, column: Int): String {
        return if (row < 0 && column < 0) {
            " "
        } else if (row < 0) {
            if (MainActivity.shapeData == ShapeData.nullShape) {
                ""
            } else {
                MainActivity.shapeData.lstDesc[column].title
            }
        } else if (column < 0) {
            (row + 1).toString()
        } else {
            dt.getContent(row, column)
        }
    }

    override fun getLayoutResource(row: Int, column: Int): Int {
        val layoutId: Int
        when (getItemViewType(row, column)) {
            0 -> layoutId = R.layout.table_column_header_item
            1 -> layoutId = R.layout.table_row_header_item
            2 -> layoutId = R.layout.table_cell_item
            else -> throw RuntimeException("wtf?")
        }
        return layoutId
    }

    init {
        val res = context.resources
        width = res.getDimensionPixelSize(R.dimen.table_cell_width)
        height = res.getDimensionPixelSize(R.dimen.table_cell_height)
    }
}
