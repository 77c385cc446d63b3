/*
 * Registers a business from the launcher. openBusinessForm fills the personal sign-up form and
 * reaches DefineBusinessProfileActivity, fillBusiness fills every business field, and the tests
 * submit the result. One test checks that the new account becomes the master profile and is a
 * business. The other checks that an empty business name and a bad postcode each keep the form
 * open with their own toast. Because a finished sign-up leaves a flag in the AppPreferences
 * singleton, endSignUpStep clears it after every test.
 */
package com.telrero.petbar_android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.AppPreferences;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.pojos.UserNameView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A business registered from the sign-in choice through the two sign-up forms. */
@RunWith(RobolectricTestRunner.class)
public class BusinessSignUpTest {
    /**
     * A finished sign-up leaves its step flag in AppPreferences, a singleton that outlives the
     * test; cleared here as the end of the onboarding would, so later tests start logged out.
     */
    @After
    public void endSignUpStep() {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setFlag("recommendProfilesSignupStepInProgress", false);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** From the launcher's business link through the personal form to the business form. */
    static Activity openBusinessForm(AppRun app, String userName) throws Exception {
        Activity start = app.launch();
        start.findViewById(R.id.business_button).performClick();
        app.settle();
        Activity form = app.activity;
        assertTrue(form instanceof SignUpBusinessActivity);
        type(form, R.id.editFullName, "Ann Baker");
        UserNameView name = form.findViewById(R.id.editNewUsername);
        name.setText(userName);
        // Waits until the user name view reports an available name before the rest of the form is
        // filled.
        AppRun.waitFor(() -> name.getAvailableUserName() != null);
        type(form, R.id.editNewPass, "long enough secret");
        type(form, R.id.editEmail, userName + "@example.com");
        // The phone number is 412 plus six digits taken from the user name's hash, so each name
        // gets its own number; a hash with abs(hash) % 900000 = 23456 gives 412123456.
        type(form, R.id.editMobileNumber, "412" + (100000 + Math.abs(userName.hashCode()) % 900000));
        type(form, R.id.editDay, "12");
        form.findViewById(R.id.editMonth).performClick();
        // The month field opens a list dialog, and item 3 is chosen from it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        type(form, R.id.editYear, "1990");
        ((CheckBox) form.findViewById(R.id.chkTC)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.chkPP)).setChecked(true);
        // Both agreement boxes are checked above, so accepting moves on to the business step.
        form.findViewById(R.id.btnAccept).performClick();
        app.settle();
        assertTrue(app.activity instanceof DefineBusinessProfileActivity);
        return app.activity;
    }

    /** Fills the business form of a shop, leaving the business name as given. */
    static void fillBusiness(Activity form, String businessName) {
        // Only the name varies, and the other fields hold valid values so that a test can break
        // one field at a time.
        type(form, R.id.editBusinessName, businessName);
        type(form, R.id.editBusinessPhone, "0299990000");
        type(form, R.id.editBusinessWebsite, "shop.example.com");
        type(form, R.id.editBusinessAddress, "1 High Street");
        type(form, R.id.editBusinessSuburb, "Newtown");
        type(form, R.id.editBusinessState, "NSW");
        type(form, R.id.editBusinessPostcode, "2042");
        type(form, R.id.editBusinessCountry, "Australia");
        ((CheckBox) form.findViewById(R.id.chkTC)).setChecked(true);
    }

    @Test
    public void registeredBusinessBecomesTheMasterProfile() throws Exception {
        AppRun app = new AppRun();
        Activity form = openBusinessForm(app, "annsbakery");
        fillBusiness(form, "Ann's Bakery");
        form.findViewById(R.id.btnAccept).performClick();
        AppRun.waitFor(form::isFinishing);
        app.settle();

        Profile master = ApiHandler.getMasterProfile();
        assertNotNull("the stand-in answered with the new account", master);
        // The master profile takes the user name from the first form, not the business name.
        assertEquals("annsbakery", master.getProfileName());
        assertTrue(master.isBusiness());
        // Once the form has finished, the business form is no longer the shown activity.
        assertFalse(app.activity instanceof DefineBusinessProfileActivity);
    }

    @Test
    public void businessWithoutNameOrWithABadPostcodeIsNotSent() throws Exception {
        AppRun app = new AppRun();
        Activity form = openBusinessForm(app, "nonamebiz");
        // Every other field stays valid, so the toast must be the name error.
        fillBusiness(form, "");
        form.findViewById(R.id.btnAccept).performClick();
        app.settle();
        assertEquals(form.getString(R.string.error_name_bad_for_business), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // The name field stays enabled so that it can still be corrected.
        assertTrue(form.findViewById(R.id.editBusinessName).isEnabled());

        fillBusiness(form, "No Name Bakery");
        // The postcode is broken only after a valid name is restored, so this toast can only come
        // from the postcode.
        type(form, R.id.editBusinessPostcode, "2042#");
        form.findViewById(R.id.btnAccept).performClick();
        app.settle();
        assertEquals(form.getString(R.string.error_postcode_bad_for_business), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }
}
