/*
 * Shows, for the categories chosen on the previous screen, sets of profiles the user can follow.
 * The categories arrive as a parcelable list under "list" and are passed to
 * ApiHandler.loadCategoryProfiles. Each returned category becomes a ProfileSetView kept in
 * profileViews, and onProfileChanged fans a follow change out to every one of those views. The
 * submit button here and the skip button on the category screen both finish through the static
 * openFeedAfterSignup.
 */
package com.telrero.petbar_android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.feed.FollowStatus;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.CategoryWithProfiles;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.view.ProfileSetView;

import java.util.ArrayList;
import java.util.List;

public class ChooseProfilesToFollowActivity extends AppCompatActivity {

    private ArrayList<CategoryWithProfiles> selectedCategories;
    private ApiHandler repository;
    private List<ProfileSetView> profileViews = new ArrayList<>();
    private ProgressBar loadingIndicator;
    private Button retryButton;

    /**
     * Picks the destination from a session flag: when the recommend-profiles signup step is marked
     * in progress it opens the petbar TV container intent, otherwise the feed with no hints. The
     * flag is cleared after either branch, so a second call lands on the feed. Activities are
     * started from the handler's activity, not from a passed-in context.
     */
    public static void openFeedAfterSignup(ApiHandler repository)
    {
        Intent intent;

        if (repository.sessionStore.getFlag("recommendProfilesSignupStepInProgress"))
        {
            intent = AppContainerActivity.ContainerIntents.petbarTvIntent(repository.activity, true);
            repository.activity.startActivity(intent);
        }
        else
        {
            intent = AppContainerActivity.ContainerIntents.feedIntent(
                    repository.activity, AppContainerActivity.ContainerIntents.FeedHint.FEED_NO_HINTS);
            repository.activity.startActivity(intent);
        }

        // Clear the signup step flag
        repository.sessionStore.setFlag("recommendProfilesSignupStepInProgress", false);
    }

    private void loadProfiles()
    {
        // Show the progress indicator

        loadingIndicator.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);

        // The result arrives in showCategories, which also handles the null or empty case.
        repository.loadCategoryProfiles(selectedCategories, null, this::showCategories);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_profiles_to_follow);

        // The list comes from ChooseProfileCategoriesActivity's submit and holds only the
        // categories marked selected there.
        selectedCategories = getIntent().getParcelableArrayListExtra("list");

        repository = new ApiHandler(this);

        Button submitButton = findViewById(R.id.btn_submit_cats);
        submitButton.setOnClickListener(v -> openFeedAfterSignup(repository));

        ImageButton backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(v -> onBackPressed());

        loadingIndicator = findViewById(R.id.loading_indicator);
        retryButton = findViewById(R.id.retry_button);
        loadProfiles();

        // set button target and action
        retryButton.setOnClickListener(v -> {
            loadProfiles();
        });

        submitButton.post(() -> LayoutHelper.expandTouchArea(submitButton));
    }

    private void showCategories(List<CategoryWithProfiles> categories) {

        loadingIndicator.setVisibility(View.GONE);

        if (categories == null || categories.size() == 0) {
            retryButton.setVisibility(View.VISIBLE);
            return;
        }

        LinearLayout categoryView = findViewById(R.id.list_categories);

        // Each view is also kept in profileViews so later follow changes can reach it.
        for (CategoryWithProfiles category : categories) {
            ProfileSetView view = new ProfileSetView(repository.activity);
            view.bind(repository, category);
            categoryView.addView(view);
            profileViews.add(view);
        }


    }

    /**
     * Every ProfileSetView built here is handed the change, so a profile shown under several
     * categories can be kept in step across the sets.
     */
    public void onProfileChanged(Profile profile, FollowStatus follow) {
        for (ProfileSetView v : profileViews) {
            v.updateProfileStatus(profile, follow);
        }
    }
}
