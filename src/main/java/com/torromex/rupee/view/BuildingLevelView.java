/*
 * Displays a building's level number in a text view, staying invisible while the level is 0 and
 * showing the number otherwise; the LevelLabel is only stored and returned, and onLeftSide
 * repositions the text inside the frame.
 */
package com.torromex.rupee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torromex.rupee.R;
import com.torromex.rupee.model.game.entities.city.LevelLabel;

public class BuildingLevelView extends FrameLayout {
    private TextView levelTextView;
    private int level;
    private LevelLabel levelLabel;

    public BuildingLevelView(Context context) {
        super(context);
        init();
    }

    public BuildingLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BuildingLevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_building_level, this);

        levelTextView = (TextView)findViewById(R.id.building_level_text);

        // Starts hidden to match the default level of 0, since setLevel(0) on a fresh view returns
        // early and would never hide it.
        setVisibility(INVISIBLE);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        // Repeated values are ignored, so the text is only rewritten on a change; e.g. 0 → 3 shows
        // "3", and 3 → 0 hides the view while leaving the old text in place.
        if (this.level == level) {
            return;
        }

        this.level = level;

        if (level == 0) {
            setVisibility(INVISIBLE);
        } else {
            levelTextView.setText(String.valueOf(level));
            setVisibility(VISIBLE);
        }
    }

    public LevelLabel getLevelLabel() {
        return levelLabel;
    }

    public void setLevelLabel(LevelLabel levelLabel) {
        this.levelLabel = levelLabel;
    }

    public void onLeftSide(boolean onLeftSide) {
        // Replaces the text view's layout params with fresh wrap-content ones, so any params set
        // in the layout file are dropped; gravity is left when true, centred otherwise.
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = onLeftSide ? Gravity.LEFT : Gravity.CENTER;
        levelTextView.setLayoutParams(layoutParams);
    }
}
