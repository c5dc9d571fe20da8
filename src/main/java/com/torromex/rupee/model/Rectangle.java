/*
 * Holds a box as left, bottom, width and height, plus a flag saying whether those numbers are
 * still in density-independent units. entityFromJSON builds one from a nested JSON array.
 * getRectInPixelSize turns a flagged box into a new one with each number passed through
 * DimensionHelper.getDimension.
 */
package com.torromex.rupee.model;

import android.content.Context;

import com.torromex.rupee.helpers.DimensionHelper;

import org.json.JSONArray;

public class Rectangle {

    private float left;

    private float bottom;

    private float width;

    private float height;

    /**
     * True until the box has been converted. getRectInPixelSize reads it to choose between
     * converting and copying, and no setter changes it.
     */
    private boolean inDpi;

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getBottom() {
        return bottom;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public boolean isInDpi() {
        return inDpi;
    }

    /**
     * Expects [[left, bottom], [width, height]]. A null array, a missing inner array or a missing
     * number leaves that value at 0, so [[10, 20]] gives left 10, bottom 20, width 0 and height 0.
     * The result is always flagged as density-independent.
     */
    public static Rectangle entityFromJSON(JSONArray data) {
        float left = 0f, bottom = 0f, width = 0f, height = 0f;
        if (data != null) {
            JSONArray pos = data.optJSONArray(0);
            if (pos != null) {
                left = (float)pos.optDouble(0, 0);
                bottom = (float)pos.optDouble(1, 0);
            }

            JSONArray size = data.optJSONArray(1);
            if (size != null) {
                width = (float)size.optDouble(0, 0);
                height = (float)size.optDouble(1, 0);
            }
        }
        return new Rectangle(left, bottom, width, height);
    }

    public Rectangle(float left, float bottom, float width, float height) {
        this(left, bottom, width, height, true);
    }

    public Rectangle(float left, float bottom, float width, float height, boolean inDpi) {
        this.left = left;
        this.bottom = bottom;
        this.width = width;
        this.height = height;
        this.inDpi = inDpi;
    }

    @Override
    public Object clone() {
        return new Rectangle(left, bottom, width, height, inDpi);
    }

    /**
     * A box already in pixels comes back as a plain copy. The converted box is flagged false, so
     * calling this again on the result copies it instead of converting twice.
     */
    public Rectangle getRectInPixelSize(Context context) {
        if (!isInDpi()) return (Rectangle) clone();
        return new Rectangle(1 * DimensionHelper.getDimension(context, left),
                ((float) 1.0) * DimensionHelper.getDimension(context, bottom),
                1 * DimensionHelper.getDimension(context, width),
                1 * DimensionHelper.getDimension(context, height),
                false);
    }
}
