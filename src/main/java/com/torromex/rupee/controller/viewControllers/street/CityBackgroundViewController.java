package com.torromex.rupee.controller.viewControllers.street;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * The sky behind the street's buildings. Its colour follows the time of day: day blue at darkness
 * 0, night blue at 1, blended in between.
 */
public class CityBackgroundViewController extends View {
    private static final int DAY_COLOR = Color.rgb(135, 196, 235);
    private static final int NIGHT_COLOR = Color.rgb(16, 24, 56);

    public CityBackgroundViewController(Context context) {
        super(context);
        setDarkness(0);
    }

    /**
     * darkness runs from 0 (day) to 1 (night); values outside are clamped.
     */
    public void setDarkness(double darkness) {
        float d = (float) Math.max(0, Math.min(1, darkness));
        setBackgroundColor(Color.rgb(
                blend(Color.red(DAY_COLOR), Color.red(NIGHT_COLOR), d),
                blend(Color.green(DAY_COLOR), Color.green(NIGHT_COLOR), d),
                blend(Color.blue(DAY_COLOR), Color.blue(NIGHT_COLOR), d)));
    }

    private static int blend(int from, int to, float fraction) {
        return Math.round(from + (to - from) * fraction);
    }
}
