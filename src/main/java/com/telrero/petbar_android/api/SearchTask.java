/*
 * Runs one search request through ApiRequestTask's getForResult, with the reply parsed by the
 * lambda below on the background side. The result reaches onPostExecute, where a non-null list
 * goes to the callback. The parser returns null for a reply of the wrong shape or on any
 * exception, and that null is what routes the outcome to onFailure instead.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;
import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.Post;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches posts, users and hashtags for the query. The callback gets the hashtags first, then
 * the posts and profiles in the order received; shared posts are left out. onFailure runs when
 * nothing could be read.
 */
public class SearchTask extends ApiRequestTask<String, String, List<Object>> {

    public interface Callback {
        void onResults(List<Object> results);
    }

    private String query;
    private Callback callback;
    private Runnable onFailure;

    public SearchTask(ApiHandler apiHandler, String query, Callback callback, Runnable onFailure) {
        super(apiHandler);
        this.query = query;
        this.callback = callback;
        this.onFailure = onFailure;
    }

    @Override
    protected List<Object> runRequest() {
        // The login token and the URI-encoded query are path segments, so a query like "cat food"
        // is sent as cat%20food, and a slash in the query is encoded and cannot start a new
        // segment.
        return getForResult("v2/search/" + ApiHandler.getCurrentLoginToken() + "/" + Uri.encode(query), reader -> {
            try {
                List<Object> hashtags = new ArrayList<>();
                List<Object> matches = new ArrayList<>();
                reader.beginObject();
                // Only the first property is checked.
                if (!reader.nextName().equals("searchResults")) {
                    return null;
                }
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        switch (reader.nextName()) {
                            case "post":
                                Post post = ApiHandler.parsePost(reader);
                                if (!post.getType().equals("share")) {
                                    matches.add(post);
                                }
                                break;
                            case "user":
                                matches.add(ApiHandler.parseProfileFull(reader, true));
                                break;
                            case "hashtag":
                                hashtags.add(ApiHandler.parseHashtag(reader));
                                break;
                            default:
                                // An unknown key in a result object has its whole value skipped,
                                // nested parts included, so an unfamiliar result kind does not
                                // stop the parse.
                                reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                reader.endArray();
                reader.endObject();
                // Hashtags go first and the other matches are appended in reading order, e.g.
                // [post A, #tag, user B] becomes [#tag, post A, user B].
                hashtags.addAll(matches);
                return hashtags;
            } catch (Exception e) {
                // Any exception while reading is logged and turned into null, which onPostExecute
                // reports through onFailure.
                Logger.logWithPriority(Log.INFO, "FETCH_ERROR", e.getMessage());
                return null;
            }
        });
    }

    @Override
    protected void onPostExecute(List<Object> results) {
        if (results != null) {
            callback.onResults(results);
        } else {
            onFailure.run();
        }
    }
}
