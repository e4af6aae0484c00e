/*
 * Draws the main screen from MainActivity's playback state and passes each tap back to the
 * activity. The ten text fields keep their values in one remembered list, indexed the same way as
 * chatFormLabels. The join button turns that list into ChatParams by position, so the labels, the
 * list and the constructor's arguments must stay in the same order.
 */
package com.branodor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Labels of the chat form's fields, in ChatParams' order. */
private val chatFormLabels = listOf(
    "Pseudo", "Canal", "Serveur", "Port", "Âge", "Sexe", "Ville", "Pays", "Cam", "Mot de passe NickServ"
)

/**
 * The main screen: now playing, the play/mute control, the chat form and the quit control.
 */
@Composable
fun MainActivityContent(activity: MainActivity) {
    // Holds one string per label, all empty at first; remember keeps typed values across
    // recompositions, and a state list makes each edit redraw its field.
    val fields = remember { mutableStateListOf(*Array(chatFormLabels.size) { "" }) }
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(activity.currentArtist, style = MaterialTheme.typography.titleMedium)
            Text(activity.currentTitle, style = MaterialTheme.typography.headlineSmall)
            // One button both starts and mutes: it calls toggleMute while playing and play
            // otherwise. It stays disabled until the service is bound, and radioService is
            // null-checked because it may still be unset.
            Button(
                onClick = {
                    if (activity.isPlaying) activity.radioService?.toggleMute() else activity.radioService?.play()
                },
                enabled = activity.serviceBound,
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (activity.isPlaying) "Couper le son" else "Écouter") }

            // The field at index i edits fields[i], so each field's position in chatFormLabels is
            // also its position in ChatParams.
            chatFormLabels.forEachIndexed { i, label ->
                OutlinedTextField(
                    value = fields[i],
                    onValueChange = { fields[i] = it },
                    label = { Text(label) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Each value is trimmed and blanks become null. For example, a Port of "  " reaches
            // ChatParams as null, and the chat screen then uses its own default.
            Button(
                onClick = {
                    val v = fields.map { it.trim().ifEmpty { null } }
                    activity.startIRCChat(ChatParams(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9]))
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Rejoindre le tchat") }
            // Leaves through the activity, which stops the radio.
            OutlinedButton(onClick = { activity.stopRadioAndExit() }, modifier = Modifier.fillMaxWidth()) {
                Text("Quitter")
            }
        }
    }
}
