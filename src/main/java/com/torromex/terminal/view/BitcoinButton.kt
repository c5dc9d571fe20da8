/*
 * Image button with two animation paths. Touch events passed in through onTouch drive
 * Animator-based scale-down and scale-up steps, and each step ends the other before it starts. A
 * separate view Animation loops without end: the inner listener starts the bounce-up when
 * bounce-down ends. When bounce-up ends, the listener starts a new bounce-down and rewinds the
 * frame animation on the background. stopBounceAnim breaks this loop.
 */
package com.torromex.terminal.view

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatImageView
import com.daasuu.ei.Ease
import com.daasuu.ei.EasingInterpolator
import com.torromex.terminal.R
import com.torromex.terminal.animation.AnimationListenerAdapter
import com.torromex.terminal.animation.EasingAnimaionInterpolator

class BitcoinButton : AppCompatImageView {

    private var scaleDownAnimator: Animator? = null
    private var scaleUpAnimator: Animator? = null

    private var bounceDownAnimation: Animation? = null
    private var bounceUpAnimation: Animation? = null

    private val animationListener = AnimationListener()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * This is not a View touch override, so callers must forward events to it. Only ACTION_DOWN
     * and ACTION_UP act; other actions, such as ACTION_MOVE or ACTION_CANCEL, are ignored.
     */
    fun onTouch(motionEvent: MotionEvent) {
        Log.d("eventAction: ", motionEvent.action.toString())

        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> onPressDown()
            MotionEvent.ACTION_UP -> onPressUp()
        }
    }

    fun startBounceAnim() {
        val bounceDown = AnimationUtils.loadAnimation(context, R.anim.bounce_down)
        bounceDown.setAnimationListener(animationListener)
        bounceDown.interpolator = EasingAnimaionInterpolator(Ease.ELASTIC_OUT)
        bounceDownAnimation = bounceDown
        startAnimation(bounceDown)
    }

    fun stopBounceAnim() {
        // The listener is removed before clearing, so an end callback from clearAnimation cannot
        // chain another bounce.
        animation?.setAnimationListener(null)
        clearAnimation()
    }

    private fun onPressDown() {
        // Ending the scale-up animator jumps it to its final values, so two scale animators never
        // run on this view at once.
        scaleUpAnimator?.end()

        val animator = AnimatorInflater.loadAnimator(context, R.animator.scale_touch_down)
        animator.interpolator = EasingInterpolator(Ease.ELASTIC_OUT)
        animator.setTarget(this)
        animator.start()
        scaleDownAnimator = animator
    }

    private fun onPressUp() {
        // This mirrors onPressDown: the running scale-down is finished before the scale-up starts.
        scaleDownAnimator?.end()

        val animator = AnimatorInflater.loadAnimator(context, R.animator.scale_touch_up)
        animator.interpolator = EasingInterpolator(Ease.ELASTIC_OUT)
        animator.setTarget(this)
        animator.start()
        scaleUpAnimator = animator
    }

    private fun startShineAnim() {
        // The background must be an AnimationDrawable, or the cast throws. Stopping and selecting
        // frame 0 rewinds it, so start plays from the first frame even if it was mid-run.
        val drawable = background as AnimationDrawable
        drawable.stop()
        drawable.selectDrawable(0)
        drawable.start()
    }

    inner class AnimationListener : AnimationListenerAdapter() {

        override fun onAnimationEnd(animation: Animation?) {
            // Detaching the listener and clearing first stops the finished animation from calling
            // back again before the next phase is set.
            animation?.setAnimationListener(null)
            clearAnimation()

            // The identity check picks the phase. When bounce-down ends, bounce-up starts. Any
            // other end, meaning bounce-up, restarts the cycle and the shine.
            if (animation === bounceDownAnimation) {
                bounceUpAnimation = AnimationUtils.loadAnimation(context, R.anim.bounce_up).apply {
                    interpolator = EasingAnimaionInterpolator(Ease.ELASTIC_OUT)
                    setAnimationListener(animationListener)
                }
                startAnimation(bounceUpAnimation)
            } else {
                startBounceAnim()
                startShineAnim()
            }
        }
    }
}
