/*
 * Searches posts by hashtag and, on success, appends them to the caller's list before running the
 * success callback. Parsed posts first go into the private results list, so targetPosts changes
 * only in onPostExecute and only when parsing finished without an exception. A null or false
 * result runs onFailure instead.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;
import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.Post;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class HashtagSearchTask extends ApiRequestTask<String, String, Boolean>
{
    private String hashtag;
    private List<Post> targetPosts;
    private List<Post> results = new ArrayList<>();
    private Runnable onSuccess;
    private Runnable onFailure;

    public HashtagSearchTask(ApiHandler owner, String hashtag, List<Post> targetPosts, Runnable onSuccess, Runnable onFailure)
    {
        super(owner);
        this.hashtag = hashtag;
        this.targetPosts = targetPosts;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    protected Boolean runRequest()
    {
        // Uri.encode escapes the tag, so "#cats" becomes %23cats in the path.
        return getForResult("hashtag/" + ApiHandler.getCurrentLoginToken() + "/" + Uri.encode(hashtag), reader -> {
            try
            {
                ApiHandler.parsePostsOfType(reader, results, "all", false);
                return true;
            }
            catch (Exception e)
            {
                Logger.logWithPriority(Log.INFO, "ERROR", "Error " + e.toString());
                return null;
            }
        });
    }

    @Override
    protected void onPostExecute (Boolean b)
    {
        if (b != null && b)
        {
            targetPosts.addAll(results);
            onSuccess.run();
        }
        else
        {
            onFailure.run();
        }
    }
}
