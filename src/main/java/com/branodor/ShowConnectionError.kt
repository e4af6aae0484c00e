/*
 * Shows a short toast with a fixed French connection-error message.
 */
package com.branodor

import android.content.Context
import android.widget.Toast

fun showConnectionError(context: Context) {
    Toast.makeText(context, "Erreur de connexion", Toast.LENGTH_SHORT).show()
}
