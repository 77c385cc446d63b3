/*
 * Posts a chat message as a given profile and passes the server's answer to the callback. The chat
 * id and the message go form-encoded to chat/message/ under the sender's login token. The response
 * is checked by ApiHandler.isMessageResponse.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;
import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.logging.Logger;

public class SendMessageTask extends ApiRequestTask<String, String, Boolean> {
	private Profile sender;
	private int chatId;
	private String message;
	private ResultCallback<Boolean> callback;

	public SendMessageTask(ApiHandler api, Profile sender, int chatId, String message,
			ResultCallback<Boolean> callback) {
		super(api);
		this.sender = sender;
		this.chatId = chatId;
		this.message = message;
		this.callback = callback;
	}

	@Override
	protected Boolean runRequest() {
		// Ids below 1 fail at once with false and make no request; chat id 0, for example, never
		// reaches the server.
		if (chatId < 1) return false;
		return postForResult("chat/message/" + sender.getLoginToken(),
				new Uri.Builder()
						.appendQueryParameter("chatId", Integer.toString(chatId))
						.appendQueryParameter("message", message)
						.build().getEncodedQuery(),
				false,
				jr -> {
					try {
						return ApiHandler.isMessageResponse(jr);
					} catch (Exception e) {
						Logger.Companion.logWithPriority(Log.ERROR, "ERROR", "Error " + e.toString());
						// The callback can therefore receive true, false or null.
						return null;
					}
				}
		);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		callback.accept(result);
	}
}
