/*
 * Opens the chat screen. It reads connection and profile settings from the launching intent's
 * string extras, using defaults for missing ones, and passes them to ChatViewModelFactory. The
 * resulting ChatViewModel drives IRCChatScreen, and the back callback finishes the activity.
 */
package com.branodor

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.branodor.ui.theme.BranodorTheme

class IRCChatActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("IRCChatActivity", "onCreate appelé")
        // Désactive l'ajustement automatique aux barres système
        WindowCompat.setDecorFitsSystemWindows(window, false)
        enableEdgeToEdge()
        // intent.extras is null when nothing was sent; with an empty Bundle, every lookup below
        // falls back to its default.
        val extras = intent.extras ?: Bundle()
        val server = extras.getString("serveur") ?: "irc.example"
        // The port arrives as a string, so a missing or non-numeric value such as "abc" gives
        // 8443.
        val port = extras.getString("port")?.toIntOrNull() ?: 8443
        // The random suffix runs from 1000 to 9999 inclusive, for example Invité4821.
        val nickname = extras.getString("pseudo") ?: "Invité${(1000..9999).random()}"
        val channel = extras.getString("channel") ?: "#branodor"
        val age = extras.getString("age") ?: "25"
        val gender = extras.getString("sexe") ?: ""
        val city = extras.getString("ville") ?: ""
        val country = extras.getString("pays") ?: ""
        // Unlike the fields above, cam and nickserv have no default and stay null when absent.
        val cam = extras.getString("cam")
        val nickserv = extras.getString("nickserv")
        Log.d("IRCChatActivity", "Connexion à $server:$port canal=$channel pseudo=$nickname")
        setContent {
            BranodorTheme {
                // Surface racine
                Surface(
                    modifier = Modifier.fillMaxSize()
                ) {
                    val factory = ChatViewModelFactory(application, server, port, nickname, channel, age, gender, city, country, cam, nickserv)
                    // The factory is used only if no ChatViewModel exists yet for this activity;
                    // otherwise the existing instance is returned.
                    val viewModel: ChatViewModel = viewModel(factory = factory)
                    val activity = this@IRCChatActivity
                    val onBack = remember(activity) {
                        { Log.d("IRCChatActivity", "Bouton retour pressé"); activity.finish() }
                    }
                    IRCChatScreen(viewModel = viewModel, onNavigateBack = onBack)
                }
            }
        }
    }
    override fun onDestroy() {
        Log.d("IRCChatActivity", "onDestroy appelé")
        super.onDestroy()
    }
}
