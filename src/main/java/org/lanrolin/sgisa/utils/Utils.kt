/*
 * Manages one MainActivity's full-screen cover image, its progress dialogs and short system-stream
 * tones. Call init first: every cover and dialog method reads mainActivity, a lateinit. The cover
 * is shown by sizing it to screenSizePxl at the origin and hidden by shrinking it to zero just
 * off-screen. flashMapView chains these steps: it turns the cover white, fades it in and out, then
 * hides it. Tones come from a generator shared in the companion and play only when
 * Options.bUseSound is on and no tone is being set up.
 */
package org.lanrolin.sgisa.utils

import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.MainActivity.Companion.screenSizePxl
import org.lanrolin.sgisa.Options

class Utils {
    private lateinit var mainActivity: MainActivity
    private lateinit var coverImg: ImageView
    private var pdlg: ProgressDialog2? = null
    private var pdlg2: ProgressDialog2? = null
    /**
     * Must run before any cover or dialog call, or the lateinit mainActivity access throws.
     */
    fun init(_mainActivity: MainActivity) {
        mainActivity = _mainActivity
    }

    /**
     * true lays the cover over the whole screen and raises it above its siblings; false collapses
     * and hides it.
     */
    fun maskScreen(sw: Boolean) {
        if (sw) {
            val x = screenSizePxl.x
            coverImg = mainActivity.coverImg
            // fully transparent cover spanning the screen width
            coverImg.setBackgroundColor(Color.argb(0, 128, 128, 128))
            coverImg.requestLayout()
            coverImg.layoutParams.width = x
            coverImg.layoutParams.height = screenSizePxl.y
            coverImg.setY(0f)
            coverImg.setX(0f)
            coverImg.visibility = View.VISIBLE
            coverImg.bringToFront()
        } else {
            coverImg = mainActivity.coverImg
            coverImg.requestLayout()
            // Hiding also sets width and height to zero and moves the cover to -1,-1, beyond
            // making it invisible.
            coverImg.layoutParams.width = 0
            coverImg.layoutParams.height = 0
            coverImg.setY(-1f)
            coverImg.setX(-1f)
            coverImg.visibility = View.INVISIBLE
        }
    }

    fun flashMapView() {
        toneMenuTap()
        val animation: Animation = AlphaAnimation(0f, 1f) // Change alpha from
        // 0 to 1
        animation.duration = 300 // duration to change alpha value ms
        animation.interpolator = LinearInterpolator() // do not alter
        // animation
        // rate
        animation.repeatCount = 1
        animation.repeatMode = Animation.REVERSE
        animation.setAnimationListener(
            object : Animation.AnimationListener {
                // When the fade ends, the cover is collapsed and a second tap tone marks the end
                // of the flash.
                override fun onAnimationEnd(arg0: Animation) {
                    maskScreen2(false)
                    toneMenuTap()
                }

                override fun onAnimationRepeat(arg0: Animation) {}
                override fun onAnimationStart(arg0: Animation) {}
            }
        )
        // This must come before startAnimation because it assigns the lateinit coverImg and makes
        // it opaque white, so the alpha fade shows as a white flash.
        maskScreen2(true)
        coverImg.startAnimation(animation)
    }

    fun maskScreen2(sw: Boolean) {
        if (sw) {
            val x = screenSizePxl.x
            val y = screenSizePxl.y
            coverImg = mainActivity.coverImg
            coverImg.setBackgroundColor(Color.argb(255, 255, 255, 255))
            coverImg.requestLayout()
            coverImg.layoutParams.width = x
            coverImg.layoutParams.height = y
            coverImg.setY(0f)
            coverImg.setX(0f)
            coverImg.visibility = View.VISIBLE
            coverImg.bringToFront()
        } else {
            val coverImg = mainActivity.coverImg
            coverImg.requestLayout()
            coverImg.layoutParams.width = 0
            coverImg.layoutParams.height = 0
            coverImg.setY(-1f)
            coverImg.setX(-1f)
            coverImg.visibility = View.INVISIBLE
        }
    }

