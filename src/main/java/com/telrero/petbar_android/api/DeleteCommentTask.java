/*
 * Sends a delete request for one comment to a path keyed by the current login token, with the
 * comment identified by a form-encoded commentId. No onPostExecute is overridden, so the outcome
 * reaches no caller.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;

import com.telrero.petbar_android.ApiHandler;

public class DeleteCommentTask extends ApiRequestTask<String,String,Boolean>
{
	private String commentId;

	public DeleteCommentTask(ApiHandler apiClient, String commentId)
	{
		super(apiClient);
		this.commentId = commentId;
	}

	@Override
	protected Boolean runRequest()
	{
		Uri.Builder bld = new Uri.Builder();
		bld.appendQueryParameter("commentId", commentId);
		String postData = bld.build().getEncodedQuery();

		// The handler returns true without reading the reply.
		return deleteForResult("comment/"+ApiHandler.getCurrentLoginToken(), postData, false, (reader) -> {
			return true;
		});
	}
}
