/*
 * Loads categories with their profiles and lays them out as bubble views in centred rows of at
 * most three. The user's selected categories are sent on to ChooseProfilesToFollowActivity.
 * loadProfiles shows the spinner and hands the result to showProfiles, where a null or empty
 * result reveals the retry button, which loads again. On submit, selection is read from each
 * item's isSelected flag, so the bubbles and submitCategories share the same CategoryWithProfiles
 * objects held in profiles. The skip button bypasses selection and leaves through
 * ChooseProfilesToFollowActivity.openFeedAfterSignup.
 */
package com.telrero.petbar_android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.CategoryWithProfiles;
import com.telrero.petbar_android.view.CategoryBubbleView;

import java.util.ArrayList;
import java.util.List;

public class ChooseProfileCategoriesActivity extends AppCompatActivity {

    /**
     * Filled only by showProfiles; the bubble views are built from these same objects.
     */
    List<CategoryWithProfiles> profiles = new ArrayList<>();
    ApiHandler repository;
    private ProgressBar loadingIndicator;
    private Button retryButton;

    private void loadProfiles()
    {
        // Show the progress indicator

        loadingIndicator.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);

        repository.loadCategories(this::showProfiles);
    }

    private void submitCategories() {
        ArrayList<CategoryWithProfiles> selectedProfiles = new ArrayList<>();
        for (CategoryWithProfiles p : profiles) {
            if (p.isSelected) selectedProfiles.add(p);
        }

        // With nothing selected the user gets only a dialog whose OK button does nothing, so they
        // stay here to pick categories or skip.
        if (selectedProfiles.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_choose_categories_or_skip);
            builder.setMessage(R.string.text_choose_categories_or_skip);
            builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> { });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else {
            Intent intent = new Intent(this, ChooseProfilesToFollowActivity.class);
            intent.putParcelableArrayListExtra("list", selectedProfiles);
            startActivity(intent);
        }
    }

    /**
     * Splits the bubble count into row lengths that sum to total, with full rows of three in the
     * middle and the gaps shared between first and last row. For 7: rows = 6/3+1 = 3, space = 9-7
     * = 2, left 1 and right 1, giving [2, 3, 2]. For 5: rows 2, space 1, giving [3, 2]. Totals 3
     * and 4 give [2, 1] and [2, 2], and 0 gives an empty list.
     */
    private List<Integer> computeRowSizes(int total) {
        List<Integer> result = new ArrayList<>();
        if (total == 0) {
            // do nothing
        } else if (total == 1 || total == 2) {
            result.add(total);
        } else if (total == 3 || total == 4) {
            result.add(2);
            result.add(total - 2);
        } else {
            // Compute number of rows we have
            int rows = (total - 1) / 3 + 1;

            // compute the number of spaces required in total
            int space = (rows * 3) - total;

            // split the spaces between the first and the last row
            int leftSpace = space / 2;
            // Integer division rounds leftSpace down, so an odd gap goes to the last row.
            int rightSpace = space - leftSpace;

            // add the first row
            result.add(3 - leftSpace);

            // add the middle rows
            int middleRowCount = rows - 2;
            // From 5 upward rows is at least 2, so this count is never negative.
            for (int i = 0; i < middleRowCount; i++)
                result.add(3);

            // add the last row
            result.add(3 - rightSpace);
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_profile_categories);

        Button submitButton = findViewById(R.id.btn_submit_cats);
        submitButton.setOnClickListener(v -> submitCategories());

        Button skipButton = findViewById(R.id.btn_skip);
        // Skipping goes straight to the post-signup destination without reading any selection.
        skipButton.setOnClickListener(v -> ChooseProfilesToFollowActivity.openFeedAfterSignup(new ApiHandler(this)));

        repository = new ApiHandler(this);

        loadingIndicator = findViewById(R.id.loading_indicator);
        retryButton = findViewById(R.id.retry_button);
        // repository, loadingIndicator and retryButton must all be assigned before this first
        // load, because loadProfiles uses all three.
        loadProfiles();

        // set button target and action
        retryButton.setOnClickListener(v -> {
            loadProfiles();
        });

        submitButton.post(() -> LayoutHelper.expandTouchArea(submitButton));
    }

    private void showProfiles(List<CategoryWithProfiles> newProfiles) {

        loadingIndicator.setVisibility(View.GONE);

        if (newProfiles == null || newProfiles.size() == 0) {
            retryButton.setVisibility(View.VISIBLE);
            return;
        }
        // Items are appended, so after a failed load and a retry the list still starts from empty.
        profiles.addAll(newProfiles);
        List<Integer> rowTotals = computeRowSizes(profiles.size());

        LinearLayout parent = findViewById(R.id.lyt_insert_bubbles_here);
        // The width is read at this moment, so a third of it is meaningful only if the parent has
        // already been laid out.
        int cellSize = parent.getWidth() / 3;

        int index = 0;
        for (Integer total : rowTotals) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER);
            for (int i = 0; i < total; i++) {
                // index runs across all rows; because the row sizes sum to the item count, it ends
                // exactly at profiles.size().
                CategoryWithProfiles categoryWithProfiles = profiles.get(index);
                row.addView(new CategoryBubbleView(this, categoryWithProfiles, cellSize));
                index++;
            }
            parent.addView(row);
        }

        // If the bubbles overflow the container, drop the gravity so the content starts at the top
        final ScrollView container = findViewById(R.id.lyt_bubble_container);
        if (!parent.isInLayout()) parent.requestLayout();
        // Posted so the heights compared below come from the layout just requested.
        parent.post(() -> {
            if (parent.getMeasuredHeight() > container.getMeasuredHeight()) {
                // The cast requires the parent to sit directly in a FrameLayout, such as the
                // ScrollView container, which is a FrameLayout subclass.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) parent.getLayoutParams();
                layoutParams.gravity = Gravity.NO_GRAVITY;
                container.requestLayout();
            }
        });
    }
}