    /**
     * Any dialog already in this slot is cancelled before a new one replaces it. The title is only
     * the fragment tag passed to show, not visible text.
     */
    fun showProgress(title: String, msg: String) {
        if (pdlg != null) {
            pdlg?.cancel()
        }
        pdlg = ProgressDialog2()
        pdlg!!.msg = msg
        pdlg!!.show(mainActivity.supportFragmentManager, title)
    }

    fun dismissProgress() {
        if (pdlg != null) {
            pdlg?.cancel()
        }
    }

    /**
     * A second, independent slot, so two progress dialogs can be up at once; the old one here is
     * dismissed rather than cancelled.
     */
    fun showProgress2(title: String, msg: String) {
        if (pdlg2 != null) {
            pdlg2?.dismiss()
        }
        pdlg2 = ProgressDialog2()
        pdlg2!!.msg = msg
        pdlg2!!.show(mainActivity.supportFragmentManager, title)
    }

    fun dismissProgress2() {
        if (pdlg2 != null) {
            pdlg2?.cancel()
        }
    }

    companion object {
        private lateinit var toneGenerator:ToneGenerator
        /**
         * Busy flag: a makeTone call that arrives while it is true is dropped silently.
         */
        private var bMakingSound = false

        fun toneButtonTap() {
            // Arguments are tone index, length in milliseconds and volume.
            makeTone(0, 100, 45)
        }

        fun toneMapTap() {
            makeTone(2, 100, 40)
        }

        fun toneSmallSound() {
            makeTone(2, 100, 5)
        }


        fun toneError() {
            makeTone(5, 400, 45)
        }

        fun toneMenuTap() {
            makeTone(3, 70, 45)
        }

        /**
         * Index 30 plays TONE_SUP_CONFIRM for 700 ms at volume 50.
         */
        fun toneStartup() {
            makeTone(30, 700, 50)
        }

        // maps an internal tone index to a ToneGenerator tone type
        private fun makeTone(index:Int, lengthMS:Int, volume:Int) {
            // With sound turned off in Options, nothing is built or played.
            if (!Options.bUseSound) return
            if (bMakingSound) return
            bMakingSound = true
            // A new generator is built on every call so each tone gets its own volume, which
            // ToneGenerator takes on a 0 to 100 scale. The previous one is released first.
            if (::toneGenerator.isInitialized) toneGenerator.release()
            toneGenerator = ToneGenerator(AudioManager.STREAM_SYSTEM, volume)
            // For example, toneError passes 5, 400, 45, giving TONE_PROP_BEEP2 for 400 ms at
            // volume 45. An unlisted index such as 6 still creates the generator but starts no
            // tone.
            when (index) {
                0 -> toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, lengthMS)
                1 -> toneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT, lengthMS)
                2 -> toneGenerator.startTone(ToneGenerator.TONE_SUP_RADIO_ACK, lengthMS)
                3 -> toneGenerator.startTone(ToneGenerator.TONE_SUP_BUSY, lengthMS)
                4 -> toneGenerator.startTone(ToneGenerator.TONE_CDMA_ABBR_INTERCEPT, lengthMS)
                5 -> toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, lengthMS)
                // Index 22 calls makeTone twice with a 130 ms Thread.sleep between them, which
                // blocks the calling thread.
                22 -> try {
                    makeTone(2, 60, 70)
                    Thread.sleep(130)
                    makeTone(0, 65, 70)
                } catch (e: Exception) {
                    return
                }
                23 -> {
                    makeTone(10, 60, 90)
                    makeTone(11, 65, 20)
                    makeTone(10, 65, 90)
                }
                21 -> toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, lengthMS)
                30 -> toneGenerator.startTone(ToneGenerator.TONE_SUP_CONFIRM, lengthMS)
                10 -> toneGenerator.startTone(ToneGenerator.TONE_CDMA_SIGNAL_OFF, lengthMS)
                11 -> toneGenerator.startTone(ToneGenerator.TONE_CDMA_CALL_SIGNAL_ISDN_PAT3, lengthMS)
            }
            // startTone returns without waiting for the tone to finish, so the flag is cleared
            // while the tone may still be sounding.
            bMakingSound = false
        }

        fun logD(msg: String) {
        }
    }
}
