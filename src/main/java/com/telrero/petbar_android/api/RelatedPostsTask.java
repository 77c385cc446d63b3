/*
 * Loads related posts, or related videos, for a source item and hands them to the callback. The
 * parsed posts collect in the posts field rather than in the task result. runRequest's Integer
 * comes from parsePostsOfType, or is -1 on error, and onPostExecute ignores it.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.Post;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Async task to handle calls to related/ and relatedVideos/.  Executes in background.
 */
public class RelatedPostsTask extends ApiRequestTask<String,String,Integer>
{
	private List<Post> posts = new ArrayList<>();
	private boolean includeVideos;
	private int page;
	private int pageSize;
	private int sourceId;
	private String category;
	private ResultCallback<List<Post>> callback;

	public RelatedPostsTask(ApiHandler apiClient, boolean includeVideos, int page, int pageSize, int sourceId, String category, ResultCallback<List<Post>> callback)
	{
		super(apiClient);
		this.includeVideos = includeVideos;
		this.page = page;
		this.pageSize = pageSize;
		this.sourceId = sourceId;
		this.category = category;
		this.callback = callback;
	}

	@Override
	protected Integer runRequest()
	{
		String loginToken = ApiHandler.getCurrentLoginToken();
		String urlPart = includeVideos ? "relatedVideos/" : "related/";
		if (loginToken == null) loginToken = "unauth";
		String url = urlPart + loginToken + "/" + sourceId;

		// E.g. videos on, no token, source 5, page 2 and size 20 give relatedVideos/unauth/5/2/20.
		String getParams = "/" + page + "/" + pageSize;

		return getForResult(url + getParams, (reader) -> {
			try
			{
				return ApiHandler.parsePostsOfType(reader, posts, category, false);
			} catch (Exception e)
			{
				Logger.logWithPriority(4, "ERROR", "Error " + e.toString());
				return -1;
			}
		});
	}

	@Override
	protected void onPostExecute(Integer integer) {
		// The callback gets the field on every outcome, so an error never reaches the caller as
		// null.
		callback.accept(posts);
	}
}
