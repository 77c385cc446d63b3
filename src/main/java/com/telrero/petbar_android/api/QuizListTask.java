package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.NullablePrimitiveMoshiAdapter;
import com.telrero.petbar_android.pojos.QuizSummary;
import com.telrero.petbar_android.util.logging.Logger;

import d.h.a.u;

/**
 * Loads quiz summaries from the quiz endpoint. A missing body or any parse failure runs onEmpty
 * instead of the callback.
 */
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
			// The path is "quizList/" plus the current login token, with no paging.
			String jsonResultText = getResponseText("quizList/" + userToken);
			if (jsonResultText == null) return null;
			u.a moshiBuilder = new u.a();
			moshiBuilder.a(new NullablePrimitiveMoshiAdapter());
			u moshi = moshiBuilder.a();
			return moshi.a(QuizSummary.GetListResponse.class).a(jsonResultText);
		}
		catch (Exception e)
		{
			Logger.log(4, TAG, e.getMessage());
			return null;
		}
	}
}
