/*
 * Removes the given profiles from a chat and reports the outcome. runRequest writes a JSON body by
 * hand, posts it, and lets the ApiHandler's parseSuccessInfo read the reply; a parse exception is
 * logged and gives null. onPostExecute runs onLeft on true and shows a toast on the handler's
 * activity for false or null.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.util.logging.Logger;

public class LeaveChatTask extends ApiRequestTask<String, String, Boolean> {
    private ApiHandler activity;
    private int chatId;
    private int[] profileIds;
    private Runnable onLeft;

    public LeaveChatTask(ApiHandler apiClient, int chatId, int[] profileIds, String photoToRemove, Runnable onLeft) {
        super(apiClient);

        this.activity = apiClient;
        this.chatId = chatId;
        this.profileIds = profileIds;
        this.onLeft = onLeft;
    }

    @Override
    protected Boolean runRequest() {
        if (chatId < 1) {
            return false;
        }

        // The ids are written as one JSON string holding a bracketed list. For example, ids {4, 9}
        // and chat 12 give {"profileIds": "[4,9]", "chatId": "12"}.
        StringBuilder form = new StringBuilder("{\"profileIds\": \"[");

        // profileIds must hold at least one id, because the first element is read before the loop
        // without a length check.
        form.append(profileIds[0]);
        for (int i = 1, l = profileIds.length; i < l; i++) {
            form.append(",").append(Integer.toString(profileIds[i]));
        }

        form.append("]\", \"chatId\": \"").append(chatId).append("\"}");

        return postForResult("chat/leave/" + ApiHandler.getCurrentLoginToken(), form.toString(), true, reader -> {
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
            onLeft.run();
        } else {
            LayoutHelper.showToast("Could not leave chat!", activity.activity);
        }
    }
}
