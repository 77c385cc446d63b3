/*
 * Looks up the chat that already exists for a set of profiles and returns it to the callback. The
 * ids are posted as one string. The reply is parsed into a ChatListItem, and a group chat is also
 * given the profiles as friends to add.
 */
package com.telrero.petbar_android.api;

import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.chat.ChatGroup;
import com.telrero.petbar_android.chat.ChatListItem;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.logging.Logger;

public class ExistingChatTask extends ApiRequestTask<String, String, ChatListItem> {
	private int chatId;
	private Profile[] profiles;
	private ResultCallback<ChatListItem> callback;

	public ExistingChatTask(ApiHandler api, int chatId, Profile[] profiles, ResultCallback<ChatListItem> callback) {
		super(api);
		this.chatId = chatId;
		this.profiles = profiles;
		this.callback = callback;
	}

	@Override
	protected ChatListItem runRequest() {
		StringBuilder stringBuilder = new StringBuilder();

		// The chat id is written first, then each profile's id. Chat 4 with profiles 7 and 9 gives
		// {"profileIds": "[4,7,9]"}, and an empty profiles array gives "[4]".
		stringBuilder.append("{\"profileIds\": \"[");
		stringBuilder.append(chatId);

		for (Profile profile : profiles) {
			stringBuilder.append(",");
			stringBuilder.append(profile.getId());
		}

		stringBuilder.append("]\"}");
		return postForResult("chat/existing/" + ApiHandler.getCurrentLoginToken(),
			stringBuilder.toString(), true,
			jr -> {
				try {
					ChatListItem chat = ApiHandler.parseChatDetail(jr, profiles);

					// Only a ChatGroup records the profiles; any other chat type is returned as
					// parsed.
					if (chat instanceof ChatGroup) {
						((ChatGroup)chat).setFriendsToAdd(profiles);
					}

					return chat;
				} catch (Exception e) {
					// Any parsing exception is logged and hands the callback null.
					Logger.Companion.logWithPriority(Log.ERROR, "ERROR", "Error " + e.toString());
					return null;
				}
			}
		);
	}

	@Override
	protected void onPostExecute(ChatListItem result) {
		super.onPostExecute(result);
		callback.accept(result);
	}
}
