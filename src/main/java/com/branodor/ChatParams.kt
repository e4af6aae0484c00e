package com.branodor

/**
 * The main screen's chat form; a null field lets IRCChatActivity use its default.
 */
data class ChatParams(
    val pseudo: String?,
    val channel: String?,
    val serveur: String?,
    val port: String?,
    val age: String?,
    val sexe: String?,
    val ville: String?,
    val pays: String?,
    val cam: String?,
    val nickserv: String?
)
