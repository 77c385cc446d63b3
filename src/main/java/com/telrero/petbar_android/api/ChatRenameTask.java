/*
 * Renames a chat by posting the chat id and the new name to the rename endpoint keyed by chatKey,
 * then reports the accepted name to a callback. runRequest returns newName only when
 * ApiHandler.isChatResponse accepts the reply and null otherwise. onPostExecute passes that value
 * on unchanged.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;
import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.util.logging.Logger;

public class ChatRenameTask extends ApiRequestTask<String, String, String>
{
    private String chatKey = "";
    private int chatId;
    private String newName;

    private ResultCallback<String> callback;

    public ChatRenameTask (ApiHandler owner, String chatKey, int chatId, String newName, ResultCallback<String> callback)
    {
        super(owner);

        this.chatKey = chatKey;
        this.chatId = chatId;
        this.newName = newName;
        this.callback = callback;
    }

    @Override protected void onPostExecute (String result)
    {
        super.onPostExecute(result);

        callback.accept(result);
    }

    @Override protected String runRequest()
    {
        // Ids below 1 skip the request entirely and report null.
        if (chatId < 1) return null;

        // Form-encoded body: chatId 7 and the name "Dog Park" give chatId=7&name=Dog%20Park.
        String vars = new Uri.Builder().appendQueryParameter("chatId", Integer.toString(chatId)).appendQueryParameter("name", newName).build().getEncodedQuery();

        return postForResult("chat/rename/" + chatKey, vars, false, reader -> {
            boolean result = false;

            try
            {
                result = ApiHandler.isChatResponse(reader);
            }
            catch (Exception e)
            {
                Logger.logWithPriority(Log.ERROR, "ERROR", "Error " + e.toString());
                return null;
            }

            return (result == true) ? newName : null;
        });
    }
}
