/*
 * Fetches a list from an endpoint the caller chooses and appends the parsed items to the caller's
 * list. The caller's ListParser fills the private items buffer from the reply. onPostExecute
 * copies that buffer into targetList and runs onSuccess only when at least one item was parsed;
 * otherwise it runs onFailure. targetList is changed only on success, so a failed or empty read
 * leaves it as it was.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;
import android.util.JsonReader;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class ReadListTask extends ApiRequestTask<String, String, Boolean> {
    @FunctionalInterface
    public interface ListParser {
        void parse(JsonReader reader, List<Object> items);
    }

    private List<Object> items = new ArrayList<>();
    private List<Object> targetList;
    private String baseUrl;
    private String pathSegment;
    private ListParser parser;
    private Runnable onSuccess;
    private Runnable onFailure;

    public ReadListTask(ApiHandler profileApiClient, List<Object> targetList, String baseUrl, String pathSegment, ListParser parser, Runnable onSuccess, Runnable onFailure) {
        super(profileApiClient);

        this.targetList = targetList;
        this.baseUrl = baseUrl;
        this.pathSegment = pathSegment;
        this.parser = parser;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    protected Boolean runRequest() {
        // The path is baseUrl, the token and the encoded segment. For example, "messages", token T
        // and "a b" give "messages/T/a%20b". A reply that parses to zero items counts as failure.
        return getForResult(baseUrl + "/" + ApiHandler.getCurrentLoginToken() + "/" + Uri.encode(pathSegment), reader -> {
            try {
                parser.parse(reader, items);
                return items.size() > 0;
            } catch (Exception e) {
                Logger.logWithPriority(4, "ERROR", "Error " + e.toString());
                return null;
            }
        });
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result == null || !result) {
            onFailure.run();
        } else {
            targetList.addAll(items);
            onSuccess.run();
        }
    }
}
