/*
 * Shows a toast for the skip request's reply: a fixed confirmation on 2xx, otherwise the HTTP
 * status code.
 */
package com.branodor

import android.content.Context
import android.widget.Toast

import okhttp3.Response

fun skipTrackResult(response: Response, context: Context) {
    if (response.isSuccessful) {
        Toast.makeText(context, "skipped", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "Erreur serveur: ${response.code}", Toast.LENGTH_SHORT).show()
    }
}
