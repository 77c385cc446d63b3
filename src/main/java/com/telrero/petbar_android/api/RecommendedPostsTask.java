/*
 * Loads one page of recommended posts for a user. runRequest fetches the raw text, maps it with
 * Moshi into RecommendedPostsResponse and returns its list. onPostExecute swaps any null for an
 * empty list, so the callback always gets a non-null list.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.NullablePrimitiveMoshiAdapter;
import com.telrero.petbar_android.pojos.Post;
import com.telrero.petbar_android.util.logging.Logger;

import android.util.Log;

import com.squareup.moshi.Json;
import com.squareup.moshi.Moshi;

import java.util.ArrayList;
import java.util.List;

public class RecommendedPostsTask extends ApiRequestTask<String,String,List<Post>>
{
	/**
	 * Wrapper matching a reply whose posts sit under the key "recommendedPosts"; if that key is
	 * missing, the list is null.
	 */
	static class RecommendedPostsResponse
	{
		@Json(name = "recommendedPosts")
		List<Post> recommendedPosts;
	}

	private int userId;
	private int page;
	private ResultCallback<List<Post>> callback;

	public RecommendedPostsTask(ApiHandler apiClient, int userId, int page, ResultCallback<List<Post>> callback)
	{
		super(apiClient);
		this.userId = userId;
		this.page = page;
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(List<Post> posts)
	{
		// A failed request therefore reaches the callback as an empty list, the same as a page
		// with no posts.
		if (posts == null) posts = new ArrayList<>();
		callback.accept(posts);
	}

	@Override
	protected List<Post> runRequest()
	{
		String loginToken = ApiHandler.getCurrentLoginToken();
		if (loginToken == null) loginToken = "unauth";

		// E.g. no login token, user 42 and page 3 give recommendedPosts/unauth/42/3.
		String urlParts = "recommendedPosts/" + loginToken + "/" + userId + "/" + page;
		String jsonResultText = getResponseText(urlParts);
		if (jsonResultText == null) return null;
		List<Post> posts = null;
		try
		{
			Moshi.Builder moshiBuilder = new Moshi.Builder();
			moshiBuilder.add(new NullablePrimitiveMoshiAdapter());
			Moshi moshi = moshiBuilder.build();
			RecommendedPostsResponse postsResponse = moshi.adapter(RecommendedPostsResponse.class).fromJson(jsonResultText);
			if (postsResponse != null) posts = postsResponse.recommendedPosts;

		} catch (Exception e)
		{
			Logger.logWithPriority(Log.ERROR, "FETCH_ERROR", e.toString());
		}
		// Parse errors are logged here, leaving posts null.
		return posts;
	}
}
