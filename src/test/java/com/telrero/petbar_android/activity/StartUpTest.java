/*
 * Starts the app through AppRun with no stored profile and checks that it lands on a BaseActivity
 * whose navigation host shows the sign-in type screen.
 */
package com.telrero.petbar_android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.navigation.Navigation;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher, with no stored profile, leads from the splash to the choice of sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Test
    public void withoutStoredProfilesTheSignInChoiceOpens() throws Exception {
        Activity activity = new AppRun().launch();
        assertTrue(activity instanceof BaseActivity);
        // The destination is read from the NavController bound to the host_fragment view, so a
        // host that has no graph yet ends the test with an exception rather than a failed
        // assertion.
        assertEquals(R.id.signInTypeFragment,
                Navigation.findNavController(activity, R.id.host_fragment).getCurrentDestination().getId());
    }
}
