/*
 * Logs demo in and checks the container. A later launch with a new AppRun opens straight into the
 * feed, each tab button shows its fragment, and the toolbar's settings item starts
 * SettingsActivity. tab clicks a button on the shown activity, settles, and asserts the current
 * fragment class, naming the expected class when the assertion fails.
 */
package com.telrero.petbar_android.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.fragments.ChatFragment;
import com.telrero.petbar_android.fragments.FeedFragment;
import com.telrero.petbar_android.fragments.MerchantFragment;
import com.telrero.petbar_android.fragments.NotificationsFragment;
import com.telrero.petbar_android.fragments.PetbarTvFragment;
import com.telrero.petbar_android.fragments.ProfileDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 8: the logged-in container, its tabs and its options menu. */
@RunWith(RobolectricTestRunner.class)
public class ContainerTest {
    private static void tab(AppRun app, int button, Class<?> fragment) throws Exception {
        app.activity.findViewById(button).performClick();
        app.settle();
        assertTrue(fragment.getSimpleName(), AppContainerActivity.isCurrentFragmentClass(fragment));
    }

    @Test
    public void storedProfilesOpenTheFeed() throws Exception {
        // The login happens in one AppRun and the launch in a fresh one, so the feed must come
        // from profiles stored by the first.
        new AppRun().logIn("demo", "password");
        Activity shown = new AppRun().launch();
        assertTrue(shown instanceof AppContainerActivity);
        assertTrue(AppContainerActivity.isCurrentFragmentClass(FeedFragment.class));
    }

    @Test
    public void tabButtonsOpenTheirFragments() throws Exception {
        AppRun app = new AppRun();
        app.logIn("demo", "password");
        // The feed is visited last, so switching back to the tab shown after login is covered too.
        tab(app, R.id.container_tab_tv, PetbarTvFragment.class);
        tab(app, R.id.container_tab_chat, ChatFragment.class);
        tab(app, R.id.container_tab_alerts, NotificationsFragment.class);
        tab(app, R.id.container_tab_places, MerchantFragment.class);
        tab(app, R.id.container_tab_profile, ProfileDetailFragment.class);
        tab(app, R.id.container_tab_feed, FeedFragment.class);
    }

    @Test
    public void settingsMenuStartsSettings() throws Exception {
        AppRun app = new AppRun();
        app.logIn("demo", "password");
        Toolbar toolbar = app.activity.findViewById(R.id.container_toolbar);
        // The menu item is triggered by its id through the toolbar's menu, as picking it would.
        toolbar.getMenu().performIdentifierAction(R.id.container_menu_settings, 0);
        app.settle();
        assertTrue(app.activity instanceof SettingsActivity);
    }
}
