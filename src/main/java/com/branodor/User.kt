/*
 * Holds one chat user's profile, where a new `User` built without an `id` gets a random UUID
 * string and `displayName` defaults to `nickname`.
 */
package com.branodor

import java.util.UUID

/**
 * `copy()` keeps the existing `id`, so only a freshly constructed instance draws a new UUID.
 */
data class User(
    val id: String = UUID.randomUUID().toString(),
    val nickname: String,
    val displayName: String = nickname, // Nickname affiché
    val rank: UserRank = UserRank.USER, // Rang principal
    val host: String = "",
    val age: String = "0",
    val gender: String = "",
    val city: String = "",
    val country: String = "",
    val cam: String? = null,
    val idleTime: Long = 0L,
    val signOn: Long = 0L,
)
