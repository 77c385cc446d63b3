package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ProfileApiClient;

public class ReminderTask extends ApiRequestTask<String,String,Boolean>
{
	private int reminderId;
	private Runnable onReminded;

	public ReminderTask(ProfileApiClient apiClient, int reminderId, Runnable onReminded)
	{
		super(apiClient);
		this.reminderId = reminderId;
		this.onReminded = onReminded;
	}

	@Override
	protected Boolean runRequest()
	{
		String endpoint = "reminder/" + ProfileApiClient.getCurrentLoginToken() + "/" + Integer.toString(reminderId);
		String urlPart = "";
		return deleteForResult(endpoint, urlPart, false, (reader) -> {
			// This runs inside the response handler, so it runs on the thread that runs runRequest
			// rather than in onPostExecute.
			onReminded.run();
			return true;
		});
	}
}
