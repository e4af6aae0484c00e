package com.branodor

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * Shared by all messages; the atomic increment keeps ids distinct across threads, the first being
 * 1.
 */
private val nextMessageId = AtomicLong()

/**
 * One line of a conversation; id is unique in the process, as the message lists key on it.
 */
data class ChatMessage(
    val id: Long = nextMessageId.incrementAndGet(),
    val type: MessageType,
    val origin: String,
    val content: String,
    val time: Long = System.currentTimeMillis()
) {
    val timeFormatted: String
        get() = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(time))
}
