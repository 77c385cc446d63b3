/*
 * Looks up profiles matching a typed query for tagging and routes the result to one of two
 * callbacks. runRequest encodes the query into the path and parses the reply with
 * ApiHandler.parseProfileList. onPostExecute sends any non-null list to the SuggestionsCallback,
 * even an empty one, and runs onEmpty when the result is null, as after a parse error.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;
import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class TagSuggestionsTask extends ApiRequestTask<String, String, List<Profile>>
{
    private List<Profile> suggestions = new ArrayList<>();
    private String query;
    private SuggestionsCallback callback;
    private Runnable onEmpty;

    public TagSuggestionsTask(ApiHandler owner, String query, SuggestionsCallback callback, Runnable onEmpty)
    {
        super(owner);

        this.query = query;
        this.callback = callback;
        this.onEmpty = onEmpty;
    }

    @Override protected List<Profile> runRequest()
    {
        // Uri.encode keeps spaces and symbols in the query from breaking the path; "max bar" is
        // sent as max%20bar.
        return getForResult("tagSuggestions/" + ApiHandler.getCurrentLoginToken() + "/" + Uri.encode(query), reader -> {
            try
            {
                return ApiHandler.parseProfileList(reader);
            }
            catch (Exception e)
            {
                Logger.logWithPriority(Log.INFO, "ERROR", "Error " + e.toString());
                return null;
            }
        });
    }

    @Override protected void onPostExecute (List<Profile> profiles)
    {
        if (profiles != null)
        {
            callback.onSuggestions(profiles);
        }
        else
        {
            onEmpty.run();
        }
    }

    @FunctionalInterface
    public interface SuggestionsCallback
    {
        void onSuggestions (List<Profile> suggestions);
    }
}
