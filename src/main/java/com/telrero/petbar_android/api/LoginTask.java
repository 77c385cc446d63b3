/*
 * Signs in with a user name and password and returns the profiles the server lists for the
 * account. The credentials, platform and device token go form-encoded to login. The response is
 * parsed into a profile list and passed to the callback unchanged, null included.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;
import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.List;

public class LoginTask extends ApiRequestTask<String, String, List<Profile>> {
	private String username;
	private String password;
	private String deviceToken;
	private ResultCallback<List<Profile>> callback;

	public LoginTask(ApiHandler api, String username, String password, String deviceToken,
					ResultCallback<List<Profile>> callback) {
		// Failures show through the base activity overlay rather than silently.
		super(api, Endpoint.PETBAR, ErrorBehaviour.BASE_ACTIVITY_OVERLAY);
		this.username = username;
		this.password = password;
		this.deviceToken = deviceToken;
		this.callback = callback;
	}

	@Override
	protected List<Profile> runRequest() {
		// Uri.Builder percent-encodes each value, so an & or = inside a password cannot split the
		// form body. The false flag matches the other form-encoded posts.
		return postForResult("login",
				new Uri.Builder()
						.appendQueryParameter("userName", username)
						.appendQueryParameter("password", password)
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
		callback.accept(result);
	}
}
