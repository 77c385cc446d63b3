/*
 * Reloads one profile, and the account data returned with it, and passes both to a
 * ProfileCallback. runRequest first finds the profile with ApiHandler.findProfileById and uses
 * that profile's own login token rather than the current one. The reply's "profile" and "account"
 * fields are parsed by ApiHandler, and all other fields are skipped. A profile that is not found
 * or a parse exception gives null and runs onFailure. Otherwise the callback gets both values, and
 * either one is null if its field was absent.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.Account;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.logging.Logger;

public class ProfileLoadTask extends ApiRequestTask<String, String, ProfileLoadTask.ProfileResult> {
    public interface ProfileCallback {
        void onLoaded(Profile profile, Account account);
    }

    /**
     * Holds the two parsed values together so that a single object can serve as the task's result
     * type.
     */
    static class ProfileResult {
        Profile profile;
        Account account;

        ProfileResult(Profile profile, Account account) {
            this.profile = profile;
            this.account = account;
        }
    }

    private int profileId;
    private ProfileCallback callback;
    private Runnable onFailure;

    public ProfileLoadTask(ApiHandler profileApiClient, int profileId, ProfileCallback callback, Runnable onFailure) {
        super(profileApiClient);

        this.profileId = profileId;
        this.callback = callback;
        this.onFailure = onFailure;
    }

    @Override
    protected ProfileLoadTask.ProfileResult runRequest() {
        final Profile currentProfile = ApiHandler.findProfileById(profileId);
        if (currentProfile == null) {
            return null;
        }

        String url;
        // A master profile is addressed by token alone, as in "masterDetails/T". Any other profile
        // is addressed by token and id, as in "profile/T/42".
        if (currentProfile.getIsMaster()) {
            url = "masterDetails/" + currentProfile.getLoginToken();
        } else {
            url = "profile/" + currentProfile.getLoginToken() + "/" + currentProfile.getId();
        }

        return getForResult(url, reader -> {
            try {
                Profile newProfile = null;
                Account newAccount = null;

                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    switch (name) {
                        case "profile":
                            newProfile = ApiHandler.parseProfileFull(reader, true);
                            break;
                        case "account":
                            newAccount = ApiHandler.parseAccount(reader);
                            break;
                        default:
                            reader.skipValue();
                            break;
                    }
                }

                return new ProfileResult(newProfile, newAccount);
            } catch (Exception e) {
                Logger.logWithPriority(4, "ERROR", "Error " + e.toString());
                return null;
            }
        });
    }

    @Override
    protected void onPostExecute(ProfileLoadTask.ProfileResult result) {
        super.onPostExecute(result);

        if (result != null) {
            callback.onLoaded(result.profile, result.account);
        } else {
            onFailure.run();
        }
    }
}
