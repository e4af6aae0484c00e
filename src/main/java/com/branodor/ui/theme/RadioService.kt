/*
 * Plays one fixed network stream through ExoPlayer in a bound and started service, and mirrors its
 * state into a media session and a foreground notification. `onCreate` builds the channel, wake
 * lock, prepared player and session, while sound starts only through `play()`. The notification
 * buttons come back through `onStartCommand` as `PLAY` or `PAUSE`. `PAUSE` never pauses the
 * player: `toggleMute` only drops the volume to 0 and sets `isMuted`. Player callbacks restart the
 * stream on error or end, and split ICY titles into artist and title. They also push state to the
 * bound client's callbacks, the session and the notification, which reuses `currentArtist` and
 * `currentTitle`.
 */
package com.branodor.ui.theme

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.metadata.icy.IcyInfo
import com.branodor.MainActivity

class RadioService : Service() {

    /**
     * Binding clients receive this binder and call `getService()` to reach this instance, for
     * example to set the callbacks below.
     */
    private val binder = RadioBinder()
    /**
     * Null before `onCreate` and after `onDestroy`; every use goes through `?.`, so those calls
     * then do nothing.
     */
    private var exoPlayer: ExoPlayer? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private val streamUrl = "https://radio.example:8443/stream"

    /**
     * True means volume 0 while the player may still be running; both `play()` and `toggleMute()`
     * branch on it.
     */
    private var isMuted = false // Aucune pause, juste le mute logique

    private var mediaSession: MediaSessionCompat? = null
    var onMetadataChange: ((String, String) -> Unit)? = null // artiste, titre
    /**
     * Receives true or false both from the player's own playing changes and from `toggleMute`,
     * where false means muted rather than stopped.
     */
    var onPlaybackStateChange: ((Boolean) -> Unit)? = null
    // The last title received, kept so that a play-state change does not wipe it from the notification.
    private var currentArtist = "Radio Branodor Tchat"
    private var currentTitle = "Prêt à écouter"

    inner class RadioBinder : Binder() {
        fun getService(): RadioService = this@RadioService
    }

