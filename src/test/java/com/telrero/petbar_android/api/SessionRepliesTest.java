/*
 * Checks two server replies that interrupt normal use. For an ended session, demo logs in, the
 * server ends demo's sessions, and the next launch must fall back to the log-in screen with the
 * Unauthorised toast. For the terms, demo's acceptance is cleared on the server and opening the
 * chat tab must raise an AlertDialog. Its positive button records acceptance and returns to the
 * container; its negative button opens AboutActivity and leaves the terms unaccepted. Each terms
 * test resets acceptance to true in finally, so later tests in the same process start from the
 * accepted state.
 */
package com.telrero.petbar_android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.telrero.petbar_android.AppPreferences;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AboutActivity;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The replies that end a session ("Unauthorised") or ask for the terms ("Terms"). */
@RunWith(RobolectricTestRunner.class)
public class SessionRepliesTest {

    /**
     * The app's preferences singleton keeps the first Application it sees; Robolectric gives each
     * test a new one (a new process), so the singleton is let go to bind to this test's.
     */
    private static void freshProcessPreferences() throws Exception {
        java.lang.reflect.Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The static field is cleared by reflection. endedSessionLogsOut calls this before making
        // any AppRun.
        instance.set(null, null);
    }

    /** Opens the chat tab, whose list is loaded with the current session. */
    private static AlertDialog termsDialogAfterChatTab(AppRun app, Activity container) throws Exception {
        container.findViewById(R.id.container_tab_chat).performClick();
        // The newest dialog is polled until it is a showing AlertDialog. If the wait ends without
        // one, the assertion below fails and its message carries whatever dialog was found.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    @Test
    public void endedSessionLogsOut() throws Exception {
        freshProcessPreferences();
        AppRun app = new AppRun();
        app.logIn("demo", "password");
        app.server.endSessions("demo");
        // The app opened again restores the stored profiles and loads the feed with the old session.
        AppRun again = new AppRun();
        Activity shown = again.launch();
        // The log-in button appears only after the feed reply is handled, not at launch, so its
        // arrival is polled first.
        AppRun.waitFor(() -> shown.findViewById(R.id.login_button) != null);
        assertTrue(String.valueOf(shown), shown instanceof BaseActivity);
        assertNotNull(shown.findViewById(R.id.login_button));
        assertEquals("Unauthorised: the session has ended, please log in again", ShadowToast.getTextOfLatestToast());
        // A third launch also lands on a BaseActivity, which shows the logout holds across
        // launches.
        assertTrue(new AppRun().launch() instanceof BaseActivity);
    }

    @Test
    public void acceptingTheTermsRecordsItAndReopensTheApp() throws Exception {
        AppRun app = new AppRun();
        Activity container = app.logIn("demo", "password");
        app.server.setTermsAccepted("demo", false);
        try {
            AlertDialog dialog = termsDialogAfterChatTab(app, container);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Acceptance reaches the server asynchronously, so the server flag is polled before
            // the UI is settled.
            AppRun.waitFor(() -> app.server.termsAccepted("demo"));
            assertTrue(app.server.termsAccepted("demo"));
            app.settle();
            assertTrue(String.valueOf(app.activity), app.activity instanceof AppContainerActivity);
        } finally {
            app.server.setTermsAccepted("demo", true);
        }
    }

    @Test
    public void viewingTheTermsLeavesThemUnaccepted() throws Exception {
        AppRun app = new AppRun();
        Activity container = app.logIn("demo", "password");
        app.server.setTermsAccepted("demo", false);
        try {
            AlertDialog dialog = termsDialogAfterChatTab(app, container);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            app.settle();
            assertTrue(String.valueOf(app.activity), app.activity instanceof AboutActivity);
            assertFalse(app.server.termsAccepted("demo"));
        } finally {
            app.server.setTermsAccepted("demo", true);
        }
    }
}
