/*
 * A command sent between components through broadcasts: a CommandType plus an optional parameter,
 * both Serializable so the whole object fits in a Bundle.
 */
package com.telrero.petbar_android.util

import java.io.Serializable

data class FragmentCommand(val command: CommandType, val param: Serializable?) : Serializable {
    enum class CommandType {
        UPDATE_UNREADS,
        UPDATE_NOTIFICATION_LIST,

        NEW_CHAT_MESSAGE,
        UPDATE_CHAT_THREADS,
        UPDATE_CHAT_NAME,
        RELOAD_CHAT,
        REQUEST_UPDATED_CHAT,

        UPDATE_COMMENTS,
        WITHDRAW_COMMENT,
    }
}
