/*
 * Tells the server that the current user's notifications have been seen, then updates the UI.
 * runRequest posts an empty body and inspects only the first field of the reply. onPostExecute
 * treats true as success; anything else, including null, counts as failure and shows a toast on
 * the owner's activity.
 */
package com.telrero.petbar_android.api;

import android.util.Log;

import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.util.logging.Logger;

public class NotificationConfirmTask extends ApiRequestTask<String, String, Boolean>
{
    /**
     * Held so onPostExecute can reach the owner's activity for the badge refresh and the failure
     * toast.
     */
    private ApiHandler owner;

    public NotificationConfirmTask (ApiHandler owner)
    {
        super(owner);

        this.owner = owner;
    }

    @Override
    protected Boolean runRequest()
    {
        return postForResult("confirmNotifications/" + ApiHandler.getCurrentLoginToken(), "", false, reader -> {
            try
            {
                reader.beginObject();
                String name = reader.nextName();
                // Success needs the first field to be info with the value success. Any other first
                // field returns false, and a malformed reply returns null.
                if(name.equals("info"))
                {
                    String result = reader.nextString();
                    return result.equals("success");
                }
            }
            catch (Exception e)
            {
                Logger.logWithPriority(Log.ERROR, "ERROR", "Error " + e.toString());
                return null;
            }
            return false;
        });
    }

    @Override
    protected void onPostExecute (Boolean result)
    {
        super.onPostExecute(result);

        if (result != null && result) {
            // On success the notification cursor is reset. The badges are refreshed only when the
            // host is an AppContainerActivity.
            ApiHandler.resetNotificationCursor();

            if (owner.activity instanceof AppContainerActivity) ((AppContainerActivity)owner.activity).updateBadges();
        } else {
            LayoutHelper.showToastById(R.string.error_notifications_not_marked, owner.activity);
        }
    }
}
