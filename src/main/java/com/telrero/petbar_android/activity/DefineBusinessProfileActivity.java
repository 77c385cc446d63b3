/*
 * Collects a business's details during signup and submits them through ApiHandler.signUpBusiness,
 * together with the personal details handed over in the intent extras. A shop/online toggle
 * decides whether the phone and address fields are shown and validated. The form's contents go
 * back to the caller as a "businessBundle" result whenever the screen is left. When a caller
 * reopens the screen with that bundle, the same keys are read back, so a half-filled form survives
 * the round trip. A country picker fills the country field, which on a fresh form starts from the
 * device locale.
 */
package com.telrero.petbar_android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.util.TextRule;
import com.telrero.petbar_android.util.FormRule;
import com.telrero.petbar_android.util.FormValidator;
import com.telrero.petbar_android.util.CountryUtils;

import kotlin.Unit;

import java.util.List;
import java.util.Locale;

public class DefineBusinessProfileActivity extends AppCompatActivity {
    List<Country> countries;

    /**
     * Personal signup details from the intent; they are not shown or edited here, only forwarded
     * to signUpBusiness.
     */
    String fullName;
    String userName;
    String password;
    String emailAddress;
    String dateOfBirth;
    String phoneNo;
    String acceptedTOC;

    private ApiHandler repository;
    private EditText businessNameInput;
    private EditText phoneInput;
    private EditText emailInput;
    private EditText websiteInput;
    private EditText addressInput;
    private EditText suburbInput;
    private EditText countryInput;
    private EditText stateInput;
    private EditText postcodeInput;
    private CountryPicker countryPicker;
    private CheckBox termsCheckBox;
    private ImageView blindOverlay;
    private ImageButton acceptButton;
    private Button shopTabButton;
    private Button onlineTabButton;
    private LinearLayout addressSection;
    /**
     * False means shop mode; changed only through setOnlineOnly and restoreState.
     */
    private boolean isOnlineOnly = false;

    /**
     * Keys here must match those read in restoreState, or reopening the form loses fields.
     */
    private Bundle buildResultBundle() {
        Bundle result = new Bundle();
        result.putString("businessNameInput", businessNameInput.getText().toString());
        result.putString("phoneInput", phoneInput.getText().toString());
        result.putString("emailInput", emailInput.getText().toString());
        result.putString("websiteInput", websiteInput.getText().toString());
        result.putString("addressInput", addressInput.getText().toString());
        result.putString("suburbInput", suburbInput.getText().toString());
        result.putString("countryInput", countryInput.getText().toString());
        result.putString("stateInput", stateInput.getText().toString());
        result.putString("postcodeInput", postcodeInput.getText().toString());
        result.putBoolean("isOnlineOnly", isOnlineOnly);
        result.putBoolean("termsAccepted", termsCheckBox.isChecked());

        return result;
    }

    /**
     * Compares flag resource ids against the picker's list, so the field is filled only when the
     * locale's country is one the picker offers; nothing happens when the locale maps to no
     * country.
     */
    private void preselectCountry() {
        // Select the country matching the device locale, if there is one
        Country c = Country.getCountryByLocale(Locale.getDefault());
        if (c != null) {
            for (Country country : countries) {
                if (country.getFlag() == c.getFlag())
                    countryInput.setText(c.getName());
            }
        }
    }

