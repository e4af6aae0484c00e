/*
 * Judges the reorder request's reply and reports the outcome through onResult. A success is
 * silent. A toast appears only when the status or the success flag shows a failure.
 */
package com.branodor

import android.content.Context
import android.widget.Toast

import okhttp3.Response

import org.json.JSONObject

fun reorderQueueResult(response: Response, responseData: String, onResult: (Boolean) -> Unit, context: Context) {
    if (response.isSuccessful) {
        try {
            val json = JSONObject(responseData)
            // A 2xx body without a true success flag, such as {"success":false} or {}, reports
            // false.
            if (json.optBoolean("success", false)) {
                onResult(true)
            } else {
                Toast.makeText(context, "Erreur serveur", Toast.LENGTH_SHORT).show()
                onResult(false)
            }
        } catch (e: Exception) {
            // Unparseable body on a successful response is treated as success
            onResult(true)
        }
    } else {
        // A non-2xx reply shows only the status code, for example "Erreur: 500".
        Toast.makeText(context, "Erreur: ${response.code}", Toast.LENGTH_SHORT).show()
        onResult(false)
    }
}
