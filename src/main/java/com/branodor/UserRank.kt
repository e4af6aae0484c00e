/*
 * Chat ranks ordered by `level`, from `OWNER` at 5 to `USER` at 1, each with a symbol and an
 * emoji.
 */
package com.branodor

enum class UserRank(val level: Int, val symbol: String, val emoji: String) {
    OWNER(5, "~", "👑"),
    OPERATOR(4, "@", "🎵"),
    HALF_OP(3, "%", "🌀"),
    VOICE(2, "+", "🧩"),
    USER(1, "", "⭐")
}
