/*
 * Posts a reaction of value 1 to a post for the current login token, form-encoded as
 * "postId=<id>&reaction=1". The reply body is not parsed, and the lambda yields true once it is
 * reached. onPostExecute does nothing on success and runs onFailure only for false or null.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;

import com.telrero.petbar_android.ApiHandler;

public class LikePostTask extends ApiRequestTask<String, String, Boolean> {
    private int postId;
    private Runnable onFailure;

    public LikePostTask(ApiHandler apiClient, int postId, Runnable onFailure) {
        super(apiClient);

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
        String form = new Uri.Builder()
                .appendQueryParameter("postId", Integer.toString(postId))
                .appendQueryParameter("reaction", "1")
                .build().getEncodedQuery();

        return postForResult("react/" + ApiHandler.getCurrentLoginToken(), form, false, reader -> true);
    }
}
