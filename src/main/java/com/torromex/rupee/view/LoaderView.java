/*
 * Loading overlay toggled between hidden and shown by setLoaderState, which plays a show or hide
 * animation and flips visibility. A process animation runs on the inner loader_view child from
 * inflation onwards.
 */
package com.torromex.rupee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.torromex.rupee.R;

public class LoaderView extends FrameLayout {
    public static final int LOADER_STATE_HIDED = 0;
    public static final int LOADER_STATE_SHOWED = 1;
    /**
     * Field initializers run after the FrameLayout constructor, so getContext() already returns
     * the context here.
     */
    private Animation showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loader_show);
    private Animation hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loader_hide);
    private Animation processAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loader_process);
    private int loaderState = LoaderView.LOADER_STATE_HIDED;

    public void setLoaderState(int value)
    {
        // Setting the current state again does nothing, so the animations are not restarted;
        // values other than the two constants are stored but change nothing on screen.
        if (this.loaderState == value)
        {
            return;
        }

        this.loaderState = value;

        if (this.loaderState == LOADER_STATE_HIDED)
        {
            this.clearAnimation();
            this.startAnimation(hideAnimation);
            this.setVisibility(INVISIBLE);
        }
        else if (this.loaderState == LOADER_STATE_SHOWED)
        {
            this.clearAnimation();
            this.startAnimation(showAnimation);
            this.setVisibility(VISIBLE);
        }
    }

    public LoaderView(Context context) {
        this(context, null);
    }

    public LoaderView(Context context,  AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Starts hidden to match the initial HIDED state, except in the layout editor, where the
        // overlay stays visible in the preview.
        if (!isInEditMode()) {
            setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Requires a child with id loader_view among the children inflated from XML.
        findViewById(R.id.loader_view).startAnimation(processAnimation);
    }
}
