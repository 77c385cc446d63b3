/*
 * Loads a chat's messages and members from chat/<token>/<chatId> into lists the caller owns, and
 * hands the count the parser returns to the callback. The parser writes straight into userList and
 * memberList, so both are filled before onPostExecute runs.
 */
package com.telrero.petbar_android.api;

import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.chat.ChatItem;
import com.telrero.petbar_android.chat.ChatUser;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.List;

public class UnreadCountTask extends ApiRequestTask<String, String, Integer> {
	private List<ChatItem> userList;
	private List<ChatUser> memberList;
	private int chatId;
	private ResultCallback<Integer> callback;

	public UnreadCountTask(ApiHandler api, List<ChatItem> userList, List<ChatUser> memberList, int chatId,
							ResultCallback<Integer> callback) {
		super(api);
		this.userList = userList;
		this.memberList = memberList;
		this.chatId = chatId;
		this.callback = callback;
	}

	@Override
	protected Integer runRequest() {
		return getForResult("chat/" + ApiHandler.getCurrentLoginToken() + "/" + chatId, jr -> {
			try {
				// The count comes from parseMessagesAndMembers, and the same call updates both
				// lists in place.
				return ApiHandler.parseMessagesAndMembers(jr, userList, memberList);
			} catch (Exception e) {
				Logger.Companion.logWithPriority(Log.INFO, "ERROR", "Error " + e.toString());
				// A parse error yields -2, which the callback receives like any other value.
				return -2;
			}
		});
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		callback.accept(result);
	}
}
