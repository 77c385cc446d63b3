/*
 * Uploads an image stream with an HTTP PUT to a given URL and reports progress and outcome to a
 * picture view. The constructor checks the stream for EXIF data and, when it is present, swaps in
 * a copy saved without GPS data. runRequest then streams the bytes in 1 KB chunks and returns 0
 * for an HTTP 200 reply or -1 otherwise. onPostExecute maps that code to the view's completed or
 * failed state.
 */
package com.telrero.petbar_android.api;

import android.util.Log;

import com.telrero.petbar_android.MediaCaptureHelper;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.util.logging.Logger;
import com.telrero.petbar_android.view.ProfilePictureUploadView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PictureUploadTask extends ApiRequestTask<Void, String, Integer>
{
    private ResultCallback<Boolean> callback;
    /**
     * The stream that runRequest uploads and then closes; the constructor sets it once.
     */
    private BufferedInputStream stream;
    private ProfilePictureUploadView pictureView;
    private String url;

    public PictureUploadTask (ApiHandler owner, String url, InputStream istream, ProfilePictureUploadView pictureView, ResultCallback<Boolean> callback)
    {
        super(owner);

        this.url = url;
        this.pictureView = pictureView;
        this.callback = callback;

        BufferedInputStream iis = new BufferedInputStream(istream);

        // Marking with the largest limit lets reset rewind to the first byte however much
        // hasExifData reads.
        iis.mark(Integer.MAX_VALUE);
        boolean exif = MediaCaptureHelper.hasExifData(iis);

        try
        {
            iis.reset();
        }
        catch (IOException e)
        {
            Logger.logWithPriority(Log.ERROR, "ERROR", e.toString());
        }

        // After the rewind, an image with EXIF data is rewritten to a file; on success the upload
        // reads that file instead.
        if (exif)
        {
            File stripped = MediaCaptureHelper.saveStreamWithoutGps(owner.activity, iis);
            if (stripped != null)
            {
                try
                {
                    iis.close();
                    iis = new BufferedInputStream(new FileInputStream(stripped));
                }
                catch (Exception e)
                {
                    Logger.logWithPriority(Log.ERROR, "ERROR", e.toString());
                }
            }
            else
            {
                // Saving may have consumed bytes, so the stream is rewound to upload the original
                // bytes from the start.
                try
                {
                    iis.reset();
                }
                catch (IOException e)
                {
                    Logger.logWithPriority(Log.ERROR, "ERROR", e.toString());
                }
            }
        }
        else
        {
            try
            {
                iis.reset();
            }
            catch (IOException e)
            {
                Logger.logWithPriority(Log.ERROR, "ERROR", e.toString());
            }
        }


        this.stream = iis;
    }

    @Override
    protected void onPostExecute (Integer result)
    {
        super.onPostExecute(result);

        // The callback receives true whatever the upload result; success and failure show only on
        // the view.
        if (callback != null) callback.accept(true);

        // Null and negative results both show failure; 0 or more shows completion.
        if (result == null)
        {
            if (pictureView != null) pictureView.showUploadFailed();
        }
        else
        {
            if (result >= 0)
            {
                if (pictureView != null) pictureView.showUploadCompleted();
            }
            else
            {
                if (pictureView != null) pictureView.showUploadFailed();
            }
        }
    }

    @Override
    protected Integer runRequest() {
        HttpURLConnection connection = null;
        OutputStream out = null;
        try
        {
            URL mediaUrl = new URL(url);
            connection = (HttpURLConnection) mediaUrl.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            out = new BufferedOutputStream(connection.getOutputStream());

            // The total comes from available() before any read and serves as the denominator for
            // progress.
            int total = stream.available();

            int read;
            int totalRead = 0;
            byte[] buffer = new byte[1024];
            while ((read = stream.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
                totalRead += read;
                publishProgress("" + totalRead, "" + total);

                if (pictureView != null)
                {
                    // Fraction for the view: 3072 of 10240 bytes gives 0.3. View.post queues
                    // setProgress onto the UI thread.
                    float progress = (float)totalRead / (float)total;
                    pictureView.post(() -> {
                        pictureView.setProgress(progress);
                    });
                }
            }

            out.flush();

            // Only HTTP 200 counts as success; any other status, like any exception, returns -1.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return -1;
            }
        }
        catch (Exception e) {
            Logger.logWithPriority(Log.ERROR, "ERROR", e.toString());
            return -1;
        }
        finally
        {
            // Cleanup runs on every path and closes the output, the source stream and the
            // connection, only logging any close failure.
            try
            {
                if (out != null) out.close();
            }
            catch (IOException e)
            {
                Logger.logWithPriority(Log.ERROR, "ERROR", e.toString());
            }
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                Logger.logWithPriority(Log.ERROR, "ERROR", e.toString());
            }
            if (connection != null) connection.disconnect();
        }

        return 0;
    }
}
