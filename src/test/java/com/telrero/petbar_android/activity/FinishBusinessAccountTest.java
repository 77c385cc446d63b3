/*
 * Drives a business sign-up through its finishing screen under Robolectric and checks what reaches
 * the server. signUp reuses BusinessSignUpTest's form helpers, accepts the form and returns the
 * FinishBusinessAccountActivity that AppRun then holds as its current activity. One test picks the
 * first category in the chooser, hands the chooser's result back to the finishing screen by hand,
 * moves on to ChooseProfileCategoriesActivity and reads the saved profile back over HTTP. The
 * other presses Next with no category and expects a toast while the screen stays open.
 */
package com.telrero.petbar_android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.AppPreferences;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.util.TagAndHashLookupView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Scanner;

/** After a business sign-up the account is finished with a bio and business categories. */
@RunWith(RobolectricTestRunner.class)
public class FinishBusinessAccountTest {
    /** See BusinessSignUpTest: the sign-up step flag outlives the test in a singleton. */
    @After
    public void endSignUpStep() {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setFlag("recommendProfilesSignupStepInProgress", false);
    }

    /**
     * Fills the business form with "Shop " plus the user name, accepts it and waits for the form
     * to finish before settling, so app.activity is the screen the form started; the assert fails
     * the test if that is not the finishing screen.
     */
    private static Activity signUp(AppRun app, String userName) throws Exception {
        Activity form = BusinessSignUpTest.openBusinessForm(app, userName);
        BusinessSignUpTest.fillBusiness(form, "Shop " + userName);
        form.findViewById(R.id.btnAccept).performClick();
        AppRun.waitFor(form::isFinishing);
        app.settle();
        assertTrue(app.activity instanceof FinishBusinessAccountActivity);
        return app.activity;
    }

    @Test
    public void chosenCategoriesAreSavedThenInterestsFollow() throws Exception {
        AppRun app = new AppRun();
        Activity finish = signUp(app, "groomingco");
        ((TagAndHashLookupView) finish.findViewById(R.id.business_text_bio)).setText("Dog grooming");

        finish.findViewById(R.id.btn_choose_business_categories).performClick();
        app.settle();
        // The chooser is whatever activity AppRun moved to once the click had settled.
        Activity chooser = app.activity;
        assertTrue(chooser instanceof ChooseBusinessCategoriesActivity);
        ListView list = chooser.findViewById(R.id.list_categories);
        // Categories arrive after the chooser opens, so the adapter may still be null; waiting
        // keeps the getView call below from failing.
        AppRun.waitFor(() -> list.getAdapter() != null);
        // Builds the first row's view straight from the adapter rather than from laid-out
        // children; its text is the category expected later on the button and in the saved
        // profile.
        TextView first = (TextView) list.getAdapter().getView(0, null, list);
        String category = first.getText().toString();
        first.performClick();
        // Back closes the chooser; the result it set is then read from its shadow.
        chooser.onBackPressed();
        // The result goes back to the form, as Android does when the chooser closes.
        shadowOf(finish).receiveResult(new Intent(finish, ChooseBusinessCategoriesActivity.class),
                shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // Once the result arrives, the button's label shows the chosen category instead of its
        // prompt.
        assertEquals(category, ((TextView) finish.findViewById(R.id.btn_choose_business_categories)).getText().toString());

        // AppRun may still point at the chooser, so the finishing screen is made current again
        // before Next, letting settle find the screen it starts.
        app.activity = finish;
        finish.findViewById(R.id.btnNext).performClick();
        AppRun.waitFor(finish::isFinishing);
        app.settle();
        assertTrue(app.activity instanceof ChooseProfileCategoriesActivity);

        // The server's base address comes from a system property of the test run, and the profile
        // is fetched by the master profile's login token and id.
        String base = System.getProperty("petbar.api.base");
        // With "\\A" as the delimiter, next() returns the whole response body as one string.
        String profile = new Scanner(new URL(base + "api/profile/" + ApiHandler.getMasterProfile().getLoginToken()
                + "/" + ApiHandler.getMasterProfile().getId()).openStream(), "UTF-8").useDelimiter("\\A").next();
        // The JSON must list exactly the one chosen category; the body is the failure message, so
        // a mismatch shows what the server holds.
        assertTrue(profile, profile.contains("\"categories\":[\"" + category + "\"]"));
        assertTrue(profile, profile.contains("Dog grooming"));
    }

    @Test
    public void businessWithoutCategoriesIsNotSaved() throws Exception {
        AppRun app = new AppRun();
        Activity finish = signUp(app, "vetclinic");
        finish.findViewById(R.id.btnNext).performClick();
        app.settle();
        // With no category the error toast is shown, the screen stays open and Next stays enabled
        // for another try.
        assertEquals(finish.getString(R.string.error_input_some_categories), ShadowToast.getTextOfLatestToast());
        assertFalse(finish.isFinishing());
        assertTrue(finish.findViewById(R.id.btnNext).isEnabled());
    }
}
