/*
 * Adapts an Ease curve to Android's Interpolator by passing each animation fraction to
 * EasingProvider.
 */
package com.torromex.terminal.animation

import android.view.animation.Interpolator
import com.daasuu.ei.Ease

class EasingAnimaionInterpolator(private val ease: Ease) : Interpolator {

    override fun getInterpolation(input: Float): Float {
        return EasingProvider.get(ease, input)
    }
}
