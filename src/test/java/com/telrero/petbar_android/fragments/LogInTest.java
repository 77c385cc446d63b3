/*
 * Two log-in checks through AppRun.logIn, which returns the activity shown afterwards. The right
 * password opens the container on the feed with the demo profile loaded. A wrong password leaves
 * the log-in destination current with its button enabled again, and no visible action bar covers
 * the Back button.
 */
package com.telrero.petbar_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.navigation.Navigation;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in from the launcher with a user name and password. */
@RunWith(RobolectricTestRunner.class)
public class LogInTest {
    @Test
    public void rightPasswordOpensTheFeed() throws Exception {
        AppRun app = new AppRun();
        Activity shown = app.logIn("demo", "password");
        assertTrue(shown instanceof AppContainerActivity);
        assertEquals("demo", ApiHandler.getMasterProfile().getProfileName());
        assertTrue(AppContainerActivity.isCurrentFragmentClass(FeedFragment.class));
    }

    @Test
    public void wrongPasswordStaysOnTheLogInScreen() throws Exception {
        AppRun app = new AppRun();
        Activity shown = app.logIn("demo", "wrong");
        assertTrue(shown.findViewById(R.id.log_in_button).isEnabled());
        // The log-in destination is read from the navigation controller of the host fragment.
        assertEquals(R.id.logInFragment,
                Navigation.findNavController(shown, R.id.host_fragment).getCurrentDestination().getId());
        // No action bar lies over the screen's Back button.
        int[] back = new int[2];
        // getLocationInWindow fills x then y, so index 1 is the top edge.
        shown.findViewById(R.id.back_button).getLocationInWindow(back);
        View bar = shown.findViewById(androidx.appcompat.R.id.action_bar_container);
        // This runs only when an action bar exists and is shown. Its bottom edge must not pass the
        // Back button's top; for example, a bar at 0 with height 56 and Back at 56 passes.
        if (bar != null && bar.isShown()) {
            int[] barTop = new int[2];
            bar.getLocationInWindow(barTop);
            assertTrue(barTop[1] + bar.getHeight() <= back[1]);
        }
    }
}
