/*
 * Asks the server whether a user name is free and reports the answer, plus any server error
 * message, to a two-argument callback. It extends AsyncTask directly and opens its own connection.
 * A 200 reply is read for the taken flag and a 400 reply's error stream for an error message.
 * Other status codes, cancellation and exceptions leave the result false.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.JsonReader;

import com.telrero.petbar_android.ApiHandler;

import kotlin.jvm.functions.Function2;
import kotlin.Unit;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class UserNameCheckTask extends AsyncTask<String, String, Boolean>
{
    private String userName;
    private String errorMessage;
    private Function2<Boolean, String, Unit> callback;

    public UserNameCheckTask (String userName, Function2<Boolean, String, Unit> callback)
    {
        this.userName = userName;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground (String... strings)
    {
        boolean result = false;

        try
        {
            // The name is URI-encoded into the path, so "max bar" becomes checkUserName/max%20bar.
            URL url = ApiHandler.buildUrl("checkUserName/" + Uri.encode(userName));
            if (url != null)
            {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connection attempts give up after 12 seconds; the failure is caught below and
                // the result stays false.
                conn.setConnectTimeout(12000);
                try
                {

                // A cancelled task skips the request and reports false.
                if (!isCancelled())
                {
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK)
                    {
                        JsonReader reader = new JsonReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                        reader.beginObject();

                        String field = reader.nextName();
                        if(field.equals("taken"))
                        {
                            boolean taken = reader.nextBoolean();

                            // The name is available when the server says it is not taken, so taken
                            // false gives true.
                            result = !taken;
                        }
                        reader.close();
                    }
                    else if (responseCode == 400)
                    {
                        // A 400 reply carries its body on the error stream; its error field
                        // becomes the message passed to the callback while the result stays false.
                        JsonReader reader = new JsonReader(new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8));
                        reader.beginObject();

                        String field = reader.nextName();
                        if(field.equals("error"))
                        {
                            errorMessage = reader.nextString();
                        }
                        reader.close();
                    }
                }
                }
                finally
                {
                    // Disconnect runs whether reading succeeded or threw.
                    conn.disconnect();
                }
            }
            else
            {
                throw new Exception("Bad URL");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute (Boolean result)
    {
        // The callback gets the availability and the error message, which stays null unless a 400
        // reply supplied one.
        callback.invoke(result, errorMessage);
    }
}
