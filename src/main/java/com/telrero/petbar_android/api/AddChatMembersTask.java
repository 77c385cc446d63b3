/*
 * Adds profiles to an existing chat by posting a hand-built JSON body to chat/add/ under the
 * acting profile's login token. The parsed success flag goes to the callback in onPostExecute.
 * Profile ids go in as a bracketed list inside a string, and the chat id is sent as a string too.
 */
package com.telrero.petbar_android.api;

import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.adapters.ChatMemberAdapter;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.logging.Logger;

public class AddChatMembersTask extends ApiRequestTask<String, String, Boolean> {
	private ApiHandler api;
	private Profile profile;
	private int chatId;
	private ChatMemberAdapter.SelectableProfile[] members;
	private ResultCallback<Boolean> callback;

	public AddChatMembersTask(ApiHandler api, Profile profile, int chatId,
			ChatMemberAdapter.SelectableProfile[] members, ResultCallback<Boolean> callback) {
		super(api);
		this.api = api;
		this.profile = profile;
		this.chatId = chatId;
		this.members = members;
		this.callback = callback;
	}

	@Override
	protected Boolean runRequest() {
		StringBuilder stringBuilder = new StringBuilder();

		// members must hold at least one entry, because members[0] is read before the loop. For
		// example, ids 3 and 8 with chat 12 give {"profileIds": "[3,8]", "chatId": "12"}.
		stringBuilder.append("{\"profileIds\": \"[");
		stringBuilder.append(members[0].profile.getId());

		int size = members.length;
		for (int index = 1; index < size; index++) {
			stringBuilder.append(",");
			stringBuilder.append(members[index].profile.getId());
		}

		stringBuilder.append("]\", \"chatId\": \"");
		stringBuilder.append(Integer.toString(chatId));

		stringBuilder.append("\"}");
		return postForResult("chat/add/" + profile.getLoginToken(),
				stringBuilder.toString(),
				true,
				jr -> {
					try {
						// A parse failure is logged and becomes null, so the callback may get null
						// as well as true or false.
						return api.parseSuccessInfo(jr);
					} catch (Exception e) {
						Logger.Companion.logWithPriority(Log.ERROR, "ERROR", "Error " + e.toString());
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
