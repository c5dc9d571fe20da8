/*
 * A layout that plays a one-shot progress sequence: fade in, fill the bar from 0 to 100 over a
 * duration read from resources, play a completion animation on completeView, then fade out and
 * turn invisible. Each stage is started from the previous stage's end callback, and the optional
 * AutoProgressAnimateListener hears each step. isCanceled stops the chain at the next end
 * callback; reset or a cancelled fill sets it, and showAutoProgress clears it. Children must be
 * inflated before showAutoProgress or reset is called.
 */
package com.torromex.rupee.controller.viewControllers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torromex.rupee.R;

public class AutoProgressViewController extends RelativeLayout {

    private ProgressBar progressBar;
    private View completeView;
    private View barHack;

    private Animation showAnimation;
    private Animation hideAnimation;
    private Animation completeAnimation;
    private ObjectAnimator progressAnimation;


    private AutoProgressAnimateListener animateListener;

    private boolean isCanceled;

    public void setAnimateListener(AutoProgressAnimateListener animateListener) {
        this.animateListener = animateListener;
    }

    public AutoProgressViewController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoProgressViewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These ids must exist among the inflated children; only barHack is null-checked later, in
        // onLayout.
        progressBar = (ProgressBar) findViewById(R.id.auto_progress_bar);
        completeView = findViewById(R.id.auto_progress_complete);
        barHack = findViewById(R.id.auto_progress_hack);

        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        showAnimation.setAnimationListener(showAnimationListener);
        hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        // One listener serves all three view animations and tells them apart by identity in
        // onAnimationEnd.
        hideAnimation.setAnimationListener(showAnimationListener);
        completeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.complete_anim);
        completeAnimation.setAnimationListener(showAnimationListener);

        progressAnimation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        progressAnimation.setDuration(getResources().getInteger(R.integer.autoprogress_fill_duration));
        progressAnimation.addListener(progressAnimationListener);

    }


    /**
     * On every layout pass the bar's height is copied from barHack's measured height before the
     * children are placed, so the bar takes that view's height.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (barHack != null) {
            progressBar.getLayoutParams().height = barHack.getMeasuredHeight();
        }
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Starts again from an empty, visible bar with the completion view hidden, so a second call
     * begins a fresh sequence.
     */
    public void showAutoProgress() {
        isCanceled = false;
        progressBar.setProgress(0);
        progressBar.setMax(100);
        if (animateListener != null) {
            animateListener.onStartShowing();
        }
        completeView.setVisibility(INVISIBLE);
        progressBar.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        startAnimation(showAnimation);
    }

    /**
     * The flag is set first, so end callbacks fired while the animations are cleared or cancelled
     * stop the chain instead of advancing it.
     */
    public void reset(){
        isCanceled = true;
        progressBar.clearAnimation();
        completeView.clearAnimation();
        progressAnimation.cancel();
        setVisibility(INVISIBLE);
    }

    private Animation.AnimationListener showAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

            if(isCanceled){
                return;
            }

            // Order of the chain: the show end starts the fill, the completion end starts the
            // hide, and the hide end makes the layout invisible.
            if (animation == showAnimation) {
                if (animateListener != null) {
                    animateListener.onShowed();
                }
                progressAnimation.start();
            } else if (animation == completeAnimation) {
                if (animateListener != null) {
                    animateListener.onStartHiding();
                }
                clearAnimation();
                // The completion animation runs on completeView, but the fade-out runs on this
                // whole layout.
                startAnimation(hideAnimation);
            } else if (animation == hideAnimation) {
                if (animateListener != null) {
                    animateListener.onHided();
                }
                setVisibility(INVISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private Animator.AnimatorListener progressAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {

            if(isCanceled){
                return;
            }

            completeView.startAnimation(completeAnimation);
        }

        // ObjectAnimator calls onAnimationEnd after onAnimationCancel, so setting the flag here
        // keeps a cancelled fill from starting the completion animation.
        @Override
        public void onAnimationCancel(Animator animator) {
            isCanceled = true;
            setVisibility(INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    public interface AutoProgressAnimateListener{

        void onStartShowing();

        void onShowed();

        void onStartHiding();

        void onHided();
    }

    /**
     * Stays true after a reset or a cancelled fill until the next showAutoProgress; a run that
     * completes leaves it false.
     */
    public boolean isCanceled(){
        return isCanceled;
    }
}
