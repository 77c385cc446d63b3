/*
 * Stores a picture URL for a profile with a form-encoded PUT and passes the URL from the reply to
 * a ResultCallback. The callback runs only when a URL came back and a callback was given. Failures
 * produce only a log entry at priority 6.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.util.logging.Logger;

public class ProfilePictureUrlTask extends ApiRequestTask<String, String, String> {
    private String profileId;
    private String pictureUrl;
    private ResultCallback<String> callback;

    public ProfilePictureUrlTask(ApiHandler profileApiClient, String profileId, String pictureUrl, ResultCallback<String> callback) {
        super(profileApiClient);

        this.profileId = profileId;
        this.pictureUrl = pictureUrl;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(String uploadUrl) {
        super.onPostExecute(uploadUrl);

        if (uploadUrl != null && callback != null) {
            callback.accept(uploadUrl);
        }
    }

    @Override
    protected String runRequest() {
        String form = new Uri.Builder()
                .appendQueryParameter("profilePictureUrl", pictureUrl)
                .build().getEncodedQuery();

        return putForResult("v2/profilePicture/" + profileId, form, false, reader -> {
            try {
                reader.beginObject();

                // Only the first field is examined. If it is not "url" the result is null, and
                // nothing after its value is read.
                String name = reader.nextName();
                if (!name.equals("url")) {
                    return null;
                }

                return reader.nextString();
            } catch (Exception e) {
                Logger.logWithPriority(6, "ERROR", e.toString());
                return null;
            }
        });
    }
}
