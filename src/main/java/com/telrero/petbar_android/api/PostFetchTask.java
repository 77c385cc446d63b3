/*
 * Downloads a single post by id and delivers it, or null, to the PostCallback. It builds the full
 * URL with ApiHandler.buildUrl and reads the raw text through downloadUrl. Moshi then maps that
 * text into the PostResponse wrapper.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.NullablePrimitiveMoshiAdapter;
import com.telrero.petbar_android.pojos.Post;
import com.telrero.petbar_android.util.logging.Logger;

import com.squareup.moshi.Json;
import com.squareup.moshi.Moshi;

import java.net.URL;

public class PostFetchTask extends ApiRequestTask<String,String,Post>
{
	private int postId;
	private PostFetchTask.PostCallback callback;

	public PostFetchTask(ApiHandler apiClient, int postIdIn, PostFetchTask.PostCallback callbackIn)
	{
		super(apiClient);
		postId = postIdIn;
		callback = callbackIn;
	}

	@Override
	protected void onPostExecute(Post result)
	{
		callback.onPost(result);
	}

	@Override
	protected Post runRequest()
	{
		URL url = ApiHandler.buildUrl("post/" + ApiHandler.getCurrentLoginToken() + "/" + postId);
		// If buildUrl returns null, an empty string is passed to downloadUrl.
		String urlStr = url == null ? "" : url.toString();
		String jsonResultText = downloadUrl(urlStr);
		if (jsonResultText == null) return null;
		try
		{
			Moshi.Builder moshiBuilder = new Moshi.Builder();
			moshiBuilder.add(new NullablePrimitiveMoshiAdapter());
			Moshi moshi = moshiBuilder.build();
			PostResponse postsResponse = moshi.adapter(PostResponse.class).fromJson(jsonResultText);
			if (postsResponse != null)
			{
				return postsResponse.post;
			}

		} catch (Exception e)
		{
			Logger.logWithPriority(6, PostFetchTask.class.getName(), e.toString());
		}
		// Reached on a null download, a null mapping result or a logged exception; onPostExecute
		// passes this null straight to the callback.
		return null;
	}

	public static interface PostCallback
	{
		void onPost(Post post);
	}

	/**
	 * Matches a reply whose post object sits under the key "post".
	 */
	private static class PostResponse
	{
		@Json(name = "post")
		Post post;
	}
}
