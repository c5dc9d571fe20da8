/*
 * Runs a one-shot auto-progress sequence: showAutoProgress makes the view visible, and an instant
 * fade-in starts an animator that fills the bar from 0 to 100. A completion animation then plays
 * on the complete view, and an instant fade-out hides everything. One view-animation listener
 * tells the three view animations apart by identity and chains each step to the next, reporting
 * the steps to an optional AutoProgressAnimateListener. The isCanceled flag, set by reset or by
 * cancelling the progress animator, stops the chain at whichever step is pending. Child views and
 * animations are set up in onFinishInflate, so the view must come from a layout before
 * showAutoProgress or reset is called.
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

public class ImprovedAutoProgressViewController extends RelativeLayout {
    private ProgressBar progressBar;
    private View completeView;
    /**
     * Helper view whose measured height is copied to the progress bar during layout.
     */
    private View barHack;

    private Animation showAnimation;
    private Animation hideAnimation;
    private Animation completeAnimation;
    private ObjectAnimator progressAnimation;

    /**
     * Checked at each chain step; reset and an animator cancel set it, and only showAutoProgress
     * clears it.
     */
    private boolean isCanceled;

    private AutoProgressAnimateListener animateListener;

    /**
     * Called in sequence order: onStartShowing, onShowed, onStartHiding, onHided; a cancel reports
     * nothing.
     */
    public interface AutoProgressAnimateListener {
        void onStartShowing();
        void onShowed();
        void onStartHiding();
        void onHided();
    }

    public void setAnimateListener(AutoProgressAnimateListener l) {
        animateListener = l;
    }

    public ImprovedAutoProgressViewController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImprovedAutoProgressViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.progressBar = (ProgressBar) findViewById(R.id.auto_progress_bar);
        this.completeView = findViewById(R.id.auto_progress_complete);
        barHack = findViewById(R.id.auto_progress_hack);

        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        showAnimation.setAnimationListener(showAnimationListener);
        // Zero duration makes showing and hiding instant, but the end callback still fires and
        // drives the next step.
        showAnimation.setDuration(0);

        hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        hideAnimation.setAnimationListener(showAnimationListener);
        hideAnimation.setDuration(0);

        completeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.complete_anim);
        // Keeps the duration from its resource, which makes it the only timed view animation in
        // the sequence.
        completeAnimation.setAnimationListener(showAnimationListener);

        // Animates the bar's progress property from 0 to 100, matching the max set in
        // showAutoProgress.
        progressAnimation = ObjectAnimator.ofInt(this.progressBar, "progress", 0, 100);
        progressAnimation.setDuration(getResources().getInteger(R.integer.autoprogress_fill_duration));
        progressAnimation.addListener(progressAnimationListener);

        // Stays hidden until showAutoProgress runs.
        setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Progress bar height hack
        if (barHack != null) {
            // Copies the helper view's measured height into the bar's layout params before the
            // children are laid out.
            progressBar.getLayoutParams().height = barHack.getMeasuredHeight();
        }

        super.onLayout(changed, l, t, r, b);
    }

    public void showAutoProgress() {
        // Clears any earlier cancel so the chain can run again, and rewinds the bar to 0 of 100.
        isCanceled = false;
        progressBar.setProgress(0);
        progressBar.setMax(100);
        if (animateListener != null) {
            animateListener.onStartShowing();
        }
        completeView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
        startAnimation(showAnimation);
    }

    public void reset() {
        isCanceled = true;
        progressBar.clearAnimation();
        completeView.clearAnimation();
        // A running ObjectAnimator reports onAnimationCancel and then onAnimationEnd when
        // cancelled; because isCanceled is already set, the end callback returns before the
        // completion animation.
        progressAnimation.cancel();
        setVisibility(View.INVISIBLE);
    }

    private Animation.AnimationListener showAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Required
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // After a cancel, a view animation that still ends does not advance the sequence.
            if (isCanceled) {
                return;
            }

            if (animation == showAnimation) {
                if (animateListener != null) {
                    animateListener.onShowed();
                }
                progressAnimation.start();
            } else if (animation == completeAnimation) {
                if (animateListener != null) {
                    animateListener.onStartHiding();
                }
                // Removes this view's finished animation before the hide animation starts on it.
                clearAnimation();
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
            // Required
        }
    };

    private Animator.AnimatorListener progressAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(android.animation.Animator animation) {
            // Required
        }

        @Override
        public void onAnimationEnd(android.animation.Animator animation) {
            if (isCanceled) {
                return;
            }
            // Completion plays on the child view, but its end still reaches the shared listener
            // above, which starts the hide.
            completeView.startAnimation(completeAnimation);
        }

        @Override
        public void onAnimationCancel(android.animation.Animator animation) {
            // A cancel from outside reset also stops the chain and hides the view at once.
            isCanceled = true;
            setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(android.animation.Animator animation) {
            // Required
        }
    };

    public boolean isCanceled() {
        return isCanceled;
    }
}
