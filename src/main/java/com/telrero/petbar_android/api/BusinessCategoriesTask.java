package com.telrero.petbar_android.api;

import com.crashlytics.android.Crashlytics;
import com.telrero.petbar_android.ProfileApiClient;

public class BusinessCategoriesTask extends ApiRequestTask<String,String,Integer>
{
	private Runnable onLoaded;

	public BusinessCategoriesTask(ProfileApiClient apiClient, Runnable onLoaded)
	{
		super(apiClient);
		this.onLoaded = onLoaded;
	}

	@Override
	protected Integer runRequest()
	{
		return getForResult("businessCategories/" + ProfileApiClient.getCurrentLoginToken(), (reader) -> {
			try
			{
				ProfileApiClient.parseCategories(reader);
				// The count covers all categories ProfileApiClient holds after parsing, not only
				// those in this response.
				return ProfileApiClient.getCategories().size();
			} catch (Exception e)
			{
				Crashlytics.log(4, "ERROR", "Error " + e.toString());
				return 0;
			}
		});
	}

	@Override
	protected void onPostExecute(Integer integer)
	{
		super.onPostExecute(integer);
		// A parse error returns 0, not null, so onLoaded still runs after a failure.
		if (integer != null)
		{
			onLoaded.run();
		}
	}
}
