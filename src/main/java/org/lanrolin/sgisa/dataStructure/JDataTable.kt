package org.lanrolin.sgisa.dataStructure

//Define Kotlin version of a fake data table
typealias Vector<T> = MutableList<T>

class JDataTable {
    @JvmField var rows = mutableListOf<JRowData>()
    @JvmField var columnCount: Int = 0
    @JvmField var rowCount: Int = 0

    constructor()

    /**
     * @param table: Parent table
     * @param lstFiltered: Filtered index
     * Construct a data structure with only filtered items
     */
    constructor(table: JDataTable, lstFiltered: Vector<Int>) {

        // Rows share their JRowData objects with the parent table, so setJDataTable here also
        // changes the parent. Each index in lstFiltered must be a valid row index of the parent.
        rows = mutableListOf()
        for (i in lstFiltered)
            rows.add(table.rows[i])
        rowCount = lstFiltered.size
        columnCount = table.columnCount
    }

    fun setJDataTable(strVal: String, row: Int, column: Int) {
        if (row <= this.rowCount-1 && column <= this.columnCount-1)
            rows[row].set(column, strVal)
        return
    }

    // A negative row or column gives an empty string. An index past the end still throws.
    fun getContent(row: Int, column: Int): String{
        if (row < 0 || column < 0 )
            return ""
        return rows[row].rowData[column]
    }

    fun addRow (lstStr: Vector<String>) {

        // The first row added to an empty table fixes columnCount. This includes a table emptied
        // by removeRow. Rows of any other length are dropped without notice.
        if (rowCount == 0)
            columnCount = lstStr.size
        if (lstStr.size == this.columnCount) {
            //Each row keeps its own copy of the values
            val rowData = JRowData(lstStr.toMutableList())
            rows.add(rowData)
            rowCount++
        }
        return
    }

    fun removeRow (index: Int) {
        if (index >= rowCount)
            return
        rows.removeAt(index)
        rowCount--
    }

    // The row is stored as the list it was given, without copying it again.
    inner class JRowData(lstStr: MutableList<String>) {
        @JvmField var rowData: Vector<String>

        fun set(column: Int, strVal: String){
            rowData[column] = strVal
        }

        init {
            rowData = lstStr
        }
    }
}
