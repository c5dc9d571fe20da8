package com.torromex.rupee.helpers;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts dp to pixels for the context's screen density.
 */
public final class DimensionHelper {
    private DimensionHelper() {
    }

    public static float getDimension(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Rounded to whole pixels. A non-zero size never rounds to 0, as with
     * Resources.getDimensionPixelSize.
     */
    public static int getDimensionPixelSize(Context context, float dp) {
        float pixels = getDimension(context, dp);
        int rounded = Math.round(pixels);
        if (rounded == 0 && pixels != 0) {
            return pixels > 0 ? 1 : -1;
        }
        return rounded;
    }
}
