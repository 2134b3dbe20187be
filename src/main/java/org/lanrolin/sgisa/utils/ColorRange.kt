/*
 * Precomputes count ARGB colors that fade linearly, channel by channel, from a start color through
 * a middle color to an end color. colorAtIndex then returns them by position. Each half of the
 * list covers about (count-1)/2 steps, so every step is twice the channel difference divided by
 * count-1. Channel values are truncated toward zero by toInt.
 */
package org.lanrolin.sgisa.utils

import android.graphics.Color

class ColorRange(
    startColor: Int,
    middleColor : Int,
    endColor: Int,

    _minKey: Int,
    _maxKey: Int,
    _count: Int
) {
    private val lstColor = ArrayList<Int>()
    private val count : Int = _count
    private val minKey : Int = _minKey
    private val maxKey : Int = _maxKey

    init {
        if(count == 1)
        {
            lstColor.add(startColor)
        }

        val alphaStart1 = Color.alpha(startColor)
        val redStart1 = Color.red(startColor)
        val greenStart1 = Color.green(startColor)
        val blueStart1 = Color.blue(startColor)
        
        val alphaMiddle1 = Color.alpha(middleColor)
        val redMiddle1 = Color.red(middleColor)
        val greenMiddle1 = Color.green(middleColor)
        val blueMiddle1 = Color.blue(middleColor)

        val alphaEnd1 = Color.alpha(endColor)
        val redEnd1 = Color.red(endColor)
        val greenEnd1 = Color.green(endColor)
        val blueEnd1 = Color.blue(endColor)

        // Doubling makes each half reach its target in (count-1)/2 steps. Example: count 5, red 0
        // to 255 gives a step of 127.5.
        val alphaStep1 = 2*(alphaMiddle1 - alphaStart1).toDouble()/(count-1)
        val redStep1 = 2*(redMiddle1 - redStart1).toDouble()/(count-1)
        val greenStep1 = 2*(greenMiddle1 - greenStart1).toDouble()/(count-1)
        val blueStep1 = 2*(blueMiddle1 - blueStart1).toDouble()/(count-1)

        val alphaStep2 = 2*(alphaEnd1 - alphaMiddle1).toDouble()/(count-1)
        val redStep2 = 2*(redEnd1 - redMiddle1).toDouble()/(count-1)
        val greenStep2 = 2*(greenEnd1 - greenMiddle1).toDouble()/(count-1)
        val blueStep2 = 2*(blueEnd1 - blueMiddle1).toDouble()/(count-1)
        
        // With an odd count the middle color lands exactly at the center. Example count 5: start,
        // start+step1, middle, middle+step2, end.
        if(_count%2 != 0) {
            for (index in 0 until _count/2) {
                lstColor.add(Color.argb(
                    (alphaStart1 + index.toDouble() * alphaStep1).toInt(),
                    (redStart1 + index.toDouble() * redStep1).toInt(),
                    (greenStart1 + index.toDouble() * greenStep1).toInt(),
                    (blueStart1 + index.toDouble() * blueStep1).toInt()
                ))
            }
            // The middle color is added exactly, not computed from the steps.
            lstColor.add(Color.argb(alphaMiddle1, redMiddle1, greenMiddle1, blueMiddle1))
            
            for (index in 1 until count/2) {
                lstColor.add(Color.argb(
                    (alphaMiddle1 + index.toDouble() * alphaStep2).toInt(),
                    (redMiddle1 + index.toDouble() * redStep2).toInt(),
                    (greenMiddle1 + index.toDouble() * greenStep2).toInt(),
                    (blueMiddle1 + index.toDouble() * blueStep2).toInt()
                ))
            }
            // The end color is added exactly, so the last entry never carries rounding error.
            lstColor.add(Color.argb(alphaEnd1, redEnd1, greenEnd1, blueEnd1))
        }
        else
        {
            for (index in 0 until _count/2) {
                lstColor.add(Color.argb(
                    (alphaStart1 + index.toDouble() * alphaStep1).toInt(),
                    (redStart1 + index.toDouble() * redStep1).toInt(),
                    (greenStart1 + index.toDouble() * greenStep1).toInt(),
                    (blueStart1 + index.toDouble() * blueStep1).toInt()
                ))
            }

            // With an even count the second half counts down from the end, so the last entry
            // equals endColor exactly. The middle color itself is never emitted. Example count 4:
            // start, start+2/3 of the first difference, end-step2, end.
            for (index in (count-1)/2 downTo 0 ) {
                lstColor.add(Color.argb(
                    (alphaEnd1 - index.toDouble() * alphaStep2).toInt(),
                    (redEnd1 - index.toDouble() * redStep2).toInt(),
                    (greenEnd1 - index.toDouble() * greenStep2).toInt(),
                    (blueEnd1 - index.toDouble() * blueStep2).toInt()
                ))
            }
        }
    }

    /**
     * index must lie within the built list; an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    fun colorAtIndex(index: Int) : Int {
        return lstColor[index]
    }
}
