/*
 * Fetches one quiz by id from the quiz endpoint and maps the JSON text with Moshi into a Quiz. It
 * delivers the quiz to the callback, or runs onEmpty when nothing usable came back.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.NullablePrimitiveMoshiAdapter;
import com.telrero.petbar_android.pojos.Quiz;
import com.telrero.petbar_android.util.logging.Logger;

import com.squareup.moshi.Moshi;

public class QuizTask extends ApiRequestTask<String,String,Quiz>
{
	private static final String TAG = QuizTask.class.getName();

	private int quizId;
	private ResultCallback<Quiz> callback;
	Runnable onEmpty;

	public QuizTask(ApiHandler apiClient, int quizId, ResultCallback<Quiz> callback, Runnable onEmpty)
	{
		super(apiClient, Endpoint.QUIZ);
		this.quizId = quizId;
		this.callback = callback;
		this.onEmpty = onEmpty;
	}

	@Override
	protected void onPostExecute(Quiz quiz)
	{
		if (quiz != null) callback.accept(quiz);
		else onEmpty.run();
	}

	@Override
	protected Quiz runRequest()
	{
		try
		{
			String userToken = ApiHandler.getCurrentLoginToken();
			// The id travels as a query parameter after the token, e.g. token abc and id 7 give
			// quiz/abc?quizId=7.
			String jsonResultText = getResponseText("quiz/" + userToken + "?quizId=" + quizId);
			if (jsonResultText == null) return null;
			Moshi.Builder moshiBuilder = new Moshi.Builder();
			// The adapter is registered before build, as in the list tasks, so the Quiz adapter
			// created below uses it.
			moshiBuilder.add(new NullablePrimitiveMoshiAdapter());
			Moshi moshi = moshiBuilder.build();
			return moshi.adapter(Quiz.class).fromJson(jsonResultText);
		}
		catch (Exception e)
		{
			Logger.logWithPriority(4, TAG, e.getMessage());
			return null;
		}
	}
}
