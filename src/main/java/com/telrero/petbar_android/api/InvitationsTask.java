/*
 * Loads pending invitations from coown/invitations/ for a profile and, on success, replaces the
 * contents of a caller's list with them. Parsing reads only the invitations array into a private
 * buffer and reports success as a Boolean. onPostExecute then copies the buffer across and runs
 * onSuccess; otherwise it runs onFailure.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.Profile;

import java.util.ArrayList;
import java.util.List;

public class InvitationsTask extends ApiRequestTask<String, String, Boolean> {
	private List<Profile> fetchedInvitations = new ArrayList<>();
	private List<Profile> targetList;
	private Profile profile;
	private Runnable onSuccess;
	private Runnable onFailure;

	public InvitationsTask(ApiHandler api, List<Profile> targetList, Profile profile,
			Runnable onSuccess, Runnable onFailure) {
		super(api);
		this.targetList = targetList;
		this.profile = profile;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
	}

	@Override
	protected final Boolean runRequest() {
		return getForResult("coown/invitations/" + profile.getLoginToken(), jr -> {
			try {
				jr.beginObject();

				// Keys other than invitations are skipped, so extra fields in the response do not
				// stop parsing.
				while (jr.hasNext()) {
					String key = jr.nextName();

					switch (key) {
						case "invitations": {
							jr.beginArray();

							while (jr.hasNext()) {
								fetchedInvitations.add(ApiHandler.parseProfile(jr));
							}

							jr.endArray();
							break;
						}
						default: {
							jr.skipValue();
							break;
						}
					}
				}

				jr.endObject();
			} catch (Exception e) {
				// A parse error can leave fetchedInvitations partly filled, but the buffer is
				// copied only after a true result.
				return false;
			}
			return true;
		});
	}

	@Override
	protected final void onPostExecute(Boolean result) {
		if (result == null || !result) {
			onFailure.run();
			return;
		}

		// Clearing first makes this a replacement of the target list, not an append.
		targetList.clear();
		targetList.addAll(fetchedInvitations);
		onSuccess.run();
	}
}
