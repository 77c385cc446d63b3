/*
 * Downloads a feature-flag JSON document, loads it into the handler's featureFlags, then reports
 * the outcome through one of two Runnables. runRequest yields true, false or null. onPostExecute
 * maps only true to onSuccess. False, from a missing body, and null, from a thrown exception, both
 * go to onFailure.
 */
package com.telrero.petbar_android.api;

import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.util.logging.Logger;

public class FetchFeaturesTask extends ApiRequestTask<String, String, Boolean>
{
    private ApiHandler app;
    private Runnable onSuccess;
    private Runnable onFailure;

    /**
     * When the petbar.api.base system property is set, "features.json" is appended directly, so
     * the base must end with a slash; otherwise a fixed hosted file is used.
     */
    private static final String FETCH_FEATURES_URL = System.getProperty("petbar.api.base") != null ? System.getProperty("petbar.api.base") + "features.json" : "https://s3-ap-southeast-2.amazonaws.com/example-content/features.json";

    public FetchFeaturesTask(ApiHandler handler, Runnable onSuccess, Runnable onFailure)
    {
        super(handler);
        this.app = handler;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // The null check comes first because runRequest returns null after an exception, and
        // unboxing that null would throw.
        if(success != null && success)
        {
            onSuccess.run();
        }
        else
        {
            onFailure.run();
        }
    }

    @Override
    protected Boolean runRequest()
    {
        try
        {
            String fetchedJson = downloadUrl(FETCH_FEATURES_URL);
            if(fetchedJson == null) return false;

            // Flags are loaded only after a non-null body arrives, so a failed download leaves the
            // existing flags untouched.
            app.featureFlags.loadFromJson(fetchedJson);
            return true;
        }
        catch(Exception ex)
        {
            Logger.logWithPriority(Log.INFO, "ERROR", "Error " + ex.toString());
            return null;
        }
    }
}
