/*
 * Starts a radio service in the foreground, binds to it, and copies its track metadata and
 * playback state into Compose state that MainActivityContent reads. onCreate starts the service
 * and then binds to it. onServiceConnected keeps the service handle and installs callbacks that
 * update that state. onDestroy only unbinds, so a started service keeps running. stopRadioAndExit
 * takes down the IRC client, unbinds and stops the service, and closes the whole task.
 */
package com.branodor

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.branodor.ui.theme.BranodorTheme
import com.branodor.ui.theme.RadioService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Null until the binder arrives and again after a disconnect, so callers must null-check it.
     */
    var radioService: RadioService? = null
        private set
    /**
     * Backed by Compose state, so the UI recomposes when binding changes.
     */
    var serviceBound by mutableStateOf(false)
        private set
    private var isServiceStarted by mutableStateOf(false)

    /**
     * Placeholder text shown until the service reports its first metadata.
     */
    var currentArtist by mutableStateOf("Radio Branodor Tchat")
    var currentTitle by mutableStateOf("Prêt à écouter")
    var isPlaying by mutableStateOf(false)

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast assumes the binder is RadioService's own local binder.
            val binder = service as RadioService.RadioBinder
            radioService = binder.getService()
            serviceBound = true
            // Reads the current state at bind time, so a service already playing shows correctly
            // before any callback fires.
            isPlaying = radioService?.isPlaying() ?: false

            // Listener metadata
            radioService?.onMetadataChange = { artist, title ->
                currentArtist = artist
                currentTitle = title
                Log.d("MAIN_ACTIVITY", "Métadonnées: $artist - $title")
            }

            // Listener playback state
            radioService?.onPlaybackStateChange = { playing ->
                isPlaying = playing
                Log.d("MAIN_ACTIVITY", "Lecture: $playing")
            }
        }

        // Android calls this when the service's process dies, not on a normal unbind. Clearing the
        // state stops the UI from showing a dead player.
        override fun onServiceDisconnected(name: ComponentName) {
            radioService = null
            serviceBound = false
            isPlaying = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // TRÈS IMPORTANT : Forcer l'affichage correct sous la barre de statut
        WindowCompat.setDecorFitsSystemWindows(window, false)

        enableEdgeToEdge()
        if (!isServiceStarted) {
            val serviceIntent = Intent(this, RadioService::class.java)
            // Starting the service before binding means it is not tied only to the binding, so
            // playback can survive this activity.
            startForegroundService(serviceIntent)
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
            isServiceStarted = true
        } else {
            val serviceIntent = Intent(this, RadioService::class.java)
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
        setContent {
            BranodorTheme(dynamicColor = false) {
                MainActivityContent(this)
            }
        }
    }
    /**
     * Runs in lifecycleScope so the delay below does not block the main thread.
     */
    fun stopRadioAndExit() {
        // UTILISER COROUTINE POUR FERMETURE PROPRE
        lifecycleScope.launch {
            // Envoyer QUIT si connecté à l'IRC
            val ircClient = OkHttpIRCClient.instance
            // QUIT is sent only on a live connection, and the 500 ms pause gives it time to go out
            // before the client shuts down.
            if (ircClient.connectionState.value is ConnectionState.Connected) {
                ircClient.sendRaw("QUIT :Merci!")

                // LAISSER TEMPS POUR QUIT
                delay(500)
            }

            // FERMER PROPREMENT
            ircClient.shutdown()

            // Unbind service radio
            if (serviceBound) {
                // Guarded by serviceBound because unbinding a connection that is not bound throws.
                unbindService(serviceConnection)
                serviceBound = false
            }

            // Stopper tous les services
            stopService(Intent(this@MainActivity, RadioService::class.java))
            stopService(Intent(this@MainActivity, IRCChatActivity::class.java))

            // Finishes every activity in this task, not just this one.
            finishAffinity()
        }
    }
    fun startIRCChat(params: ChatParams) {
        // The extras use plain string keys, so the receiving activity must read the same names.
        val intent = Intent(this, IRCChatActivity::class.java).apply {
            putExtra("pseudo", params.pseudo)
            putExtra("channel", params.channel)
            putExtra("serveur", params.serveur)
            putExtra("port", params.port)
            putExtra("age", params.age)
            putExtra("sexe", params.sexe)
            putExtra("ville", params.ville)
            putExtra("pays", params.pays)
            putExtra("cam", params.cam)
            putExtra("nickserv", params.nickserv)
        }
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbind sans stopper le service (pour continuer en arrière-plan)
        if (serviceBound) {
            unbindService(serviceConnection)
            // The reset keeps a later call from unbinding twice.
            serviceBound = false
        }
    }
}
