/*
 * Interprets the remove-from-queue reply, shows a toast and reports true or false through
 * onResult. A 2xx reply is judged by the success flag in its JSON body. A non-2xx reply always
 * reports false.
 */
package com.branodor

import android.content.Context
import android.widget.Toast

import okhttp3.Response

import org.json.JSONObject

fun removeFromQueueResult(response: Response, responseData: String, context: Context, onResult: (Boolean) -> Unit) {
    if (response.isSuccessful) {
        try {
            val json = JSONObject(responseData)
            // A missing success key yields false, so a body like {} takes the failure branch.
            val success = json.optBoolean("success", false)
            if (success) {
                Toast.makeText(context, "Titre retiré", Toast.LENGTH_SHORT).show()
                onResult(true)
            } else {
                // When the reason key is absent, for example in {"success":false}, the fixed
                // fallback word is shown.
                val reason = json.optString("reason", "Erreur")
                Toast.makeText(context, "Erreur: $reason", Toast.LENGTH_SHORT).show()
                onResult(false)
            }
        } catch (e: Exception) {
            // Unparseable body on a successful response is treated as removed
            Toast.makeText(context, "Retiré", Toast.LENGTH_SHORT).show()
            onResult(true)
        }
    } else {
        Toast.makeText(context, "Erreur serveur: ${response.code}", Toast.LENGTH_SHORT).show()
        onResult(false)
    }
}
