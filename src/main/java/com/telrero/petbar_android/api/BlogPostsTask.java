/*
 * Fetches blog posts from the WordPress endpoint at a URL supplied by the caller, parses the reply
 * as a JSON array of BlogPost, and hands the list to the callback when the request finishes.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.BlogPost;

import java.util.List;

/**
 * Async task to fetch WordPress blog posts.  Executes in background.
 */
public class BlogPostsTask extends ApiRequestTask<String,String,List<BlogPost>>
{
	private final String url;
	private final ResultCallback<List<BlogPost>> callback;

	public BlogPostsTask(ApiHandler apiClient, String url, ResultCallback<List<BlogPost>> callback)
	{
		super(apiClient, Endpoint.WORDPRESS);
		this.url = url;
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(List<BlogPost> blogPosts)
	{
		callback.accept(blogPosts);
	}

	@Override
	protected List<BlogPost> runRequest()
	{
		// A parse exception becomes null, and onPostExecute passes that null to the callback
		// unchanged, so callers must handle a null list.
		return getForResult(url, (reader) -> {
			try {
				return BlogPost.parseJsonArray(reader);
			}
			catch (Exception e)
			{
				return null;
			}
		});
	}
}
