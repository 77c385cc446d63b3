/*
 * Submits a survey reply serialized to JSON with Moshi and returns the answers from the server's
 * reply to a callback. The reply parser expects an object whose first field is answers and hands
 * its value to ApiHandler.parseSurveyAnswers. Any other first field or a read error yields null,
 * which onPostExecute passes through unchanged.
 */
package com.telrero.petbar_android.api;

import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.SurveyAnswer;
import com.telrero.petbar_android.pojos.SurveyReply;
import com.telrero.petbar_android.util.logging.Logger;

import com.squareup.moshi.Moshi;

import java.util.List;

public class SurveySubmitTask extends ApiRequestTask<String, String, List<SurveyAnswer>>
{
    private SurveyReply reply;
    private SurveyReply.OnSurveySubmitResponse callback;

    public SurveySubmitTask (ApiHandler owner, SurveyReply reply, SurveyReply.OnSurveySubmitResponse callback)
    {
        super(owner);

        this.reply = reply;
        this.callback = callback;
    }

    @Override
    protected List<SurveyAnswer> runRequest()
    {
        String bodyText = new Moshi.Builder().build().adapter(SurveyReply.class).toJson(reply);

        return postForResult("survey/" + ApiHandler.getCurrentLoginToken(), bodyText, true, reader -> {
            try
            {
                reader.beginObject();
                if(reader.nextName().equals("answers"))
                    return ApiHandler.parseSurveyAnswers(reader);
            }
            catch (Exception e)
            {
                // Errors are logged and fall through to the null return below.
                Logger.logWithPriority(Log.INFO, "PostSurveyResponseAsync", e.getMessage());
            }
            return null;
        });
    }

    @Override
    protected void onPostExecute (List<SurveyAnswer> responses)
    {
        callback.invoke(responses);
    }

}
