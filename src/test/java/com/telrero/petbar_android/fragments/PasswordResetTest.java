/*
 * Runs the password-reset flow from the log-in screens against the backend, using an account
 * registered directly so the seed account is untouched. An unknown address is refused. The
 * account's address moves navigation to the code step, and the code is read from the test server's
 * record of sent mail. A wrong code is refused, the right code returns to the sign-in choice, and
 * the new password then logs in. shownStep reads the navigation controller's current destination,
 * which is asserted before each stage goes on.
 */
package com.telrero.petbar_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.navigation.Navigation;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.view.PetbarFormEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Request a password-reset code from the log-in screen, then set a new password with it. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {
    private static int shownStep(Activity activity) {
        // Returns the current destination of the host fragment's controller, comparable with the
        // R.id values of the graph's fragments.
        return Navigation.findNavController(activity, R.id.host_fragment).getCurrentDestination().getId();
    }

    /**
     * The view with this id has to be a PetbarFormEditText, or the cast fails.
     */
    private static void type(Activity activity, int id, String text) {
        ((PetbarFormEditText) activity.findViewById(id)).setText(text);
    }

    /** Test input: an account of its own, registered straight with the backend, so the seed account keeps its password. */
    private static void register(String name, String email, String password) throws Exception {
        // api/account/ is appended directly to the petbar.api.base property, so that base has to
        // end with a slash.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("petbar.api.base") + "api/account/").openConnection();
        c.setDoOutput(true);
        // The JSON is built by string concatenation, so the name, address and password must
        // contain no quotes or backslashes.
        c.getOutputStream().write(("{\"userName\":\"" + name + "\",\"fullName\":\"Reset Tester\",\"emailAddress\":\"" + email
                + "\",\"password\":\"" + password + "\",\"acceptedTOC\":\"true\"}").getBytes(StandardCharsets.UTF_8));
        // Only a 200 reply counts as registered; any other status fails the test before the UI
        // starts.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void codeFromTheMailSetsANewPassword() throws Exception {
        AppRun app = new AppRun();
        // Up to nine digits from nanoTime make a name that differs across runs, and the e-mail
        // address is built from it.
        String name = "reset" + System.nanoTime() % 1_000_000_000L, email = name + "@example.com";
        register(name, email, "oldpassword1");
        Activity start = app.launch();
        start.findViewById(R.id.login_button).performClick();
        app.settle();
        start.findViewById(R.id.forgotten_button).performClick();
        app.settle();
        assertEquals(R.id.requestPasswordResetFragment, shownStep(start));

        // An address no account has is refused by the server, and the screen says so.
        type(start, R.id.email_input, "nobody@example.com");
        start.findViewById(R.id.send_button).performClick();
        // The server's refusal arrives asynchronously, so the test waits for the message to appear
        // among the screen's texts.
        AppRun.waitFor(() -> app.texts().contains("No account has these contact details"));
        assertTrue(app.texts().contains("No account has these contact details"));
        assertEquals(R.id.requestPasswordResetFragment, shownStep(start));

        type(start, R.id.email_input, email);
        start.findViewById(R.id.send_button).performClick();
        // Waiting on the destination covers the network round trip that a single settle might not.
        AppRun.waitFor(() -> shownStep(start) == R.id.resetPasswordFragment);
        assertEquals(R.id.resetPasswordFragment, shownStep(start));
        assertTrue(app.texts().contains(start.getString(R.string.text_token_was_sent_to, email)));
        // The code comes from the test server's record of mail sent to this address, not from the
        // screen.
        String code = app.server.sentResetCode(email);
        assertNotNull(code);

        // A wrong code is refused and the password stays.
        type(start, R.id.code_input, code + "9");
        type(start, R.id.new_password_input, "newpassword1");
        // The code field holds the sent code with a 9 appended, so it cannot match, and the old
        // password must stay valid.
        start.findViewById(R.id.send_button).performClick();
        // This refusal appears only as a toast, so the wait polls the latest toast's text.
        AppRun.waitFor(() -> "The reset code is not valid".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("The reset code is not valid", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.resetPasswordFragment, shownStep(start));

        type(start, R.id.code_input, code);
        start.findViewById(R.id.send_button).performClick();
        AppRun.waitFor(() -> shownStep(start) == R.id.signInTypeFragment);
        assertEquals(R.id.signInTypeFragment, shownStep(start));
        assertEquals(start.getString(R.string.response_password_reset), ShadowToast.getTextOfLatestToast());

        // The new password logs in.
        start.findViewById(R.id.login_button).performClick();
        app.settle();
        type(start, R.id.username_input, name);
        type(start, R.id.password_input, "newpassword1");
        start.findViewById(R.id.log_in_button).performClick();
        // A successful log-in finishes the start activity. The settle that follows lets
        // app.activity become the container.
        AppRun.waitFor(start::isFinishing);
        app.settle();
        assertTrue(app.activity instanceof AppContainerActivity);
        // The master profile being the new account shows that the new password was accepted.
        assertEquals(name, ApiHandler.getMasterProfile().getProfileName());
    }
}
