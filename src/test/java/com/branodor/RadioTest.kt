/*
 * Plays the radio through RunningApp and checks play, mute and resume from the main screen, the
 * headphone-unplug broadcast, the notification buttons, stream titles, and restarting the stream
 * after an error or its end. Mute is read from the player's volume through reflection: 1 when
 * audible, 0 when muted while still playing.
 */
package com.branodor

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.support.v4.media.MediaMetadataCompat
import androidx.media3.exoplayer.ExoPlayer
import com.branodor.ui.theme.RadioService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class RadioTest {
    /**
     * Set by start, which each test calls first, so tearDown can close it.
     */
    private var running: RunningApp? = null

    @After
    fun tearDown() = running!!.close()

    private fun start(app: RunningApp) = app.also { running = it; it.activity.click("Écouter") }

    /**
     * Reads a field by name from the class or one of its superclasses, since the fields read here
     * are private.
     */
    private fun Any.private(name: String): Any = generateSequence<Class<*>>(javaClass) { it.superclass }
        .firstNotNullOf { type -> type.declaredFields.find { it.name == name } }.apply { isAccessible = true }.get(this)!!
    private val RadioService.volume get() = (private("exoPlayer") as ExoPlayer).volume
    private fun RunningApp.shows(text: String) = text in activity.screenText()
    private fun RunningApp.notification() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)

    @Test
    fun mainScreenControlPlaysMutesAndPlaysAgain() {
        val app = start(RunningApp())
        waitUntil("playing") { app.service.isPlaying() && app.shows("Couper le son") }
        // A wake lock is held while playing.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(1f, app.service.volume)

        // Muting keeps the player running at volume 0, and Écouter brings the volume back to 1.
        app.activity.click("Couper le son")
        waitUntil("muted") { app.shows("Écouter") }
        assertEquals(0f, app.service.volume)
        assertTrue(app.service.isPlaying())

        app.activity.click("Écouter")
        waitUntil("playing again") { app.shows("Couper le son") }
        assertEquals(1f, app.service.volume)

        app.activity.click("Couper le son")
        app.app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) // headphones unplugged
        // The noisy broadcast pauses the player even while muted, and Écouter then both resumes
        // and unmutes.
        waitUntil("paused while muted") { !app.service.isPlaying() }
        app.activity.click("Écouter")
        waitUntil("playing after the pause") { app.service.isPlaying() && app.shows("Couper le son") }
        assertEquals(1f, app.service.volume)
    }

    @Test
    fun streamTitleShowsOnScreenInTheNotificationAndTheSession() {
        // "Artist - Title" is split into artist and title. A title with no separator keeps the
        // station name as artist.
        val app = start(RunningApp("Daft Punk - Around the World", "Jingle"))
        fun check(artist: String, title: String) {
            waitUntil("$artist / $title, playing") { app.shows(title) && app.shows(artist) && app.service.isPlaying() }
            assertEquals(title, app.notification().extras.getString("android.title"))
            assertEquals(artist, app.notification().extras.getString("android.text"))
            // The session's metadata is read through MediaSessionCompat's private implementation
            // fields.
            val metadata = app.service.private("mediaSession").private("mImpl").private("mMetadata") as MediaMetadataCompat
            assertEquals(artist, metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
            assertEquals(title, metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        }
        check("Daft Punk", "Around the World")
        check("Radio Branodor Tchat", "Jingle")
    }

    @Test
    fun notificationButtonsPauseAndPlay() {
        val app = start(RunningApp())
        waitUntil("playing") { app.service.isPlaying() && app.notification().actions[0].title == "Pause" }
        // Replays the first action's saved intent as a start command, as tapping the button would;
        // the start ids count up.
        val pause = shadowOf(app.notification().actions[0].actionIntent).savedIntent
        app.serviceController.withIntent(pause).startCommand(0, 2)
        waitUntil("muted") { app.shows("Écouter") }
        assertEquals(0f, app.service.volume)

        val play = shadowOf(shadowOf(app.service).lastForegroundNotification.actions[0].actionIntent).savedIntent
        // While muted, the first action is PLAY.
        assertEquals("PLAY", play.action)
        app.serviceController.withIntent(play).startCommand(0, 3)
        waitUntil("playing again") { app.shows("Couper le son") }
        assertEquals(1f, app.service.volume)
        assertEquals("Pause", app.notification().actions[0].title)

        app.serviceController.withIntent(shadowOf(app.notification().actions[0].actionIntent).savedIntent).startCommand(0, 4)
        waitUntil("muted again") { app.shows("Écouter") }
        assertEquals(0f, app.service.volume)
        app.activity.click("Écouter")
        waitUntil("playing from the main screen") { app.shows("Couper le son") }
        app.activity.click("Couper le son")
        waitUntil("muted from the main screen") { app.shows("Écouter") }
        // Muting from the main screen also switches the notification's button to Play.
        assertEquals("Play", app.notification().actions[0].title)
    }

    @Test
    fun streamIsRestartedAfterAnErrorAndAfterItsEnd() {
        // The stream's first request fails and a later one ends, so three or more requests show a
        // restart after each.
        val app = start(RunningApp(frames = 60, failFirst = true))
        waitUntil("a failed, a played and an ended stream", steps = 800) { app.stream.requestCount >= 3 }
        waitUntil("playing again") { app.service.isPlaying() }
    }
}
