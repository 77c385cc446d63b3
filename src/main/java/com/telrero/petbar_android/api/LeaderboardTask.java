/*
 * Fetches the leaderboard from the quiz endpoint for the current login token and maps the raw JSON
 * text with Moshi into a GetListResponse. A non-null response goes to the callback. A missing
 * reply, a parse error or a null mapping result all run onEmpty instead.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.LeaderboardEntry;
import com.telrero.petbar_android.pojos.NullablePrimitiveMoshiAdapter;
import com.telrero.petbar_android.util.logging.Logger;

import com.squareup.moshi.Moshi;

public class LeaderboardTask extends ApiRequestTask<String,String,LeaderboardEntry.GetListResponse>
{
	private static final String TAG = LeaderboardTask.class.getName();

	private ResultCallback<LeaderboardEntry.GetListResponse> callback;
	Runnable onEmpty;

	public LeaderboardTask(ApiHandler apiClient, ResultCallback<LeaderboardEntry.GetListResponse> callback, Runnable onEmpty)
	{
		super(apiClient, Endpoint.QUIZ);
		this.callback = callback;
		this.onEmpty = onEmpty;
	}

	@Override
	protected void onPostExecute(LeaderboardEntry.GetListResponse response)
	{
		if (response != null) callback.accept(response);
		else onEmpty.run();
	}

	@Override
	protected LeaderboardEntry.GetListResponse runRequest()
	{
		try
		{
			String userToken = ApiHandler.getCurrentLoginToken();
			String jsonResultText = getResponseText("leaderboard/" + userToken);
			if (jsonResultText == null) return null;
			Moshi.Builder moshiBuilder = new Moshi.Builder();
			// NullablePrimitiveMoshiAdapter is registered before build, so the adapter created
			// below uses it; a new Moshi instance is built on every request.
			moshiBuilder.add(new NullablePrimitiveMoshiAdapter());
			Moshi moshi = moshiBuilder.build();
			return moshi.adapter(LeaderboardEntry.GetListResponse.class).fromJson(jsonResultText);
		}
		catch (Exception e)
		{
			// Logged at priority 4 with the exception message, then the null result leads
			// onPostExecute to run onEmpty.
			Logger.logWithPriority(4, TAG, e.getMessage());
			return null;
		}
	}
}
