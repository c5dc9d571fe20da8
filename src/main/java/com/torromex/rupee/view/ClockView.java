/*
 * Clock face whose hour, minute and second hands spin through repeated rotate animations once the
 * view is inflated from XML. An optional listener is called when the second hand's animation
 * finishes. The hands are looked up in onFinishInflate, so startAnimation needs that to have run
 * first.
 */
package com.torromex.rupee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import com.torromex.rupee.R;

import java.util.concurrent.TimeUnit;

public class ClockView extends FrameLayout implements Animation.AnimationListener {
    public interface AnimationEndListener {
        void onAnimationEnd();
    }

    private View mSecondArrow;
    private View mMinuteArrow;
    private View mHourArrow;

    private AnimationEndListener mListener;

    public ClockView(Context context) {
        super(context);
    }

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ClockView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The child layout is added here rather than in the constructors, so only a ClockView
        // inflated from XML gets its hands.
        inflate(getContext(), R.layout.view_clock, this);

        mSecondArrow = findViewById(R.id.secondArrowView);
        mMinuteArrow = findViewById(R.id.minuteArrowView);
        mHourArrow = findViewById(R.id.hourArrowView);

        startAnimation();
    }

    public void setAnimationEndListener(AnimationEndListener listener) {
        mListener = listener;
    }

    public void startAnimation() {
        long gameTimerValue = TimeUnit.SECONDS.toMillis(5);

        // With a 5000 ms base, the hour hand runs 5000 ms twice (repeat 1, 10000 ms in all) and
        // the minute hand 1000 ms six times (6000 ms). The second hand runs 333 ms (integer 1000 /
        // 3) sixteen times, about 5328 ms. Each hand gets its own animation instance loaded from
        // the same resource.
        long minuteValue = gameTimerValue / 5;
        long secondValue = minuteValue / 3;

        RotateAnimation anim;

        anim = (RotateAnimation)AnimationUtils.loadAnimation(getContext(), R.anim.arrow_rotate);
        anim.setDuration(gameTimerValue);
        anim.setRepeatCount(1);

        mHourArrow.startAnimation(anim);

        anim = (RotateAnimation)AnimationUtils.loadAnimation(getContext(), R.anim.arrow_rotate);
        anim.setDuration(minuteValue);
        anim.setRepeatCount(5);

        mMinuteArrow.startAnimation(anim);

        anim = (RotateAnimation)AnimationUtils.loadAnimation(getContext(), R.anim.arrow_rotate);
        anim.setDuration(secondValue);
        anim.setRepeatCount(15);
        // Only the second hand reports to this class, so the end callback comes at about 5328 ms,
        // while the hour and minute hands are still turning.
        anim.setAnimationListener(this);

        mSecondArrow.startAnimation(anim);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (mListener != null) {
            mListener.onAnimationEnd();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
