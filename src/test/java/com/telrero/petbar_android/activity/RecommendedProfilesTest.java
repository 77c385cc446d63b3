/*
 * Covers the sign-up step that follows a business account: choosing interest categories, then
 * following suggested profiles. openCategories signs a business up and launches the app again,
 * which lands on ChooseProfileCategoriesActivity with its bubbles loaded. The first test taps a
 * category, then follows, unfollows and follows again the first suggested profile, checking the
 * server's following list after each tap, and ends in the container's TV feed with the step flag
 * cleared. The second test submits with no category and expects a prompt dialog while the screen
 * stays current.
 */
package com.telrero.petbar_android.activity;

import static com.telrero.petbar_android.AppRun.layOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.AppPreferences;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.fragments.PetbarTvFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Scanner;

/** After a sign-up, interest categories are chosen and suggested profiles followed. */
@RunWith(RobolectricTestRunner.class)
public class RecommendedProfilesTest {
    /** See BusinessSignUpTest: the sign-up step flag outlives the test in a singleton. */
    @After
    public void endSignUpStep() {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setFlag("recommendProfilesSignupStepInProgress", false);
    }

    /** Signs a business up, then opens the app again: the launcher resumes the sign-up step. */
    private static Activity openCategories(AppRun app, String userName) throws Exception {
        Activity form = BusinessSignUpTest.openBusinessForm(app, userName);
        BusinessSignUpTest.fillBusiness(form, "Shop " + userName);
        form.findViewById(R.id.btnAccept).performClick();
        AppRun.waitFor(form::isFinishing);
        app.settle();
        // Launching again, rather than settling on the screen the form started, makes the launcher
        // pick the screen the test then checks.
        app.launch();
        assertTrue(app.activity instanceof ChooseProfileCategoriesActivity);
        ViewGroup bubbles = app.activity.findViewById(R.id.lyt_insert_bubbles_here);
        // Bubbles are added after the categories load, so at least one must be present before any
        // test taps them.
        AppRun.waitFor(() -> bubbles.getChildCount() > 0);
        return app.activity;
    }

    /**
     * Fetches "api/" plus the path from the base address in the system property and returns the
     * whole body as one string.
     */
    private static String get(String path) throws Exception {
        return new Scanner(new URL(System.getProperty("petbar.api.base") + "api/" + path).openStream(), "UTF-8")
                .useDelimiter("\\A").next();
    }

    private static String following() throws Exception {
        // The following list is keyed by the master profile's login token and id.
        return get("following/" + ApiHandler.getMasterProfile().getLoginToken() + "/" + ApiHandler.getMasterProfile().getId());
    }

    /** Waits until the server's following list does (or does not) hold the name; returns whether it does. */
    private static boolean followingSoon(String name, boolean expected) throws Exception {
        // Polls until whether the list holds the quoted name equals expected; checked exceptions
        // are rethrown unchecked because the supplier cannot throw them.
        AppRun.waitFor(() -> {
            try {
                return following().contains("\"" + name + "\"") == expected;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A one-element array lets the lambda count its calls; the wait ends on the 16th call,
        // when the count first exceeds 15.
        int[] turns = {0};
        AppRun.waitFor(() -> ++turns[0] > 15); // lets the app's own callback take the answer
        // Reads the list once more after the extra polls, so the answer reflects its final state
        // rather than the first matching read.
        return following().contains("\"" + name + "\"");
    }

    @Test
    public void followedSuggestionLeadsToTheTvFeed() throws Exception {
        AppRun app = new AppRun();
        Activity categories = openCategories(app, "petpantry");
        ViewGroup bubbles = categories.findViewById(R.id.lyt_insert_bubbles_here);
        ((ViewGroup) bubbles.getChildAt(0)).getChildAt(0).performClick();
        categories.findViewById(R.id.btn_submit_cats).performClick();
        app.settle();
        Activity follow = app.activity;
        assertTrue(follow instanceof ChooseProfilesToFollowActivity);

        ViewGroup sets = follow.findViewById(R.id.list_categories);
        AppRun.waitFor(() -> sets.getChildCount() > 0);
        RecyclerView profiles = sets.getChildAt(0).findViewById(R.id.rv_profiles);
        // Laying the window out lets the RecyclerView create its rows; before that it may have no
        // children.
        layOut(follow.getWindow().getDecorView());
        assertTrue("the category suggests profiles", profiles.getChildCount() > 0);
        View row = profiles.getChildAt(0);
        String name = ((TextView) row.findViewById(R.id.item_username)).getText().toString();
        TextView button = row.findViewById(R.id.btn_follow);
        // Before any tap the button reads action_follow.
        assertEquals(follow.getString(R.string.action_follow), button.getText().toString());

        // The button takes the new style at once; the server's list tells when the request is done.
        button.performClick();
        // Each tap toggles the follow, and the server's list is awaited before the next tap so the
        // requests do not overlap.
        assertTrue(followingSoon(name, true));
        button.performClick(); // a second tap unfollows
        assertFalse(followingSoon(name, false));
        button.performClick();
        assertTrue(followingSoon(name, true));
        // After the third tap the profile is followed and the label reads action_unfollow.
        assertEquals(follow.getString(R.string.action_unfollow), button.getText().toString());

        // The same button id as on the category screen ends this step.
        follow.findViewById(R.id.btn_submit_cats).performClick();
        app.settle();
        assertTrue(app.activity instanceof AppContainerActivity);
        assertTrue(AppContainerActivity.isCurrentFragmentClass(PetbarTvFragment.class));
        // Finishing the step clears the flag here, before the @After hook runs.
        assertFalse(AppPreferences.getInstance(app.activity).getFlag("recommendProfilesSignupStepInProgress"));
    }

    @Test
    public void noCategoryChosenStaysWithAPrompt() throws Exception {
        AppRun app = new AppRun();
        Activity categories = openCategories(app, "catcafe");
        categories.findViewById(R.id.btn_submit_cats).performClick();
        app.settle();
        // Submitting with nothing chosen shows a dialog whose message offers to choose or skip,
        // and the categories screen stays current and open.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertEquals(categories.getString(R.string.text_choose_categories_or_skip),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        assertTrue(app.activity == categories);
        assertFalse(categories.isFinishing());
    }
}
