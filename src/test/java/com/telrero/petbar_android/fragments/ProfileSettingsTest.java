/*
 * Reaches the profile settings through the toolbar's settings menu and its profile-settings
 * button, then checks a pet's privacy toggle and a password change. The toggle is checked three
 * ways: its own state, ApiHandler's cached profile, and the backend as seen by another logged-in
 * account through privateToOthers. The password test changes a seeded account's password for real,
 * then shows the old password is refused.
 */
package com.telrero.petbar_android.fragments;

import static com.telrero.petbar_android.AppRun.findText;
import static com.telrero.petbar_android.AppRun.layOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The profile settings opened from the settings screen; a password changed, a profile made private. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {
    /**
     * Set by openSettings; the tests use it to settle after each click.
     */
    private AppRun app;

    /** Logs in and opens the profile settings: the container's settings menu, then its profile-settings button. */
    private AppContainerActivity openSettings(String user, String password) throws Exception {
        app = new AppRun();
        // performIdentifierAction runs the menu item as if it had been picked.
        AppContainerActivity container = (AppContainerActivity) app.logIn(user, password);
        ((Toolbar) container.findViewById(R.id.container_toolbar)).getMenu()
                .performIdentifierAction(R.id.container_menu_settings, 0);
        app.settle();
        app.activity.findViewById(R.id.btnProfileSettings).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ProfileSettingsFragment.class));
        // The current activity after navigation is returned, not the one from logIn; a different
        // class would fail the cast.
        return (AppContainerActivity) app.activity;
    }

    /** Test check: whether another account (coco) sees the profile as private, straight from the backend. */
    private static boolean privateToOthers(String name) throws Exception {
        String base = System.getProperty("petbar.api.base");
        // Uses its own connection and login, separate from the app's session. Unlike a status
        // check, the regex below is what fails when login does not work.
        HttpURLConnection login = (HttpURLConnection) new URL(base + "api/login").openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write("userName=coco&password=password".getBytes(StandardCharsets.UTF_8));
        // The token must be word characters in quotes, or find fails and so does the assertion.
        Matcher m = Pattern.compile("\"loginToken\"\\s*:\\s*\"(\\w+)\"")
                .matcher(new Scanner(login.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        assertTrue(m.find());
        // Fetches the profile by user name with the other account's token; openStream throws on an
        // error status.
        String body = new Scanner(new URL(base + "api/profileUserName/" + m.group(1) + "/" + name).openStream(), "UTF-8")
                .useDelimiter("\\A").next();
        // A plain substring test, so the JSON must have no space around the colon.
        return body.contains("\"privateProfile\":true");
    }

    @Test
    public void petMadePrivateAndPublicAgain() throws Exception {
        AppContainerActivity container = openSettings("demo", "password");
        container.findViewById(R.id.text_link_edit_profile_privacy).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ProfileUpdatePrivacyFragment.class));
        RecyclerView list = container.findViewById(R.id.rv_privvacy);
        View root = container.getWindow().getDecorView();
        // Each poll lays the window out again, because the RecyclerView creates rows only during
        // layout.
        AppRun.waitFor(() -> {
            layOut(root);
            return findText(list, "rex") != null;
        });
        View row = findText(list, "rex");
        assertNotNull(row);
        while (row.getParent() != list) row = (View) row.getParent();
        // The loop before this climbs from the matched text to the list's direct child, the row,
        // so the toggle found belongs to that pet.
        ToggleButton toggle = row.findViewById(R.id.tgl_toggle_privvacy);
        // The pet must start public, or the two clicks would not flip it to private and back.
        assertTrue(!toggle.isChecked());

        toggle.performClick();
        // The toggle's being enabled again is taken as the end of the request it sent.
        AppRun.waitFor(toggle::isEnabled);
        assertTrue(toggle.isChecked());
        // The cached profile and the backend must both agree with the toggle.
        assertTrue(ApiHandler.findProfileByName("rex").getIsPrivate());
        assertTrue(privateToOthers("rex"));

        toggle.performClick();
        AppRun.waitFor(toggle::isEnabled);
        assertTrue(!toggle.isChecked());
        assertTrue(!privateToOthers("rex"));
    }

    @Test
    public void passwordChangesOnlyWithTheRightOldOne() throws Exception {
        AppContainerActivity container = openSettings("kiwi@example.com", "kiwi-secret-1");
        container.findViewById(R.id.text_link_change_password).performClick();
        app.settle();
        // The change-password dialog is a platform Fragment found by its tag.
        Fragment dialog = container.getFragmentManager().findFragmentByTag("CHANGE_PASS");
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.edt_input_current_password)).setText("kiwi-secret-1");
        ((EditText) view.findViewById(R.id.edt_input_new_password)).setText("kiwi-secret-2");
        ((EditText) view.findViewById(R.id.edt_input_confirm_password)).setText("kiwi-secret-2");
        view.findViewById(R.id.btn_change_change).performClick();
        app.settle();
        // On success the toast shows and the overlay covering the settings is gone again.
        assertEquals(container.getString(R.string.response_password_updated), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, container.findViewById(R.id.blind_over_profile_settings).getVisibility());

        // The old password no longer counts.
        container.findViewById(R.id.text_link_change_password).performClick();
        app.settle();
        // Reopening creates a new dialog fragment, so its view is looked up again.
        view = container.getFragmentManager().findFragmentByTag("CHANGE_PASS").getView();
        ((EditText) view.findViewById(R.id.edt_input_current_password)).setText("kiwi-secret-1");
        ((EditText) view.findViewById(R.id.edt_input_new_password)).setText("kiwi-secret-3");
        ((EditText) view.findViewById(R.id.edt_input_confirm_password)).setText("kiwi-secret-3");
        view.findViewById(R.id.btn_change_change).performClick();
        app.settle();
        // With the old password refused, the button is enabled again for another try.
        assertEquals(container.getString(R.string.error_attempt_to_change_password_failure), ShadowToast.getTextOfLatestToast());
        assertTrue(view.findViewById(R.id.btn_change_change).isEnabled());
    }
}
