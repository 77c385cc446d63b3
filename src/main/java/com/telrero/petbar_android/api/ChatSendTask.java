/*
 * Sends a chat message from one profile to one or more recipients. runRequest builds a JSON body
 * by hand and posts it to the chat path keyed by the sender's login token. The reply is parsed
 * into a chat summary, which onPostExecute hands to the callback.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.chat.ChatListItem;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.logging.Logger;

import org.json.JSONObject;

public class ChatSendTask extends ApiRequestTask<String,String,ChatListItem>
{
	private Profile sender;
	private Profile[] recipients;
	private String message;
	private ResultCallback<ChatListItem> callback;

	public ChatSendTask(ApiHandler apiClient, Profile senderIn, Profile[] recipientsIn, String messageIn, ResultCallback<ChatListItem> callbackIn)
	{
		super(apiClient);
		sender = senderIn;
		recipients = recipientsIn;
		message = messageIn;
		callback = callbackIn;
	}

	@Override
	protected ChatListItem runRequest()
	{
		// recipients must hold at least one profile, because the first id is appended before the
		// loop; an empty array throws. friendIds is a JSON string holding a bracketed id list,
		// e.g. ids 4 and 9 with message hi give {"friendIds": "[4,9]", "message": "hi"}.
		StringBuilder postData = new StringBuilder();
		postData.append("{\"friendIds\": \"[");
		postData.append(recipients[0].getId());
		int count = recipients.length;
		for (int i = 1; i < count; ++i)
		{
			postData.append(",");
			postData.append(recipients[i].getId());
		}
		// The message is escaped so quotes or control characters keep the JSON valid
		postData.append("]\", \"message\": ").append(JSONObject.quote(message)).append("}");

		return postForResult("chat/" + sender.getLoginToken(), postData.toString(), true, (reader) -> {
			try
			{
				return ApiHandler.parseChatSummary(reader);
			} catch (Exception e)
			{
				// A parse failure is logged and yields null, which the callback receives as is.
				Logger.logWithPriority(6, "ERROR", "Error " + e.toString());
				return null;
			}
		});
	}

	@Override
	protected void onPostExecute(ChatListItem chatItem)
	{
		super.onPostExecute(chatItem);
		callback.accept(chatItem);
	}
}
