/*
 * Renders an IRC chat screen in Jetpack Compose: a tab row for the channel and each private chat,
 * the selected tab's message list, a user list on the channel tab, and an input bar that sends
 * through ChatViewModel. Message text carrying mIRC control codes goes through parseMircColors,
 * which cuts it into StyledSegment runs, and StyledText turns those runs into one annotated
 * string. IRCChatScreen works out the selected tab index from uiState.activePmNick. The
 * auto-scroll effect and the message list each use that index to pick their messages, so the two
 * must pick the same list. MessageItem picks a background colour and a layout for each
 * MessageType.
 */
package com.branodor

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay

/**
 * Walks the string once and collects plain characters in currentText. Each control code first
 * flushes the pending run with the style in force before it, then changes that style, so a code
 * only affects the text after it.
 */
fun parseMircColors(text: String): List<StyledSegment> {
    val segments = mutableListOf<StyledSegment>()
    val currentText = StringBuilder()
    
    var bold = false
    var italic = false
    var underline = false
    var fg = Color.Unspecified
    var bg = Color.Unspecified

    // Adds a segment only when text is pending, so codes that follow each other directly make no
    // empty segments.
    fun flushSegment() {
        if (currentText.isNotEmpty()) {
            segments.add(StyledSegment(currentText.toString(), bold, italic, underline, fg, bg))
            currentText.clear()
        }
    }

    var i = 0
    while (i < text.length) {
        val char = text[i]
        when (char) {
            '\u0002' -> { // Bold
                flushSegment()
                bold = !bold
                i++
            }
            '\u0003' -> { // Color: up to two digits for the foreground, optionally ",bg" with up to two digits
                flushSegment()
                var j = i + 1
                var fgCode = -1
                var bgCode = -1
                val fgBuilder = StringBuilder()
                while (j < text.length && text[j].isDigit() && fgBuilder.length < 2) {
                    fgBuilder.append(text[j])
                    j++
                }
                if (fgBuilder.isNotEmpty()) {
                    fgCode = fgBuilder.toString().toInt()
                    if (j < text.length && text[j] == ',') {
                        j++
                        val bgBuilder = StringBuilder()
                        while (j < text.length && text[j].isDigit() && bgBuilder.length < 2) {
                            bgBuilder.append(text[j])
                            j++
                        }
                        if (bgBuilder.isNotEmpty()) {
                            bgCode = bgBuilder.toString().toInt()
                        }
                    }
                } else { // A bare colour code ends both colours.
                    // With no digits, fgCode stays -1, so the range checks below leave the cleared
                    // colours unset.
                    fg = Color.Unspecified
                    bg = Color.Unspecified
                }
                if (fgCode in 0..15) {
                    fg = MircColors.getColor(fgCode)
                }
                if (bgCode in 0..15) {
                    bg = MircColors.getColor(bgCode)
                }
                // Moves past every digit and comma read above, so none of them shows up as text.
                i = j
            }
            '\u001D' -> { // Italic
                flushSegment()
                italic = !italic
                i++
            }
            '\u001F' -> { // Underline
                flushSegment()
                underline = !underline
                i++
            }
            '\u000F' -> { // Reset
                flushSegment()
                bold = false
                italic = false
                underline = false
                fg = Color.Unspecified
                bg = Color.Unspecified
                i++
            }
            else -> {
                // Any other character is kept as text, including control characters not handled
                // above.
                currentText.append(char)
                i++
            }
        }
    }
    flushSegment()
    // If no text was collected (empty input, or input made only of codes), the result is one
    // single-argument segment holding the raw input, codes included.
    return if (segments.isEmpty()) listOf(StyledSegment(text)) else segments
}

/**
 * Builds one span per segment, in order. An unspecified foreground falls back to defaultColor. A
 * false flag sets Normal weight or style explicitly. The background is passed through as it is,
 * including Color.Unspecified.
 */
@Composable
fun StyledText(
    segments: List<StyledSegment>,
    defaultColor: Color = LocalContentColor.current,
) {
    Text(
        buildAnnotatedString {
            segments.forEach { segment ->
                withStyle(SpanStyle(
                    color = if (segment.foregroundColor != Color.Unspecified) segment.foregroundColor else defaultColor,
                    fontWeight = if (segment.isBold) FontWeight.Bold else FontWeight.Normal,
                    fontStyle = if (segment.isItalic) FontStyle.Italic else FontStyle.Normal,
                    textDecoration = if (segment.isUnderline) TextDecoration.Underline else null,
                    background = segment.backgroundColor
                )) {
                    append(segment.text)
                }
            }
        }
    )
}

