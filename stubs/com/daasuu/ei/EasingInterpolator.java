/*
 * Stand-in for the EasingInterpolator class of the com.daasuu:EasingInterpolator library (not
 * served by the Maven registry): a TimeInterpolator that hands each fraction to the game's
 * EasingProvider.
 */
package com.daasuu.ei;

import android.animation.TimeInterpolator;

import com.torromex.terminal.animation.EasingProvider;

public class EasingInterpolator implements TimeInterpolator {
    private final Ease ease;

    public EasingInterpolator(Ease ease) {
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float input) {
        return EasingProvider.get(ease, input);
    }
}
