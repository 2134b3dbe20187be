package org.lanrolin.sgisa.fixHeadersTable

import android.database.DataSetObservable
import android.database.DataSetObserver

/**
 * An abstract base class for [TableAdapter] interface.
 */
abstract class BaseTableAdapter : TableAdapter {
    /**
     * DataSetObservable throws on a null observer, on a duplicate registration, and on
     * unregistering one that was never registered.
     */
    private val mDataSetObservable = DataSetObservable()

    override fun registerDataSetObserver(observer: DataSetObserver) {
        mDataSetObservable.registerObserver(observer)
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver) {
        mDataSetObservable.unregisterObserver(observer)
    }

    /**
     * Notifies the attached observers that the underlying data has been changed
     * and any View reflecting the data set should refresh itself.
     */
    fun notifyDataSetChanged() {
        // Observers are called in reverse order of registration.
        mDataSetObservable.notifyChanged()
    }

    /**
     * Notifies the attached observers that the underlying data is no longer valid
     * or available. Once invoked this adapter is no longer valid and should
     * not report further data set changes.
     */
    fun notifyDataSetInvalidated() {
        mDataSetObservable.notifyInvalidated()
    }
}
