/*
 * Creates an account by posting a hand-built JSON body: a personal account in mode 1 or a business
 * account in mode 3. The returned profiles are passed to a RecommendProfilesHandler. Callers fill
 * the fields through the setters before the request runs. runRequest writes the account fields,
 * any credentials that are set and, in mode 3, the business fields. A parsed list reaches
 * onProfilesReceived, while null from a parse error or an unsupported mode calls the handler's
 * error callback.
 */
package com.telrero.petbar_android.api;

import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.signup.recommend.RecommendProfilesHandler;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.List;

public class ProfileSaveTask extends ApiRequestTask<String, String, List<Profile>> {
	/**
	 * Selects the endpoint: 1 is account/, 3 is businessAccount/, and any other value sends
	 * nothing.
	 */
	private int mode;
	private RecommendProfilesHandler callback;

	// Account Details
	private String userName;
	private String password;
	private String acceptedTOC;
	private String fullName;
	private String dateOfBirth;
	private String emailAddress;
	private String mobileNo;
	private String deviceToken;

	// Credentials
	private String googleIdToken;
	private String facebookAccessToken;

	// Business Details
	private boolean onlineOnly;
	private String businessName;
	private String businessPhone;
	private String businessWebsite;
	private String businessEmail;
	private String country;
	private String street;
	private String suburb;
	private String state;
	private String postcode;

	public ProfileSaveTask(ApiHandler api, int mode, RecommendProfilesHandler callback) {
		// Mode 1 shows errors in the base activity overlay; every other mode uses a toast.
		super(api, Endpoint.PETBAR, mode == 1 ? ErrorBehaviour.BASE_ACTIVITY_OVERLAY : ErrorBehaviour.TOAST);
		this.mode = mode;
		this.callback = callback;
	}

	public void setAccountDetails(String userName, String password, String acceptedTOC, String fullName,
								String dateOfBirth, String emailAddress, String mobileNo, String deviceToken) {
		this.userName = userName;
		this.password = password;
		this.acceptedTOC = acceptedTOC;
		this.fullName = fullName;
		this.dateOfBirth = dateOfBirth;
		this.emailAddress = emailAddress;
		this.mobileNo = mobileNo;
		this.deviceToken = deviceToken;
	}

	public void setCredentials(String googleIdToken, String facebookAccessToken) {
		this.googleIdToken = googleIdToken;
		this.facebookAccessToken = facebookAccessToken;
	}

	/**
	 * Also sets country and postcode, so whichever of this and setLocation runs last decides the
	 * values sent.
	 */
	public void setBusinessDetails(boolean onlineOnly, String businessName, String businessPhone,
								String businessWebsite, String businessEmail, String street, String suburb,
								String country, String state, String postcode) {
		this.onlineOnly = onlineOnly;
		this.businessName = businessName;
		this.businessPhone = businessPhone;
		this.businessWebsite = businessWebsite;
		this.businessEmail = businessEmail;
		this.street = street;
		this.suburb = suburb;
		this.country = country;
		this.state = state;
		this.postcode = postcode;
	}

	/**
	 * Overwrites only country and postcode, which are written to the body only in mode 3.
	 */
	public void setLocation(String country, String postcode) {
		this.country = country;
		this.postcode = postcode;
	}

