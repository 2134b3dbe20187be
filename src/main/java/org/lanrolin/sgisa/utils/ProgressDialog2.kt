package org.lanrolin.sgisa.utils

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import org.lanrolin.sgisa.R

/**
 * The dialog appears only if cancel() is not called within DELAY_MILLISECOND. Once it appears, it
 * stays for about MINIMUM_SHOW_DURATION_MILLISECOND.
 */
class ProgressDialog2 : DialogFragment() {
    private var mProgressBar: ProgressBar? = null
    var msg: String = ""
    private lateinit var tvMsg: TextView
    private lateinit var tvTitle: TextView
    private lateinit var fragMan: FragmentManager                   // 보여질 Dialog의 FragmentManager
    private lateinit var titleTag: String
    private var showHandler: Handler? = null                            // DELAY_MILLISECOND 동안 동작되는 Handler
    private var startedShowing = false                                  // 다이얼로그가 보여지는지 Or 안 보여지는지를 판별
    private var mStartMillisecond: Long = 0                             // Show() 실행해서 Handler가 동작한 Time
    private var mStopMillisecond: Long = 0                              // cancel()에 대해서 Progress 정지된 Time
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val bld = AlertDialog.Builder(activity)
        val layout = View.inflate(context, R.layout.dialog_progress, null)
        bld.setView(layout)
        return bld.create()
    }

    override fun onStart() {
        super.onStart()
        // One the framework recreated (after a rotation) never went through show(), and nothing
        // would ever cancel it, so it removes itself.
        if (!::titleTag.isInitialized) { dismissAllowingStateLoss(); return }
        val dlg = dialog
        mProgressBar = dlg!!.findViewById(R.id.progress)
        tvMsg = dlg.findViewById(R.id.progress_text)
        tvTitle = dlg.findViewById(R.id.progress_title)
        tvTitle.text = titleTag
        tvMsg.text = msg
        if (dlg.window != null) {
                // With density 2.0, 80dp becomes 160px, so the window is 480x320.
                val size = (PROGRESS_CONTENT_SIZE_DP * resources.displayMetrics.density).toInt()
                dlg.window!!.setLayout(size * 3, size * 2)
                dlg.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    /**
     * run Progress Dialog
     *
     * @param fm fragment manager
     * @param tag dialog tag
     */
    override fun show(fm: FragmentManager, tag: String?) {
        // Guards against adding the same fragment twice.
        if (isAdded)
            return
        fragMan = fm
        // The tag is required. It is both the title text and the fragment tag.
        titleTag = tag!!
        mStartMillisecond = System.currentTimeMillis()
        startedShowing = false
        // MAX_VALUE lets the delayed check pass unless cancel() has stamped a stop time.
        mStopMillisecond = Long.MAX_VALUE
        showHandler = Handler(Looper.getMainLooper())
        showHandler!!.postDelayed({
            if ( mStopMillisecond > System.currentTimeMillis() )
                showDialogAfterDelay()
        }, DELAY_MILLISECOND.toLong())
    }

    private fun showDialogAfterDelay() {
        startedShowing = true
        // If a dialog with this tag already exists, it is shown again instead of adding this one.
        val fragment = fragMan.findFragmentByTag(titleTag) as DialogFragment?
        if (fragment != null) fragMan.beginTransaction().show(fragment).commitAllowingStateLoss() /*같은 tag의 다이얼로그가 이미 있다면 다시 show*/ else {
            val ft = fragMan.beginTransaction()
            ft.add(this, titleTag) // 새로 보여질 다이얼로그의 tag 등록
            ft.commitAllowingStateLoss()     //(새로 생성한 다이얼로그 출력)
        }
    }

    /**
     * Progress Dialog cancel
     */
    fun cancel() {
        // Nothing happens if show() was never called.
        if (showHandler == null) return
        mStopMillisecond = System.currentTimeMillis()
        showHandler?.removeCallbacksAndMessages(null) // Handler 안에 실행되고 있는 Callback 및 Message 삭제
        if (startedShowing) {                         // 다이얼로그 보여지고 있다.
            // A null bar means the add was committed but onStart has not run yet, so dismissal
            // waits another delay.
            if (mProgressBar != null) cancelWhenShowing() else cancelWhenNotShowing()
        }
        else { // 다이얼로그가 아직 보여지지 않았다.
            dismiss()
            return
        }
    }

    /*
	cancel() 호출 한 후, 프로그레스바가 보이고 있을 때,
	DELAY_MILLISECOND + MINIMUM_SHOW_DURATION_MILLISECOND 이전이면 MINIMUM_SHOW_DURATION_MILLISECOND 후에 dismiss. */
    private fun cancelWhenShowing() {
        // Example: started at 0 and cancelled at 150, which is under 310, so dismiss comes 300ms
        // later. Cancelled at 500, it is dismissed immediately.
        if (mStopMillisecond < mStartMillisecond + DELAY_MILLISECOND + MINIMUM_SHOW_DURATION_MILLISECOND)
            Handler(Looper.getMainLooper()).postDelayed({ dismiss() }, MINIMUM_SHOW_DURATION_MILLISECOND.toLong()) else dismiss()
    }

    private fun cancelWhenNotShowing() {
        Handler(Looper.getMainLooper()).postDelayed({ dismiss() }, DELAY_MILLISECOND.toLong())
    }

    /**
     * Needs fragMan, so this is valid only after show(). The removal tolerates saved state.
     */
    override fun dismiss() {
        // A show still waiting for its delay is dropped, or it would add the dialog later.
        showHandler?.removeCallbacksAndMessages(null)
        val ft = fragMan.beginTransaction()
        ft.remove(this)
        ft.commitAllowingStateLoss()
    }

    companion object {
        private const val PROGRESS_CONTENT_SIZE_DP = 80         // ProgressDialog 크기
        private const val DELAY_MILLISECOND = 10                // Progress바 보여지기 전까지 기다리는 시간
        private const val MINIMUM_SHOW_DURATION_MILLISECOND = 300   // Progress바 보여지는 최소 시간
    }
}
