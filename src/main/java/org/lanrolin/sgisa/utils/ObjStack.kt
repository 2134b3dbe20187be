/*
 * Tracks the open SearchDialog and PaintDialog in one companion list shared by all instances, so
 * pop() closes the newest first. Each instance needs init() with the activity before pop() runs.
 */
package org.lanrolin.sgisa.utils

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.dialogs.PaintDialog
import org.lanrolin.sgisa.dialogs.SearchDialog

class ObjStack{

    companion object {
        private var objStack:MutableList<Any> = mutableListOf()
    }

    private var mainActivity:MainActivity? = null

    fun init(mainActivity:MainActivity?) {
        this.mainActivity = mainActivity
    }

    fun reInit() {
        objStack = mutableListOf()
    }

    fun push(obj:Any) {

        // Other types are ignored. An entry of the same class is removed before adding, so each
        // class appears at most once and the newest is last.
        if(obj.javaClass != SearchDialog::class.java && obj.javaClass != PaintDialog::class.java)
            return
        else if(objStack.size==2) {
            if (objStack[0].javaClass == obj.javaClass)
                objStack.removeAt(0)
            else if (objStack[1].javaClass == obj.javaClass)
                objStack.removeAt(1)
        }
        else if(objStack.size==1)
            if(objStack[0].javaClass == obj.javaClass)
                objStack.removeAt(0)
        objStack.add(obj)
    }

    fun pop() {
        val objStackSize = objStack.size
        if(objStackSize==0)
            return
        val obj:Any
        // With two entries, index 1 is the newest.
        if(objStackSize==2) {
            obj = objStack[1]
            objStack.removeAt(1)
        }
        else {
            obj = objStack[0]
            objStack.removeAt(0)
        }

        if(obj.javaClass == SearchDialog::class.java) {
            mainActivity!!.searchDlg.releaseFilter()
            // Closing search while paint is listed repaints and re-pushes paint alone.
            if(objStack.size>0) {
                objStack.clear()
                mainActivity!!.paintDlg.doRePaint()
                mainActivity!!.objStack.push(mainActivity!!.paintDlg)
            }
        }
        else
            mainActivity!!.paintDlg.doRelease()
    }

    fun size() : Int {
        return objStack.size
    }
}
