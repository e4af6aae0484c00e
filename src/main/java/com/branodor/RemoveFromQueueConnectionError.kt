/*
 * Shows a connection-error toast, then reports false through onResult so the caller can react.
 */
package com.branodor

import android.content.Context
import android.widget.Toast

fun removeFromQueueConnectionError(context: Context, onResult: (Boolean) -> Unit) {
    Toast.makeText(context, "Erreur de connexion", Toast.LENGTH_SHORT).show()
    onResult(false)
}
