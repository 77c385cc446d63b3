/*
 * Runs the app's LoginTask and FeedTask directly, without going through its screens. A log-in
 * fills the handler's profiles, a status is then posted over plain HTTP under the login token, and
 * the first feed page must show that status first. Each task reports through a callback into a
 * list, and AppRun.waitFor polls until that list is non-empty, so each step starts only after the
 * previous reply has arrived.
 */
package com.telrero.petbar_android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.pojos.Post;
import com.telrero.petbar_android.pojos.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The app's own tasks against the backend stand-in: log in, then read a new status in the feed. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndFeedTest {
    @Test
    public void loggedInOwnerSeesTheirStatusInTheFeed() throws Exception {
        new AppRun();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ApiHandler.init is given the activity before any handler is built from it.
        ApiHandler.init(activity);
        ApiHandler api = new ApiHandler(activity);

        List<List<Profile>> logins = new ArrayList<>();
        new LoginTask(api, "demo", "password", null, logins::add).execute();
        AppRun.waitFor(() -> !logins.isEmpty());
        // Only the first profile list is awaited, and setProfiles must accept it before the master
        // profile can be read.
        assertTrue(api.setProfiles(logins.get(0)));
        assertEquals("demo", ApiHandler.getMasterProfile().getProfileName());

        // Input made in the test: a status posted straight to the backend under the owner's token.
        HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("petbar.api.base")
                + "api/post/" + ApiHandler.getCurrentLoginToken()).openConnection();
        post.setDoOutput(true);
        // The body is form-encoded, so each '+' becomes a space and the feed must later read
        // "Walked by the harbour".
        post.getOutputStream().write("type=text&description=Walked+by+the+harbour".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());

        List<List<Post>> pages = new ArrayList<>();
        // Page 0 is requested with false. The failure callback adds null, so an error also ends
        // the wait, and the test then stops on feed.isEmpty with a NullPointerException.
        new FeedTask(api, 0, false, pages::add, () -> pages.add(null)).execute();
        AppRun.waitFor(() -> !pages.isEmpty());
        List<Post> feed = pages.get(0);
        assertFalse(feed.isEmpty());
        assertEquals("Walked by the harbour", feed.get(0).getDescription());
    }
}
