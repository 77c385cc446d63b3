package com.telrero.petbar_android.traits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.navigation.Navigation;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.AppPreferences;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.activity.ChooseProfileCategoriesActivity;
import com.telrero.petbar_android.view.PetbarFormEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Log in or sign up with Google. Google's sign-in screen (SignInHubActivity, which needs Google
 * Play services) is the only part not run: the test hands its result back through the activity
 * result, as that screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    private static int shownStep(Activity activity) {
        return Navigation.findNavController(activity, R.id.host_fragment).getCurrentDestination().getId();
    }

    /** The account Google's sign-in screen gives back. */
    private static GoogleSignInAccount googleAccount(String idToken, String email, String name, String photoUrl, String... scopes) throws Exception {
        long expires = System.currentTimeMillis() / 1000 + 3600;
        return GoogleSignInAccount.zaa("{\"id\":\"" + name + "\"," + (idToken == null ? "" : "\"tokenId\":\"" + idToken + "\",")
                + "\"email\":\"" + email + "\",\"displayName\":\"" + name + "\",\"givenName\":\"Jane\",\"familyName\":\"Doe\","
                + "\"photoUrl\":\"" + photoUrl + "\",\"expirationTime\":\"" + expires + "\",\"obfuscatedIdentifier\":\"" + name
                + "\",\"grantedScopes\":[" + (scopes.length == 0 ? "" : "\"" + String.join("\",\"", scopes) + "\"") + "]}");
    }

    /** Waits for the app to open Google's sign-in screen and answers it with the account. */
    private static void answerGoogle(Activity activity, GoogleSignInAccount account) throws Exception {
        AppRun.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity(); // Google's screen is not run here
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", request.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }

    private static void clickGoogle(Activity activity) {
        // SignInButton passes on clicks of the button inside it.
        ((ViewGroup) activity.findViewById(R.id.google_sign_in_button)).getChildAt(0).performClick();
    }

    /** Posts straight to the backend; returns the status and, on success, the body. */
    private static String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("petbar.api.base") + "api/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        int code = c.getResponseCode();
        return code != 200 ? String.valueOf(code) : "200 " + new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * A sign-up leaves the app on its next step (choosing interests), which it records in its
     * preferences object; that object outlives this test's application here, unlike in a new
     * process, so the step is ended for the tests that follow.
     */
    @After
    public void leaveSignUpStep() {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setFlag("recommendProfilesSignupStepInProgress", false);
    }

    @Test
    public void linkedGoogleAccountOpensTheFeed() throws Exception {
        AppRun app = new AppRun();
        String name = "gl" + System.nanoTime() % 1_000_000_000L;
        // Test input: an account that signed up with this Google ID token before.
        assertTrue(post("account/", "{\"userName\":\"" + name + "\",\"fullName\":\"Jane Doe\",\"emailAddress\":\""
                + name + "@example.com\",\"googleIdToken\":\"google-" + name + "\",\"acceptedTOC\":\"true\"}").startsWith("200"));
        Activity start = app.launch();
        clickGoogle(start);
        AppRun.waitFor(() -> shownStep(start) == R.id.plainLoadingFragment);
        assertEquals(R.id.plainLoadingFragment, shownStep(start));
        answerGoogle(start, googleAccount("google-" + name, name + "@example.com", name, ""));
        AppRun.waitFor(start::isFinishing);
        app.settle();
        assertTrue(app.activity instanceof AppContainerActivity);
        assertEquals(name, ApiHandler.getMasterProfile().getProfileName());
    }

    @Test
    public void newGoogleAccountSignsUpWithItsDetails() throws Exception {
        AppRun app = new AppRun();
        String name = "gn" + (100_000_000L + System.nanoTime() % 900_000_000L); // nine digits: the mobile number takes eight
        Activity start = app.launch();
        clickGoogle(start);
        GoogleSignInAccount account = googleAccount("google-" + name, name + "@example.com", name,
                "http://localhost:" + app.server.port() + "/media/image/quiz1.png");
        answerGoogle(start, account);
        // No account has this Google login yet: the app asks Google once more, for phone and birthday;
        // granted, it asks Google's People API for them, which is out of reach here.
        answerGoogle(start, googleAccount("google-" + name, name + "@example.com", name, account.getPhotoUrl().toString(),
                "https://www.googleapis.com/auth/user.phonenumbers.read", "https://www.googleapis.com/auth/user.birthday.read"));
        AppRun.waitFor(() -> shownStep(start) == R.id.createUsernameFragment);
        assertEquals(R.id.createUsernameFragment, shownStep(start));
        assertEquals(name, ((PetbarFormEditText) start.findViewById(R.id.username_input)).getText());

        ((CheckBox) start.findViewById(R.id.terms_check)).setChecked(true);
        app.settle(); // the user-name check
        start.findViewById(R.id.btnNext).performClick();
        app.settle();
        // The full name and e-mail came from Google, so the next step asks for the mobile number.
        assertEquals(R.id.createMobileNumberFragment, shownStep(start));
        ((EditText) start.findViewById(R.id.mobile_number_input)).setText("4" + name.substring(2, 10));
        start.findViewById(R.id.btnNext).performClick();
        AppRun.waitFor(() -> shownStep(start) == R.id.createDateOfBirthFragment);
        ((EditText) start.findViewById(R.id.day_input)).setText("9");
        ((Spinner) start.findViewById(R.id.month_input)).setSelection(2);
        ((EditText) start.findViewById(R.id.year_input)).setText("1990");
        start.findViewById(R.id.btnNext).performClick();
        // No password: the account is tied to the Google login.
        AppRun.waitFor(start::isFinishing);
        app.settle();
        assertTrue(app.activity instanceof ChooseProfileCategoriesActivity);
        assertEquals(name, ApiHandler.getMasterProfile().getProfileName());
        // The backend now knows the Google login, with the details from Google and the steps.
        String login = post("login/google", "googleIdToken=google-" + name + "&platform=GCM&deviceToken=x");
        assertTrue(login, login.startsWith("200") && login.contains("\"birthDate\":\"1990-03-09\"")
                && login.contains("\"fullName\":\"Jane Doe\""));
    }

    /** The loading screen shown while signing in gives way to the error overlay. */
    @Test
    public void googleAccountWithoutIdTokenShowsTheError() throws Exception {
        AppRun app = new AppRun();
        Activity start = app.launch();
        clickGoogle(start);
        AppRun.waitFor(() -> shownStep(start) == R.id.plainLoadingFragment);
        assertEquals(R.id.plainLoadingFragment, shownStep(start));
        // Google gives back an account without an ID token, which the backend could not check.
        answerGoogle(start, googleAccount(null, "jane@example.com", "jane", ""));
        AppRun.waitFor(() -> shownStep(start) != R.id.plainLoadingFragment);
        assertEquals(R.id.signInTypeFragment, shownStep(start));
        assertEquals(View.VISIBLE, start.findViewById(R.id.error_overlay).getVisibility());
        assertTrue(app.texts().contains(start.getString(R.string.err_could_not_auth_google)));
    }
}
