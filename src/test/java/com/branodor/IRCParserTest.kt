/*
 * Checks how IRCParser maps raw lines to IRCEvent values, and how parseMircColors splits mIRC
 * control codes into StyledSegments.
 */
package com.branodor

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class IRCParserTest {
    private val parser = IRCParser()

    @Test
    fun parsesTheCommandsTheChatRestsOn() {
        assertEquals(IRCEvent.Join("Bob", "#salon"), parser.parse(":Bob!b@h JOIN :#salon"))
        // JOIN gives the same event whether or not a colon comes before the channel.
        assertEquals(IRCEvent.Join("Bob", "#salon"), parser.parse(":Bob!b@h JOIN #salon"))
        assertEquals(IRCEvent.Message("Bob", "#salon", "bonjour à tous"), parser.parse(":Bob!b@h PRIVMSG #salon :bonjour à tous"))
        assertEquals(IRCEvent.Action("Bob", "Moi", "danse"), parser.parse(":Bob!b@h PRIVMSG Moi :\u0001ACTION danse\u0001"))
        assertEquals(IRCEvent.Ping("irc.example"), parser.parse("PING :irc.example"))
        // A KICK with no trailing reason gives a null reason.
        assertEquals(IRCEvent.Kick("Op", "#salon", "Bob", null), parser.parse(":Op!o@h KICK #salon Bob"))
        assertEquals(IRCEvent.Mode("Op", "#salon", listOf("+o", "Bob")), parser.parse(":Op!o@h MODE #salon +o Bob"))
        // Each name's prefix sets its rank (~, @, %, +, none) and is removed from the nick.
        assertEquals(IRCEvent.NameList("#salon", listOf("Q" to UserRank.OWNER, "O" to UserRank.OPERATOR,
            "H" to UserRank.HALF_OP, "V" to UserRank.VOICE, "U" to UserRank.USER)),
            parser.parse(":irc 353 Moi = #salon :~Q @O %H +V U"))
        // The 311 realname is split on "|" into age, gender, city and country. With no fifth
        // field, cam is null.
        assertEquals(IRCEvent.WhoisReply("Bob", "host", "25|H|Paris|FR", "25", "H", "Paris", "FR", null),
            parser.parse(":irc 311 Moi Bob bob host * :25|H|Paris|FR"))
        assertEquals(IRCEvent.NickChange("Bob", "Robert"), parser.parse(":Bob!b@h NICK :Robert"))
        assertEquals(IRCEvent.NickChange("Bob", "Robert"), parser.parse(":Bob!b@h NICK Robert"))
        // Numerics the chat does not handle, empty lines and lines with only a prefix all give
        // null.
        assertNull(parser.parse(":irc 372 Moi :- message du jour"))
        assertNull(parser.parse(""))
        assertNull(parser.parse(":sans-commande"))
    }

    @Test
    fun mircCodesBecomeStyledSegments() {
        assertEquals(
            listOf(StyledSegment("rouge", foregroundColor = Color.Red, backgroundColor = Color.Yellow),
                StyledSegment("gras", isBold = true), StyledSegment("souligné", isUnderline = true),
                StyledSegment("99", foregroundColor = Color.Blue)),
            parseMircColors("\u000304,08rouge\u000F\u0002gras\u0002\u001Fsouligné\u000F\u0003" + "1299")
        )
        assertEquals(listOf(StyledSegment("a"), StyledSegment("b", isItalic = true)), parseMircColors("\u000399a\u001Db"))
        assertEquals(listOf(StyledSegment("rouge", foregroundColor = Color.Red, backgroundColor = Color.Yellow), StyledSegment(" fin")),
            parseMircColors("\u000304,08rouge\u0003 fin"))
        // Input made only of a bold code gives one segment that holds the code as its text.
        assertEquals(listOf(StyledSegment("\u0002")), parseMircColors("\u0002"))
    }
}
