/*
 * Works like the playlist failure: an empty list plus the exception message or the fallback text.
 */
package com.branodor

fun loadQueueFailure(callback: (List<Track>, String) -> Unit, e: Exception) {
    callback(emptyList(), e.message ?: "Erreur inconnue")
}
