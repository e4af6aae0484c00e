/*
 * Reports a non-2xx reply as an empty list with the HTTP status code in the message.
 */
package com.branodor

import okhttp3.Response

fun loadQueueServerError(callback: (List<Track>, String) -> Unit, response: Response) {
    callback(emptyList(), "Erreur serveur: ${response.code}")
}
