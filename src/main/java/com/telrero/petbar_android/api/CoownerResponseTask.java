/*
 * Answers a co-ownership request. runRequest posts the coowner's profile id and the accept flag,
 * form-encoded, to a path keyed by the owner's login token, then reads a profile from the reply.
 * onPostExecute sends a parsed profile to the ProfileCallback and runs onEmpty otherwise.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;
import android.util.JsonToken;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.Profile;

public class CoownerResponseTask extends ApiRequestTask<String,String,Profile>
{
	private Profile owner, coowner;
	private boolean accept;
	private CoownerResponseTask.ProfileCallback callback;
	private Runnable onEmpty;

	public CoownerResponseTask(ApiHandler apiClient, Profile owner, Profile coowner, boolean accept, ProfileCallback callback, Runnable onEmpty)
	{
		super(apiClient);
		this.owner = owner;
		this.coowner = coowner;
		this.accept = accept;
		this.callback = callback;
		this.onEmpty = onEmpty;
	}

	@Override
	protected Profile runRequest()
	{
		// Encoded as a query string, e.g. id 12 accepted gives profileId=12&response=true.
		Uri.Builder bld = new Uri.Builder();
		bld.appendQueryParameter("profileId", Integer.toString(coowner.getId()));
		bld.appendQueryParameter("response", Boolean.toString(accept));
		String postData = bld.build().getEncodedQuery();

		return postForResult("coown/respond/" + owner.getLoginToken(), postData, false, (reader) -> {
			try
			{
				// Only the first field of the top-level object is checked. If its value is not an
				// object, or any read throws, the result is null and onEmpty runs.
				reader.beginObject();
				reader.nextName();
				if (reader.peek() == JsonToken.BEGIN_OBJECT)
					return ApiHandler.parseProfile(reader);
			}
			catch (Exception e)	{ }
			return null;
		});
	}

	@Override
	protected void onPostExecute(Profile profile)
	{
		if (profile != null) callback.onProfile(profile);
		else onEmpty.run();
	}

	@FunctionalInterface public interface ProfileCallback
	{
		void onProfile(Profile profile);
	}
}
