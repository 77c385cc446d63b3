/*
 * Checks the settings hub the container opens from its toolbar: items that start activities, items
 * that switch the container's fragment, log-out, the profile pager, About with its policy links,
 * and the support e-mail. The container from logInAndOpenSettings is kept in a field so
 * openSettings can reopen settings from it and returnResult can deliver a finished settings
 * screen's result to it. Games and Stories go through returnResult, while the other items are
 * followed by a plain settle. installAppFor registers an activity for an action and scheme so
 * outgoing intents resolve; tests that skip it check the toasts shown when nothing can handle the
 * intent.
 */
package com.telrero.petbar_android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.AppPreferences;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.fragments.BlogListFragment;
import com.telrero.petbar_android.fragments.LikeHistoryFragment;
import com.telrero.petbar_android.fragments.ProfileDetailFragment;
import com.telrero.petbar_android.fragments.ProfileSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The settings hub the container opens from its menu, and what its items lead to. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String TERMS_PDF = "https://content.example/Terms+and+Conditions+of+Use.pdf";
    private static final String PRIVACY_PDF = "https://content.example/Privacy+Policy.pdf";

    /**
     * Must be set before openSettings runs; logInAndOpenSettings sets it, and a test reassigns it
     * when it lands on a new container activity.
     */
    private Activity container;

    /** Opens the settings from the container's toolbar menu. */
    private Activity openSettings(AppRun app) throws Exception {
        // AppRun is pointed at the container so settle follows what its menu starts.
        app.activity = container;
        ((Toolbar) container.findViewById(R.id.container_toolbar)).getMenu()
                .performIdentifierAction(R.id.container_menu_settings, 0);
        app.settle();
        assertTrue(app.activity instanceof SettingsActivity);
        return app.activity;
    }

    private Activity logInAndOpenSettings(AppRun app) throws Exception {
        container = app.logIn("demo", "password");
        return openSettings(app);
    }

    /** Hands the finished settings screen's result to the container that started it for one, as Android does. */
    private void returnResult(AppRun app, Activity settings) throws Exception {
        assertTrue(settings.isFinishing());
        ShadowActivity shadow = shadowOf(settings);
        // A new intent naming SettingsActivity serves as the request, while the result code and
        // data come from the finished screen's shadow.
        shadowOf(container).receiveResult(new Intent(container, SettingsActivity.class),
                shadow.getResultCode(), shadow.getResultIntent());
        app.activity = container;
        app.settle();
    }

    /** Test input: an app on the device that answers the action for the scheme (a browser, an e-mail app). */
    private static void installAppFor(String action, String scheme) throws Exception {
        // Any component works so long as the package manager knows it and its filter matches; the
        // intent then resolves and the start is recorded.
        ComponentName app = new ComponentName("org.example.other", "org.example.other.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity match only filters that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** Waits until About shows its loaded text, so that no reply of its background load outlives the test. */
    private static void waitForAboutText(Activity about) throws Exception {
        // About hides its loading view once the loaded text is in place.
        AppRun.waitFor(() -> about.findViewById(R.id.loading_about_content).getVisibility() != android.view.View.VISIBLE);
    }

    @Test
    public void settingsItemsOpenTheirActivities() throws Exception {
        AppRun app = new AppRun();
        Activity settings = logInAndOpenSettings(app);
        settings.findViewById(R.id.btnGames).performClick();
        // Games finishes Settings with a result, and the container then opens the quiz selection.
        returnResult(app, settings);
        assertTrue(app.activity instanceof QuizSelectActivity);

        // Settings is reopened from the same container for the next item.
        settings = openSettings(app);
        settings.findViewById(R.id.btnAbout).performClick();
        app.settle();
        assertTrue(app.activity instanceof AboutActivity);
        waitForAboutText(app.activity);
    }

    @Test
    public void settingsItemsOpenTheirFragmentsInTheContainer() throws Exception {
        AppRun app = new AppRun();
        Activity settings = logInAndOpenSettings(app);
        // Stories goes through the container's result handling and switches its fragment to the
        // blog list.
        settings.findViewById(R.id.btnStoriesNews).performClick();
        returnResult(app, settings);
        assertTrue(AppContainerActivity.isCurrentFragmentClass(BlogListFragment.class));

        settings = openSettings(app);
        // Like history needs only a settle; AppRun lands on a container showing
        // LikeHistoryFragment.
        settings.findViewById(R.id.btnLikeHistory).performClick();
        app.settle();
        assertTrue(app.activity instanceof AppContainerActivity);
        assertTrue(AppContainerActivity.isCurrentFragmentClass(LikeHistoryFragment.class));

        // The container now current is kept so the next openSettings starts from it.
        container = app.activity;
        settings = openSettings(app);
        settings.findViewById(R.id.btnProfileSettings).performClick();
        app.settle();
        assertTrue(app.activity instanceof AppContainerActivity);
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ProfileSettingsFragment.class));
    }

    /**
     * The app's preferences singleton keeps the first Application it sees; Robolectric gives each
     * test a new one (a new process), so the singleton is let go to bind to this test's.
     */
    private static void freshProcessPreferences() throws Exception {
        // Clears the static field named "instance" by reflection; set(null, null) writes null into
        // a static field.
        java.lang.reflect.Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void logOutReturnsToSignInAndForgetsTheProfiles() throws Exception {
        // Runs before AppRun is created, so the first getInstance in this test builds a new
        // singleton.
        freshProcessPreferences();
        AppRun app = new AppRun();
        Activity settings = logInAndOpenSettings(app);
        settings.findViewById(R.id.btnLogout).performClick();
        app.settle();
        assertTrue(settings.isFinishing());
        // The message names the activity AppRun ended on if it is not the sign-in.
        assertTrue(String.valueOf(app.activity), app.activity instanceof BaseActivity);
        Activity signIn = app.activity;
        // The sign-in button may appear only after the activity starts, so the test waits for it.
        AppRun.waitFor(() -> signIn.findViewById(R.id.login_button) != null);
        assertNotNull(signIn.findViewById(R.id.login_button));
        // The app started again finds no stored profile and stays on the sign-in.
        assertTrue(new AppRun().launch() instanceof BaseActivity);
    }

    @Test
    public void pagerSwitchesTheActiveProfile() throws Exception {
        AppRun app = new AppRun();
        Activity settings = logInAndOpenSettings(app);
        assertEquals("demo", ApiHandler.getCurrentProfile().getProfileName());
        ViewPager pager = settings.findViewById(R.id.pager_profile_slide);
        // The demo account has two profiles, one slide each.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1); // where a swipe to the second slide ends
        // Idling the main looper lets the page change be handled, after which the current profile
        // is "rex".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rex", ApiHandler.getCurrentProfile().getProfileName());

        // The slide's picture opens the profile now active.
        Fragment slide = null;
        // Finds the slide whose "userName" argument is "rex"; if several matched, the last one is
        // kept.
        for (Fragment f : ((FragmentActivity) settings).getSupportFragmentManager().getFragments()) {
            if ("rex".equals(f.getArguments().getString("userName"))) slide = f;
        }
        assertNotNull(slide);
        // Tapping the slide's image opens ProfileDetailFragment in the container, which then shows
        // "Rex".
        slide.getView().findViewById(R.id.frag_slide_profile_image).performClick();
        app.settle();
        assertTrue(app.activity instanceof AppContainerActivity);
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ProfileDetailFragment.class));
        AppRun.waitFor(() -> app.texts().contains("Rex"));
        assertTrue(app.texts().toString(), app.texts().contains("Rex"));
    }

    @Test
    public void aboutShowsItsTextAndOpensThePolicies() throws Exception {
        AppRun app = new AppRun();
        Activity settings = logInAndOpenSettings(app);
        settings.findViewById(R.id.btnAbout).performClick();
        app.settle();
        Activity about = app.activity;
        assertTrue(about instanceof AboutActivity);
        TextView content = about.findViewById(R.id.text_about_content);
        // The About text loads in the background, so the test waits for a known phrase.
        AppRun.waitFor(() -> content.getText().toString().contains("A social network for pets"));
        assertTrue(content.getText().toString(), content.getText().toString().contains("A social network for pets"));

        installAppFor(Intent.ACTION_VIEW, "https");
        about.findViewById(R.id.link_about_terms).performClick();
        // getNextStartedActivity takes each intent off the recorded list, so the privacy check
        // reads the next one.
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(TERMS_PDF, terms.getDataString());
        about.findViewById(R.id.link_about_privacy).performClick();
        assertEquals(PRIVACY_PDF, shadowOf(about).getNextStartedActivity().getDataString());

        // The attributions come from the app's own resource; back returns to About.
        about.findViewById(R.id.link_attribs).performClick();
        // The attributions replace the heading and content on the same About screen; back restores
        // the About heading without finishing the activity.
        assertEquals(about.getString(R.string.text_read_attribs), ((TextView) about.findViewById(R.id.text_about_heading)).getText().toString());
        assertTrue(content.getText().toString(), content.getText().toString().startsWith("This app uses these open source libraries:"));
        about.onBackPressed();
        assertEquals(about.getString(R.string.title_about_us), ((TextView) about.findViewById(R.id.text_about_heading)).getText().toString());
        assertTrue(!about.isFinishing());
        waitForAboutText(about);
    }

    @Test
    public void policyWithoutABrowserShowsItsAddress() throws Exception {
        AppRun app = new AppRun();
        Activity settings = logInAndOpenSettings(app);
        settings.findViewById(R.id.btnAbout).performClick();
        app.settle();
        Activity about = app.activity;
        waitForAboutText(about);
        // No app answers https in this test, so nothing starts and the toast quotes the privacy
        // policy address.
        about.findViewById(R.id.link_about_privacy).performClick();
        assertNull(shadowOf(about).getNextStartedActivity());
        assertEquals(about.getString(R.string.error_browser_no_policy, PRIVACY_PDF), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void supportComposesAnEmail() throws Exception {
        AppRun app = new AppRun();
        Activity settings = logInAndOpenSettings(app);
        // Registered before the tap so the SENDTO intent with the mailto scheme resolves.
        installAppFor(Intent.ACTION_SENDTO, "mailto");
        settings.findViewById(R.id.support_button).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data is the bare scheme, and the recipient travels in EXTRA_EMAIL as a one-element
        // array.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"enquiries@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void supportWithoutAnEmailAppShowsTheAddress() throws Exception {
        AppRun app = new AppRun();
        Activity settings = logInAndOpenSettings(app);
        // With no mail app registered nothing starts, and toast_no_email_app is shown with the
        // support address filled in.
        settings.findViewById(R.id.support_button).performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(settings.getString(R.string.toast_no_email_app, "enquiries@support.example"),
                ShadowToast.getTextOfLatestToast());
    }
}
