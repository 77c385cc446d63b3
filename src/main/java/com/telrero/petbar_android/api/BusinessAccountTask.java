/*
 * Sends a PUT that sets up a business account from a bio, the chosen categories and a free-text
 * category string. runRequest turns the categories into a JSON array of their ids with Moshi and
 * splices it into a hand-built JSON body. The reply is not parsed beyond yielding true.
 * onPostExecute runs onSuccess only for true and runs onFailure for false or null.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.Category;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BusinessAccountTask extends ApiRequestTask<String, String, Boolean> {
    private String bio;
    private List<Category> categories;
    private String categoryString;
    private Runnable onSuccess;
    private Runnable onFailure;

    public BusinessAccountTask(ApiHandler profileApiClient, String bio, List<Category> categories, String categoryString, Runnable onSuccess, Runnable onFailure) {
        super(profileApiClient);

        this.bio = bio;
        this.categories = categories;
        this.categoryString = categoryString;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result != null && result) {
            onSuccess.run();
        } else {
            onFailure.run();
        }
    }

    @Override
    protected Boolean runRequest() {
        String categoriesJson = toCategoryIdsJson(categories);

        // bio and categoryString are escaped and quoted by JSONObject.quote. For example, bio
        // "Hi", ids 3 and 7, and categoryString "Vets" give {"bio": "Hi", "categories": [3,7],
        // "categoryString": "Vets"}.
        return putForResult(
                "businessAccount/" + ApiHandler.getCurrentLoginToken(),
                "{\"bio\": " + JSONObject.quote(bio) + ", \"categories\": " + categoriesJson + ", \"categoryString\": " + JSONObject.quote(categoryString) + "}",
                true,
                reader -> true);
    }

    /**
     * Only each category's id is sent. An empty list serialises as "[]", and a null list would
     * throw in the loop.
     */
    private String toCategoryIdsJson(List<Category> categories) {
        List<Integer> categoryIds = new ArrayList<>();
        for (Category category : categories) {
            categoryIds.add(category.getId());
        }

        return new Moshi.Builder().build()
                .adapter(Types.newParameterizedType(List.class, Integer.class))
                .toJson(categoryIds);
    }
}
