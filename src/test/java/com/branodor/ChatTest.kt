/*
 * Drives IRCChatActivity under Robolectric against FakeIrcServer. Each test opens a chat screen,
 * waits for the commands the screen sends, plays back server lines, and checks the Compose
 * semantics tree and the view model's state. Every screen opened through openChat is kept in
 * screens, so tearDown can destroy those still alive before the server stops.
 */
package com.branodor

import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1200dp")
class ChatTest {
    private val irc = FakeIrcServer()
    private val screens = mutableListOf<ActivityController<IRCChatActivity>>()

    @After
    fun tearDown() {
        // Only screens still alive are taken through pause, stop and destroy, because the back-key
        // test destroys its own.
        screens.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        irc.shutdown()
        idle() // leaves no dispatch of Compose's queued, as Robolectric drops the looper's queue
    }

    /**
     * The defaults are localhost, the fake server's port and nick Moi. Each extra overrides its
     * key, and a null value removes it; for example, "pseudo" to null leaves no nick, so the
     * screen picks a guest one.
     */
    private fun openChat(vararg extras: Pair<String, String?>): IRCChatActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), IRCChatActivity::class.java)
        (listOf("serveur" to "localhost", "port" to "${irc.port}", "pseudo" to "Moi") + extras)
            .forEach { (key, value) -> if (value == null) intent.removeExtra(key) else intent.putExtra(key, value) }
        // setup() runs the lifecycle up to resumed and visible, so the screen is composed when
        // this returns.
        return Robolectric.buildActivity(IRCChatActivity::class.java, intent).setup().also { screens += it }.get()
    }

    /** A chat screen registered and in #branodor. */
    private fun joined(): IRCChatActivity = openChat().also {
        irc.expect("JOIN")
        irc.send(":Moi!m@h JOIN :#branodor")
        waitUntil("our join") { "⚙ Vous avez rejoint #branodor" in it.screenText() }
    }

    /**
     * ViewModelProvider returns the instance stored for this activity, so this is the screen's own
     * model.
     */
    private val IRCChatActivity.model get() = ViewModelProvider(this)[ChatViewModel::class.java]
    /**
     * The message field is found as the first node with editable text.
     */
    private fun IRCChatActivity.input() = nodes().first { SemanticsProperties.EditableText in it.config }
    /**
     * Sets the text, then fires the IME action as the keyboard's send key would. The idles between
     * steps let Compose and the client catch up.
     */
    private fun IRCChatActivity.say(text: String) {
        input().config[SemanticsActions.SetText].action!!(androidx.compose.ui.text.AnnotatedString(text))
        idle(5)
        input().config[SemanticsActions.OnImeAction].action!!()
        idle(5)
    }
    /**
     * A user row is a node whose first text starts with a rank emoji and a space, as UserItem
     * draws it.
     */
    private fun IRCChatActivity.userRows() = nodes().map { it.texts().firstOrNull().orEmpty() }
        .filter { row -> UserRank.entries.any { row.startsWith(it.emoji + " ") } }

    @Test
    fun connectsRegistersWithTheProfileIdentifiesJoinsAndAnswersPing() {
        val chat = openChat("pseudo" to null, "age" to "30", "sexe" to "F", "ville" to "Lyon", "pays" to "FR",
            "cam" to "oui", "nickserv" to "secret")
        // With no pseudo, the nick is Invité followed by four digits. The profile travels in
        // USER's realname as age|sex|city|country|cam, and IDENTIFY comes before JOIN.
        val nick = irc.expect("NICK ").removePrefix("NICK ")
        assertTrue(nick, Regex("Invité\\d{4}").matches(nick))
        assertEquals("USER $nick 0 * :30|F|Lyon|FR|oui", irc.expect("USER "))
        assertEquals("PRIVMSG NickServ :IDENTIFY secret", irc.expect("PRIVMSG NickServ"))
        assertEquals("JOIN #branodor", irc.expect("JOIN"))
        // The input is enabled once connected and becomes disabled again after the server closes
        // the socket.
        assertFalse(SemanticsProperties.Disabled in chat.input().config)

        // The client answers PING with the same token.
        irc.send("PING :tick")
        assertEquals("PONG :tick", irc.expect("PONG"))

        irc.connections.last().close(1000, "bye")
        waitUntil("the status to follow the closed socket") { SemanticsProperties.Disabled in chat.input().config }
    }

    @Test
    fun channelTalkIsShownStyledAndSent() {
        val chat = joined()
        // Without a nickserv extra, no line to NickServ is sent.
        assertFalse(irc.received.any { "NickServ" in it })
        irc.send(":Bob!b@h PRIVMSG #branodor :\u000304rouge\u000F et \u0002gras\u0002",
            ":serveur NOTICE #branodor :Attention", ":Bob!b@h PRIVMSG #branodor :\u0001ACTION danse\u0001")
        waitUntil("the talk") { "• Bob danse" in chat.screenText() }
        // The styled line is one text node. Its span styles must colour exactly "rouge" red and
        // make exactly "gras" bold.
        val styled = chat.nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .first { it.text == "rouge et gras" }
        assertTrue(styled.spanStyles.any { it.item.color == Color.Red && styled.text.substring(it.start, it.end) == "rouge" })
        assertTrue(styled.spanStyles.any { it.item.fontWeight == FontWeight.Bold && styled.text.substring(it.start, it.end) == "gras" })
        assertTrue("Attention" in chat.screenText())

        // Plain text goes to the channel and is also shown as our own line.
        chat.say("Bonjour à tous")
        assertEquals("PRIVMSG #branodor :Bonjour à tous", irc.expect("PRIVMSG"))
        waitUntil("our own line") { "<Moi> " in chat.screenText() && "Bonjour à tous" in chat.screenText() }
        // /me becomes a CTCP ACTION, while other slash commands go out raw; for example, "/WHOIS
        // x" is sent as "WHOIS x".
        chat.say("/me waves")
        assertEquals("PRIVMSG #branodor :\u0001ACTION waves\u0001", irc.expect("PRIVMSG"))
        chat.say("   ")
        chat.say("/WHOIS x")
        assertEquals("WHOIS x", irc.received.last())
    }

    @Test
    fun userListFollowsNamesJoinsPartsModesAndWhois() {
        val chat = joined()
        // The rows sort by rank (~ owner, @ op, % half-op, + voice) and then by name within a
        // rank, so Moi comes before Simple.
        irc.send(":serveur 353 Moi = #branodor :Simple +Voix %Demi @Op ~Patron Moi")
        waitUntil("the names") { chat.userRows().size == 6 }
        assertEquals(listOf("👑 Patron", "🎵 Op", "🌀 Demi", "🧩 Voix", "⭐ Moi", "⭐ Simple"), chat.userRows())

        irc.send(":Nouveau!n@h JOIN :#branodor")
        // A join from someone else triggers a WHOIS. The realname fields of the 311 reply then
        // become that row's profile line.
        irc.expect("WHOIS Nouveau")
        irc.send(":serveur 311 Moi Nouveau nuser host * :28|H|Paris|FR|oui")
        waitUntil("the profile") { "28 · H · Paris · FR · oui" in chat.screenText() }
        assertTrue("→ Nouveau a rejoint #branodor" in chat.screenText())

        // Simple, Voix and Demi leave by PART, QUIT and KICK. Nouveau becomes Renomme and gains
        // op, and Op loses op and sorts among the users after Moi.
        irc.send(":Simple!s@h PART #branodor :ciao", ":Voix!v@h QUIT :bye", ":Op!o@h KICK #branodor Demi :dehors",
            ":Nouveau!n@h NICK :Renomme", ":Patron!p@h MODE #branodor +o Renomme", ":Patron!p@h MODE #branodor -o Op")
        waitUntil("the updates") { chat.userRows() == listOf("👑 Patron", "🎵 Renomme", "⭐ Moi", "⭐ Op") }
    }

    @Test
    fun privateChatsOpenSwitchSendAndClose() {
        val chat = joined()
        // A PRIVMSG to our nick opens an unread tab for its sender without switching to it.
        irc.send(":serveur 353 Moi = #branodor :Moi Carole", ":Bob!b@h PRIVMSG Moi :Salut toi")
        waitUntil("Bob's tab") { chat.model.uiState.value.privateChats.any { it.nickname == "Bob" } }
        assertTrue(chat.model.uiState.value.privateChats.single { it.nickname == "Bob" }.hasUnread)
        assertNull(chat.model.uiState.value.activePmNick)

        waitUntil("the user list") { "⭐ Carole" in chat.userRows() }
        // Tapping a user row opens a private chat with that user and makes it the active one.
        chat.click("⭐ Carole")
        assertEquals("Carole", chat.model.uiState.value.activePmNick)

        // Switching to Bob's tab clears its unread mark, and typed text then goes to Bob.
        chat.click("Bob")
        assertFalse(chat.model.uiState.value.privateChats.single { it.nickname == "Bob" }.hasUnread)
        assertTrue("Salut toi" in chat.screenText())
        chat.say("Coucou")
        assertEquals("PRIVMSG Bob :Coucou", irc.expect("PRIVMSG"))

        // The tab's clickable child closes the tab: no private chat stays active, and text goes
        // back to the channel.
        chat.node("Bob").children.first { SemanticsActions.OnClick in it.config }.click()
        assertNull(chat.model.uiState.value.activePmNick)
        assertEquals(listOf("Carole"), chat.model.uiState.value.privateChats.map { it.nickname })
        chat.say("Public")
        assertEquals("PRIVMSG #branodor :Public", irc.expect("PRIVMSG"))

        // After our own nick change, lines sent to the new nick open Bob's tab again and are kept
        // as PRIVATE and ACTION messages.
        chat.say("/NICK Nouveau")
        irc.send(":Moi!m@h NICK :Nouveau", ":Bob!b@h PRIVMSG Nouveau :Encore", ":Bob!b@h PRIVMSG Nouveau :\u0001ACTION sourit\u0001")
        waitUntil("Bob's tab again") { chat.model.uiState.value.privateChats.any { it.nickname == "Bob" && it.messages.size == 2 } }
        assertEquals(listOf(MessageType.PRIVATE, MessageType.ACTION), chat.model.uiState.value.privateChats.single { it.nickname == "Bob" }.messages.map { it.type })
    }

    @Test
    fun arrivalsAndPrivateMessagesAreSpoken() {
        // Makes French available to the shadow engine before the screen builds its TextToSpeech.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        joined()
        val tts = org.robolectric.Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS) // the engine is ready
        irc.send(":Zoe!z@h JOIN :#branodor", ":Zoe!z@h PRIVMSG Moi :coucou")
        // A join and a private message are each announced, in the order they arrive.
        waitUntil("the announcements") { tts.spokenTextList == listOf("Zoe arrive", "Message de Zoe") }
    }

    @Test
    fun backKeepsTheConnectionAndANewScreenReusesIt() {
        val chat = joined()
        // Retour finishes the screen. Destroying it must leave the shared socket open and
        // connected, and a new screen then sends NAMES to refill its list instead of reconnecting
        // or registering again.
        chat.click("Retour")
        assertTrue(chat.isFinishing)
        screens.last().pause().stop().destroy()
        idle()
        assertFalse(irc.isClosed())
        assertEquals(ConnectionState.Connected, OkHttpIRCClient.instance.connectionState.value)

        openChat()
        assertEquals("NAMES #branodor", irc.expect("NAMES"))
        assertEquals(1, irc.connections.size)
        assertEquals(1, irc.received.count { it.startsWith("NICK") })
    }
}
