/*
 * Fetches friend suggestions for the current profile, appends them to a caller's list and then
 * runs onDone. The constructor picks the endpoint and the parser flags from mode. runRequest fills
 * the private suggestions list and returns it whatever the request's result.
 */
package com.telrero.petbar_android.api;

import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class SuggestedFriendsTask extends ApiRequestTask<String, String, List<Object>> {
	private List<Object> suggestions = new ArrayList<>();
	private List<Object> targetList;

	private Runnable onDone;

	private String endpoint2;
	private boolean strictMode;
	private boolean recommendedMode;

	public SuggestedFriendsTask(ApiHandler api, int mode, List<Object> targetList, Runnable onDone) {
		super(api);
		this.targetList = targetList;
		this.onDone = onDone;
		Profile currentProfile = ApiHandler.getCurrentProfile();

		// With no current profile the constructor stops here, leaving endpoint2 null and both
		// flags false.
		if (currentProfile == null) {
			return;
		}

		// Modes 5 and 6 share the mutualFollowers path: 5 parses chat members strictly, and 6
		// parses search results. Mode 7 uses recommendedFriends. Any other mode gets an empty path
		// and non-strict member parsing.
		switch (mode) {
			case 5: {
				strictMode = true;
				recommendedMode = false;
				endpoint2 = "mutualFollowers/" + currentProfile.getLoginToken() + "/" + currentProfile.getId();
				break;
			}
			case 6: {
				strictMode = false;
				recommendedMode = true;
				endpoint2 = "mutualFollowers/" + currentProfile.getLoginToken() + "/" + currentProfile.getId();
				break;
			}
			case 7: {
				strictMode = false;
				recommendedMode = true;
				endpoint2 = "recommendedFriends/" + currentProfile.getLoginToken();
				break;
			}
			default: {
				strictMode = false;
				endpoint2 = "";
				break;
			}
		}
	}

	@Override
	protected List<Object> runRequest() {
		// The lambda's return value is discarded; parsing fills suggestions as a side effect.
		getForResult(endpoint2, jr -> {
			try {
				if (recommendedMode) {
					ApiHandler.parseProfileSearchResults(jr, suggestions);
				} else {
					ApiHandler.parseChatMembers(jr, suggestions, strictMode);
				}
			} catch (Exception e) {
				Logger.Companion.logWithPriority(Log.INFO, "ERROR", "Error " + e.toString());
			}
			return null;
		});
		// Returning the list itself means the method hands back a non-null list even when parsing
		// failed, possibly empty or partly filled.
		return suggestions;
	}

	@Override
	protected void onPostExecute(List<Object> result) {
		super.onPostExecute(result);
		if (result != null) {
			targetList.addAll(suggestions);
		}

		// onDone runs whether or not anything was added.
		onDone.run();
	}
}
