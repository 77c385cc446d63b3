/*
 * Fetches the category list for the current login token and passes it to a CategoriesCallback.
 * runRequest decodes the reply text with Moshi into a GetCategoriesResponse and returns its
 * categories field. A null reply, a null decode or any exception gives null; the exception is
 * logged at priority 6 under TAG. onPostExecute forwards the result unchanged, so the callback
 * receives null on failure.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.CategoryWithProfiles;
import com.telrero.petbar_android.util.logging.Logger;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.util.List;

public class CategoriesTask extends ApiRequestTask<String, String, List<CategoryWithProfiles>> {
    @FunctionalInterface
    public interface CategoriesCallback {
        void invoke(List<CategoryWithProfiles> categories);
    }

    /**
     * The tag is the fully qualified class name, which is used for the error log entries written
     * by runRequest.
     */
    private static final String TAG = CategoriesTask.class.getName();

    private CategoriesCallback callback;

    public CategoriesTask(ApiHandler profileApiClient, CategoriesCallback callback) {
        super(profileApiClient);

        this.callback = callback;
    }

    @Override
    protected void onPostExecute(List<CategoryWithProfiles> categories) {
        callback.invoke(categories);
    }

    @Override
    protected List<CategoryWithProfiles> runRequest() {
        try {
            String result = getResponseText("categories/" + ApiHandler.getCurrentLoginToken());
            if (result == null) {
                return null;
            }

            JsonAdapter<CategoryWithProfiles.GetCategoriesResponse> jsonAdapter = new Moshi.Builder().build()
                    .adapter(CategoryWithProfiles.GetCategoriesResponse.class);
            CategoryWithProfiles.GetCategoriesResponse categoryResponse = jsonAdapter.fromJson(result);

            return categoryResponse != null ? categoryResponse.categories : null;
        } catch (Exception e) {
            Logger.logWithPriority(6, TAG, e.toString());
            return null;
        }
    }
}
