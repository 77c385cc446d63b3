/*
 * First step of business sign-up. It collects personal and account details, validates them
 * together with FormValidator, and then hands them to DefineBusinessProfileActivity, started for a
 * result with request code 44269. Whatever bundle that step sends back under businessBundle is
 * kept and passed to it again on the next accept, so a second trip can start from the earlier
 * business entries. An intent with profileType 1 closes the screen at once.
 */
package com.telrero.petbar_android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mukesh.countrypicker.CountryPicker;
import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.pojos.DateTimeInputManager;
import com.telrero.petbar_android.pojos.UserNameView;
import com.telrero.petbar_android.util.AgeRule;
import com.telrero.petbar_android.util.CountryUtils;
import com.telrero.petbar_android.util.TextRule;
import com.telrero.petbar_android.util.FormRule;
import com.telrero.petbar_android.util.FormValidator;
import com.telrero.petbar_android.util.InputValidationError;

import java.util.List;
import java.util.Locale;

public class SignUpBusinessActivity extends AppCompatActivity {

    private EditText yearField, dayField, monthField, fullNameField, mobileField, emailField, passwordField;
    private UserNameView userNameField;
    private CheckBox termsCheckBox, privacyCheckBox;
    private DateTimeInputManager dateInputManager;
    private ImageButton acceptButton;
    private ImageButton closeButton;
    private TextView phonePrefixView;
    private CountryPicker countryPicker;
    private ImageView countryFlagView;
    /**
     * Stays null until the second step returns a result carrying businessBundle. After that it
     * keeps the latest non-null bundle returned.
     */
    private Bundle businessBundle = null;

    private boolean validateForm() {
        // The age category stays INVALID unless all three date fields hold text, so a partly
        // filled date fails the minimum-age rule.
        DateTimeInputManager.AgeCategory ageCat = DateTimeInputManager.AgeCategory.INVALID;
        if (!dayField.getText().toString().equals("") && !monthField.getText().toString().equals("") && !yearField.getText().toString().equals(""))
            ageCat = dateInputManager.calculateUserAgeCategory(this, yearField.getText().toString(),
                    dayField.getText().toString());

        String userNameMessage = userNameField.getApiErrorMessage();
        // A message from the username check service takes priority. Otherwise the message comes
        // from InputValidationError, chosen by the current available-username value.
        if (userNameMessage == null) {
            userNameMessage = getString(InputValidationError.USERNAME.getErrorResId(userNameField.getAvailableUserName()));
        }

        FormValidator validator = new FormValidator(this);
        validator.addTextRule(fullNameField.getText().toString(), TextRule.NAME);
        // The phone rule checks the dial prefix and the typed number joined. For example, a prefix
        // of +1 and a number of 5550100 are validated as +15550100, the same string that is later
        // sent on.
        validator.addTextRule(phonePrefixView.getText().toString()+mobileField.getText().toString(), TextRule.PHONE);
        validator.addTextRule(emailField.getText().toString(), TextRule.EMAIL);
        validator.addAgeRule(ageCat, AgeRule.MINIMUM_AGE);
        validator.addRequiredRule(userNameField.getAvailableUserName(), userNameMessage);
        validator.addTextRule(passwordField.getText().toString(), TextRule.PASSWORD);
        validator.addFlagRule(termsCheckBox.isChecked(), FormRule.TERMS_CONDITIONS_ACCEPTED);
        validator.addFlagRule(privacyCheckBox.isChecked(), FormRule.PRIVACY_POLICY_ACCEPTED);

        return validator.validate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 44269 are handled. The result code is not checked, and a
        // null data intent keeps any bundle stored earlier.
        if (requestCode == 44269) {
            if (data != null)
                businessBundle = data.getBundleExtra("businessBundle");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_form);

        Intent intent = getIntent();
        // A missing extra reads as 0 and is accepted. Only type 1 closes the form.
        int profileType = intent.getIntExtra("profileType", 0);
        if (profileType == 1) {
            finish();
            return;
        }

        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.title_sign_up_business);

        dayField = findViewById(R.id.editDay);
        monthField = findViewById(R.id.editMonth);
        yearField = findViewById(R.id.editYear);
        fullNameField = findViewById(R.id.editFullName);
        mobileField = findViewById(R.id.editMobileNumber);
        emailField = findViewById(R.id.editEmail);
        userNameField = findViewById(R.id.editNewUsername);
        passwordField = findViewById(R.id.editNewPass);
        termsCheckBox = findViewById(R.id.chkTC);
        privacyCheckBox = findViewById(R.id.chkPP);
        TextView termsLink = findViewById(R.id.txtLinkTC);
        TextView privacyLink = findViewById(R.id.txtLinkPP);
        acceptButton = findViewById(R.id.btnAccept);
        closeButton = findViewById(R.id.btnClose);
        countryFlagView = findViewById(R.id.img_country_flag);
        phonePrefixView = findViewById(R.id.text_country_phone_prefix);

