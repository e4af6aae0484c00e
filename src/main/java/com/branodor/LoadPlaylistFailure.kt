/*
 * Hands the callback an empty list and the exception's message, or a fixed fallback text when the
 * message is null.
 */
package com.branodor

fun loadPlaylistFailure(callback: (List<Track>, String) -> Unit, e: Exception) {
    callback(emptyList(), e.message ?: "Erreur inconnue")
}
