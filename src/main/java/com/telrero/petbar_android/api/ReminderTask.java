/*
 * Sends a delete request for one reminder, keyed by the current login token and the reminder id,
 * and runs onReminded from the response handler.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;

public class ReminderTask extends ApiRequestTask<String,String,Boolean>
{
	private int reminderId;
	private Runnable onReminded;

	public ReminderTask(ApiHandler apiClient, int reminderId, Runnable onReminded)
	{
		super(apiClient);
		this.reminderId = reminderId;
		this.onReminded = onReminded;
	}

	@Override
	protected Boolean runRequest()
	{
		String endpoint = "reminder/" + ApiHandler.getCurrentLoginToken() + "/" + Integer.toString(reminderId);
		String urlPart = "";
		return deleteForResult(endpoint, urlPart, false, (reader) -> {
			// This runs inside the handler given to deleteForResult, not in onPostExecute, so it
			// fires only when that handler is invoked.
			onReminded.run();
			return true;
		});
	}
}
