/*
 * Loads a chat's messages and members for the current login token and hands the resulting cursor
 * to a callback. runRequest builds the path from chatId and fromId and lets
 * ApiHandler.parseMessagesAndMembers read the reply along with the caller's members list.
 * onPostExecute forwards the cursor, or null after a parse error.
 */
package com.telrero.petbar_android.api;

import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.chat.ChatItem;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.List;

public class ChatMembersTask extends ApiRequestTask<String, String, Integer>
{
    private ResultCallback<Integer> callback;
    private List<ChatItem> members;
    private int chatId;
    private int fromId;

    public ChatMembersTask (ApiHandler owner, int chatId, List<ChatItem> members, int fromId, ResultCallback<Integer> callback)
    {
        super(owner);

        this.chatId = chatId;
        this.members = members;
        this.fromId = fromId;
        this.callback = callback;
    }

    @Override protected Integer runRequest()
    {
        // For chatId 5 and fromId 120 the path is chat/<token>/5/120.
        return getForResult("chat/" + ApiHandler.getCurrentLoginToken() + "/" + chatId + "/" + fromId, reader -> {
            int cursor = 0;

            try
            {
                cursor = ApiHandler.parseMessagesAndMembers(reader, members, null);
            }
            catch (Exception e)
            {
                Logger.logWithPriority(Log.INFO, "ERROR", "Error " + e.toString());
                // A parse failure yields null rather than the initial 0, so callers can tell an
                // error apart from a zero cursor.
                return null;
            }

            return cursor;
        });
    }

    @Override protected void onPostExecute (Integer result)
    {
        super.onPostExecute(result);

        callback.accept(result);
    }
}
