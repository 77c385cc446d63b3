/*
 * Collects a new pet's name, breed, gender, bio, birth date and microchip number, plus a profile
 * picture handled by the ProfilePictureActivity parent. A DateTimeInputManager drives the date:
 * its month picker calls back into setDate and showMonth, which fill the day, month and year
 * fields. submit reads the fields, builds an ISO date string, validates the name, blocks the form
 * and passes everything to ApiHandler.createProfile.
 */
package com.telrero.petbar_android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.DateTimeInputManager;
import com.telrero.petbar_android.util.TagAndHashLookupView;
import com.telrero.petbar_android.util.TextRule;
import com.telrero.petbar_android.util.FormValidator;

import java.util.Locale;

public class AddPetActivity extends ProfilePictureActivity {

    private EditText breedInput;
    private EditText petNameInput;
    private EditText genderInput;
    private TagAndHashLookupView bioInput;
    private EditText dayInput;
    private EditText monthInput;
    private EditText yearInput;
    private EditText microchipInput;

    private ImageView nextButton;
    private ImageView blindOverlay;

    private ApiHandler session;
    private DateTimeInputManager dateInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pet);
        session = new ApiHandler(this);

        TextView heading = findViewById(R.id.txtTitle);
        nextButton = findViewById(R.id.btnNext);
        ImageView closeButton = findViewById(R.id.btnCancel);
        blindOverlay = findViewById(R.id.blind_over_add_pet);

        breedInput = findViewById(R.id.edtBreedOrSpecies);
        petNameInput = findViewById(R.id.edtPetName);
        genderInput = findViewById(R.id.edtGender);
        bioInput = findViewById(R.id.text_bio);
        dayInput = findViewById(R.id.editDay);
        monthInput = findViewById(R.id.editMonth);
        yearInput = findViewById(R.id.editYear);
        microchipInput = findViewById(R.id.edtMicrochip);
        pictureUploadView = findViewById(R.id.profilePictureUploader);

        // The manager reports picks through setDate and showMonth, which write only to the three
        // date fields.
        dateInput = new DateTimeInputManager(
                false, false, this::setDate, this::showMonth);

        heading.setText(R.string.title_add_pet);
        bioInput.attachApi(session);

        nextButton.setOnClickListener(view -> submit());
        closeButton.setOnClickListener(view -> onBackPressed());

        initPictureUploadView(R.id.profilePictureUploader);

        monthInput.setOnClickListener(view -> dateInput.openMonthPicker(AddPetActivity.this));
        // Posted so the views are laid out before their touch areas are enlarged.
        nextButton.post(() -> LayoutHelper.expandTouchAreas(new View[]{nextButton, closeButton}));
    }

    /**
     * monthOfYear indexes short_months_array from zero; hour and minute are ignored.
     * Locale.ENGLISH keeps the digits Western in every locale.
     */
    private void setDate(int year, int monthOfYear, int dayOfMonth, int hour, int minute) {
        dayInput.setText(String.format(Locale.ENGLISH, "%d", dayOfMonth));
        monthInput.setText(getResources().getStringArray(R.array.short_months_array)[monthOfYear]);
        yearInput.setText(String.format(Locale.ENGLISH, "%d", year));
    }

    private void showMonth(int monthIndex) {
        final String[] months = getResources().getStringArray(R.array.short_months_array);
        // Any index outside 0 to 11, for example -1, clears all three date fields instead of only
        // the month.
        if (monthIndex >= 0 && monthIndex < 12) {
            monthInput.setText(months[monthIndex]);

        } else {
            dayInput.setText("");
            monthInput.setText("");
            yearInput.setText("");
        }
    }

    private void submit() {

        final String breed = breedInput.getText().toString();
        final String name = petNameInput.getText().toString();
        final String gender = genderInput.getText().toString();
        final String bio = bioInput.getTextForJson().toString();

        // Only year and day are passed in; the month comes from the manager's own state.
        String isoDateString = dateInput.stringifyDate(this,
                yearInput.getText().toString(),
                dayInput.getText().toString());


        final String microchip = microchipInput.getText().toString();

        // A date that cannot be built becomes an empty string, so an empty birth date is sent
        // rather than null.
        if (isoDateString == null) {
            isoDateString = "";
        }

        FormValidator validator = new FormValidator(this);
        // Only the name has a rule; the other fields may be sent empty.
        validator.addTextRule(name, TextRule.NAME);

        if (validator.validate()) {

            // The overlay and disabled Next button block a second submit. The last callback passed
            // to createProfile removes them, and onBackPressed is passed as the other callback.
            blindOverlay.setVisibility(View.VISIBLE);
            nextButton.setEnabled(false);
            pictureUploadView.showUploading();

            session.createProfile(createCameraImageFile(), name, breed, gender, bio, isoDateString, microchip,
                    pictureUploadView, this::onBackPressed,
                    () -> {
                        blindOverlay.setVisibility(View.GONE);
                        nextButton.setEnabled(true);
                    });
        }
    }
}
