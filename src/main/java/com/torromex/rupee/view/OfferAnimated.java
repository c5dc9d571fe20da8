/*
 * Clickable offer banner with a timer label that bobs its inner layout between its laid-out y and
 * the top of the frame, and posts "ui_open_shop_stars" through Common when tapped. The animator is
 * created and started on the first layout pass, ended on detach and restarted on reattach. show()
 * and hide() start or end it and toggle the whole view's visibility.
 */
package com.torromex.rupee.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;

public class OfferAnimated extends FrameLayout
{
    private ObjectAnimator animator;
    private View offerLayout;
    private TextView timer;

    public OfferAnimated(Context context) {
        super(context);
        init();
    }

    public OfferAnimated(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OfferAnimated(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.offer_item, this);
        offerLayout = findViewById(R.id.offer_layout);
        offerLayout.setOnClickListener(view -> Common.sendIntent("ui_open_shop_stars"));
        timer = (TextView) findViewById(R.id.offer_timer);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first stops later layouts from rebuilding the animator
                // from a y that the animation has already moved.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float y = offerLayout.getY();
                animator = ObjectAnimator.ofFloat(offerLayout, "y", y, 0).setDuration(1000);
                animator.setRepeatMode(ObjectAnimator.REVERSE);
                animator.setRepeatCount(ObjectAnimator.INFINITE);
                if (!animator.isRunning() && !animator.isStarted()) {
                    animator.start();
                }
            }
        });
    }

    public void show() {
        if (animator != null) {
            if (!animator.isStarted() || !animator.isRunning()) {
                animator.start();
            }

            // Visibility only changes once the animator exists, so calling show() before the first
            // layout leaves the view as it is.
            setVisibility(VISIBLE);
        }
    }

    public void hide() {
        setVisibility(INVISIBLE);
        if (animator != null) {
            animator.end();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (animator != null && !animator.isRunning() && !animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.end();
        }

        super.onDetachedFromWindow();
    }

    public void setTimer(String timeText)
    {
        // The null check lets this be called without failing when the layout has no offer_timer
        // view.
        if (timer != null)
        {
            timer.setText(timeText);
        }
    }
}
