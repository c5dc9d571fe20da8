package com.torromex.rupee.controller.viewControllers.street;

import android.content.Context;
import android.graphics.Color;

/**
 * One of the street's equal-width segments, in a row from the left. It shows the ground and
 * decides, from the scroll position, whether the buildings over it (childsIds) keep their images.
 */
public class PartViewController extends CellViewController {
    private static final int GROUND_COLOR = Color.rgb(96, 96, 104);

    private int partWidth;
    private int offsetX;

    public PartViewController(Context context) {
        super(context);
        setBackgroundColor(GROUND_COLOR);
    }

    public int getPartWidth() {
        return partWidth;
    }

    public void setPartWidth(int partWidth) {
        this.partWidth = partWidth;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    /**
     * A part has nothing of its own to load. Each building over it needs its images while any of
     * its parts should load, so a building spanning two parts stays loaded while one is near.
     */
    @Override
    protected void setNeedLoad(boolean needLoad) {
        super.setNeedLoad(needLoad);
        setShouldLoad(needLoad);
        setLoaded(needLoad);

        StreetViewController street = getStreetViewController();
        if (street == null) return;

        for (Integer childId : childsIds) {
            CellViewController child = street.getCellViewControllerWithId(childId);
            if (child != null) {
                child.setNeedLoad(child.shouldParentsLoad());
            }
        }
    }
}
