/*
 * Fetches the profiles that mutually follow a given profile and hands them to a callback.
 * runRequest reads the raw JSON text, decodes it with Moshi into Profile.GetListResponse and
 * copies its profiles into the task's own list. onPostExecute ignores the boolean result and
 * always passes that list. The list stays empty when there is no login token, no response text, a
 * decode error or a null profiles field.
 */
package com.telrero.petbar_android.api;

import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.logging.Logger;

import com.squareup.moshi.Moshi;

import java.util.ArrayList;
import java.util.List;

public class MutualFollowersTask extends ApiRequestTask<String, String, Boolean>
{
    private static final String TAG = MutualFollowersTask.class.getName();

    private List<Profile> profiles = new ArrayList<>();
    private Profile profile;
    private ResultCallback<List<Profile>> callback;

    public MutualFollowersTask (ApiHandler owner, Profile profile, ResultCallback<List<Profile>> callback)
    {
        super(owner);

        this.profile = profile;
        this.callback = callback;
    }

    @Override protected final void onPostExecute (Boolean result)
    {
        callback.accept(profiles);
    }

    @Override protected final Boolean runRequest()
    {
        String loginToken = ApiHandler.getCurrentLoginToken();
        if (loginToken == null)
        {
            return false;
        }

        // The path ends with the viewed profile's id.
        String json = getResponseText("mutualFollowers/" + loginToken + "/" + profile.getId());
        if (json == null)
        {
            return false;
        }

        Profile.GetListResponse response = null;
        try
        {
            response = new Moshi.Builder().build().adapter(Profile.GetListResponse.class).fromJson(json);
        }
        catch (Exception e)
        {
            // A decode error is logged and leaves response null, which falls through to the false
            // return below.
            Logger.logWithPriority(Log.ERROR, TAG, e.toString());
        }

        if (response != null && response.profiles != null)
        {
            profiles.addAll(response.profiles);
            return true;
        }

        return false;
    }
}
