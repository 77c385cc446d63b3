/*
 * Signs in with a third-party access token plus this device's push token and returns the profiles
 * the server lists for the account. The fields are sent form-encoded to login/facebook. The
 * response is parsed into a profile list, and onPostExecute hands that list to the callback
 * unchanged.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;
import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.List;

public class FacebookLoginTask extends ApiRequestTask<String, String, List<Profile>> {
	private String facebookAccessToken;
	private String deviceToken;
	private ResultCallback<List<Profile>> callback;

	public FacebookLoginTask(ApiHandler api, String facebookAccessToken, String deviceToken,
							ResultCallback<List<Profile>> callback) {
		// SILENT error behaviour is chosen here, unlike the overlay used by password login.
		super(api, Endpoint.PETBAR, ErrorBehaviour.SILENT);
		this.facebookAccessToken = facebookAccessToken;
		this.deviceToken = deviceToken;
		this.callback = callback;
	}

	@Override
	protected List<Profile> runRequest() {
		// Uri.Builder percent-encodes each pair and its encoded query becomes the post body, with
		// platform fixed to GCM. The false flag matches the other form-encoded posts in these
		// tasks.
		return postForResult("login/facebook",
				new Uri.Builder()
						.appendQueryParameter("facebookAccessToken", facebookAccessToken)
						.appendQueryParameter("platform", "GCM")
						.appendQueryParameter("deviceToken", deviceToken)
						.build()
						.getEncodedQuery(),
				false,
				jr -> {
					try {
						return ApiHandler.parseProfileList(jr);
					} catch (Exception e) {
						Logger.Companion.logWithPriority(Log.ERROR, "ERROR", "Error " + e.toString());
						return null;
					}
				}
		);
	}

	@Override
	protected void onPostExecute(List<Profile> result) {
		// A failed parse reaches the callback as null.
		callback.accept(result);
	}
}
