/*
 * Posts one comment and returns the server's copy of it to a CommentPostedCallback. runRequest
 * form-encodes the post id and message, posts them to a path under "comment/", and parses the
 * reply. onPostExecute forwards the parsed Comment, or null when the reply is unexpected or
 * parsing fails.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;
import android.util.JsonReader;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.Comment;
import com.telrero.petbar_android.util.logging.Logger;

public class PostCommentTask extends ApiRequestTask<String, String, Comment>
{
    /**
     * Appended after "comment/" to form the request path.
     */
    private String postPath;
    private String message;
    private int postId;
    private CommentPostedCallback callback;

    public PostCommentTask(ApiHandler handler, String apiPath, String message, int postId, CommentPostedCallback c)
    {
        super(handler);

        this.postPath = apiPath;
        this.postId = postId;
        this.message = message;
        this.callback = c;
    }

    @Override
    protected Comment runRequest()
    {
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("postId", Integer.toString(postId))
                .appendQueryParameter("message", message);

        // Uri.Builder percent-encodes each value, so postId 7 and message "hi there" become
        // "postId=7&message=hi%20there".
        String data = builder.build().getEncodedQuery();

        return postForResult("comment/" + postPath, data, false, new ApiResponseReader<Comment>()
        {
            @Override
            public Comment parseResponse(JsonReader reader)
            {
                try
                {
                    reader.beginObject();
                    String name = reader.nextName();
                    // Only a reply whose first key is "comment" is read as a Comment; any other
                    // key gives null.
                    if (name.equals("comment"))
                        return ApiHandler.parseComment(reader);
                    return null;
                }
                catch (Exception e)
                {
                    Logger.logDebug("POST_COMMENT", e.getMessage());
                    return null;
                }
            }
        });
    }

    @Override
    protected void onPostExecute(Comment comment)
    {
        // The base class handler runs before the callback fires.
        super.onPostExecute(comment);

        callback.onComplete(comment);
    }

    /**
     * onComplete receives null when posting or parsing fails.
     */
    @FunctionalInterface
    public interface CommentPostedCallback
    {
        void onComplete(Comment comment);
    }
}
