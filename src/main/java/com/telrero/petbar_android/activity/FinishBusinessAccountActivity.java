/*
 * Collects a bio, a profile picture and business categories for a business profile, saves them,
 * and moves the signup on to choosing profile categories. onCreate stops at once unless the master
 * profile exists and is a business. It then wires the views and fills the arrays that
 * setFormEnabled walks. Category choices go to ChooseBusinessCategoriesActivity and come back as a
 * bundle named "categoryBundle". That bundle holds a serialized array and a custom-category
 * string, which onActivityResult turns back into selectedCategories and customCategory.
 * submitAccount validates, locks the form and calls updateBusinessAccount; its success and failure
 * callbacks both end in proceedToProfileCategories.
 */
package com.telrero.petbar_android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.pojos.Category;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.FormRule;
import com.telrero.petbar_android.util.FormValidator;
import com.telrero.petbar_android.util.TagAndHashLookupView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FinishBusinessAccountActivity extends ProfilePictureActivity {

	/**
	 * Matched in onActivityResult so that only replies from the category chooser change the
	 * selection.
	 */
	private static int CATEGORY_REQUEST_CODE = 4014;

	private TagAndHashLookupView bioInput;
	private ImageView nextButton;
	private Button categoriesButton;
	private ImageView cancelButton;
	private ApiHandler accountRepository;

	/**
	 * These two hold the current choice, and an empty list plus an empty string means nothing is
	 * chosen. submitAccount needs at least one of them to be non-empty to pass the
	 * BUSINESS_CATEGORIES_CHOSEN rule.
	 */
	private List<Category> selectedCategories = new ArrayList<>();
	private String customCategory = "";

	/**
	 * These arrays are only filled at the end of onCreate, so they are null before that;
	 * setFormEnabled checks for null first.
	 */
	private View[] formViews;
	private EditText[] formTextFields;
	private View[] overlayViews;

	/**
	 * Sends the current selection so the chooser opens with it. toArray yields an Object[], which
	 * is the shape onActivityResult expects back.
	 */
	private void openCategoryChooser() {

		Intent intent = new Intent(this, ChooseBusinessCategoriesActivity.class);

		Bundle bundle = new Bundle();
		bundle.putSerializable("chosenCategories", selectedCategories.toArray());
		bundle.putString("customCategory", this.customCategory);
		intent.putExtra("categoryBundle", bundle);

		startActivityForResult(intent, CATEGORY_REQUEST_CODE);
	}

	/**
	 * Sets the session flag before leaving. The clear-task flags stop back navigation from
	 * returning to this form.
	 */
	private void proceedToProfileCategories() {
		accountRepository.sessionStore.setFlag("recommendProfilesSignupStepInProgress", true);
		Intent intent = new Intent(FinishBusinessAccountActivity.this, ChooseProfileCategoriesActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Builds the button label. Categories "Grooming" and "Training" with custom "Pet taxi" give
	 * "Grooming, Training, Pet taxi". A custom category alone is shown as it is, and neither one
	 * gives the default prompt.
	 */
	private void updateCategoryButtonText() {
		String s;
		if (customCategory.length() == 0 && selectedCategories.size() == 0) {
			s = getString(R.string.btn_choose_categories);
		} else if (selectedCategories.size() > 0) {
			s = selectedCategories.get(0).getCategory();
			for (int i = 1; i < selectedCategories.size(); i++) {
				s += ", " + selectedCategories.get(i).getCategory();
			}
			if (customCategory.length() > 0) {
				s += ", " + customCategory;
			}
		} else {
			s = customCategory;
		}
		categoriesButton.setText(s);
	}

	private void submitAccount() {
		// The bio may end up empty; no rule here checks it.
		String bio = bioInput.getTextForJson().toString().trim();
		String customCategory = this.customCategory;
		FormValidator validator = new FormValidator(this);
		validator.addFlagRule(customCategory.isEmpty() == false || selectedCategories.isEmpty() == false, FormRule.BUSINESS_CATEGORIES_CHOSEN);
		// Saving waits until the picture upload has finished.
		validator.addFlagRule(pictureUploadView.isUploading() == false, FormRule.UPLOAD_NOT_IN_PROGRESS);
		if (validator.validate()) {
			// Locks the form and shows the overlay until the callbacks navigate away.
			setFormEnabled(false);
			accountRepository.updateBusinessAccount(bio, selectedCategories, customCategory, this::proceedToProfileCategories, () -> {
				// the signup continues even when the details could not be saved
				LayoutHelper.showToast(getString(R.string.error_signup_not_saved), this);
				proceedToProfileCategories();
			});
		}
	}

	/**
	 * Passing false disables the views and makes the blind and progress overlay visible; passing
	 * true does the reverse. Null entries are skipped in the first two arrays.
	 */
	private void setFormEnabled(boolean enabled) {
		if (formViews != null) {
			for (View view : formViews) {
				if (view != null) {
					view.setEnabled(enabled);
				}
			}
		}
		if (formTextFields != null) {
			for (EditText editText : formTextFields) {
				if (editText != null) {
					editText.setEnabled(enabled);
				}
			}
		}
		if (overlayViews != null) {
			for (View v : overlayViews) {
				v.setVisibility(enabled ? View.GONE : View.VISIBLE);
			}
		}
		categoriesButton.setEnabled(enabled);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as a cancelled chooser, leaves the current selection as it was.
		if (resultCode == RESULT_OK && requestCode == CATEGORY_REQUEST_CODE) {
			if (data != null && data.hasExtra("categoryBundle")) {

				Bundle bundle = data.getBundleExtra("categoryBundle");
				if (bundle == null) return;

				Serializable serial = bundle.getSerializable("chosenCategories");
				// The list is replaced only when an array came back, and elements that are not
				// Category objects are dropped.
				if (serial instanceof Object[]) {
					selectedCategories.clear();
					for (Object cat : (Object[]) serial) {
						if (cat instanceof Category) {
							selectedCategories.add((Category) cat);
						}
					}
				}
				if (bundle.containsKey("customCategory")) {
					// A missing key keeps the old custom category. A stored null becomes "" so
					// that later length() and isEmpty() calls do not throw.
					customCategory = bundle.getString("customCategory");
					if (customCategory == null) {
						customCategory = "";
					}
				}
				updateCategoryButtonText();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Profile master = ApiHandler.getMasterProfile();
		if (master == null) {
			LayoutHelper.showToast("There is no account to finish", this);
			finish();
			return;
		} else if (!master.isBusiness()) {
			LayoutHelper.showToast("Expected: business, Found: no-business;", this);
			finish();
			return;
		}

		setContentView(R.layout.activity_edit_profile_business);
		bioInput = (TagAndHashLookupView) findViewById(R.id.business_text_bio);
		categoriesButton = (Button) findViewById(R.id.btn_choose_business_categories);
		nextButton = (ImageView) findViewById(R.id.btnNext);
		cancelButton = (ImageView) findViewById(R.id.btnCancel);
		TextView title = (TextView) findViewById(R.id.txtTitle);

		initPictureUploadView(R.id.profilePictureUploader);
		accountRepository = new ApiHandler(this);
		bioInput.attachApi(accountRepository);

		nextButton.setOnClickListener(v -> submitAccount());
		cancelButton.setVisibility(View.INVISIBLE);
		categoriesButton.setOnClickListener((v) -> {
			openCategoryChooser();
		});

		// The views are already wired at this point, but a missing current profile still closes
		// the screen.
		Profile profile = ApiHandler.getCurrentProfile();
		if (profile == null) {
			finish();
			return;
		}

		title.setText(profile.getProfileName());

		// Posted so the buttons have been laid out before their touch areas are widened.
		nextButton.post(() -> LayoutHelper.expandTouchAreas(new View[]{nextButton, cancelButton}));

		formViews = new View[]{
			nextButton,
			cancelButton
		};
		formTextFields = new EditText[]{
			bioInput.getEditTextView()
		};
		overlayViews = new View[] {
			(ImageView) findViewById(R.id.blind_over_form),
			(ProgressBar) findViewById(R.id.progress_on_form)
		};
	}

}
