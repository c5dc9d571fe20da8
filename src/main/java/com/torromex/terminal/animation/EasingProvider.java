package com.torromex.terminal.animation;

import com.daasuu.ei.Ease;

/**
 * Easing curves: maps an animation's elapsed fraction (0..1) to its progress. Both ends are exact
 * (0 gives 0, 1 gives 1); between them the progress may overshoot.
 */
public final class EasingProvider {
    /**
     * Period of the elastic oscillation, as a fraction of the duration.
     */
    private static final float ELASTIC_PERIOD = 0.3f;

    private EasingProvider() {
    }

    public static float get(Ease ease, float elapsedTimeRate) {
        if (elapsedTimeRate <= 0f) return 0f;
        if (elapsedTimeRate >= 1f) return 1f;

        switch (ease) {
            case ELASTIC_OUT:
                return elasticOut(elapsedTimeRate);
            case BOUNCE_OUT:
                return bounceOut(elapsedTimeRate);
            default:
                return elapsedTimeRate;
        }
    }

    /**
     * A sine wave of period p whose amplitude decays as 2^(-10t), settling on 1:
     * f(t) = 2^(-10t) * sin((t - p/4) * 2pi / p) + 1.
     */
    private static float elasticOut(float t) {
        double s = ELASTIC_PERIOD / 4;
        return (float) (Math.pow(2, -10 * t) * Math.sin((t - s) * 2 * Math.PI / ELASTIC_PERIOD) + 1);
    }

    /**
     * A ball dropped onto the floor at t = 1/2.75, then bouncing three times, each bounce a
     * parabola k(t - c)^2 + h with k = 7.5625 that meets the floor at both ends of its span.
     */
    private static float bounceOut(float t) {
        final float k = 7.5625f;
        if (t < 1 / 2.75f) {
            return k * t * t;
        } else if (t < 2 / 2.75f) {
            t -= 1.5f / 2.75f;
            return k * t * t + 0.75f;
        } else if (t < 2.5f / 2.75f) {
            t -= 2.25f / 2.75f;
            return k * t * t + 0.9375f;
        } else {
            t -= 2.625f / 2.75f;
            return k * t * t + 0.984375f;
        }
    }
}
