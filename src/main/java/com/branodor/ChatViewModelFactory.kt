/*
 * Builds ChatViewModel with the server, nick, channel and profile values that its constructor
 * needs, so that ViewModelProvider can create it.
 */
package com.branodor

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ChatViewModelFactory(
    private val application: Application,
    private val server: String,
    private val port: Int,
    private val nickname: String,
    private val channel: String,
    private val age: String,
    private val gender: String,
    private val city: String,
    private val country: String,
    private val cam: String?,
    private val nickserv: String?
) : ViewModelProvider.Factory {
    /**
     * create ignores modelClass and always returns a ChatViewModel, so this factory must only be
     * asked for that class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ChatViewModel(application, server, port, nickname, channel, age, gender, city, country, cam, nickserv) as T
}
