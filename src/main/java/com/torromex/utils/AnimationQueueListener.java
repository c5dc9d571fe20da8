/*
 * Plays view animations strictly one after another. Each registered animation maps to its
 * successor, and this listener is set on both. When an animation ends, its successor is started on
 * the animated view, and that successor's end returns here and continues the chain. An animation
 * with no successor, or a missing view, hands the end to the final listener. Example with A→B and
 * B→C: the end of A starts B, the end of B starts C, and the end of C calls the final listener.
 */
package com.torromex.utils;

import android.view.View;
import android.view.animation.Animation;

import java.util.HashMap;
import java.util.Map;

// устанавливает анимации совершенно последовательно
public class AnimationQueueListener implements Animation.AnimationListener {

    private Animation.AnimationListener finalAnimationListener;
    /**
     * Maps each animation to the one that plays after it; put replaces any earlier successor, so
     * an animation has at most one.
     */
    private Map<Animation, Animation> animationToNextAnimationMap;
    private View animatedView;

    /**
     * While false, onAnimationEnd returns at once, so neither the next animation nor the final
     * listener runs.
     */
    private boolean enabled = true;

    public AnimationQueueListener(Animation.AnimationListener onAnimationEndOfEmptyList) {
        animationToNextAnimationMap = new HashMap<>();
        finalAnimationListener = onAnimationEndOfEmptyList;
    }

    /**
     * Ставит анимацию после анимации
     *
     * @param animationToAttachTo    анимация из очереди
     * @param animationToPlaceBefore анимация, которую будем вставлять
     */
    public void setAnimationAfter(Animation animationToAttachTo, Animation animationToPlaceBefore) {
        if (animationToAttachTo == null || animationToPlaceBefore == null) {
            return;
        }
        // An Animation holds a single listener, so this replaces whatever listener either
        // animation had before.
        animationToAttachTo.setAnimationListener(this);
        animationToPlaceBefore.setAnimationListener(this);
        animationToNextAnimationMap.put(animationToAttachTo, animationToPlaceBefore);
    }

    /**
     * Устанавливает вью, на которое вешать анимации
     *
     * @param animatedView на что вешать анимации
     */
    public void setAnimatedView(View animatedView) {
        this.animatedView = animatedView;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (!enabled) {
            return;
        }

        // Without a view the chain cannot continue, so the end is treated as the end of the whole
        // queue.
        if (animatedView == null) {
            if (finalAnimationListener != null) {
                finalAnimationListener.onAnimationEnd(animation);
            }
            return;
        }

        // An animation with no successor is the last in its chain.
        if (!animationToNextAnimationMap.containsKey(animation)) {
            if (finalAnimationListener != null) {
                finalAnimationListener.onAnimationEnd(animation);
            }
            return;
        }

        Animation nextAnim = animationToNextAnimationMap.get(animation);
        // Removes the finished animation from the view before its successor is started on it.
        animatedView.clearAnimation();
        animatedView.startAnimation(nextAnim);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
