/*
 * Fetches one page of the current user's feed and delivers the posts to the callback, or runs
 * onEmpty when parsing fails. The newestFirst flag chooses the path and is passed to the parser as
 * well.
 */
package com.telrero.petbar_android.api;

import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.Post;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class FeedTask extends ApiRequestTask<String, String, List<Post>> {
	private int page;
	private boolean newestFirst;
	private ResultCallback<List<Post>> callback;
	private Runnable onEmpty;

	public FeedTask(ApiHandler api, int page, boolean newestFirst, ResultCallback<List<Post>> callback, Runnable onEmpty) {
		super(api);
		this.page = page;
		this.newestFirst = newestFirst;
		this.callback = callback;
		this.onEmpty = onEmpty;
	}

	@Override
	protected List<Post> runRequest() {
		String loginToken = ApiHandler.getCurrentLoginToken();
		// Page 3 gives feed/<token>/new/3 when newestFirst is set and feed/<token>/3 otherwise.
		return getForResult("feed/" + loginToken + (newestFirst ? "/new/" : "/") + page, jr -> {
			try {
				List<Post> postList = new ArrayList<>();
				// Parses with post type "all" and the same ordering flag the path used.
				ApiHandler.parsePostsOfType(jr, postList, "all", newestFirst);
				return postList;
			} catch (Exception e) {
				Logger.Companion.logWithPriority(Log.INFO, "ERROR", "Error " + e.toString());
				return null;
			}
		});
	}

	@Override
	protected void onPostExecute(List<Post> result) {
		// A parsed but empty list still goes to the callback; only null runs onEmpty.
		if (result != null) {
			callback.accept(result);
		} else {
			onEmpty.run();
		}
	}
}
