/*
 * Refreshes unread totals for the current login token through ApiHandler.parseNotificationCounts,
 * which consumes the reply. The task itself only reports whether parsing finished; a parse
 * exception is logged and gives false. onComplete may be null and runs only on a true result.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.util.logging.Logger;

public class UnreadTotalsTask extends ApiRequestTask<String, String, Boolean> {
    private Runnable onComplete;

    public UnreadTotalsTask(ApiHandler apiClient, Runnable onComplete) {
        super(apiClient);

        this.onComplete = onComplete;
    }

    @Override
    protected Boolean runRequest() {
        return getForResult("unreadTotals/" + ApiHandler.getCurrentLoginToken(), reader -> {
            try {
                ApiHandler.parseNotificationCounts(reader);
                return true;
            } catch (Exception e) {
                Logger.logWithPriority(4, "ERROR", "Error " + e.toString());
                return false;
            }
        });
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result != null && result && onComplete != null) {
            onComplete.run();
        }
    }
}
