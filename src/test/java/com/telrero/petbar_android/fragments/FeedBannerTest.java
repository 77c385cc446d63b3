package com.telrero.petbar_android.fragments;

import static com.telrero.petbar_android.AppRun.layOut;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telrero.petbar_android.AppPreferences;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.activity.ChooseProfileCategoriesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The backend's announcement banner at the top of the feed (the seed one leads to recommended profiles). */
@RunWith(RobolectricTestRunner.class)
public class FeedBannerTest {
    /** Scrolls the feed to its top and lays the screen out until the view shows; null when it does not within the wait. */
    private static View banner(Activity activity, int id) throws Exception {
        View root = activity.getWindow().getDecorView();
        AppRun.waitFor(() -> {
            // Posts that came before the banner stay in view when it is put above them.
            ((RecyclerView) root.findViewById(R.id.recycler_view)).scrollToPosition(0);
            layOut(root);
            return root.findViewById(id) != null;
        });
        return root.findViewById(id);
    }

    @Test
    public void bannerLeadsToItsDestination() throws Exception {
        AppRun app = new AppRun();
        // As on a fresh install: the stored preferences outlive a test, and another test hides the banner.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setBannerHidden(false);
        Activity feed = app.logIn("demo", "password");
        View image = banner(feed, R.id.banner_image);
        assertNotNull("the banner is in the feed", image);

        image.performClick();
        app.settle();
        assertTrue(feed.isFinishing());
        assertTrue(app.activity instanceof ChooseProfileCategoriesActivity);
    }

    @Test
    public void dismissedBannerStaysHidden() throws Exception {
        AppRun app = new AppRun();
        String poster = PostMenuTest.followedPoster(PostMenuTest.unique("bn"), "Rex dug a hole");
        Activity feed = app.logIn("demo", "password");
        assertNotNull(banner(feed, R.id.banner_image));
        // Two posts arrive with a pull-down; they go above the banner.
        PostMenuTest.call("POST", "post/" + poster, "type=text&description=Rex+found+a+bone");
        PostMenuTest.call("POST", "post/" + poster, "type=text&description=Rex+buried+it");
        SwipeRefreshLayout refresher = feed.findViewById(R.id.swipe_refresh_feed);
        AppRun.waitFor(() -> !refresher.isRefreshing()); // a pull during a page load is ignored
        AppRun.pullToRefresh(refresher);
        RecyclerView list = feed.findViewById(R.id.recycler_view);
        AppRun.waitFor(() -> FeedPostTest.descriptions(list).contains("Rex buried it"));
        View dismiss = banner(feed, R.id.dismiss_banner_button);
        dismiss.performClick();
        dismiss.performClick(); // again while its row leaves: nothing more goes
        app.settle();
        assertNull(feed.findViewById(R.id.banner_image));
        List<String> posts = FeedPostTest.descriptions(list);
        assertTrue(posts.toString(), posts.contains("Rex buried it") && posts.contains("Rex found a bone"));

        Activity again = app.launch();
        assertTrue(again instanceof AppContainerActivity);
        assertTrue(AppContainerActivity.isCurrentFragmentClass(FeedFragment.class));
        assertNull(banner(again, R.id.banner_image));
    }
}
