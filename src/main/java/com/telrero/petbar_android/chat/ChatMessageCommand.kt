/*
 * Immutable, Serializable value pairing a chat thread id with a profile name and message text.
 */
package com.telrero.petbar_android.chat

import java.io.Serializable

data class ChatMessageCommand(
        val chatThreadId: Int,
        val profileName: String,
        val message: String): Serializable
