/*
 * Immutable, Serializable value pairing a chat thread id with the new name it should take.
 */
package com.telrero.petbar_android.chat

import java.io.Serializable

data class ChatRenameCommand(
    val chatThreadId: Int,
    val newName: String) : Serializable
