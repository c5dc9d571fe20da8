/*
 * Wraps a View.OnClickListener so that a click reaches it only if more than a threshold has passed
 * since the last click it let through, measured with SystemClock.uptimeMillis. The threshold is
 * converted to milliseconds once, at construction. The extension function installs such a wrapper
 * as the view's click listener.
 */
package com.torromex.utils

import android.os.SystemClock
import android.view.View
import java.util.concurrent.TimeUnit

class ThrottleClickListener(
    interval: Long,
    timeUnit: TimeUnit,
    private val onClickListener: View.OnClickListener
) : View.OnClickListener {

    private val thresholdInterval: Long = timeUnit.toMillis(interval)
    /**
     * Zero lets the first click through once device uptime exceeds the threshold.
     */
    private var previousClickTimestamp: Long = 0

    constructor(
        interval: Long,
        onClickListener: View.OnClickListener
    ) : this(interval, TimeUnit.SECONDS, onClickListener)

    constructor(onClickListener: View.OnClickListener) : this(1, TimeUnit.SECONDS, onClickListener)

    override fun onClick(view: View?) {
        val clickTimestamp = SystemClock.uptimeMillis()

        // With a 1-second threshold: a click accepted at 5000 ms blocks one at 5800 ms, and the
        // next accepted click comes after 6000 ms. Blocked clicks do not move the timestamp.
        if (clickTimestamp - previousClickTimestamp > thresholdInterval) {
            previousClickTimestamp = clickTimestamp
            onClickListener.onClick(view)
        }
    }
}

fun View.setThrottleClickListener(
    interval: Long = 1,
    timeUnit: TimeUnit = TimeUnit.SECONDS,
    onClickListener: View.OnClickListener
) {
    setOnClickListener(ThrottleClickListener(interval, timeUnit, onClickListener))
}