    /**
     * Builds the rule set from the current mode and field contents; the phone and address rules
     * are added only in shop mode, matching the fields setOnlineOnly hides.
     */
    private void submitProfile() {
        String businessName = businessNameInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String email = emailInput.getText().toString();
        String website = websiteInput.getText().toString();
        String address = addressInput.getText().toString();
        String suburb = suburbInput.getText().toString();
        String state = stateInput.getText().toString();
        String country = countryInput.getText().toString();
        String postcode = postcodeInput.getText().toString();

        FormValidator validator = new FormValidator(this);
        validator.addTextRule(businessName, TextRule.BUSINESS_NAME);

        if (!isOnlineOnly)
            validator.addTextRule(phone, TextRule.PHONE);

        // Email is optional: a blank value gets no rule, while a non-blank one must pass the email
        // check.
        if (!email.isEmpty()) validator.addTextRule(email, TextRule.EMAIL);
        validator.addTextRule(website, TextRule.BUSINESS_WEBSITE);
        validator.addTextRule(country, TextRule.COUNTRY);

        if (!isOnlineOnly) {
            // Address and suburb are checked as one combined string rather than separately.
            validator.addTextRule(address + suburb, TextRule.BUSINESS_ADDRESS);
            validator.addTextRule(state, TextRule.BUSINESS_STATE);
            validator.addTextRule(postcode, TextRule.BUSINESS_POSTCODE);
        }

        // Accepting the terms is required in both modes.
        validator.addFlagRule(termsCheckBox.isChecked(), FormRule.TERMS_CONDITIONS_ACCEPTED);

        if (validator.validate()) {
            //  The business information is valid, so disable the controls
            //  and show the blinder overlay while the sign-up is processed.

            businessNameInput.setEnabled(false);
            phoneInput.setEnabled(false);
            emailInput.setEnabled(false);
            websiteInput.setEnabled(false);
            addressInput.setEnabled(false);
            suburbInput.setEnabled(false);
            stateInput.setEnabled(false);
            countryInput.setEnabled(false);
            postcodeInput.setEnabled(false);
            termsCheckBox.setEnabled(false);
            blindOverlay.setVisibility(View.VISIBLE);
            // The business fields follow the personal ones by position only, so swapping two
            // string arguments would still compile.
            repository.signUpBusiness(
                fullName, userName, password, emailAddress, dateOfBirth, phoneNo, acceptedTOC, null,
                isOnlineOnly,
                businessName, phone, website, email, address, suburb, country, state, postcode,
                () -> {
                    // On completion the screen leaves through onBackPressed, so the caller still
                    // receives the filled-in form as its result.
                    onBackPressed();
                    // The callback is a Kotlin function type returning Unit, so the Java lambda
                    // must return Unit.INSTANCE.
                    return Unit.INSTANCE;
                }
            );
        }
    }

    /**
     * Missing booleans default to false, so a bundle without them restores shop mode with the
     * terms unchecked. Only the field is set here; tab styling and field visibility follow when
     * onCreate calls setOnlineOnly.
     */
    private void restoreState(Bundle state) {
        businessNameInput.setText(state.getString("businessNameInput"));
        phoneInput.setText(state.getString("phoneInput"));
        emailInput.setText(state.getString("emailInput"));
        websiteInput.setText(state.getString("websiteInput"));
        addressInput.setText(state.getString("addressInput"));
        suburbInput.setText(state.getString("suburbInput"));
        countryInput.setText(state.getString("countryInput"));
        stateInput.setText(state.getString("stateInput"));
        postcodeInput.setText(state.getString("postcodeInput"));
        isOnlineOnly = state.getBoolean("isOnlineOnly", false);
        termsCheckBox.setChecked(state.getBoolean("termsAccepted", false));
    }

    @Override
    public void onBackPressed() {

        Bundle bundle = buildResultBundle();
        Intent intent = new Intent();
        intent.putExtra("businessBundle", bundle);
        // RESULT_OK is returned on every exit, including the close button, so the caller gets the
        // form back whether or not signup ran.
        setResult(Activity.RESULT_OK, intent);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_define_business_profile);

        repository = new ApiHandler(this);

        Intent intent = getIntent();
        fullName = intent.getStringExtra("fullName");
        userName = intent.getStringExtra("userName");
        password = intent.getStringExtra("password");
        emailAddress = intent.getStringExtra("emailAddress");
        dateOfBirth = intent.getStringExtra("dateOfBirth");
        phoneNo = intent.getStringExtra("phoneNo");
        acceptedTOC = intent.getStringExtra("acceptedTOC");

