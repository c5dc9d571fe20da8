/*
 * Animates one or more margins of a view by rewriting its MarginLayoutParams on each animation
 * frame. The constructors or setters store a start margin, an end margin and an on/off flag for
 * each side. applyTransformation then linearly interpolates each flagged side between its start
 * and end at the interpolated time and requests a new layout, leaving unflagged sides at their
 * current values. The view's layout params must be MarginLayoutParams, because they are cast to
 * that type on every frame.
 */
package com.torromex.rupee.view.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewMarginAnimation extends Animation {

    /**
     * Side selectors are distinct bits, so callers can OR them into one mask; for example,
     * ANIMATE_TOP_MARGIN | ANIMATE_LEFT_MARGIN = 0x9 animates top and left.
     */
    public static final int ANIMATE_TOP_MARGIN = 0x00000001;
    public static final int ANIMATE_RIGHT_MARGIN = 0x00000002;
    public static final int ANIMATE_BOTTOM_MARGIN = 0x00000004;
    public static final int ANIMATE_LEFT_MARGIN = 0x00000008;

    private View animatedView;

    /**
     * Every side flag starts false and every margin starts at 0, so a side is interpolated only
     * after it has been flagged explicitly.
     */
    private int startTopMargin;
    private int endTopMargin;
    private boolean topAnimated;

    private int startRightMargin;
    private int endRightMargin;
    private boolean rightAnimated;

    private int startBottomMargin;
    private int endBottomMargin;
    private boolean bottomAnimated;

    private int startLeftMargin;
    private int endLeftMargin;
    private boolean leftAnimated;

    public void setAnimatedView(View animatedView) {
        this.animatedView = animatedView;
    }

    public boolean isTopAnimated() {
        return topAnimated;
    }

    public void setTopAnimated(boolean topAnimated) {
        this.topAnimated = topAnimated;
    }

    public boolean isRightAnimated() {
        return rightAnimated;
    }

    public void setRightAnimated(boolean rightAnimated) {
        this.rightAnimated = rightAnimated;
    }

    public boolean isBottomAnimated() {
        return bottomAnimated;
    }

    public void setBottomAnimated(boolean bottomAnimated) {
        this.bottomAnimated = bottomAnimated;
    }

    public boolean isLeftAnimated() {
        return leftAnimated;
    }

    public void setLeftAnimated(boolean leftAnimated) {
        this.leftAnimated = leftAnimated;
    }

    /**
     * Each flag is tested on its own, so any combination of bits enables the matching sides and
     * clears the rest, and bits outside the four constants are ignored. Example: 0x6 enables right
     * and bottom and disables top and left.
     */
    public void setAnimatedMargins(int animatedMargins) {
        setTopAnimated((animatedMargins & ANIMATE_TOP_MARGIN) != 0);
        setRightAnimated((animatedMargins & ANIMATE_RIGHT_MARGIN) != 0);
        setBottomAnimated((animatedMargins & ANIMATE_BOTTOM_MARGIN) != 0);
        setLeftAnimated((animatedMargins & ANIMATE_LEFT_MARGIN) != 0);
    }

    public int getStartTopMargin() {
        return startTopMargin;
    }

    public void setStartTopMargin(int startTopMargin) {
        this.startTopMargin = startTopMargin;
    }

    public int getStartRightMargin() {
        return startRightMargin;
    }

    public void setStartRightMargin(int startRightMargin) {
        this.startRightMargin = startRightMargin;
    }

    public int getStartBottomMargin() {
        return startBottomMargin;
    }

    public void setStartBottomMargin(int startBottomMargin) {
        this.startBottomMargin = startBottomMargin;
    }

    public int getStartLeftMargin() {
        return startLeftMargin;
    }

    public void setStartLeftMargin(int startLeftMargin) {
        this.startLeftMargin = startLeftMargin;
    }

    /**
     * Arguments run clockwise from the top (top, right, bottom, left); the ten-argument
     * constructor reorders its per-side start/end pairs into this order.
     */
    public void setStartMargins(int topMargin, int rightMargin, int bottomMargin, int leftMargin) {
        setStartTopMargin(topMargin);
        setStartRightMargin(rightMargin);
        setStartBottomMargin(bottomMargin);
        setStartLeftMargin(leftMargin);
    }

    public int getEndTopMargin() {
        return endTopMargin;
    }

    public void setEndTopMargin(int endTopMargin) {
        this.endTopMargin = endTopMargin;
    }

    public int getEndRightMargin() {
        return endRightMargin;
    }

    public void setEndRightMargin(int endRightMargin) {
        this.endRightMargin = endRightMargin;
    }

    public int getEndBottomMargin() {
        return endBottomMargin;
    }

    public void setEndBottomMargin(int endBottomMargin) {
        this.endBottomMargin = endBottomMargin;
    }

    public int getEndLeftMargin() {
        return endLeftMargin;
    }

    public void setEndLeftMargin(int endLeftMargin) {
        this.endLeftMargin = endLeftMargin;
    }

    public void setEndMargins(int topMargin, int rightMargin, int bottomMargin, int leftMargin) {
        setEndTopMargin(topMargin);
        setEndRightMargin(rightMargin);
        setEndBottomMargin(bottomMargin);
        setEndLeftMargin(leftMargin);
    }


    /**
     * Stores all eight margins first and then decodes the mask, so a side whose bit is absent
     * keeps its stored start and end values but is not animated.
     */
    public ViewMarginAnimation(View animatedView, int animatedMargins,
                               int startTopMargin, int endTopMargin,
                               int startRightMargin, int endRightMargin,
                               int startBottomMargin, int endBottomMargin,
                               int startLeftMargin, int endLeftMargin) {

        setAnimatedView(animatedView);
        setStartMargins(startTopMargin, startRightMargin, startBottomMargin, startLeftMargin);
        setEndMargins(endTopMargin, endRightMargin, endBottomMargin, endLeftMargin);
        setAnimatedMargins(animatedMargins);

    }


    /**
     * The switch matches exact values, so only a single flag selects a side. Any other value,
     * including an OR of several flags, matches no case and leaves all four sides unanimated with
     * zero start and end margins.
     */
    public ViewMarginAnimation(View animatedView, int marginToAnimate,
                               int startMargin, int endMargin) {

        setAnimatedView(animatedView);

        switch (marginToAnimate){
            case ANIMATE_TOP_MARGIN:
                setTopAnimated(true);
                setStartTopMargin(startMargin);
                setEndTopMargin(endMargin);
                break;

            case ANIMATE_RIGHT_MARGIN:
                setRightAnimated(true);
                setStartRightMargin(startMargin);
                setEndRightMargin(endMargin);
                break;

            case ANIMATE_BOTTOM_MARGIN:
                setBottomAnimated(true);
                setStartBottomMargin(startMargin);
                setEndBottomMargin(endMargin);
                break;

            case ANIMATE_LEFT_MARGIN:
                setLeftAnimated(true);
                setStartLeftMargin(startMargin);
                setEndLeftMargin(endMargin);
                break;
        }

    }


    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // A missing view or missing layout params makes the frame do nothing instead of throwing.
        if(animatedView == null) return;
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) animatedView.getLayoutParams();
        if(layoutParams == null) return;

        // Each side is recomputed from its stored start and end values rather than from the
        // previous frame, so the result depends only on interpolatedTime.
        layoutParams.topMargin = setTransformationMargin(interpolatedTime,
                isTopAnimated(), getStartTopMargin(), getEndTopMargin(), layoutParams.topMargin);

        layoutParams.rightMargin = setTransformationMargin(interpolatedTime,
                isRightAnimated(), getStartRightMargin(), getEndRightMargin(), layoutParams.rightMargin);

        layoutParams.bottomMargin = setTransformationMargin(interpolatedTime,
                isBottomAnimated(), getStartBottomMargin(), getEndBottomMargin(), layoutParams.bottomMargin);

        layoutParams.leftMargin = setTransformationMargin(interpolatedTime,
                isLeftAnimated(), getStartLeftMargin(), getEndLeftMargin(), layoutParams.leftMargin);

        // Changing the params fields alone does not move the view; requesting a layout makes the
        // parent measure and place it with the new margins.
        animatedView.requestLayout();
    }


    private int setTransformationMargin(float interpolatedTime,
                                        boolean isAnimated, int startMargin, int endMargin, int margin){

        // Unflagged sides return the margin passed in, which is the value already in the layout
        // params, so they are left unchanged.
        if(!isAnimated) return margin;

        // Linear interpolation, truncated toward zero by the int cast. Example: start 10, end 50
        // and time 0.25 give 10 + 40 * 0.25 = 20; start 0, end -10 and time 0.25 give -2.5, stored
        // as -2. An interpolator that overshoots past 1 carries the margin beyond the end value.
        margin = (int) (startMargin + (endMargin - startMargin) * interpolatedTime);

        return margin;
    }

}
