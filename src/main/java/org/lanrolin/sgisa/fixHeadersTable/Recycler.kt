/*
 * Keeps one stack of spare views per view type, indexed 0 to size-1; getRecycledView returns null
 * when that type's stack is empty rather than throwing.
 */
package org.lanrolin.sgisa.fixHeadersTable

import android.view.View
import java.util.EmptyStackException
import java.util.Stack

class Recycler(size: Int) {
    private val views: Array<Stack<View?>?>
    fun addRecycledView(view: View, type: Int) {
        views[type]!!.push(view)
    }

    fun getRecycledView(typeView: Int): View? {
        var view: View? = null
        try {
            view = views[typeView]!!.pop()
        } catch (e: EmptyStackException) {
            // no matter
        }
        return view
    }

    init {
        views = arrayOfNulls(size)
        for (i in views.indices) {
            views[i] = Stack()
        }
    }
}
