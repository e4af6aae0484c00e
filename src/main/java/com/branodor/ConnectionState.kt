/*
 * The socket's states as the UI shows them; Error carries the text of the failure.
 */
package com.branodor

sealed class ConnectionState {
    object Disconnected : ConnectionState()
    object Connecting : ConnectionState()
    object Connected : ConnectionState()
    data class Error(val message: String) : ConnectionState()
}
