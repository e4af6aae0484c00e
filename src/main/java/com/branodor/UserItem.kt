/*
 * Draws one user row from the User's fields and hands a tap to the view model.
 */
package com.branodor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One row of the user list; the profile shows once a WHOIS reply has filled it. A tap opens a
 * private chat.
 */
@Composable
fun UserItem(user: User, viewModel: ChatViewModel) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { viewModel.startPrivateChat(user.nickname) }
            .padding(horizontal = 8.dp, vertical = 4.dp)
    ) {
        // The rank emoji followed by a space starts every row, and the chat tests find user rows
        // by that prefix.
        Text("${user.rank.emoji} ${user.nickname}", style = MaterialTheme.typography.bodyMedium)
        if (user.host.isNotEmpty()) {
            // Blank parts are left out and a null cam counts as blank. For example, age 28, an
            // empty gender, Paris, FR and no cam give "28 · Paris · FR".
            val profile = listOf(user.age, user.gender, user.city, user.country, user.cam ?: "")
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            Text(profile, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
        }
    }
}
