/*
 * Fetches the list of quizzes from the quiz endpoint for the current login token and maps the JSON
 * text with Moshi into a QuizSummary GetListResponse. A non-null response goes to the callback.
 * Otherwise onEmpty runs, which covers a missing reply, a mapping failure and a null mapping
 * result.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.NullablePrimitiveMoshiAdapter;
import com.telrero.petbar_android.pojos.QuizSummary;
import com.telrero.petbar_android.util.logging.Logger;

import com.squareup.moshi.Moshi;

public class QuizListTask extends ApiRequestTask<String,String,QuizSummary.GetListResponse>
{
	private static final String TAG = QuizListTask.class.getName();

	private ResultCallback<QuizSummary.GetListResponse> callback;
	Runnable onEmpty;

	public QuizListTask(ApiHandler apiClient, ResultCallback<QuizSummary.GetListResponse> callback, Runnable onEmpty)
	{
		super(apiClient, Endpoint.QUIZ);
		this.callback = callback;
		this.onEmpty = onEmpty;
	}

	@Override
	protected void onPostExecute(QuizSummary.GetListResponse response)
	{
		if (response != null) callback.accept(response);
		else onEmpty.run();
	}

	@Override
	protected QuizSummary.GetListResponse runRequest()
	{
		try
		{
			String userToken = ApiHandler.getCurrentLoginToken();
			String jsonResultText = getResponseText("quizList/" + userToken);
			// No reply text is handled the same way as a parse failure.
			if (jsonResultText == null) return null;
			Moshi.Builder moshiBuilder = new Moshi.Builder();
			moshiBuilder.add(new NullablePrimitiveMoshiAdapter());
			Moshi moshi = moshiBuilder.build();
			return moshi.adapter(QuizSummary.GetListResponse.class).fromJson(jsonResultText);
		}
		catch (Exception e)
		{
			// Any exception lands here and yields null, including one thrown while reading the
			// token or fetching.
			Logger.logWithPriority(4, TAG, e.getMessage());
			return null;
		}
	}
}