@Composable
fun IRCChatScreen(
    viewModel: ChatViewModel = viewModel(),
    onNavigateBack: () -> Unit = {},
) {
    val uiState by viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    
    // Tab 0 is the channel, tab n is the (n - 1)th private chat
    val selectedTabIndex = if (uiState.activePmNick != null) {
        // If activePmNick is no longer in privateChats, indexOfFirst returns -1 and the screen
        // falls back to the channel tab.
        val index = uiState.privateChats.indexOfFirst { it.nickname == uiState.activePmNick }
        if (index >= 0) index + 1 else 0
    } else {
        0
    }

    // Runs on every recomposition of this screen, not only when the state changes.
    Log.d("IRC", "Render: activePmNick=${uiState.activePmNick}, selectedIndex=$selectedTabIndex, chats=${uiState.privateChats.size}")

    // Restarts only when the size of uiState.messages or the selected tab changes. Growth of a
    // private chat's own message list alone does not trigger a scroll.
    LaunchedEffect(uiState.messages.size, selectedTabIndex) {
        try {
            // Waits 100 ms before scrolling. A restart of the effect during this wait cancels the
            // pending scroll.
            delay(100)
            // Must pick the same list as the LazyColumn below, or the target index would point at
            // a different item. For example, 10 non-private channel messages scroll to index 9.
            val messages = if (selectedTabIndex == 0) {
                uiState.messages.filter { it.type != MessageType.PRIVATE }
            } else {
                uiState.privateChats.getOrNull(selectedTabIndex - 1)?.messages ?: emptyList()
            }
            if (messages.isNotEmpty()) {
                listState.animateScrollToItem(messages.size - 1)
            }
        } catch (e: Exception) {
            Log.e("IRC", "Erreur scroll: ${e.message}")
        }
    }

    // The draft text is remembered inside bottomBar, so it survives recompositions and tab
    // switches.
    Scaffold(
        bottomBar = {
            var text by remember { mutableStateOf("") }
            val focusManager = LocalFocusManager.current
            
            val placeholder = if (selectedTabIndex == 0) "Message public..." else "Message privé..."
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp).imePadding(), verticalAlignment = Alignment.CenterVertically) {
                // The field is enabled only while Connected. The keyboard Send action ignores
                // blank text and clears the field after sending, but unlike the button it does not
                // clear focus.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.weight(1f),
                    enabled = uiState.connectionState is ConnectionState.Connected,
                    placeholder = { Text(placeholder) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { if (text.isNotBlank()) { viewModel.sendMessage(text); text = "" } }),
                    singleLine = true
                )
                Spacer(Modifier.width(8.dp))
                // Needs both non-blank text and a Connected state. A click sends, empties the
                // draft and dismisses focus.
                IconButton(
                    onClick = { 
                        if (text.isNotBlank()) {
                            viewModel.sendMessage(text)
                            text = ""
                            focusManager.clearFocus()
                        }
                    },
                    enabled = text.isNotBlank() && uiState.connectionState is ConnectionState.Connected
                ) { Icon(Icons.AutoMirrored.Filled.Send, "Envoyer") }
            }
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onNavigateBack) {
                    Icon(Icons.Default.ArrowBack, "Retour")
                }
                
                // Keying on the chat count rebuilds the tab row whenever a private chat is added
                // or closed, which resets its internal state.
                key(uiState.privateChats.size) {
                    ScrollableTabRow(
                        selectedTabIndex = selectedTabIndex,
                        modifier = Modifier.weight(1f),
                        containerColor = MaterialTheme.colorScheme.surface
                    ) {
                        // Index 0 is passed to selectTab for the channel. Each private chat tab
                        // passes its list position plus one, matching selectedTabIndex.
                        Tab(
                            selected = selectedTabIndex == 0,
                            onClick = { viewModel.selectTab(0) },
                            text = { Text("Canal") }
                        )
                        // Each tab's close button calls closePm with that chat's nickname rather
                        // than its index.
                        uiState.privateChats.forEachIndexed { index, pmChat ->
                            Tab(
                                selected = selectedTabIndex == index + 1,
                                onClick = { 
                                    viewModel.selectTab(index + 1)
                                },
                                text = { Text(pmChat.nickname, maxLines = 1) },
                                icon = {
                                    IconButton(
                                        onClick = { viewModel.closePm(pmChat.nickname) },
                                        modifier = Modifier.size(18.dp)
                                    ) {
                                        Icon(Icons.Default.Close, null, modifier = Modifier.size(12.dp))
                                    }
                                }
                            )
                        }
                    }
                }

                // Green, amber and red stand for connected, connecting and error. Any other state
                // shows grey.
                val statusColor = when (uiState.connectionState) {
                    is ConnectionState.Connected -> Color(0xFF4CAF50)
                    is ConnectionState.Connecting -> Color(0xFFFFC107)
                    is ConnectionState.Error -> Color(0xFFF44336)
                    else -> Color.Gray
                }
                Box(modifier = Modifier.padding(horizontal = 12.dp).size(12.dp).background(statusColor, shape = CircleShape))
            }

            Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                // Messages
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxHeight().padding(8.dp),
                    state = listState
                ) {
                    // The channel view hides PRIVATE messages. An out-of-range private index shows
                    // an empty list instead of failing.
                    val messages = if (selectedTabIndex == 0) {
                        uiState.messages.filter { it.type != MessageType.PRIVATE }
                    } else {
                        uiState.privateChats.getOrNull(selectedTabIndex - 1)?.messages ?: emptyList()
                    }
                    
                    // Items are keyed by message id, so ids must be unique within the list:
                    // Compose throws on duplicate keys in a lazy list.
                    items(
                        items = messages,
                        key = { it.id }
                    ) { message ->
                        MessageItem(message)
                    }
                }

                // Users (only for channel)
                if (selectedTabIndex == 0) {
                    // The user panel is only drawn on the channel tab and takes a fixed 150 dp,
                    // leaving the rest of the width to the messages.
                    Column(
                        modifier = Modifier
                            .width(150.dp)
                            .fillMaxHeight()
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(4.dp)
                    ) {
                        Text("${uiState.users.size} users", modifier = Modifier.padding(horizontal=8.dp, vertical=4.dp), style = MaterialTheme.typography.labelSmall)
                        HorizontalDivider()
                        LazyColumn {
                            // Keyed by user id, so the same uniqueness rule applies to users.
                            items(uiState.users, key = { it.id }) { user ->
                                UserItem(user, viewModel)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun MessageItem(message: ChatMessage) {
    // Event types get a tinted background. MESSAGE, SYSTEM, NICK_CHANGE and any other unlisted
    // type stay transparent.
    val bg = when (message.type) {
        MessageType.JOIN -> Color(0xFFE8F5E9)
        MessageType.QUIT, MessageType.PART -> Color(0xFFFFEBEE)
        MessageType.KICK -> Color(0xFFFCE4EC)
        MessageType.ACTION -> Color(0xFFF3E5F5)
        MessageType.NOTICE -> Color(0xFFE0F7FA)
        MessageType.PRIVATE -> Color(0xFFFFF8E1)
        else -> Color.Transparent
    }
    
    SelectionContainer {
        Column(modifier = Modifier.fillMaxWidth().background(bg, RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 4.dp)) {
            when (message.type) {
                MessageType.ACTION -> {
                    // The nick is placed inside the parsed string, then every segment is forced to
                    // italic and the fixed pink colour. Any mIRC foreground is lost, but mIRC
                    // backgrounds and bold or underline are kept.
                    val segments = parseMircColors("• ${message.origin} ${message.content}").map { 
                        it.copy(isItalic = true, foregroundColor = Color(0xFFD81B60))
                    }
                    StyledText(segments, Color(0xFFD81B60))
                }
                MessageType.JOIN, MessageType.PART, MessageType.QUIT, MessageType.KICK, MessageType.NICK_CHANGE -> {
                    // The content is shown as plain Text, so control codes in join, part, quit,
                    // kick or nick messages are not interpreted.
                    Text("→ ${message.origin} ${message.content}", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                }
                MessageType.SYSTEM -> {
                    Text("⚙ ${message.content}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                }
                else -> {
                    Row(verticalAlignment = Alignment.Top) {
                        Text("[${message.timeFormatted}] ", modifier = Modifier.width(70.dp), color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                        // When origin is empty, the nick prefix is left out and the content
                        // follows the timestamp directly.
                        if (message.origin.isNotEmpty()) {
                            Text(
                                "<${message.origin}> ",
                                color = if (message.type == MessageType.PRIVATE) Color(0xFF1976D2) else MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
                            )
                        }
                        // Only the content goes through the mIRC parser. The timestamp and nick
                        // are plain Text.
                        StyledText(parseMircColors(message.content))
                    }
                }
            }
        }
    }
}
