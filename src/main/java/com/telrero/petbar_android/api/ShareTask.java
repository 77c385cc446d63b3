/*
 * Shares a post with a description by posting the form-encoded post id and text to a path keyed by
 * the current login token.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;

public class ShareTask extends ApiRequestTask<String,String,Boolean>
{
	private int postId;
	private String description;
	private ResultCallback<String> callback;

	public ShareTask(ApiHandler apiClient, ResultCallback<String> callback, int postId, String description)
	{
		super(apiClient);
		this.postId = postId;
		this.description = description;
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		// The Boolean is turned into text, so the callback receives "true" when the handler ran,
		// or null when the result was null.
		callback.accept(result != null ? result.toString() : null);
	}

	@Override
	protected Boolean runRequest()
	{
		Uri.Builder bld = new Uri.Builder();
		bld.appendQueryParameter("postId", Integer.toString(postId));
		// Uri.Builder percent-encodes the description, e.g. spaces become %20.
		bld.appendQueryParameter("description", description);
		String postData = bld.build().getEncodedQuery();

		return postForResult("share/"+ApiHandler.getCurrentLoginToken(), postData, false, (reader) -> {
			return true;
		});
	}
}
