/*
 * Shows a short connection-error toast and reports nothing back to any caller.
 */
package com.branodor

import android.content.Context
import android.widget.Toast

fun playTrackConnectionError(context: Context) {
    Toast.makeText(context, "Erreur de connexion", Toast.LENGTH_SHORT).show()
}
