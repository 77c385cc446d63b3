/*
 * Presents the business categories loaded through ApiHandler as a sorted, tappable list in which
 * at most three can be selected, next to a free-text custom category field. The caller's earlier
 * selection and custom text come in through the "categoryBundle" extra in onCreate. After the
 * asynchronous load they are matched by name onto adapter positions. From then on, selection lives
 * only in the adapter's position-keyed SparseBooleanArray. Leaving by back or by the close button
 * always returns RESULT_OK, carrying the current selection and the trimmed custom text in a bundle
 * under the same "categoryBundle" key.
 */
package com.telrero.petbar_android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.Category;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooseBusinessCategoriesActivity extends AppCompatActivity {

    /**
     * Selection received from the caller; it is consulted only until the adapter exists, after
     * which the adapter's positions decide what is selected.
     */
    private List<Category> chosenCategories = new ArrayList<>();
    private CategoryAdapter adapter;
    private ListView categoryList;
    private EditText customCategoryInput;

    @Override
    public void onBackPressed() {

        // The adapter is null until the category load finishes, so backing out early hands the
        // caller's original selection back instead of an empty list.
        List<Category> chosenCategories = adapter == null ? this.chosenCategories : adapter.getSelectedCategories();

        String customCategory = customCategoryInput.getText().toString().trim();

        Intent intent = new Intent(this, ChooseBusinessCategoriesActivity.class);

        Bundle bundle = new Bundle();
        // toArray yields an Object[], which is the shape onCreate checks for when it reads this
        // key back.
        bundle.putSerializable("chosenCategories", chosenCategories.toArray());
        bundle.putString("customCategory", customCategory);
        intent.putExtra("categoryBundle", bundle);

        setResult(Activity.RESULT_OK, intent);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_business_categories);

        customCategoryInput = findViewById(R.id.edt_custom_category);

        // The launching intent must supply this bundle, since containsKey is called on it with no
        // null check.
        Bundle bundle = getIntent().getBundleExtra("categoryBundle");

        if (bundle.containsKey("chosenCategories")) {
            Serializable serializable = bundle.getSerializable("chosenCategories");
            if (serializable instanceof Object[]) {
                Object[] chosenCategories = (Object[]) serializable;
                // Entries that are not Category instances are skipped silently.
                for (Object cat : chosenCategories) {
                    if (cat instanceof Category) {
                        this.chosenCategories.add((Category) cat);
                    }
                }
            }
        }

        if (bundle.containsKey("customCategory")) {
            String customCategory = bundle.getString("customCategory");
            customCategoryInput.setText(customCategory);
        }

        ImageButton closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(v -> onBackPressed());
        closeButton.post(() -> LayoutHelper.expandTouchArea(closeButton));

        categoryList = findViewById(R.id.list_categories);

        ApiHandler repository = new ApiHandler(this);
        // Runs once the categories are loaded; the list is then read from ApiHandler's static
        // accessor rather than handed to the callback.
        repository.loadBusinessCategories(() -> {
            List<Category> categories = ApiHandler.getCategories();

            List<Category> sortedCategories = new ArrayList<>();
            sortedCategories.clear();
            // Sorting a copy leaves ApiHandler's list in its own order; names compare ignoring
            // case, so "birds" sorts before "Cats".
            sortedCategories.addAll(categories);
            Collections.sort(sortedCategories, (cat1, cat2) -> cat1.getCategory().compareToIgnoreCase(cat2.getCategory()));

            adapter = new CategoryAdapter(sortedCategories);
            // Preselection goes through toggleSelection, so the three-item cap applies here too,
            // and a name listed twice in the incoming selection toggles back off.
            for (Category chosenCat : chosenCategories)
                adapter.selectCategory(chosenCat);

            categoryList.setAdapter(adapter);
        });
    }

    /**
     * Positions double as item ids and as keys into selectedPositions, so the list must not be
     * reordered after construction.
     */
    private class CategoryAdapter extends BaseAdapter {

        private List<Category> categories;
        private LayoutInflater inflater;
        private SparseBooleanArray selectedPositions;

        CategoryAdapter(List<Category> dataSet) {
            categories = dataSet;
            selectedPositions = new SparseBooleanArray(dataSet.size());
            inflater = LayoutInflater.from(ChooseBusinessCategoriesActivity.this);
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            if (view == null)
                view = inflater.inflate(R.layout.selectable_item, parent, false);

            bindView(pos, view);

            View finalView = view;
            // The listener is reattached on each getView because a recycled row may now show a
            // different position; the click casts the row to TextView, so the selectable_item root
            // must be one.
            view.setOnClickListener(v -> {
                TextView textView = (TextView) v;
                textView.setText(categories.get(pos).getCategory());
                toggleSelection(pos, finalView);
            });

            return view;
        }

        private void bindView(int pos, View view) {
            if (view != null && view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setText(categories.get(pos).getCategory());
                // Activated state mirrors selection; positions never stored read as false.
                textView.setActivated(selectedPositions.get(pos));
            }
        }

        /**
         * Matches on exact, case-sensitive name equality and stops at the first hit; no view is
         * rebound, which is enough because it runs before the adapter is attached to the list.
         */
        void selectCategory(Category newSelection) {
            int count = categories.size();
            for (int i = 0; i < count; i++) {
                if (categories.get(i).getCategory().equals(newSelection.getCategory())) {
                    toggleSelection(i, null);
                    break;
                }
            }
        }

        /**
         * Returns selected categories in list order, which is alphabetical, not the order they
         * were tapped.
         */
        List<Category> getSelectedCategories() {
            List<Category> result = new ArrayList<>();
            for (int i = 0, count = categories.size(); i < count; i++) {
                if (selectedPositions.get(i)) result.add(categories.get(i));
            }
            return result;
        }

        private void toggleSelection(int index, View view) {
            // Selecting is refused once more than two are selected, capping the set at three: with
            // three chosen, tapping a fourth shows the error toast and changes nothing, while
            // deselecting is always allowed.
            boolean select = !selectedPositions.get(index);
            if (select) {
                if (getSelectedCategories().size() > 2) {
                    LayoutHelper.showToastById(R.string.error_cannot_have_over_3_cats, ChooseBusinessCategoriesActivity.this);
                    return;
                }
            }
            selectedPositions.put(index, select);
            // A null view means no row is redrawn now, as during preselection before the list
            // shows anything.
            if (view != null) bindView(index, view);
        }
    }
}
