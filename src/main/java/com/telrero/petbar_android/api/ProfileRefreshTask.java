/*
 * Sends a delete request with an empty body to profile/ followed by the given id, with no login
 * token in the path. It runs onSuccess only when the result is true.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;

public class ProfileRefreshTask extends ApiRequestTask<String,String,Boolean>
{
	private String profileId;
	private Runnable onSuccess;

	public ProfileRefreshTask(ApiHandler profileApiClient, String profileIdIn, Runnable onSuccessIn) {
		super(profileApiClient);
		profileId = profileIdIn;
		onSuccess = onSuccessIn;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if (result != null && result) onSuccess.run();
	}

	@Override
	protected Boolean runRequest()
	{
		String endpoint = "profile/" + profileId;
		String urlPart = "";
		// The handler returns true without reading the reply.
		return deleteForResult(endpoint, urlPart, false, (reader) -> {
			return true;
		});
	}
}
