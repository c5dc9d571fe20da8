/*
 * Shows a building's level as a number, with one background for levels of 0 or below (blank) and
 * another for higher levels (active).
 */
package com.torromex.rupee.controller.viewControllers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torromex.rupee.R;

public class ShopBuildingLevelViewController extends FrameLayout {
    /**
     * -1 means nothing has been drawn yet, so the first call with any other level sets the text
     * and background; a first call with -1 changes nothing.
     */
    private int currentLevel = -1;
    private TextView levelText;

    public ShopBuildingLevelViewController(Context context) {
        this(context, null);
    }

    public ShopBuildingLevelViewController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShopBuildingLevelViewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        levelText = (TextView) findViewById(R.id.shop_building_level_view_controller_text);
    }

    public void setCurrentLevel(int currentLevel) {
        // An unchanged level skips the text and background updates.
        if (this.currentLevel == currentLevel) {
            return;
        }

        this.currentLevel = currentLevel;
        levelText.setText(String.valueOf(currentLevel));
        // Level 0 and negative levels both use the blank background.
        if (currentLevel <= 0) {
            setBackgroundResource(R.drawable.building_blank_count_bg);
        } else {
            setBackgroundResource(R.drawable.building_active_count_bg);
        }
    }
}
