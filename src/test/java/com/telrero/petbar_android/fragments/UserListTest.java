/*
 * Walks the demo account's user lists: its pets, the profiles it follows, a follow request that,
 * once accepted, shows among its followers, and the block list from the profile settings. On the
 * block list, a swipe unblocks a user once the undo snackbar times out. Each test sets the app
 * field before the helpers use it, and every click or back press is followed by settle. The names
 * rex, bella, nala and rocky come from the backend's demo data.
 */
package com.telrero.petbar_android.fragments;

import static com.telrero.petbar_android.AppRun.findText;
import static com.telrero.petbar_android.AppRun.layOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.adapters.UserListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The followers, following, follow-request, pet and block lists; a request accepted, a user unblocked. */
@RunWith(RobolectricTestRunner.class)
public class UserListTest {
    /**
     * Set at the start of each test; the helpers below read its current activity.
     */
    private AppRun app;

    /** Lays the screen out and waits until the text shows. */
    private TextView shown(String text) throws Exception {
        return AppRun.shown(app.activity, text);
    }

    /**
     * Settles after the click so that fragment changes and replies are done before the next
     * lookup.
     */
    private void click(int id) throws Exception {
        AppRun.view(app.activity, id).performClick();
        app.settle();
    }

    private void back() throws Exception {
        app.activity.onBackPressed();
        app.settle();
    }

    @Test
    public void listsOfTheOwnProfileAndAnAcceptedRequest() throws Exception {
        app = new AppRun();
        AppContainerActivity container = (AppContainerActivity) app.logIn("demo", "password");
        click(R.id.container_tab_profile);
        // The followers count shows "?" until the profile has loaded. The test waits for a real
        // value before opening the count-based lists.
        AppRun.waitFor(() -> !"?".equals(((TextView) AppRun.view(container, R.id.followers_count)).getText().toString()));

        click(R.id.btnKnowPets);
        assertTrue(AppContainerActivity.isCurrentFragmentClass(UserListFragment.class));
        assertNotNull("the pet is listed", shown("rex"));
        back();
        click(R.id.following_count_container);
        assertNotNull("the followed profile is listed", shown("bella"));
        back();

        // As a tapped follow-request notification opens it (NotificationListing.takeAction).
        container.showFragment(UserListFragment.Companion.newInstance(UserListFragment.ListType.MY_FOLLOW_REQUESTS,
                ApiHandler.getCurrentProfile()));
        app.settle();
        // shown lays the list out and waits for the requester's name.
        View row = shown("nala");
        assertNotNull("the request is listed", row);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        // The row was climbed up to the RecyclerView's direct child, so the accept button is
        // searched for only in nala's row.
        TextView accept = findText(row, container.getString(R.string.action_accept));
        accept.performClick();
        app.settle();
        RecyclerView list = AppRun.view(container, R.id.recycler_view);
        // The accepted request leaves the list only after the reply, so the test waits for nala to
        // disappear.
        AppRun.waitFor(() -> findText(list, "nala") == null);
        assertEquals(null, findText(list, "nala"));
        back();

        click(R.id.followers_count_container);
        // The accepted requester is now a follower, next to the existing follower bella.
        assertNotNull("the accepted requester follows", shown("nala"));
        assertNotNull(shown("bella"));
    }

    @Test
    public void unblockFromTheBlockListOfTheProfileSettings() throws Exception {
        app = new AppRun();
        AppContainerActivity container = (AppContainerActivity) app.logIn("demo", "password");
        ((Toolbar) container.findViewById(R.id.container_toolbar)).getMenu()
                .performIdentifierAction(R.id.container_menu_settings, 0);
        app.settle();
        click(R.id.btnProfileSettings);
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ProfileSettingsFragment.class));
        click(R.id.text_link_block_list);
        assertTrue(AppContainerActivity.isCurrentFragmentClass(UserListFragment.class));
        View row = shown("rocky");
        assertNotNull("the blocked user is listed", row);

        RecyclerView list = AppRun.view(app.activity, R.id.recycler_view);
        while (row.getParent() != list) row = (View) row.getParent();
        // The row swiped left, as the list's SwipeTouchCallback reports it.
        UserListAdapter adapter = (UserListAdapter) list.getAdapter();
        // Calls the adapter's swipe handler directly, as the swipe callback would, bypassing a
        // real touch gesture.
        adapter.onSwiped(list.getChildViewHolder(row), ItemTouchHelper.LEFT, 0);
        // Not undone: once the snackbar times out, the unblock is sent.
        String removed = app.activity.getString(R.string.text_removed_block, "rocky");
        // The snackbar text names the removed user.
        assertNotNull(shown(removed));
        View root = app.activity.getWindow().getDecorView();
        // Once the snackbar text is gone, the snackbar has timed out without being undone and the
        // unblock has been sent.
        AppRun.waitFor(() -> findText(root, removed) == null);
        app.settle();
        back();
        // Reopening the block list loads it again from the backend.
        click(R.id.text_link_block_list);
        // Other tests of this run may block users of their own: the list is empty, or holds them alone.
        View empty = AppRun.view(app.activity, R.id.lyt_no_users_msg);
        RecyclerView blocks = AppRun.view(app.activity, R.id.recycler_view);
        // Either an empty message or at least one row means the reply has arrived.
        AppRun.waitFor(() -> empty.getVisibility() == View.VISIBLE || blocks.getAdapter().getItemCount() > 0);
        app.settle(); // the rest of the reply read into the list
        assertTrue(empty.getVisibility() == View.VISIBLE || blocks.getAdapter().getItemCount() > 0);
        layOut(blocks);
        // rocky must not be among whatever rows are left.
        assertEquals(null, findText(blocks, "rocky"));
    }
}
