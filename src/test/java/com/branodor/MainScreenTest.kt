/*
 * Runs the app through RunningApp with a stream that has no title. It checks the main screen's
 * content, the foreground service and its notification, the intent that the chat form starts, and
 * the quit path through a live chat connection.
 */
package com.branodor

import com.branodor.ui.theme.RadioService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val running = RunningApp(*emptyArray()) // a stream with no title: the screen keeps its placeholder
    private val activity get() = running.activity

    @After
    fun tearDown() = running.close()

    @Test
    fun startShowsTheMainScreenWithTheServiceInTheForeground() {
        val screen = activity.screenText()
        listOf("Radio Branodor Tchat", "Prêt à écouter", "Écouter", "Pseudo", "Canal", "Serveur", "Port",
            "Mot de passe NickServ", "Rejoindre le tchat", "Quitter").forEach { assertTrue(it, it in screen) }
        assertTrue(activity.node("Écouter").config.contains(androidx.compose.ui.semantics.SemanticsActions.OnClick))
        val service = shadowOf(running.service)
        assertFalse(service.isForegroundStopped)
        assertEquals("Prêt à écouter", service.lastForegroundNotification.extras.getString("android.title"))
        assertEquals(RadioService::class.java.name, shadowOf(running.app).nextStartedService.component!!.className)
    }

    @Test
    fun chatFormStartsTheChatWithBlankFieldsLeftOut() {
        activity.type("Pseudo", "Alice")
        activity.type("Canal", "#salon")
        activity.click("Rejoindre le tchat")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(IRCChatActivity::class.java.name, intent.component!!.className)
        assertEquals("Alice", intent.getStringExtra("pseudo"))
        assertEquals("#salon", intent.getStringExtra("channel"))
        assertNull(intent.getStringExtra("serveur"))
        assertNull(intent.getStringExtra("port"))
    }

    @Test
    fun quitSendsQuitClosesTheChatStopsTheServiceAndFinishes() {
        val irc = FakeIrcServer()
        activity.type("Pseudo", "Moi")
        activity.type("Serveur", "localhost")
        activity.type("Port", "${irc.port}")
        activity.click("Rejoindre le tchat")
        // Robolectric records the started intent instead of launching it, so the chat screen is
        // built here from that intent.
        val chat = Robolectric.buildActivity(IRCChatActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        irc.expect("JOIN")

        activity.click("Quitter")
        assertEquals("QUIT :Merci!", irc.expect("QUIT"))
        waitUntil("the socket closed") { irc.isClosed() }
        assertTrue(activity.isFinishing)
        assertFalse(activity.serviceBound)
        assertEquals(1, shadowOf(running.app).unboundServiceConnections.size)
        assertEquals(RadioService::class.java.name, shadowOf(running.app).nextStoppedService.component!!.className)
        // This test builds the chat screen and the fake server itself, so it tears them down
        // itself.
        chat.pause().stop().destroy()
        irc.shutdown()
    }
}
