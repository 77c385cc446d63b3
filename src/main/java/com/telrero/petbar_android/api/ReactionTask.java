/*
 * Posts a reaction on a post to a path keyed by the current login token, sending the post id and a
 * fixed reaction value form-encoded. When the request does not come back true, onUnreact runs.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;

import com.telrero.petbar_android.ApiHandler;

public class ReactionTask extends ApiRequestTask<String,String,Boolean>
{
	private int postId;
	private Runnable onUnreact;

	public ReactionTask(ApiHandler apiClient, int postId, Runnable onUnreact)
	{
		super(apiClient);
		this.postId = postId;
		this.onUnreact = onUnreact;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		// A failed request (null) or a refusal (false) undoes the reaction.
		if (result == null || !result) onUnreact.run();
	}

	@Override
	protected Boolean runRequest()
	{
		Uri.Builder bld = new Uri.Builder();
		bld.appendQueryParameter("postId", Integer.toString(postId));
		bld.appendQueryParameter("reaction", "2");
		String postData = bld.build().getEncodedQuery();

		// The handler returns true without reading the reply, so any response that reaches it
		// counts as success.
		return postForResult("react/"+ApiHandler.getCurrentLoginToken(), postData, false, (reader) -> {
			return true;
		});
	}
}
