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

import java.util.ArrayList;
import java.util.List;

/** The app's own tasks against the backend stand-in: log in, post a status, read it in the feed. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndFeedTest {
    @Test
    public void loggedInOwnerSeesTheirStatusInTheFeed() throws Exception {
        new AppRun();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApiHandler.init(activity);
        ApiHandler api = new ApiHandler(activity);

        List<List<Profile>> logins = new ArrayList<>();
        new LoginTask(api, "demo", "password", null, logins::add).execute();
        AppRun.waitFor(() -> !logins.isEmpty());
        assertTrue(api.setProfiles(logins.get(0)));
        assertEquals("demo", ApiHandler.getMasterProfile().getProfileName());

        List<Post> posted = new ArrayList<>();
        new PostUploadTask(api, 16, "Walked by the harbour", "", null, null, posted::add).execute();
        AppRun.waitFor(() -> !posted.isEmpty());

        List<List<Post>> pages = new ArrayList<>();
        new FeedTask(api, 0, false, pages::add, () -> pages.add(null)).execute();
        AppRun.waitFor(() -> !pages.isEmpty());
        List<Post> feed = pages.get(0);
        assertFalse(feed.isEmpty());
        assertEquals(posted.get(0).getId(), feed.get(0).getId());
    }
}
