/*
 * Floating panel with a speed-up text and a bonus multiplier text that, while shown, bobs its
 * inner layout between its laid-out y and the top of the frame. The bobbing animation is built on
 * the first layout pass but only started by show(), which does nothing before that pass. hide()
 * and detaching from the window make the panel invisible and end the animation.
 */
package com.torromex.rupee.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torromex.rupee.R;

public class NabiullinaFly extends FrameLayout
{
    private AnimatorSet animatorSet;
    private View nabiullinaLayout;
    private TextView textSpeedUp;
    private TextView textBonusMultiplier;

    public NabiullinaFly(Context context) {
        super(context);
        init();
    }

    public NabiullinaFly(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NabiullinaFly(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.nabiullina_fly, this);
        nabiullinaLayout = findViewById(R.id.nabiullina_layout);
        textSpeedUp = (TextView) findViewById(R.id.text_speed_up);
        textBonusMultiplier = (TextView) findViewById(R.id.text_bonus_multiplier);
        // animatorSet is still null here, so this only makes the inner layout invisible.
        hide();

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Read on the first layout, so the bob always spans from that original y to 0,
                // each leg taking 1000 ms and reversing without end.
                float y = nabiullinaLayout.getY();
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(nabiullinaLayout, "y", y, 0).setDuration(1000);
                objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);

                animatorSet = new AnimatorSet();
                animatorSet.playTogether(objectAnimator);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        hide();
        super.onDetachedFromWindow();
    }

    public void show() {
        if (animatorSet != null) {
            if (!animatorSet.isStarted() || !animatorSet.isRunning()) {
                animatorSet.start();
            }

            nabiullinaLayout.setVisibility(VISIBLE);
        }
    }

    public void hide() {
        nabiullinaLayout.setVisibility(INVISIBLE);
        if (animatorSet != null) {
            animatorSet.end();
        }
    }

    public void setTextSpeedUp(String s, int bonusMultiplier)
    {
        textSpeedUp.setText(s);
        // The multiplier is formatted into the bonus_multiplier string resource, e.g. 2 fills its
        // placeholder with 2.
        textBonusMultiplier.setText(getContext().getString(R.string.bonus_multiplier, bonusMultiplier));
    }
}