    /**
     * `NOTIFICATION_ID` is shared by `startForeground` and `updateNotification`, so each update
     * replaces the foreground notification instead of adding another.
     */
    companion object {
        private const val CHANNEL_ID = "radio_channel"
        private const val NOTIFICATION_ID = 1
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Not reference counted, so a single `release()` frees it however many times `acquire`
        // ran; `play()` takes it with a timeout.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "Branodor::RadioWakeLock"
        ).apply { setReferenceCounted(false) }
        // The player is only prepared here, so the stream loads but stays silent until `play()`.
        initPlayer()
        initMediaSession()
    }

    /**
     * Flips the volume between 1 and 0 without pausing, then tells the callback and rebuilds the
     * notification; the media session state is left to the caller, as `play()` does.
     */
    fun toggleMute() {
        if (isMuted) {
            exoPlayer?.volume = 1.0f // Remet le son
            isMuted = false
            onPlaybackStateChange?.invoke(true)
        } else {
            exoPlayer?.volume = 0.0f // Coupe le son sans pauser
            isMuted = true
            onPlaybackStateChange?.invoke(false)
        }
        // The notification shows Pause while audible and Play while muted, whatever the player
        // itself is doing.
        updateNotification(!isMuted)
    }

    private fun initPlayer() {
        exoPlayer = ExoPlayer.Builder(this).build().apply {
            setMediaItem(MediaItem.fromUri(streamUrl))
            // `WAKE_MODE_NETWORK` lets ExoPlayer hold CPU and Wi-Fi locks during playback.
            setWakeMode(C.WAKE_MODE_NETWORK)
            // Unplugging headphones pauses the player, which is the muted-then-paused case that
            // `play()` handles.
            setHandleAudioBecomingNoisy(true)

            addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    Log.e("RADIO_SERVICE", "Erreur: ${error.message}")
                    // Any playback error rebuilds the stream from scratch instead of leaving the
                    // player stopped.
                    restartPlayback()
                }

                override fun onPlaybackStateChanged(state: Int) {
                    // A live stream that closes on the server side reaches `STATE_ENDED` and is
                    // reconnected the same way.
                    if (state == Player.STATE_ENDED) {
                        restartPlayback()
                    }
                }
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // One playing change fans out to the bound client, the media session and the
                    // notification, in that order.
                    onPlaybackStateChange?.invoke(isPlaying)
                    updatePlaybackState()
                    updateNotification(isPlaying)
                }
                override fun onMetadata(metadata: Metadata) {
                    // Every entry is checked, but only `IcyInfo` with a non-null title is used; if
                    // several arrive together, the last one parsed ends up shown.
                    for (i in 0 until metadata.length()) {
                        val entry = metadata[i]
                        if (entry is IcyInfo) {
                            val icyTitle = entry.title
                            if (icyTitle != null) {
                                parseAndUpdateMetadata(icyTitle)
                            }
                        }
                    }
                }

            })
            prepare()
        }
    }

    private fun initMediaSession() {
        mediaSession = MediaSessionCompat(this, "BranodorRadioSession").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                // Only play is overridden here; other transport commands fall to the empty default
                // handlers of `MediaSessionCompat.Callback`.
                override fun onPlay() {
                    play()
                }
            })
            // The session must be active for system controllers to see it.
            isActive = true
        }
    }

    private fun parseAndUpdateMetadata(icyTitle: String) {
        // Splits at the first " - " only: "A - B - Live" gives artist "A" and title "B - Live",
        // while "Jingle" gives the default artist and title "Jingle".
        val parts = icyTitle.split(" - ", limit = 2)
        val artist = if (parts.size > 1) parts[0].trim() else "Radio Branodor Tchat"
        val title = if (parts.size > 1) parts[1].trim() else icyTitle.trim()
        Log.d("RADIO_SERVICE", "Métadonnées reçues: $artist - $title")

        // 1. Mise à jour de la Session Média
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Radio Branodor-Tchat")
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1L)
            .build()
        // A duration of -1 marks the item as having no known length.
        mediaSession?.setMetadata(metadata)

        // 2. Notifie l'interface utilisateur
        onMetadataChange?.invoke(artist, title)
        // Stored so that later rebuilds from `toggleMute` or play-state changes keep showing this
        // track.
        currentArtist = artist
        currentTitle = title

        // 3. Met à jour la notification
        val isCurrentlyPlaying = exoPlayer?.isPlaying ?: false
        // The player's `isPlaying` ignores mute, so a muted but running stream keeps the Pause
        // button here.
        updateNotification(isCurrentlyPlaying, artist, title)
    }
    private fun updatePlaybackState() {
        val isPlaying = exoPlayer?.isPlaying == true
        // Reads only the player, so a muted but running stream is reported as `STATE_PLAYING`; the
        // position is unknown and the speed is 1.0.
        val state = if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED

        val pbState = PlaybackStateCompat.Builder()
            .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE)
            .build()
        mediaSession?.setPlaybackState(pbState)
    }

    private fun restartPlayback() {
        // Stopping, clearing and re-setting the item forces a fresh connection; calling `play()`
        // on the player directly leaves the volume, `isMuted` and the wake lock untouched.
        exoPlayer?.apply {
            stop()
            clearMediaItems()
            setMediaItem(MediaItem.fromUri(streamUrl))
            prepare()
            play()
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Must be called soon after startForegroundService or the system stops the service; the
        // notification's buttons send PLAY and PAUSE (muting is the service's pause).
        startForeground(NOTIFICATION_ID, createNotification(false))
        // Any other or null action, such as the null intent a sticky restart delivers, only keeps
        // the service in the foreground.
        when (intent?.action) {
            "PLAY" -> play()
            "PAUSE" -> toggleMute()
        }
        // `START_STICKY` asks the system to recreate the service after killing it.
        return START_STICKY
    }

    fun play() {
        // Si le son est coupé mais que le player joue, on remet juste le volume
        if (isMuted && exoPlayer?.isPlaying == true) {
            // Muted while audio is still running: unmuting is enough, and no wake lock is taken.
            toggleMute()
            updatePlaybackState()
            return
        }

        // Muted and then paused (headphones unplugged): the sound comes back with playback.
        if (isMuted) toggleMute()
        // Reached when not muted, or when muted while stopped, which the line above has just
        // unmuted.
        exoPlayer?.play()
        wakeLock?.let {
            // 30 * 60 * 1000 = 1,800,000 ms, so the lock lapses after 30 minutes unless
            // `onDestroy` releases it first; an already held lock is not renewed.
            if (!it.isHeld) it.acquire(30 * 60 * 1000L)
        }
        updatePlaybackState()
    }

    /**
     * True while the player runs, even when muted.
     */
    fun isPlaying(): Boolean = exoPlayer?.isPlaying == true

    private fun createNotification(
        isPlaying: Boolean,
        artist: String = currentArtist,
        title: String = currentTitle
    ): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            // `CLEAR_TOP` with `SINGLE_TOP` brings an existing `MainActivity` to the front instead
            // of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // `FLAG_IMMUTABLE` stops receivers from changing the intent, and `FLAG_UPDATE_CURRENT`
        // refreshes an existing matching `PendingIntent`.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Request codes 1 and 2 keep the `PAUSE` and `PLAY` `PendingIntent`s distinct; both land
        // in `onStartCommand`.
        val action = if (isPlaying) {
            NotificationCompat.Action(
                android.R.drawable.ic_media_pause, "Pause",
                PendingIntent.getService(this, 1,
                    Intent(this, RadioService::class.java).apply { this.action = "PAUSE" },
                    PendingIntent.FLAG_IMMUTABLE)
            )
        } else {
            NotificationCompat.Action(
                android.R.drawable.ic_media_play, "Play",
                PendingIntent.getService(this, 2,
                    Intent(this, RadioService::class.java).apply { this.action = "PLAY" },
                    PendingIntent.FLAG_IMMUTABLE)
            )
        }

        // Ongoing and low priority, with public visibility so it also shows on the lock screen.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(artist)
            .setSubText("Radio Branodor Tchat")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .addAction(action)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }

    // Met à jour la notification affichée
    private fun updateNotification(isPlaying: Boolean, artist: String = currentArtist, title: String = currentTitle) {
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(NOTIFICATION_ID, createNotification(isPlaying, artist, title))
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID, "Lecture Radio", NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Notification de lecture radio en arrière-plan"
            setSound(null, null)
        }
        // `onCreate` runs this first, so the channel exists before any notification is posted on
        // it; the null sound keeps updates silent.
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    override fun onDestroy() {
        // The session is deactivated before release so controllers stop targeting it.
        mediaSession?.apply {
            isActive = false
            release()
        }
        mediaSession = null

        wakeLock?.release()
        exoPlayer?.release()
        // Nulling the player makes any callback arriving after release a no-op.
        exoPlayer = null
        // `STOP_FOREGROUND_REMOVE` also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
