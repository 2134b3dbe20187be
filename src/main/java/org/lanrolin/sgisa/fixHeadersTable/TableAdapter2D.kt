/*
 * Builds cell views for table adapters. getView reuses the given view, or else inflates the
 * subclass's layout for that cell. It then writes getCellString into the layout's
 * android.R.id.text1 TextView.
 */
package org.lanrolin.sgisa.fixHeadersTable

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

abstract class TableAdapter2D(val context: Context) : BaseTableAdapter() {
    val inflater: LayoutInflater
    override fun getView(row: Int, column: Int, convertView: View?,
                         parent: ViewGroup?): View? {
        var view: View? = convertView
        if (view == null) {
            view = inflater.inflate(getLayoutResource(row, column), parent, false)
        }
        setText(view, getCellString(row, column))
        return view
    }

    abstract fun getCellString(row: Int, column: Int): String
    abstract fun getLayoutResource(row: Int, column: Int): Int
    /**
     * Every layout from getLayoutResource needs a TextView with id android.R.id.text1, or the cast
     * throws.
     */
    private fun setText(root: View?, text: String) {
        (root!!.findViewById<View>(android.R.id.text1) as TextView).text = text
    }

    companion object {
        const val IGNORE_ITEM_VIEW_TYPE = -1
    }

    init {
        inflater = LayoutInflater.from(context)
    }
}
