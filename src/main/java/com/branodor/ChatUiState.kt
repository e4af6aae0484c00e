/*
 * Immutable state of the chat screen: the channel's lines and users, one PrivateChat per
 * conversation, which conversation is shown, and the socket's status.
 */
package com.branodor

data class PrivateChat(
    val nickname: String,
    val messages: List<ChatMessage> = emptyList(),
    val hasUnread: Boolean = false
)

data class ChatUiState(
    val channel: String,
    val currentNick: String,
    val messages: List<ChatMessage> = emptyList(),
    val users: List<User> = emptyList(),
    val privateChats: List<PrivateChat> = emptyList(),
    val activePmNick: String? = null,
    val connectionState: ConnectionState = ConnectionState.Disconnected
)
