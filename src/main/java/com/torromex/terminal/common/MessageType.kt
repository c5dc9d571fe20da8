/*
 * Maps each message kind to color resource ids for its main text, second text and background. Any
 * id a constant leaves unset falls back to white text on a transparent background.
 */
package com.torromex.terminal.common

import com.torromex.terminal.R

enum class MessageType(
    val mainColor: Int = R.color.white,
    val secondColor: Int = R.color.white,
    val backgroundColor: Int = android.R.color.transparent
) {
    DEFAULT,
    INFO_BLUE(mainColor = R.color.blue),
    INFO_YELLOW(mainColor = R.color.yellow),
    INFO_LOAD(secondColor = R.color.blue),
    BOOST(backgroundColor = R.color.green),
    ERROR(backgroundColor = R.color.red),
    CLICK(secondColor = R.color.green),
    TIME(secondColor = R.color.yellow)
}
