/*
 * Hosts a clickable airship in a frame layout; the airship bobs up and down forever, and a click
 * broadcasts ui_show_vk_platform. The animator is built on the first global layout, when the
 * airship's laid-out y is known. It moves from that y to the top of the frame over three seconds
 * and reverses with no end. Attaching starts the animator again if it has been built and is idle,
 * and detaching ends it.
 */
package com.torromex.rupee.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;

public class VkAirshipAnimated extends FrameLayout {

    private View airship;
    private ObjectAnimator animator;

    public VkAirshipAnimated(Context context) {
        super(context);
        init();
    }

    public VkAirshipAnimated(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VkAirshipAnimated(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.vk_airship, this);
        airship = findViewById(R.id.vk_airship);

        airship.setOnClickListener(view -> Common.sendIntent("ui_show_vk_platform"));

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed first, so the animator is created only once rather than
                // on every layout pass.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The animation runs between the laid-out position and y = 0, the top edge of this
                // frame.
                animator = ObjectAnimator.ofFloat(
                        airship,
                        "y",
                        airship.getY(),
                        (float) 0)
                        .setDuration(3000);

                animator.setRepeatMode(ObjectAnimator.REVERSE);
                animator.setRepeatCount(ObjectAnimator.INFINITE);
                if (!animator.isRunning() && !animator.isStarted()) {
                    animator.start();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // animator is null until the first layout, so an attach before then does nothing. After a
        // detach has ended it, a later attach starts it again.
        if (animator != null && !animator.isRunning() && !animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            // Ending the animator on detach keeps the endless animation from running for a view
            // that is off screen.
            animator.end();
        }
        super.onDetachedFromWindow();
    }
}
