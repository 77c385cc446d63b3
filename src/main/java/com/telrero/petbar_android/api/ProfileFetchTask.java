/*
 * Fetches a full profile either by numeric id or by user name, choosing the path from whichever
 * constructor was used. The response handler stores the parsed profile in a field and passes the
 * account section to ApiHandler. onPostExecute then hands that field to the callback and ignores
 * the string result.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.logging.Logger;

public class ProfileFetchTask extends ApiRequestTask<String, String, String>
{
	private int profileId = 0;
	private String userName = null;
	private Profile profile = null;
	private ResultCallback<Profile> callback;

	public ProfileFetchTask(ApiHandler apiClient, int profileIdIn, ResultCallback<Profile
			> callbackIn)
	{
		super(apiClient);
		profileId = profileIdIn;
		callback = callbackIn;
	}

	public ProfileFetchTask(ApiHandler apiClient, String userNameIn, ResultCallback<Profile> callbackIn)
	{
		super(apiClient);
		userName = userNameIn;
		callback = callbackIn;
	}

	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		callback.accept(profile);
	}

	@Override
	protected String runRequest()
	{
		String url, userId;
		// A positive id is used first; the name constructor leaves profileId at 0, so it reaches
		// the name branch. With neither set, runRequest returns null and the callback gets a null
		// profile.
		if (profileId > 0)
		{
			userId = Integer.toString(profileId);
			url = "profile/" + ApiHandler.getCurrentLoginToken() + "/" + userId;
		}
		else if (userName != null)
		{
			// The name is percent-encoded for the path, e.g. "max smith" becomes max%20smith.
			userId = Uri.encode(userName);
			url = "profileUserName/" + ApiHandler.getCurrentLoginToken() + "/" + userId;
		}
		else return null;

		return getForResult(url, (reader) -> {
			try
			{
				reader.beginObject();
				while (reader.hasNext())
				{
					String name = reader.nextName();

					if (name.equals("profile"))
						profile = ApiHandler.parseProfileFull(reader, true);
					else if (name.equals("account"))
						ApiHandler.parseAccount(reader);
					else
						reader.skipValue();
				}
				reader.endObject();
			} catch (Exception e)
			{
				Logger.logWithPriority(4, "ERROR", "Error " + e.toString());
				return null;
			}
			// The string is only a success marker; the profile itself travels through the field.
			return "success";
		});
	}
}
