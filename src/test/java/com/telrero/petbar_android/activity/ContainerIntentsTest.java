package com.telrero.petbar_android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.fragments.ChatFragment;
import com.telrero.petbar_android.fragments.FeedFragment;
import com.telrero.petbar_android.fragments.ProfileDetailFragment;
import com.telrero.petbar_android.fragments.UserListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 8: the container's intent builders, each built with the arguments its caller passes and
 * started from the container; each opens its screen there. (tabButtonIntent and the Settings
 * slide's profileDetailIntent are followed in SettingsTest, petbarTvIntent in FeatureFlagsTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerIntentsTest {
    /** Starts the intent from the container shown, as the app's screens do, and checks the screen it opens. */
    private static void opens(AppRun app, Intent intent, Class<?> fragment) throws Exception {
        app.activity.startActivity(intent);
        app.settle();
        assertTrue(String.valueOf(app.activity), app.activity instanceof AppContainerActivity);
        assertTrue(fragment.getSimpleName(), AppContainerActivity.isCurrentFragmentClass(fragment));
    }

    @Test
    public void eachIntentOpensItsScreen() throws Exception {
        AppRun app = new AppRun();
        Activity c = app.logIn("demo", "password");
        // The end of sign-up (ChooseProfilesToFollowActivity), a status just posted (ApiHandler).
        opens(app, AppContainerActivity.ContainerIntents.feedIntent(c, AppContainerActivity.ContainerIntents.FeedHint.FEED_NO_HINTS),
                FeedFragment.class);
        opens(app, AppContainerActivity.ContainerIntents.feedIntent(c, AppContainerActivity.ContainerIntents.FeedHint.FEED_HINT_STATUS_JUST_POSTED),
                FeedFragment.class);
        // A suggested profile's row (FollowProfileViewHolder).
        opens(app, AppContainerActivity.profileDetailIntent(c, ApiHandler.findProfileByName("rex"), false), ProfileDetailFragment.class);
        AppRun.waitFor(() -> app.texts().contains("Rex"));
        assertTrue(app.texts().toString(), app.texts().contains("Rex"));
        // Push notifications (MyFirebaseMessagingService): a plain one, a follow request.
        opens(app, AppContainerActivity.ContainerIntents.chatDetailIntent(c, null), ChatFragment.class);
        opens(app, AppContainerActivity.ContainerIntents.userListIntent(c, ApiHandler.findProfileByName("demo"),
                UserListFragment.ListType.MY_FOLLOW_REQUESTS), UserListFragment.class);
    }

    @Test
    public void uploadHintWithNothingPendingSaysSo() throws Exception {
        // A new process has no upload queued (the queue is static and outlives a test).
        java.lang.reflect.Field pending = ApiHandler.class.getDeclaredField("pendingPost");
        pending.setAccessible(true);
        pending.set(null, null);
        AppRun app = new AppRun();
        Activity c = app.logIn("demo", "password");
        // The camera's hint (CameraPreviewActivity), here without a prepared upload.
        opens(app, AppContainerActivity.ContainerIntents.feedIntent(c, AppContainerActivity.ContainerIntents.FeedHint.FEED_HINT_UPLOAD_POST),
                FeedFragment.class);
        assertEquals(c.getString(R.string.error_missing_url), ShadowToast.getTextOfLatestToast());
    }
}