        dateInputManager = new DateTimeInputManager(true, false,
                this::setDateFields, this::setMonthText);

        // When the name field loses focus, its first character is uppercased. For example, "acme
        // pets" becomes "Acme pets". An empty field is left alone, which also avoids substring on
        // an empty string.
        fullNameField.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                if (fullNameField.getText().length() > 0) {
                    String name = fullNameField.getText().toString();
                    name = name.substring(0, 1).toUpperCase() + name.substring(1);
                    fullNameField.setText(name);
                }
            }
        });

        View.OnFocusChangeListener dateFocusListener = (view, focused) -> onDateFieldFocusChanged();
        dayField.setOnFocusChangeListener(dateFocusListener);
        yearField.setOnFocusChangeListener(dateFocusListener);
        // The month is chosen from a picker, and dateInputManager reports the choice back through
        // setMonthText or setDateFields.
        monthField.setOnClickListener(v2 -> dateInputManager.openMonthPicker(this));

        termsLink.setOnClickListener(view -> AboutActivity.openPolicyPdf(this, false));
        privacyLink.setOnClickListener(view -> AboutActivity.openPolicyPdf(this, true));

        acceptButton.setOnClickListener((v1) -> {
            if (validateForm()) {
                String fullName = fullNameField.getText().toString();
                String username = userNameField.getAvailableUserName();
                String password = passwordField.getText().toString();
                String email = emailField.getText().toString();
                String dob = dateInputManager.stringifyDate(this, yearField.getText().toString(),
                        dayField.getText().toString());
                String mobilePhone = phonePrefixView.getText().toString()+mobileField.getText().toString();

                // Even after the form passes validation, an empty or null date string stops the
                // submit without any message.
                if (dob == null || dob.equals(""))
                    return;

                Intent defineBusinessIntent = new Intent(this, DefineBusinessProfileActivity.class);
                defineBusinessIntent.putExtra("fullName", fullName);
                defineBusinessIntent.putExtra("userName", username);
                defineBusinessIntent.putExtra("password", password);
                defineBusinessIntent.putExtra("emailAddress", email);
                defineBusinessIntent.putExtra("dateOfBirth", dob);
                defineBusinessIntent.putExtra("phoneNo", mobilePhone);
                defineBusinessIntent.putExtra("acceptedTOC", "true");
                if (businessBundle != null)
                    defineBusinessIntent.putExtra("businessBundle", businessBundle);

                // Uses the same request code that onActivityResult checks, so the returned bundle
                // is picked up.
                startActivityForResult(defineBusinessIntent, 44269);
            }
        });

        closeButton.setOnClickListener(view -> finish());

        // Populate country picker
        final List<com.mukesh.countrypicker.Country> countries = CountryUtils.INSTANCE.getCountries();
        countryPicker = CountryPicker.newInstance("Select Country");
        countryPicker.setCountriesList(countries);
        // A picked country replaces the flag and the dial prefix. The prefix is read later both
        // for the phone rule and for the number sent on.
        countryPicker.setListener((name, code, dialCode, flagDrawableResID) -> {
            // Set icon & dial code in TextView
            countryFlagView.setBackground(getResources().getDrawable(flagDrawableResID));
            phonePrefixView.setText(dialCode);
            // Dismiss
            countryPicker.dismiss();
        });

        // Set on click listener to show bottom sheet dialog.
        LinearLayout countryPickerContainer = findViewById(R.id.lyt_country_code);
        countryPickerContainer.setOnClickListener(v -> {
            // The tag lookup stops repeated taps from stacking a second picker sheet while one is
            // already showing.
            if (getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER") == null) {
                countryPicker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
            }
        });

        // Set initial flag and phone number prefix.
        countryFlagView.setBackground(getResources().getDrawable(countries.get(0).getFlag()));
        // Defaults to the first country in the list, which must therefore hold at least one entry.
        phonePrefixView.setText(countries.get(0).getDialCode());

        // Expand touch area for buttons
        acceptButton.post(() -> LayoutHelper.expandTouchAreas(new View[]{acceptButton, closeButton}));
    }

    private void onDateFieldFocusChanged() {
    }

    /**
     * Only indexes 0 to 11 are shown. For example, 2 shows the third entry of short_months_array,
     * and any other value leaves the field unchanged.
     */
    private void setMonthText(int month) {
        if (month>=0 && month<12)
            monthField.setText(getResources().getStringArray(R.array.short_months_array)[month]);
    }

    /**
     * Numbers are formatted with Locale.ENGLISH so they come out as ASCII digits whatever the
     * device locale. For example, a day of 5 is shown as "5". Unlike setMonthText, the month index
     * is not range-checked here.
     */
    private void setDateFields(int year, int month, int dayOfMonth, int histRange, int keyEventID) {
        dayField.setText(String.format(Locale.ENGLISH, "%d", dayOfMonth));
        monthField.setText(getResources().getStringArray(R.array.short_months_array)[month]);
        yearField.setText(String.format(Locale.ENGLISH, "%d", year));
    }

}
