/*
 * Uploads a file to a given URL with an HTTP PUT. isNetworkAvailable opens the source over the
 * network or through the activity's content resolver. When the data carries EXIF metadata, it
 * swaps in a copy saved without GPS. runRequest streams that source to the connection in 1 KB
 * chunks while publishing progress, and reports true only for an HTTP 200 reply; onPostExecute
 * passes the result to the callback when one was given.
 */
package com.telrero.petbar_android.api;

import android.app.Activity;
import android.net.Uri;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.MediaCaptureHelper;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.util.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadFileTask extends ApiRequestTask<Void,String,Boolean>
{
	/**
	 * Held weakly so a pending upload does not keep the activity reachable; once it is collected,
	 * no stream opens and the upload returns false.
	 */
	private WeakReference<Activity> activityRef;
	private String uploadUrl;
	private Uri fileUri;
	private boolean fromNetwork;
	private ResultCallback<Boolean> callback;

	public UploadFileTask(ApiHandler apiClient, String uploadUrlIn, Uri fileUriIn, boolean isNetwork, ResultCallback<Boolean> callbackIn)
	{
		super(apiClient);
		activityRef = new WeakReference<>(apiClient.activity);
		uploadUrl = uploadUrlIn;
		fileUri = fileUriIn;
		fromNetwork = isNetwork;
		callback = callbackIn;
	}

	private InputStream isNetworkAvailable()
	{
		Activity activity = activityRef.get();
		if (activity == null) return null;

		InputStream inputStream = null;
		BufferedInputStream bufferedInputStream = null;
		try
		{
			if (fromNetwork)
			{
				URL url = new URL(fileUri.toString());
				inputStream = url.openStream();
				bufferedInputStream = new BufferedInputStream(inputStream);
			}
			else
			{
				inputStream = activity.getContentResolver().openInputStream(fileUri);
				if (inputStream == null) return null;
				bufferedInputStream = new BufferedInputStream(inputStream);
			}
		} catch (Exception e)
		{
			return null;
		}

		// The mark lets the bytes that hasExifData reads be replayed with reset. The
		// Integer.MAX_VALUE limit keeps the mark valid however far that check reads.
		bufferedInputStream.mark(Integer.MAX_VALUE);
		boolean hasExifData = MediaCaptureHelper.hasExifData(bufferedInputStream);
		try
		{
			bufferedInputStream.reset();
		} catch (IOException e)
		{
			Logger.logWithPriority(6, "ERROR", e.toString());
		}
		if (hasExifData)
		{
			// If saving the stripped copy fails, the stream is rewound and the original data is
			// uploaded instead.
			File file = MediaCaptureHelper.saveStreamWithoutGps(activity, bufferedInputStream);
			if (file == null)
			{
				try
				{
					bufferedInputStream.reset();
				} catch (IOException e)
				{
					Logger.logWithPriority(6, "ERROR", e.toString());
				}
			}
			else
			{
				try
				{
					// The original stream is closed and replaced by one reading the saved copy.
					bufferedInputStream.close();
					bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
				} catch (Exception e)
				{
					Logger.logWithPriority(6, "ERROR", e.toString());
				}
			}
		}
		else
		{
			try
			{
				bufferedInputStream.reset();
			} catch (IOException e)
			{
				Logger.logWithPriority(6, "ERROR", e.toString());
			}
		}
		return bufferedInputStream;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		if (callback != null) callback.accept(result);
	}

	@Override
	protected Boolean runRequest()
	{
		InputStream in = null;
		BufferedOutputStream out = null;
		HttpURLConnection connection = null;
		try
		{
			in = isNetworkAvailable();
			if (in == null)
			{
				Logger.logWithPriority(6, "ERROR", "Did not open a stream for the URI");
				return false;
			}
			URL url = new URL(uploadUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("PUT");

			out = new BufferedOutputStream(connection.getOutputStream());
			// available() counts the bytes readable without blocking, so the size sent with
			// progress is an estimate taken before copying starts.
			int size = in.available();
			byte[] buf = new byte[1024];
			int len;
			int totalLen = 0;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
				totalLen += len;
				// Progress values are strings: bytes sent so far, then the size. E.g. 2500 bytes
				// publish 1024, 2048, then 2500.
				publishProgress(("" + totalLen), ("" + size));
			}
			out.flush();

			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) return false;
		} catch (Exception e)
		{ //Catch exception if any
			Logger.logWithPriority(6, "ERROR", e.toString());
			return false;
		} finally
		{
			// This runs on every path, including the early returns, so both streams are closed and
			// the connection disconnects.
			closeQuietly(in);
			closeQuietly(out);
			if (connection != null) connection.disconnect();
		}
		return true;
	}

	/**
	 * Closes a possibly null stream and logs an IOException instead of throwing it, so a close
	 * failure during cleanup does not replace the return value.
	 */
	private static void closeQuietly(Closeable closeable)
	{
		if (closeable == null) return;
		try
		{
			closeable.close();
		} catch (IOException e)
		{
			Logger.logWithPriority(6, "ERROR", e.toString());
		}
	}
}
