/*
 * Starts the app on the sign-in type screen and presses each of its buttons in turn. The log-in
 * and sign-up buttons move the navigation graph within the same activity, and back returns to the
 * start screen. The Facebook and business buttons start other activities, which are read from
 * Robolectric's record of started activities.
 */
package com.telrero.petbar_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.navigation.Navigation;

import com.facebook.FacebookActivity;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.SignUpBusinessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each choice of the sign-in type screen reaches its own screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTypeTest {
    /**
     * Returns the id of the current destination of the navigation controller in host_fragment, so
     * it can be compared with the graph's destination ids.
     */
    private static int shownStep(Activity activity) {
        return Navigation.findNavController(activity, R.id.host_fragment).getCurrentDestination().getId();
    }

    @Test
    public void eachChoiceReachesItsScreen() throws Exception {
        AppRun app = new AppRun();
        Activity start = app.launch();
        assertEquals(R.id.signInTypeFragment, shownStep(start));

        start.findViewById(R.id.login_button).performClick();
        app.settle();
        assertEquals(R.id.logInFragment, shownStep(start));
        // Going back restores the start screen, so the next button is looked up on it.
        start.onBackPressed();
        app.settle();

        start.findViewById(R.id.btnSignUp).performClick();
        app.settle();
        assertEquals(R.id.createUsernameFragment, shownStep(start));
        start.onBackPressed();
        app.settle();
        assertEquals(R.id.signInTypeFragment, shownStep(start));

        // The Facebook button hands over to the Facebook SDK's own log-in screen.
        start.findViewById(R.id.facebook_login_button).performClick();
        // The started intent is already recorded when the click returns, so no settle comes before
        // this check.
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        start.findViewById(R.id.business_button).performClick();
        assertEquals(SignUpBusinessActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
