/*
 * Fetches the current user's chat list and appends it to a list the caller owns once the request
 * finishes. Parsing fills the private chats buffer. onPostExecute copies it across only when the
 * result is non-null, and it runs onDone in every case.
 */
package com.telrero.petbar_android.api;

import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.chat.ChatListItem;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class ChatListTask extends ApiRequestTask<String, String, List<ChatListItem>> {
	private List<ChatListItem> chats = new ArrayList<>();
	private List<ChatListItem> targetList;
	private Runnable onDone;

	public ChatListTask(ApiHandler api, List<ChatListItem> targetList, Runnable onDone) {
		super(api);
		this.targetList = targetList;
		this.onDone = onDone;
	}

	@Override
	protected List<ChatListItem> runRequest() {
		return getForResult("chats/" + ApiHandler.getCurrentLoginToken(), jr -> {
			try {
				// chatList is the same object as chats, so a non-null result means chats holds the
				// parsed entries.
				List<ChatListItem> chatList = chats;
				ApiHandler.parseChats(jr, chatList);
				return chatList;
			} catch (Exception e) {
				Logger.Companion.logWithPriority(Log.INFO, "ERROR", "Error " + e.toString());
				return null;
			}
		});
	}

	@Override
	protected void onPostExecute(List<ChatListItem> result) {
		super.onPostExecute(result);
		// After a parse error the result is null and targetList is left untouched, but onDone
		// still runs.
		if (result != null) {
			targetList.addAll(chats);
		}

		onDone.run();
	}
}
