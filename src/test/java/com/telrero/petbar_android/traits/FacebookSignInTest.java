package com.telrero.petbar_android.traits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.navigation.Navigation;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.fragments.SignInTypeFragment;
import com.telrero.petbar_android.view.PetbarFormEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Log in or sign up with Facebook. Facebook's own log-in screen and Graph API can't be reached
 * here, so the test hands the app what the SDK hands it after a log-in: the LoginResult with an
 * access token (and the user's Facebook profile, which the SDK loads for a new token).
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {
    private static int shownStep(Activity activity) {
        return Navigation.findNavController(activity, R.id.host_fragment).getCurrentDestination().getId();
    }

    /** The SDK's callback to the sign-in type screen's Facebook button, with the permissions granted. */
    private static void facebookLoggedIn(Activity activity, String token, String... permissions) {
        Set<String> granted = new HashSet<>(Arrays.asList(permissions));
        granted.add("public_profile");
        AccessToken accessToken = new AccessToken(token, activity.getString(R.string.facebook_app_id), "1001",
                granted, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3_600_000L), new Date(), null);
        SignInTypeFragment screen = (SignInTypeFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
        screen.onSuccess(new LoginResult(accessToken, granted, Collections.emptySet()));
    }

    @Test
    public void linkedFacebookAccountOpensTheFeed() throws Exception {
        AppRun app = new AppRun();
        String name = "fb" + System.nanoTime() % 1_000_000_000L;
        // Test input: an account that signed up with this Facebook token before.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("petbar.api.base") + "api/account/").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"userName\":\"" + name + "\",\"fullName\":\"Sam Lee\",\"emailAddress\":\"" + name
                + "@example.com\",\"facebookAccessToken\":\"fb-" + name + "\",\"acceptedTOC\":\"true\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        Activity start = app.launch();
        facebookLoggedIn(start, "fb-" + name);
        assertEquals(R.id.plainLoadingFragment, shownStep(start));
        AppRun.waitFor(start::isFinishing);
        app.settle();
        assertTrue(app.activity instanceof AppContainerActivity);
        assertEquals(name, ApiHandler.getMasterProfile().getProfileName());
    }

    @Test
    public void unknownFacebookLoginStartsTheSignUpWithItsProfile() throws Exception {
        AppRun app = new AppRun();
        String name = "fbnew" + System.nanoTime() % 1_000_000_000L;
        Activity start = app.launch();
        Profile.setCurrentProfile(new Profile("1001", "Sam", null, "Lee", name, null));
        facebookLoggedIn(start, "fb-" + name);
        // The backend refuses the unknown token, so the app starts the sign-up with the Facebook profile.
        AppRun.waitFor(() -> shownStep(start) == R.id.createUsernameFragment);
        assertEquals(R.id.createUsernameFragment, shownStep(start));
        assertEquals(name, ((PetbarFormEditText) start.findViewById(R.id.username_input)).getText());
    }

    @Test
    public void facebookLoginBeforeItsProfileAndEmailArriveStartsTheSignUp() throws Exception {
        AppRun app = new AppRun();
        Activity start = app.launch();
        // The SDK loads the profile after the log-in, and the Graph request for the e-mail fails
        // as it does without a network: its domain is one that never resolves.
        Profile.setCurrentProfile(null);
        FacebookSdk.setFacebookDomain("facebook.invalid");
        try {
            facebookLoggedIn(start, "fb-none" + System.nanoTime(), "email");
            AppRun.waitFor(() -> shownStep(start) == R.id.createUsernameFragment);
        } finally {
            FacebookSdk.setFacebookDomain("facebook.com");
        }
        assertEquals(R.id.createUsernameFragment, shownStep(start));
    }
}
