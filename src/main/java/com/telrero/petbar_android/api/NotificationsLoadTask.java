/*
 * Loads one page of notification listings for the current login token and passes them to a
 * NotificationAdapter callback. runRequest builds the page path and lets
 * ApiHandler.parseNotifications read the reply. onPostExecute forwards the list, which is null
 * when parsing throws.
 */
package com.telrero.petbar_android.api;

import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.adapters.NotificationAdapter;
import com.telrero.petbar_android.pojos.NotificationListing;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.List;

public class NotificationsLoadTask extends ApiRequestTask<String, String, List<NotificationListing>>
{
    private NotificationAdapter.NotificationsCallback callback;
    private int page;

    public NotificationsLoadTask(ApiHandler owner, NotificationAdapter.NotificationsCallback callback, int page)
    {
        super(owner);

        this.callback = callback;
        this.page = page;
    }

    @Override protected List<NotificationListing> runRequest()
    {
        String url = "notifications/" + ApiHandler.getCurrentLoginToken();

        // Page 0 or below requests the base path; page 3 appends /3.
        if (page > 0) url += "/" + page;

        return getForResult(url, reader -> {
            try
            {
                return ApiHandler.parseNotifications(reader);
            }
            catch (Exception e)
            {
                Logger.logWithPriority(Log.INFO, "ERROR", "Error " + e.toString());
                return null;
            }
        });
    }

    @Override
    protected void onPostExecute (List<NotificationListing> notifications)
    {
        callback.onResult(notifications);
    }
}
