/*
 * Checks the profile detail page, opened either from the profile tab or by name through
 * ProfileDetailFragment.FACTORY, and the states of its follow menu. logIn sets app and container,
 * which every helper reads, so it must run first in each test. openByName waits until the load
 * ends in one of three ways: a toast, a followers count other than "?", or the private warning.
 * pick reads the follow item's title before acting, so reopening a profile and calling pick shows
 * which state the backend now holds. The tests depend on seeded profiles and on changes made
 * earlier in the same test.
 */
package com.telrero.petbar_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Profiles viewed by id and by @name, the follow menu's states, a pet's information. */
@RunWith(RobolectricTestRunner.class)
public class ProfileDetailTest {
    /**
     * Set by logIn and shared by the helpers below.
     */
    private AppRun app;
    private AppContainerActivity container;

    private void logIn() throws Exception {
        app = new AppRun();
        // logIn's result is cast, so any activity other than the container would throw
        // ClassCastException here.
        container = (AppContainerActivity) app.logIn("demo", "password");
    }

    /** Opens a profile by @name, as a tapped @mention does (TaggableTextView), and waits for its fetch. */
    private void openByName(String name) throws Exception {
        // Clearing toasts stops an earlier toast from ending the wait below, and makes later toast
        // checks see only this load's toast.
        ShadowToast.reset();
        container.showFragment(ProfileDetailFragment.FACTORY.newInstance(name));
        app.settle();
        // "?" is the followers count before the fetch fills it in.
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null || !"?".equals(text(R.id.followers_count))
                || AppRun.view(container, R.id.lyt_private_warning).getVisibility() == View.VISIBLE);
    }

    private String text(int id) {
        return ((TextView) AppRun.view(container, id)).getText().toString();
    }

    /** Taps the follow button and picks the menu item; returns the label the follow item had. */
    private String pick(int item) throws Exception {
        // Tapping the follow button opens the popup that becomes the latest one.
        AppRun.view(container, R.id.btn_friend_or_follow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Read before any item is picked, so the label shows the state the menu opened in.
        String label = menu.getMenu().findItem(R.id.menu_follow).getTitle().toString();
        // Item 0 only opens the menu; the popup stays the latest, so the test can inspect its
        // items afterwards.
        if (item != 0) {
            assertTrue(menu.getMenu().findItem(item).isVisible());
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
            app.settle();
        }
        return label;
    }

    @Test
    public void ownProfileByIdAndAnotherByNameShowTheirPosts() throws Exception {
        logIn();
        // The own profile is reached through the tab, not by name.
        AppRun.view(container, R.id.container_tab_profile).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ProfileDetailFragment.class));
        // The name is filled in after the fetch, hence the wait.
        AppRun.waitFor(() -> "Demo Owner".equals(text(R.id.profile_username)));
        assertEquals("Demo Owner", text(R.id.profile_username));

        openByName("bella");
        assertEquals("Bella Stone", text(R.id.profile_username));
        assertEquals("Beach walks every day", text(R.id.profile_bio));
        assertEquals("1", text(R.id.posts_count));
        assertEquals(container.getString(R.string.title_posts), text(R.id.posts_title));
        assertEquals(container.getString(R.string.title_followers), text(R.id.followers_title));
        assertEquals(container.getString(R.string.title_following), text(R.id.following_title));
        RecyclerView grid = AppRun.view(container, R.id.recycler_view);
        // The post grid fills asynchronously, separately from the header counts.
        AppRun.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void unknownNameIsNotViewed() throws Exception {
        logIn();
        openByName("nobody_here");
        assertEquals(container.getString(R.string.error_profile_not_viewed), ShadowToast.getTextOfLatestToast());
        // An unknown name shows an error toast and does not leave the detail fragment current.
        assertTrue(!AppContainerActivity.isCurrentFragmentClass(ProfileDetailFragment.class));
    }

    @Test
    public void followThenUnfollowAPublicProfile() throws Exception {
        logIn();
        openByName("coco");
        // Counts are checked relative to the starting value, so the test holds whatever count the
        // profile starts with.
        int followers = Integer.parseInt(text(R.id.followers_count));
        assertEquals(container.getString(R.string.action_follow), pick(R.id.menu_follow));
        assertEquals(container.getString(R.string.response_now_following, "coco"), ShadowToast.getTextOfLatestToast());
        // The count rises in place at once; reopening then shows the stored value.
        assertEquals(String.valueOf(followers + 1), text(R.id.followers_count));
        openByName("coco");
        assertEquals(String.valueOf(followers + 1), text(R.id.followers_count));
        assertEquals(container.getString(R.string.action_unfollow), pick(R.id.menu_follow));
        assertEquals(container.getString(R.string.response_no_longer_following, "coco"), ShadowToast.getTextOfLatestToast());
        openByName("coco");
        assertEquals(String.valueOf(followers), text(R.id.followers_count));
        // After unfollowing, the menu offers Follow again; pick(0) only reads it.
        assertEquals(container.getString(R.string.action_follow), pick(0));
    }

    @Test
    public void requestThenCancelOnAPrivateProfile() throws Exception {
        logIn();
        openByName("milo");
        // A private profile shows the warning, and its follow item reads as a request instead of a
        // follow.
        assertEquals(View.VISIBLE, AppRun.view(container, R.id.lyt_private_warning).getVisibility());
        assertEquals(container.getString(R.string.action_request_follow), pick(R.id.menu_follow));
        assertEquals(container.getString(R.string.response_follow_request_sent), ShadowToast.getTextOfLatestToast());
        openByName("milo");
        assertEquals(container.getString(R.string.action_cancel_follow_request), pick(R.id.menu_follow));
        assertEquals(container.getString(R.string.response_follow_request_cancelled), ShadowToast.getTextOfLatestToast());
        openByName("milo");
        assertEquals(container.getString(R.string.action_request_follow), pick(0));
    }

    @Test
    public void acceptDeclineAndRemoveFollowers() throws Exception {
        logIn();
        openByName("luna");
        // Accepts the profile's pending request to follow demo.
        pick(R.id.menu_accept_request);
        openByName("luna"); // luna now follows demo: she can be removed as a follower
        pick(0);
        // Once accepted, the accept item is hidden on reopening.
        assertTrue(!ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_accept_request).isVisible());
        pick(R.id.menu_remove_follow);
        openByName("luna");
        pick(0);
        assertTrue(!ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_remove_follow).isVisible());

        openByName("max");
        // Rejecting leaves neither accept nor remove offered.
        pick(R.id.menu_reject_request);
        openByName("max");
        pick(0);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(!menu.getMenu().findItem(R.id.menu_accept_request).isVisible());
        assertTrue(!menu.getMenu().findItem(R.id.menu_remove_follow).isVisible());
    }

    @Test
    public void petInformationFromThePetsProfile() throws Exception {
        logIn();
        openByName("rex");
        assertEquals(container.getString(R.string.btn_know_me_more), text(R.id.btnKnowPets));
        AppRun.view(container, R.id.btnKnowPets).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(PetInfoFragment.class));
        assertEquals("Kelpie", text(R.id.valueBreedOrSpecies));
        // Gender is shown as the raw stored value, not a label.
        assertEquals("m", text(R.id.valueGender));
        assertEquals(View.VISIBLE, AppRun.view(container, R.id.valueBirthday).getVisibility());
        // Only the year of the birthday is checked.
        assertTrue(text(R.id.valueBirthday).contains("2019"));
    }
}
