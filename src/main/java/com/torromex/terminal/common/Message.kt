/*
 * Mutable text pair whose MessageType selects its colors; every field has a default.
 */
package com.torromex.terminal.common

data class Message(
    var mainMessage: String = "",
    var secondMessage: String = "",
    var type: MessageType = MessageType.DEFAULT
)
