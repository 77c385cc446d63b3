/*
 * Asks the server to remove one member, kickId, from a chat and reports the outcome. runRequest
 * sends both ids as a form-encoded POST and lets the ApiHandler's parseSuccessInfo read the reply.
 * onPostExecute runs onKicked on true and otherwise shows a toast on the handler's activity.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;

import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.util.logging.Logger;

public class KickUserTask extends ApiRequestTask<String, String, Boolean> {
    private ApiHandler activity;
    private int chatId;
    private int kickId;
    private Runnable onKicked;

    public KickUserTask(ApiHandler apiClient, int chatId, int kickId, Runnable onKicked) {
        super(apiClient);

        this.activity = apiClient;
        this.chatId = chatId;
        this.kickId = kickId;
        this.onKicked = onKicked;
    }

    @Override
    protected Boolean runRequest() {
        // Chat ids below 1 are refused here with false. No request is sent, and onPostExecute
        // shows the failure toast.
        if (chatId < 1) {
            return false;
        }

        // For chat 12 and member 5 the encoded form is "chatId=12&kickId=5".
        String form = new Uri.Builder()
                .appendQueryParameter("chatId", Integer.toString(chatId))
                .appendQueryParameter("kickId", Integer.toString(kickId))
                .build().getEncodedQuery();
        return postForResult("chat/kick/" + ApiHandler.getCurrentLoginToken(), form, false, reader -> {
            try {
                return activity.parseSuccessInfo(reader);
            } catch (Exception e) {
                Logger.logWithPriority(6, "ERROR", "Error " + e.toString());
                return null;
            }
        });
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result != null && result) {
            onKicked.run();
        } else {
            LayoutHelper.showToast("Could not kick user from chat!", activity.activity);
        }
    }
}
