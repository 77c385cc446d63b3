/*
 * Shares a quiz by posting its id as JSON for the current login token and reports success to a
 * callback. runRequest reads the reply as text and decodes it with Moshi into
 * StandardPostResponse. The result is true only when that object reports success. A missing reply
 * or any exception gives false, so the callback never receives null.
 */
package com.telrero.petbar_android.api;

import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.StandardPostResponse;
import com.telrero.petbar_android.util.logging.Logger;

import com.squareup.moshi.Moshi;

public class QuizShareTask extends ApiRequestTask<String, String, Boolean>
{
    private static final String TAG = QuizShareTask.class.getName();

    private int quizId;
    private ResultCallback<Boolean> callback;

    public QuizShareTask (ApiHandler owner, int quizId, ResultCallback<Boolean> callback)
    {
        super(owner);

        this.quizId = quizId;
        this.callback = callback;
    }

    @Override protected void onPostExecute (Boolean result)
    {
        callback.accept(result);
    }

    @Override protected Boolean runRequest()
    {
        try
        {
            // The JSON is built by hand: quiz 42 gives { "quizId": 42}.
            String requestBody = "{ " +
                                    "\"quizId\": " + quizId +
                                "}";

            String url = "quiz/share/" + ApiHandler.getCurrentLoginToken();

            String response = postForString(url, requestBody, true);
            if (response != null)
            {
                StandardPostResponse responseObject = new Moshi.Builder().build().adapter(StandardPostResponse.class).fromJson(response);
                return (responseObject != null && responseObject.wasSuccessful());
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            Logger.logWithPriority(Log.INFO, TAG, e.getMessage());
            return false;
        }
    }
}