	// Escapes backslashes and quotes so a value cannot break out of its JSON string; null stays null.
	private static String escapeJson(String value) {
		// Backslashes are doubled first so that the backslashes added before quotes are not
		// doubled again. For example, a"b becomes a\"b and a\b becomes a\\b.
		return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	@Override
	protected List<Profile> runRequest() {
		StringBuilder stringBuilder = new StringBuilder();

		String endpoint;

		stringBuilder.append("{");

		// Account Details
		stringBuilder.append("\"userName\": \"");
		// Each required field is quoted even when null. StringBuilder appends a null string as the
		// letters null, so a missing userName is sent as "null".
		stringBuilder.append(escapeJson(userName));
		stringBuilder.append("\"");

		stringBuilder.append(", \"acceptedTOC\": \"");
		stringBuilder.append(escapeJson(acceptedTOC));
		stringBuilder.append("\"");

		stringBuilder.append(", \"fullName\": \"");
		stringBuilder.append(escapeJson(fullName));
		stringBuilder.append("\"");

		stringBuilder.append(", \"dateOfBirth\": \"");
		stringBuilder.append(escapeJson(dateOfBirth));
		stringBuilder.append("\"");

		stringBuilder.append(", \"emailAddress\": \"");
		stringBuilder.append(escapeJson(emailAddress));
		stringBuilder.append("\"");

		stringBuilder.append(", \"mobileNo\": \"");
		stringBuilder.append(escapeJson(mobileNo));
		stringBuilder.append("\"");

		// platform is always the literal GCM, the same value the login tasks send.
		stringBuilder.append(", \"platform\": \"GCM\"");

		stringBuilder.append(", \"deviceToken\": \"");
		stringBuilder.append(escapeJson(deviceToken));
		stringBuilder.append("\"");

		// Credentials
		if (password != null) {
			stringBuilder.append(", \"password\": \"");
			stringBuilder.append(escapeJson(password));
			stringBuilder.append("\"");
		}

		if (googleIdToken != null) {
			stringBuilder.append(", \"googleIdToken\": \"");
			stringBuilder.append(escapeJson(googleIdToken));
			stringBuilder.append("\"");
		}

		if (facebookAccessToken != null) {
			stringBuilder.append(", \"facebookAccessToken\": \"");
			stringBuilder.append(escapeJson(facebookAccessToken));
			stringBuilder.append("\"");
		}

		switch (mode) {
			case 1: {
				endpoint = "account/";
				break;
			}
			case 3: {
				// Business Details
				stringBuilder.append(", \"onlineOnly\": \"");
				// onlineOnly is written inside quotes as the string "true" or "false", not as a
				// JSON boolean.
				stringBuilder.append(onlineOnly);
				stringBuilder.append("\"");

				stringBuilder.append(", \"businessName\": \"");
				stringBuilder.append(escapeJson(businessName));
				stringBuilder.append("\"");

				stringBuilder.append(", \"businessPhone\": \"");
				stringBuilder.append(escapeJson(businessPhone));
				stringBuilder.append("\"");

				// The website is the only optional business field; the others are written even
				// when null.
				if (businessWebsite != null) {
					stringBuilder.append(", \"businessWebsite\": \"");
					stringBuilder.append(escapeJson(businessWebsite));
					stringBuilder.append("\"");
				}

				stringBuilder.append(", \"businessEmail\": \"");
				stringBuilder.append(escapeJson(businessEmail));
				stringBuilder.append("\"");

				stringBuilder.append(", \"country\": \"");
				stringBuilder.append(escapeJson(country));
				stringBuilder.append("\"");

				stringBuilder.append(", \"street\": \"");
				stringBuilder.append(escapeJson(street));
				stringBuilder.append("\"");

				stringBuilder.append(", \"suburb\": \"");
				stringBuilder.append(escapeJson(suburb));
				stringBuilder.append("\"");

				stringBuilder.append(", \"state\": \"");
				stringBuilder.append(escapeJson(state));
				stringBuilder.append("\"");

				stringBuilder.append(", \"postcode\": \"");
				stringBuilder.append(escapeJson(postcode));
				stringBuilder.append("\"");

				endpoint = "businessAccount/";
				break;
			}
			default: {
				// Unsupported modes return before any request is made, so onPostExecute sees null
				// and invokes the error callback.
				return null;
			}
		}

		// The closing brace is added only for modes 1 and 3, after every field for that mode has
		// been written.
		stringBuilder.append("}");
		return postForResult(endpoint, stringBuilder.toString(), true,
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
		// A null here covers a parse failure, a failed request and an unsupported mode alike.
		if (result != null) {
			callback.onProfilesReceived(result);
		} else {
			callback.getErrorCallback().invoke();
		}
	}
}
