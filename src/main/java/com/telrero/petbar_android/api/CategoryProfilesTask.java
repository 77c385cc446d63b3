/*
 * Requests profiles grouped by the given categories, optionally narrowed to a set of profiles, and
 * passes the decoded list to a CategoryProfilesCallback. runRequest builds the path from the login
 * token, the joined category ids and, when profiles is not null, the joined profile ids. It then
 * decodes the reply with Moshi into GetCategoryResponse. The raw text and the decoded object are
 * logged at info level. A null reply, a null decode or an exception ends as null, which
 * onPostExecute passes straight to the callback.
 */
package com.telrero.petbar_android.api;

import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.CategoryWithProfiles;
import com.telrero.petbar_android.pojos.NullablePrimitiveMoshiAdapter;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.IdJoiner;
import com.telrero.petbar_android.util.logging.Logger;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.util.List;

public class CategoryProfilesTask extends ApiRequestTask<String, String, List<CategoryWithProfiles>> {
    @FunctionalInterface
    public interface CategoryProfilesCallback {
        void invoke(List<CategoryWithProfiles> categories);
    }

    private static final String TAG = CategoriesTask.class.getName();

    private List<CategoryWithProfiles> categories;
    private List<Profile> profiles;
    private CategoryProfilesCallback callback;

    public CategoryProfilesTask(ApiHandler profileApiClient, List<CategoryWithProfiles> categories, List<Profile> profiles, CategoryProfilesCallback callback) {
        super(profileApiClient);

        this.categories = categories;
        this.profiles = profiles;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(List<CategoryWithProfiles> categoryProfiles) {
        callback.invoke(categoryProfiles);
    }

    @Override
    protected List<CategoryWithProfiles> runRequest() {
        String categoryList = IdJoiner.INSTANCE.joinCategoryIds(categories);
        // With token T the path begins "categoriesProfiles/T/" followed by the joined category
        // ids. A null profiles list omits the last segment, while an empty list still adds a slash
        // plus whatever joinProfileIds returns for it.
        String request = "categoriesProfiles/" + ApiHandler.getCurrentLoginToken() + "/" + categoryList;
        if (profiles != null) {
            request += "/" + IdJoiner.INSTANCE.joinProfileIds(profiles);
        }
        String result = getResponseText(request);
        // A missing reply is logged as the text "null" because Log.i needs a non-null message.
        Log.i(TAG, result != null ? result : "null");
        if (result != null) {
            try {
                JsonAdapter<CategoryWithProfiles.GetCategoryResponse> jsonAdapter = new Moshi.Builder()
                        .add(new NullablePrimitiveMoshiAdapter())
                        .build()
                        .adapter(CategoryWithProfiles.GetCategoryResponse.class);
                CategoryWithProfiles.GetCategoryResponse categoryResponse = jsonAdapter.fromJson(result);
                Log.i(TAG, categoryResponse != null ? categoryResponse.toString() : "null");
                return categoryResponse != null ? categoryResponse.categoryProfiles : null;
            } catch (Exception e) {
                Logger.logWithPriority(6, TAG, e.toString());
                return null;
            }
        } else {
            return null;
        }
    }
}