        businessNameInput = findViewById(R.id.editBusinessName);
        phoneInput = findViewById(R.id.editBusinessPhone);
        emailInput = findViewById(R.id.editBusinessEmail);
        websiteInput = findViewById(R.id.editBusinessWebsite);
        addressInput = findViewById(R.id.editBusinessAddress);
        suburbInput = findViewById(R.id.editBusinessSuburb);
        countryInput = findViewById(R.id.editBusinessCountry);
        stateInput = findViewById(R.id.editBusinessState);
        postcodeInput = findViewById(R.id.editBusinessPostcode);
        blindOverlay = findViewById(R.id.blind_over_sign_up);
        termsCheckBox = findViewById(R.id.chkTC);
        TextView termsConditionsLink = findViewById(R.id.txtLinkTC);
        addressSection = findViewById(R.id.lyt_business_address_stuff);
        shopTabButton = findViewById(R.id.btn_tab_shop);
        onlineTabButton = findViewById(R.id.btn_tab_online);

        shopTabButton.setOnClickListener(v -> setOnlineOnly(false));
        onlineTabButton.setOnClickListener(v -> setOnlineOnly(true));

        // A caller reopening the form passes back the bundle it received earlier; without it the
        // form starts empty.
        boolean isUpdated = intent.hasExtra("businessBundle");
        Bundle intentBundle = intent.getBundleExtra("businessBundle");

        if (isUpdated && intentBundle != null) {
            restoreState(intentBundle);
            // Reapplied after restoreState so the tabs and the hidden phone and address fields
            // match the restored mode; on a fresh form this is not called and the layout's initial
            // look stays.
            setOnlineOnly(isOnlineOnly);
        }

        acceptButton = findViewById(R.id.btnAccept);
        ImageButton closeButton = findViewById(R.id.btnClose);
        acceptButton.setOnClickListener(v -> submitProfile());
        closeButton.setOnClickListener(v -> onBackPressed());
        // Posted so it runs after the buttons' first layout.
        acceptButton.post(() -> LayoutHelper.expandTouchAreas(new View[]{acceptButton, closeButton}));

        termsConditionsLink.setOnClickListener(v -> {
            Intent termsIntent = new Intent(this, AboutActivity.class);
            termsIntent.putExtra("LaunchBusinessTCs", true);
            startActivity(termsIntent);
        });

        countries = CountryUtils.INSTANCE.getCountries();
        countryPicker = CountryPicker.newInstance("Select Country");
        countryPicker.setCountriesList(countries);
        // Only the country name is kept; the code, dial code and flag are ignored.
        countryPicker.setListener((name, code, dialCode, flagDrawableResID) -> {
            countryInput.setText(name);
            countryPicker.dismiss();
        });
        countryInput.setOnClickListener(v -> {
            // The tag check stops a second tap from adding another picker while one is already
            // showing.
            if (getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER") == null)
                countryPicker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
        });

        // Skipped on a restored form so the returned country is not overwritten by the locale's.
        if (!isUpdated) preselectCountry();
    }

    private void setOnlineOnly(boolean isOnlineOnly) {
        this.isOnlineOnly = isOnlineOnly;

        // The current mode's button is disabled and drawn inactive with white text, while the
        // other is enabled with the active drawable and pink text, so only the mode not in use can
        // be tapped.
        Button onBtn = isOnlineOnly ? onlineTabButton : shopTabButton;
        Button offBtn = isOnlineOnly ? shopTabButton : onlineTabButton;

        Resources res = getResources();

        Drawable enabledBtnDrawable = res.getDrawable(R.drawable.rounded_btn_active);
        int enabledTextColor = res.getColor(R.color.PetPinkDefault);

        onBtn.setEnabled(false);
        onBtn.setBackground(res.getDrawable(R.drawable.rounded_btn_inactive));
        onBtn.setTextColor(res.getColor(R.color.White));

        offBtn.setEnabled(true);
        offBtn.setBackground(enabledBtnDrawable);
        offBtn.setTextColor(enabledTextColor);

        // Hiding these mirrors submitProfile, which skips their rules in online mode.
        addressSection.setVisibility(isOnlineOnly ? View.GONE : View.VISIBLE);
        phoneInput.setVisibility(isOnlineOnly ? View.GONE : View.VISIBLE);
    }
}
