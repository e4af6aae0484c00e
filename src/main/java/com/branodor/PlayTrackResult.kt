/*
 * Turns the play request's HTTP reply into a toast. A 2xx status shows the cleaned filename; any
 * other status shows its code.
 */
package com.branodor

import android.content.Context
import android.widget.Toast

import okhttp3.Response

fun playTrackResult(response: Response, context: Context, cleanFilename: String) {
    if (response.isSuccessful) {
        Toast.makeText(context, "Ajouté: $cleanFilename", Toast.LENGTH_SHORT).show()
    } else {
        // For example, a 404 reply shows "Erreur serveur: 404".
        Toast.makeText(context, "Erreur serveur: ${response.code}", Toast.LENGTH_SHORT).show()
    }
}
