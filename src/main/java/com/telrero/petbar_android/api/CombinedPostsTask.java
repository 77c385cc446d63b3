/*
 * Loads the posts related to one post and the posts recommended for it in a single request, and
 * reports both lists with their total counts. runRequest fetches the raw response text and decodes
 * it with Moshi into CombinedPostsResponse. onPostExecute passes its four fields to the callback.
 * When there is no response text or decoding throws, the result is null and onEmpty runs instead.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.NullablePrimitiveMoshiAdapter;
import com.telrero.petbar_android.pojos.Post;
import com.telrero.petbar_android.util.UploadablePhotoTag;
import com.squareup.moshi.Json;
import com.squareup.moshi.Moshi;

import java.util.List;

public class CombinedPostsTask extends ApiRequestTask<String, String, CombinedPostsTask.CombinedPostsResponse> {
	private int postId;
	private int posterProfileId;
	private CombinedPostsCallback callback;
	private Runnable onEmpty;

	/**
	 * Mirrors the response body; each field is read from the JSON key named in its annotation.
	 */
	static class CombinedPostsResponse {
		@Json(name = "relatedPosts")
		List<Post> relatedPosts;

		@Json(name = "recommendedPosts")
		List<Post> recommendedPosts;

		@Json(name = "relatedTotalNum")
		int relatedTotalNum;

		@Json(name = "recommendedTotalNum")
		int recommendedTotalNum;
	}

	public interface CombinedPostsCallback {
		void onCombinedPostsLoaded(List<Post> relatedPosts, List<Post> recommendedPosts,
				int relatedTotalNum, int recommendedTotalNum);
	}

	public CombinedPostsTask(
			ApiHandler api,
			int postId,
			int posterProfileId,
			CombinedPostsCallback callback,
			Runnable onEmpty
	) {
		super(api);
		this.postId = postId;
		this.posterProfileId = posterProfileId;
		this.callback = callback;
		this.onEmpty = onEmpty;
	}

	@Override
	protected void onPostExecute(CombinedPostsResponse result) {
		// A null result covers both a missing response and a decoding exception, so onEmpty cannot
		// tell the two apart.
		if (result != null) {
			callback.onCombinedPostsLoaded(result.relatedPosts, result.recommendedPosts, result.relatedTotalNum,
					result.recommendedTotalNum);
		} else {
			onEmpty.run();
		}
	}

	@Override
	protected CombinedPostsResponse runRequest() {
		String loginToken = ApiHandler.getCurrentLoginToken();
		// A missing login token puts "unauth" in the path: poster 2 and post 20 give
		// combinedPosts/unauth/2/20.
		String responseText = getResponseText("combinedPosts/" + (loginToken == null ? "unauth" : loginToken) + "/" +
				posterProfileId + "/" + postId);

		// With no response text there is nothing to decode; returning null leads onPostExecute to
		// run onEmpty.
		if (responseText == null) return null;
		try {
			// A new Moshi instance is built for each request, with the nullable-primitive adapter
			// and the photo-tag adapter registered before the response class is decoded.
			Moshi moshi = new Moshi.Builder()
					.add(new NullablePrimitiveMoshiAdapter())
					.add(new UploadablePhotoTag.JsonAdapter())
					.build();
			return moshi.adapter(CombinedPostsResponse.class).fromJson(responseText);
		} catch (Exception e) {
			return null;
		}
	}
}
