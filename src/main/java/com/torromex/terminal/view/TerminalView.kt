/*
 * A FrameLayout that inflates its layout binding in onFinishInflate and then drives the terminal's
 * visuals: an active/inactive state held in curTerminalState, typed input text, a pop-in button,
 * boost icons and a boost shadow. Touches on the background are passed to the button and switch
 * the terminal to active before the registered listener runs. Each public method dereferences
 * binding with !!, so calling one before onFinishInflate throws a NullPointerException.
 */
package com.torromex.terminal.view

import android.animation.AnimatorInflater
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import com.daasuu.ei.Ease
import com.daasuu.ei.EasingInterpolator
import com.torromex.terminal.R
import com.torromex.terminal.common.BoostType
import com.torromex.terminal.common.Message
import com.torromex.terminal.databinding.ViewTerminalBinding

class TerminalView : FrameLayout {

    private var binding: ViewTerminalBinding? = null
    private var clickListener: OnClickListener? = null
    /**
     * Starts at -1, which matches neither state, so the onInactive call from onFinishInflate is
     * not skipped by its own guard.
     */
    private var curTerminalState = -1

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(
        context, attrs
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Inflates the layout with this view as parent and attaches it (true), so the children
        // become children of this FrameLayout.
        binding = ViewTerminalBinding.inflate(LayoutInflater.from(context), this, true)
        binding!!.terminalBackground.setOnTouchListener(::onTouch)

        // Starts in the inactive look: inactive background and the button's bounce animation
        // running.
        onInactive()
    }

    fun setTime(text: String) {
        binding!!.timeTextView.text = text
    }

    /**
     * Values other than ACTIVE and INACTIVE are ignored. Setting the current state again does
     * nothing, because onActive and onInactive return early.
     */
    fun setTerminalState(state: Int) {
        if (state == ACTIVE) {
            onActive()
        }

        if (state == INACTIVE) {
            onInactive()
        }
    }

    fun addMessage(message: Message) {
        binding!!.messageViewer.addMessage(message)
    }

    fun setInputText(text: String) {
        binding!!.terminalInput.text = text
    }

    // Erases the input text step by step, every 20 ms, until it is empty
    fun clearInputText() {
        // Each step drops the last two characters, not one. For example, "abcde" becomes "abc",
        // then "a", then "". The recursion stops once the text is empty.
        postDelayed({
            if (binding!!.terminalInput.text.isNotEmpty()) {
                binding!!.terminalInput.text = if (binding!!.terminalInput.text.length > 1) {
                    binding!!.terminalInput.text.subSequence(
                        0,
                        binding!!.terminalInput.text.length - 2
                    ).toString()
                } else {
                    ""
                }
                clearInputText()
            }
        }, 20)
    }

    fun showButton() {
        binding!!.bitcoinButton.visibility = VISIBLE
        // The button is made visible first so the animator has something on screen to show. The
        // bounce-out easing replaces whatever interpolator the resource defines.
        val animator = AnimatorInflater.loadAnimator(context, R.animator.first_appear)
        val easingInterpolator = EasingInterpolator(Ease.BOUNCE_OUT)
        animator.interpolator = easingInterpolator
        animator.setTarget(binding!!.bitcoinButton)
        animator.start()
    }

    fun hideButton() {
        binding!!.bitcoinButton.stopBounceAnim()
        binding!!.bitcoinButton.visibility = INVISIBLE
    }

    fun setOnclickListener(listener: OnClickListener) {
        clickListener = listener
    }

    fun addBoost(type: BoostType) {
        // Icons are tagged with their BoostType, so each type shows at most one icon and repeated
        // adds are ignored.
        if (binding!!.boostContainer.findViewWithTag<View?>(type) != null) {
            return
        }

        // Inflated with no parent; addView below attaches it to the container.
        val imageView = View.inflate(context, R.layout.boost_icon, null) as ImageView
        imageView.setImageResource(type.boostIcon)
        imageView.tag = type

        binding!!.boostContainer.addView(imageView)
    }

    fun removeBoost(type: BoostType) {
        val view = binding!!.boostContainer.findViewWithTag<ImageView>(type)

        if (view != null) {
            binding!!.boostContainer.removeView(view)
        }
    }

    fun setBoostShadow(type: BoostType) {
        binding!!.radianceView.run {
            startAnimation(AnimationUtils.loadAnimation(context, R.anim.shadow_boost))
            setBackgroundResource(type.backgroundShadow)
            visibility = VISIBLE
        }
    }

    fun hideBoosts() {
        // Only the shadow is cleared; icons added by addBoost stay until removeBoost.
        binding!!.radianceView.run {
            clearAnimation()
            visibility = INVISIBLE
        }
    }

    fun setProVisibility(visibility: Int) {
        binding!!.proContainer.visibility = visibility
    }

    fun setProDescription(text: String) {
        binding!!.proDescription.text = text
    }

    /**
     * If the view is not clickable, the event is not forwarded at all. Otherwise every event goes
     * to the button, but only ACTION_DOWN is consumed; it activates the terminal and then calls
     * the listener with the background view.
     */
    private fun onTouch(v: View, event: MotionEvent): Boolean {
        if (!isClickable) {
            return false
        }

        binding!!.bitcoinButton.onTouch(event)
        if (event.action == MotionEvent.ACTION_DOWN) {
            setTerminalState(ACTIVE)
            clickListener?.onClick(v)
            return true
        }
        return false
    }

    private fun onActive() {
        // Guard makes repeated activation a no-op, so the flashing animation is not restarted on
        // every touch.
        if (curTerminalState == ACTIVE) return
        curTerminalState = ACTIVE

        binding!!.bitcoinButton.stopBounceAnim()
        binding!!.terminalBackground.setBackgroundResource(R.drawable.bg_terminal_active)
        binding!!.inputEnd.startAnimation(
            AnimationUtils.loadAnimation(
                context,
                R.anim.end_flashing
            )
        )
    }

    private fun onInactive() {
        if (curTerminalState == INACTIVE) return
        curTerminalState = INACTIVE

        binding!!.terminalBackground.setBackgroundResource(R.drawable.bg_terminal_inactive)
        binding!!.inputEnd.clearAnimation()
        binding!!.bitcoinButton.startBounceAnim()
    }

    companion object {
        /**
         * Plain Int constants serve as the state values for setTerminalState and curTerminalState.
         */
        val INACTIVE = 0
        val ACTIVE = 1
    }
}
