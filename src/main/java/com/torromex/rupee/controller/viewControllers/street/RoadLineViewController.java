package com.torromex.rupee.controller.viewControllers.street;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.torromex.rupee.helpers.DimensionHelper;

/**
 * The road strip along the street. The street gives it WRAP_CONTENT height, so it measures itself
 * at a fixed ROAD_HEIGHT_DP.
 */
public class RoadLineViewController extends View {
    private static final int ROAD_HEIGHT_DP = 24;
    private static final int ROAD_COLOR = Color.rgb(56, 56, 60);

    public RoadLineViewController(Context context) {
        super(context);
        setBackgroundColor(ROAD_COLOR);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = DimensionHelper.getDimensionPixelSize(getContext(), ROAD_HEIGHT_DP);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }
}
