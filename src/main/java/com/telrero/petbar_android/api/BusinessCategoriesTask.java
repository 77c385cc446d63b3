/*
 * Requests the business categories for the current login token and lets ApiHandler parse and store
 * them. It then runs onLoaded with no data, so callers read the categories from ApiHandler.
 */
package com.telrero.petbar_android.api;

import com.crashlytics.android.Crashlytics;
import com.telrero.petbar_android.ApiHandler;

public class BusinessCategoriesTask extends ApiRequestTask<String,String,Integer>
{
	private Runnable onLoaded;

	public BusinessCategoriesTask(ApiHandler apiClient, Runnable onLoaded)
	{
		super(apiClient);
		this.onLoaded = onLoaded;
	}

	@Override
	protected Integer runRequest()
	{
		return getForResult("businessCategories/" + ApiHandler.getCurrentLoginToken(), (reader) -> {
			try
			{
				ApiHandler.parseCategories(reader);
				// The count covers all categories ApiHandler holds after parsing, not only
				// those in this response.
				return ApiHandler.getCategories().size();
			} catch (Exception e)
			{
				Crashlytics.log(4, "ERROR", "Error " + e.toString());
				// Returning 0 rather than null on a parse error means onPostExecute still runs
				// onLoaded; only a null result skips it.
				return 0;
			}
		});
	}

	@Override
	protected void onPostExecute(Integer integer)
	{
		super.onPostExecute(integer);
		if (integer != null)
		{
			onLoaded.run();
		}
	}
}
