package com.torromex.rupee.view.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view from (fromX, fromY) to (toX, toY), offsets in pixels from where it is laid out,
 * along a quadratic Bezier arc whose control point is (fromX, toY): the view rises first and bends
 * sideways towards the end.
 */
public class ArcTranslateAnimation extends Animation {
    private final float fromX;
    private final float toX;
    private final float fromY;
    private final float toY;

    public ArcTranslateAnimation(float fromX, float toX, float fromY, float toY) {
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float controlX = fromX;
        float controlY = toY;
        float u = 1 - interpolatedTime;

        // B(t) = (1-t)^2 P0 + 2(1-t)t P1 + t^2 P2
        float x = u * u * fromX + 2 * u * interpolatedTime * controlX + interpolatedTime * interpolatedTime * toX;
        float y = u * u * fromY + 2 * u * interpolatedTime * controlY + interpolatedTime * interpolatedTime * toY;

        t.getMatrix().setTranslate(x, y);
    }
}
