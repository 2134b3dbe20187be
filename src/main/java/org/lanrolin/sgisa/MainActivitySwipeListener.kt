/*
 * A downward swipe on any view using this listener runs the base handling, then
 * mainActivity.toggleAttr.
 */
package org.lanrolin.sgisa

import org.lanrolin.sgisa.legend.OnSwipeTouchListener

class MainActivitySwipeListener (val mainActivity: MainActivity ) : OnSwipeTouchListener(mainActivity){
    override fun onSwipeDown() {
        super.onSwipeDown()
        mainActivity.toggleAttr()
    }

}
