/*
 * Saves edited profile fields by posting them form-encoded to the profile endpoint for the current
 * login token. runRequest builds the body, sends it and parses the returned profile with
 * ApiHandler.parseProfile. onPostExecute passes that profile to the callback; it is null when
 * reading the reply throws.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;
import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.logging.Logger;

public class ProfileUpdateTask extends ApiRequestTask<String, String, Profile>
{
    private String userName;
    private String petName;
    private String breedOrSpecies;
    private String gender;
    private String bio;
    private String microchip;
    private String petDob;
    private ResultCallback<Profile> callback;

    /**
     * The constructor takes petDob before microchip, so callers must pass the arguments in this
     * parameter order rather than the field order.
     */
    public ProfileUpdateTask (ApiHandler owner, String userName, String petName, String breedOrSpecies, String gender, String bio, String petDob, String microchip, ResultCallback<Profile> callback)
    {
        super(owner);

        this.userName = userName;
        this.petName = petName;
        this.breedOrSpecies = breedOrSpecies;
        this.gender = gender;
        this.bio = bio;
        this.petDob = petDob;
        this.microchip = microchip;
        this.callback = callback;
    }

    @Override
    protected Profile runRequest()
    {
        // Each value is form-encoded, so a pet name of "Rex & Co" is sent as
        // petName=Rex%20%26%20Co.
        Uri.Builder builder = new Uri.Builder()
                                    .appendQueryParameter("userName", userName)
                                    .appendQueryParameter("petName", petName)
                                    .appendQueryParameter("breedOrSpecies", breedOrSpecies)
                                    .appendQueryParameter("gender", gender)
                                    .appendQueryParameter("bio", bio)
                                    .appendQueryParameter("microchip", microchip);

        // The date of birth is sent only when non-empty, so an empty string omits petDOB rather
        // than sending a blank value.
        if (petDob.length() > 0)
        {
            builder.appendQueryParameter("petDOB", petDob);
        }

        String vars = builder.build().getEncodedQuery();

        return postForResult("profile/" + ApiHandler.getCurrentLoginToken(), vars, false, reader -> {
            try
            {
                reader.beginObject();
                // The reply wraps the profile in one object; the field name is read and dropped so
                // parseProfile starts at its value.
                reader.nextName(); // Skip the wrapping field name

                Profile profile = ApiHandler.parseProfile(reader);
                return profile;
            }
            catch (Exception e)
            {
                Logger.logWithPriority(Log.ERROR, "ERROR", "Error " + e.toString());
                return null;
            }
        });
    }

    @Override
    protected void onPostExecute (Profile profile)
    {
        callback.accept(profile);
    }
}
