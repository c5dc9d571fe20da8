/*
 * A bottom-aligned message log that shows at most seven messages in a vertical LinearLayout inside
 * a ScrollView. Rows are added until seven exist. After that, each new message shifts the existing
 * contents up one row and reuses the last row, so the oldest message disappears. After each add it
 * scrolls to the bottom, and user touch scrolling is blocked.
 */
package com.torromex.terminal.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.torromex.terminal.common.Message

class MessageViewer : ScrollView {

    private val MAX_MESSAGES = 7

    /**
     * This is set only in onFinishInflate, so the viewer must be inflated from XML before
     * addMessage is called.
     */
    private lateinit var mContent: LinearLayout

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()

        mContent = LinearLayout(context)
        mContent.orientation = LinearLayout.VERTICAL
        mContent.gravity = Gravity.BOTTOM

        addView(mContent, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    fun addMessage(message: Message) {
        // With seven rows, row 0 takes row 1's content, and so on until row 5 takes row 6; then
        // row 6 gets the new message. This forward order copies each row before it is overwritten.
        if (mContent.childCount >= MAX_MESSAGES) {
            // Shift every message one slot up and put the new one into the last slot
            for (i in 0 until MAX_MESSAGES - 1) {
                (mContent.getChildAt(i) as MessageView).replace(mContent.getChildAt(i + 1) as MessageView)
            }

            (mContent.getChildAt(MAX_MESSAGES - 1) as MessageView).replace(message)
        } else {
            mContent.addView(MessageView.createView(context, message))
        }

        // Posting delays the scroll until the new or changed row has been laid out, so the scroll
        // reaches the real bottom.
        post { fullScroll(View.FOCUS_DOWN) }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Touch events are never intercepted
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Manual scrolling is disabled
        return false
    }
}
