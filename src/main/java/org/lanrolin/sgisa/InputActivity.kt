/*
 * Shows each field of one row of MainActivity.shapeData.dTSelected as an editable list. Each entry
 * pairs a title from lstDesc with the cell at the same index in rowData. MyArrayAdapter edits the
 * entries in place. Pressing back writes the edited values into that row and refreshes the main
 * activity's attribute table.
 */
package org.lanrolin.sgisa

import android.os.Bundle
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

class InputActivity : AppCompatActivity() {
    companion object{
        /**
         * Kept in the companion so MyArrayAdapter can read which row is being edited; it holds the
         * value set by the latest onCreate.
         */
        var rowNumber: Int = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input)
        // The !! throws if get() returns null, so this screen needs MainActivity to still be
        // reachable.
        val mainActivity = MainActivity.mainActivity.get()!!
        supportActionBar?.hide()

        // Falls back to row 0 when the intent carries no rowNumber.
        rowNumber = intent.getIntExtra("rowNumber", 0)

        val backButton = findViewById<Button>(R.id.input_button_back)
        val cancelButton = findViewById<Button>(R.id.input_button_cancel)

        val listView = findViewById<ListView>(R.id.listView)
        val items = MyArrayAdapter(this, 0)

        val cnt = MainActivity.shapeData.lstDesc.size
        val strs = Array(cnt, {""})
        val descs = Array(cnt, {""})
        for (i in 0..cnt-1) {
            strs[i] = MainActivity.shapeData.lstDesc[i].title
            descs[i] = MainActivity.shapeData.dTSelected.rows[rowNumber].rowData[i]
            items.add(ListItem(strs[i], descs[i]))
        }

        listView.adapter = items


        backButton.setOnClickListener {

            // Edits live only in the adapter's items until this copy, so cancel discards them.
            for (i in 0..MainActivity.shapeData.lstDesc.size -1) {
                items.getItem(i)?.description?.let {
                    MainActivity.shapeData.dTSelected.rows[rowNumber].rowData[i] = it
                }
            }

            mainActivity.attrTableAdapter.setDT(MainActivity.shapeData.dTSelected)
            mainActivity.attrTableAdapter.notifyDataSetChanged()
            mainActivity.attrTable.invalidate()
            mainActivity.attrTable.rowSelected = rowNumber
            mainActivity.attrTable.columnSelected = 0

            finish()
        }

        cancelButton.setOnClickListener {
            finish()
        }

    }
}
