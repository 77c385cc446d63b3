/*
 * Loads the posts of one Petbar TV channel, parsing them through ApiHandler with the type "video",
 * and passes the list to the callback.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.Post;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class PetbarTvTask extends ApiRequestTask<String,String,List<Post>>
{
	private int channelId;
	private ResultCallback<List<Post>> callback;

	public PetbarTvTask(ApiHandler apiClient, int channelId, ResultCallback<List<Post>> callback)
	{
		super(apiClient);
		this.channelId = channelId;
		this.callback = callback;
	}

	@Override
	protected List<Post> runRequest()
	{
		String loginToken = ApiHandler.getCurrentLoginToken();
		// Without a login token the path uses "unauth", e.g. channel 3 gives v2/petbarTV/unauth/3.
		if (loginToken == null) loginToken = "unauth";

		return getForResult("v2/petbarTV/" + loginToken + "/" + channelId, (reader) -> {
			try
			{
				List<Post> posts = new ArrayList<>();
				ApiHandler.parsePostsOfType(reader, posts, "video", false);
				return posts;
			} catch (Exception e)
			{
				Logger.logWithPriority(4, "ERROR", "Error " + e.toString());
				return null;
			}
		});
	}

	@Override
	protected void onPostExecute(List<Post> posts)
	{
		// On a parse error or any null result the callback is never called, so callers get no
		// signal for that case.
		if (posts != null)
		{
			callback.accept(posts);
		}
	}
}
