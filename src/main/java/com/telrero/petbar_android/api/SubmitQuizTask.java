/*
 * Sends a quiz submission as JSON and reports whether the server accepted it. runRequest
 * serialises the QuizSubmission with Moshi, posts it to the token-specific respond path, and reads
 * the reply as a StandardPostResponse. Every path inside runRequest returns true or false, and
 * onPostExecute passes that value to the callback.
 */
package com.telrero.petbar_android.api;

import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.QuizSubmission;
import com.telrero.petbar_android.pojos.StandardPostResponse;
import com.telrero.petbar_android.util.logging.Logger;

import com.squareup.moshi.Moshi;

public class SubmitQuizTask extends ApiRequestTask<String, String, Boolean>
{
    private static final String logTag = SubmitQuizTask.class.getName();

    private QuizSubmission submission;
    private ResultCallback<Boolean> callback;

    public SubmitQuizTask(ApiHandler apiHandler, QuizSubmission sub, ResultCallback<Boolean> c)
    {
        super(apiHandler, ApiRequestTask.Endpoint.QUIZ);
        submission = sub;
        callback = c;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.accept(success);
    }

    @Override
    protected Boolean runRequest()
    {
        try
        {
            // One Moshi instance supplies both the request adapter and the response adapter.
            Moshi moshi = new Moshi.Builder().build();
            String data = moshi.adapter(QuizSubmission.class).toJson(submission);
            String location = "quiz/respond/" + ApiHandler.getCurrentLoginToken();

            String responseString = postForString(location, data, true);
            if(responseString != null)
            {
                StandardPostResponse response = moshi.adapter(StandardPostResponse.class).fromJson(responseString);
                // A reply that parses to null counts as failure, as does one whose wasSuccessful
                // is false.
                return response != null && response.wasSuccessful();
            }
            return false;
        }
        catch(Exception ex)
        {
            // Any failure in serialising, posting or parsing is logged and reported as false.
            Logger.logWithPriority(Log.INFO, logTag, ex.getMessage());
            return false;
        }
    }
}
