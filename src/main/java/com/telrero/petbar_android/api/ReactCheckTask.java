/*
 * Removes the current user's reaction from a post with a DELETE to "react/<token>/<postId>" and an
 * empty body, without parsing the reply. onPostExecute runs onFailure only for a false or null
 * result.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;

public class ReactCheckTask extends ApiRequestTask<String, String, Boolean> {
    private int postId;
    private Runnable onFailure;

    public ReactCheckTask(ApiHandler profileApiClient, int postId, Runnable onFailure) {
        super(profileApiClient);

        this.postId = postId;
        this.onFailure = onFailure;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // A failed request (null) or a refusal (false) undoes the reaction.
        if (result == null || !result) {
            onFailure.run();
        }
    }

    @Override
    protected Boolean runRequest() {
        return deleteForResult("react/" + ApiHandler.getCurrentLoginToken() + "/" + postId, "", false, reader -> true);
    }
}
