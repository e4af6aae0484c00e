/*
 * Defines the closed set of immutable events an IRC client works with. Because IRCEvent is sealed,
 * a `when` over it can cover every subtype without an `else`, and a new subtype makes such
 * exhaustive `when`s fail to compile until it is handled.
 */
package com.branodor

sealed class IRCEvent {
    /**
     * Carries no data, so it is a single shared object and is matched with `is` or identity.
     */
    object Connected : IRCEvent()
    data class Join(val origin: String, val channel: String) : IRCEvent()
    /**
     * Only reason is nullable, so handlers must cope with a part that has no reason.
     */
    data class Part(val origin: String, val channel: String, val reason: String?) : IRCEvent()
    data class Quit(val origin: String, val reason: String?) : IRCEvent()
    data class Message(val origin: String, val target: String, val content: String) : IRCEvent()
    data class Notice(val origin: String, val target: String, val content: String) : IRCEvent()
    data class Action(val origin: String, val target: String, val content: String) : IRCEvent()
    data class Mode(val origin: String, val target: String, val modes: List<String>) : IRCEvent()
    /**
     * Each entry pairs a user name with its UserRank; as a data class, two lists with equal pairs
     * compare equal.
     */
    data class NameList(val channel: String, val users: List<Pair<String, UserRank>>) : IRCEvent()
    data class EndOfNames(val channel: String) : IRCEvent()
    data class Kick(val origin: String, val channel: String, val target: String, val reason: String?) : IRCEvent()
    data class NickChange(val origin: String, val newNick: String) : IRCEvent()
    data class Ping(val server: String) : IRCEvent()
    /**
     * Only cam is nullable; every other field must be supplied as a String.
     */
    data class WhoisReply(
        val nick: String,
        val host: String,
        val realName: String,
        val age: String,
        val gender: String,
        val city: String,
        val country: String,
        val cam: String?
    ) : IRCEvent()
    data class NicknameInUse(val nick: String) : IRCEvent()
}
