/*
 * Shows a clickable bug image that rocks back and forth by rotation without end once it has been
 * laid out, and posts the "ui_open_fragment_virus" intent through Common when tapped. The animator
 * is built and started on the first layout pass, ended on detach and started again on reattach, so
 * the field stays null until that first layout.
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

public class BugAnimated extends FrameLayout
{
    private ObjectAnimator animator;
    private View bug;
        
    public BugAnimated(Context context) {
        super(context);
        init();
    }

    public BugAnimated(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BugAnimated(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init() {
        inflate(getContext(), R.layout.bug_layout, this);    
        bug = findViewById(R.id.bug);
        bug.setOnClickListener(view -> Common.sendIntent("ui_open_fragment_virus"));       
        // The listener removes itself first, so only the first layout builds an animator; later
        // layouts would otherwise create and start extra ones.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Rotates from 0 to 25 degrees; with REVERSE and INFINITE it swings 0→25→0 and so
                // on, each leg taking 5000 ms after an initial 2000 ms delay.
                animator = ObjectAnimator.ofFloat(bug, "rotation", 0, 25);

                animator.setRepeatMode(ObjectAnimator.REVERSE);
                animator.setRepeatCount(ObjectAnimator.INFINITE);
                animator.setStartDelay(2000);
                animator.setDuration(5000);

                if (!animator.isRunning() && !animator.isStarted()) {
                    animator.start();
                }
            }
        });
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // Restarts the animator that onDetachedFromWindow ended; nothing starts while the animator
        // is still null, before the first layout.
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
}
