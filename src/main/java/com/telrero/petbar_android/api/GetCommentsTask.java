/*
 * Fetches the comments for one content section and hands them to a ResultCallback. runRequest
 * builds a path from the current login token and the two ids, and an inline reader parses the JSON
 * reply. onPostExecute passes that list straight to the listener, or null on any failure, so
 * listeners must handle null.
 */
package com.telrero.petbar_android.api;

import android.util.JsonReader;
import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.Comment;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class GetCommentsTask extends ApiRequestTask<String, String, List<Comment>>
{
    private static final String logTag = GetCommentsTask.class.getName();

    private ResultCallback<List<Comment>> listener;
    private int contentId;
    private int sectionId;

    public GetCommentsTask(ApiHandler apiHandler, int contentId, int sectionId, ResultCallback<List<Comment>> listener)
    {
        super(apiHandler);

        this.contentId = contentId;
        this.sectionId = sectionId;
        this.listener = listener;
    }

    @Override
    protected List<Comment> runRequest()
    {
        // For contentId 12 and sectionId 3 this gives "comments/<token>/12/3".
        String parameters = "comments/" + ApiHandler.getCurrentLoginToken() + "/" + contentId + "/" + sectionId;
        return getForResult(parameters, new ApiResponseReader<List<Comment>>()
        {
            @Override
            public List<Comment> parseResponse(JsonReader reader)
            {
                try
                {
                    reader.beginObject();
                    String name = reader.nextName();
                    // Only a reply whose first key is "comments" is parsed; any other first key
                    // yields null rather than an empty list.
                    if (name.equals("comments"))
                    {
                        List<Comment> comments = new ArrayList<>();
                        ApiHandler.parseComments(reader, comments);
                        return comments;
                    }
                    return null;
                }
                catch (Exception e)
                {
                    // Parse errors are logged and turned into null, so the listener sees the same
                    // result as it does for an unexpected reply.
                    Logger.logWithPriority(Log.ERROR, logTag, e.toString());
                    return null;
                }
            }
        });
    }

    @Override
    protected void onPostExecute(List<Comment> comments)
    {
        listener.accept(comments);
    }
}
