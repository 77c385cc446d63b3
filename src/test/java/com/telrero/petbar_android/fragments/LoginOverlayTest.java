/*
 * Checks that a refused log-in shows the error overlay with the server's message, and that the
 * close button hides the overlay again.
 */
package com.telrero.petbar_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The error overlay of the log-in screen (the loading screen: GoogleSignInTest). */
@RunWith(RobolectricTestRunner.class)
public class LoginOverlayTest {
    @Test
    public void serverRefusalShowsItsMessageUntilClosed() throws Exception {
        AppRun app = new AppRun();
        Activity shown = app.logIn("demo", "not-the-password");
        View overlay = shown.findViewById(R.id.error_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Incorrect user name or password", ((TextView) shown.findViewById(R.id.error_label)).getText().toString());
        shown.findViewById(R.id.close_error_button).performClick();
        // Hiding may not happen at once, so the test waits. Any state other than VISIBLE passes,
        // whether INVISIBLE or GONE.
        AppRun.waitFor(() -> overlay.getVisibility() != View.VISIBLE);
        assertNotEquals(View.VISIBLE, overlay.getVisibility());
    }
}
