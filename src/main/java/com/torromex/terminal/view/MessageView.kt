/*
 * A single message row, inflated from the message layout, with a main text line and a second text
 * line. It can be filled from a Message, which takes text and color ids from its MessageType. It
 * can also be copied from another MessageView, which lets MessageViewer reuse rows instead of
 * adding new ones.
 */
package com.torromex.terminal.view

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.content.res.ResourcesCompat
import com.torromex.terminal.common.Message
import com.torromex.terminal.databinding.MessageBinding

class MessageView(context: Context) : FrameLayout(context) {

    private val binding = MessageBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Copies the background, both texts and their current resolved colors, so the copy matches
     * whatever the source row showed.
     */
    fun replace(messageView: MessageView) {
        background = messageView.background
        val binding = messageView.binding
        this.binding.mainMessageView.apply {
            text = binding.mainMessageView.text
            setTextColor(binding.mainMessageView.currentTextColor)
        }
        this.binding.secondMessageView.apply {
            text = binding.secondMessageView.text
            setTextColor(binding.secondMessageView.currentTextColor)
        }
    }

    fun replace(message: Message) {
        // Color ids from the type are resolved against this view's resources with no theme.
        setBackgroundResource(message.type.backgroundColor)
        with(binding.mainMessageView) {
            text = message.mainMessage
            setTextColor(ResourcesCompat.getColor(context.resources, message.type.mainColor, null))
        }
        with(binding.secondMessageView) {
            text = message.secondMessage
            setTextColor(ResourcesCompat.getColor(context.resources, message.type.secondColor, null))
        }
    }

    companion object {

        /**
         * The return type is FrameLayout, but the object is always a MessageView, which
         * MessageViewer relies on when it casts rows back.
         */
        fun createView(context: Context, message: Message): FrameLayout {
            return MessageView(context).apply { replace(message) }
        }
    }
}
