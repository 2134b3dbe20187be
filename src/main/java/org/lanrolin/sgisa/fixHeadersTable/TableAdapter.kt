package org.lanrolin.sgisa.fixHeadersTable

import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup

/**
 * <p>
 * An interface akin to the [android.widget.Adapter] or
 * [android.widget.ListAdapter], but made for two-dimensional tables
 * </p>
 */
interface TableAdapter {
    /**
     * Register an observer that is called when changes happen to the data used
     * by this adapter.
     *
     * @param observer
     * the object that gets notified when the data set changes.
     */
    fun registerDataSetObserver(observer: DataSetObserver)

    /**
     * Unregister an observer that has previously been registered with this
     * adapter via [registerDataSetObserver].
     *
     * @param observer
     * the object to unregister.
     */
    fun unregisterDataSetObserver(observer: DataSetObserver)

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    val rowCount: Int
    val columnCount: Int
    /**
     * Every value returned by getItemViewType should lie in 0 until viewTypeCount.
     */
    val viewTypeCount: Int
    /**
     * Sizes are in pixels. Implementations here treat a negative row or column as a header and
     * size it differently.
     */
    fun getHeight(row: Int): Int
    fun getWidth(column: Int): Int

    /**
     * Get the type of View that will be created by [getView] for
     * the View for the row, column item.
     *
     * @param row
     * the row whose view type is desired
     * @param column
     * the column whose view type is desired
     */
    fun getItemViewType(row: Int, column: Int): Int

    /**
     *
     * Get a View that displays the cell at the specified row and column of this
     * Adapter. You can either create a View manually or inflate it from an XML
     * layout file.
     *
     * @param row
     * of the rowItem in the 2D adapter.
     * @param column
     * of the column in the 2D adapter.
     * @param convertView
     * The old view to reuse, if possible. Note: You should check that
     * this view is non-null and of an appropriate type before using it.
     *
     * @param parent
     * The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified row and column.
     */
    fun getView(row: Int, column: Int, convertView: View?, parent: ViewGroup?): View?

    companion object {
        // -1 lies outside every Recycler stack index, so a view of this type cannot be pooled
        // there.
        const val IGNORE_ITEM_VIEW_TYPE = -1
    }
}
