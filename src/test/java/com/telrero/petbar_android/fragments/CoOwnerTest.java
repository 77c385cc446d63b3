/*
 * Robolectric tests that drive the co-ownership screens through a logged-in AppRun session. One
 * test logs in as demo and invites a mutual follower of rex. It reopens the screen to find the
 * invitation listed, swipes the invitation away to revoke it, and checks that the follower is
 * offered again. The other test logs in as coco, accepts one invitation, declines the other by
 * swiping, and expects the empty-list message. Each test sets app and container before any helper
 * reads them, and every user action is followed by app.settle() so the requests and fragment
 * changes finish before the next check.
 */
package com.telrero.petbar_android.fragments;

import static com.telrero.petbar_android.AppRun.findText;
import static com.telrero.petbar_android.AppRun.layOut;
import static com.telrero.petbar_android.AppRun.rowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.SwipeTouchCallback;
import com.telrero.petbar_android.activity.AppContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A pet's co-owners (a mutual follower invited, the invitation revoked); invitations answered. */
@RunWith(RobolectricTestRunner.class)
public class CoOwnerTest {
    /**
     * Created fresh by each test; the helpers use it to settle pending work, so they must not run
     * before the test assigns it.
     */
    private AppRun app;
    /**
     * The activity that logIn returns; the helpers find views and the fragment in the container
     * slot through it.
     */
    private AppContainerActivity container;

    /** Lays the screen out and waits until the text shows (or, with gone, until it no longer does). */
    private TextView shown(String text, boolean gone) throws Exception {
        View root = container.getWindow().getDecorView();
        // Polls until the text's presence matches what is wanted: with gone false it waits for the
        // text to appear, with gone true for it to vanish. The layout pass on each poll makes
        // newly bound rows measurable and searchable.
        AppRun.waitFor(() -> {
            layOut(root);
            return (findText(root, text) == null) == gone;
        });
        // Looked up again after the wait, so when gone is true and the wait succeeded this returns
        // null.
        return findText(root, text);
    }

    /** Swipes the row left, as the list's SwipeTouchCallback reports it, and lets the undo snackbar time out. */
    private void swipeAway(View row, String snackbarText) throws Exception {
        // The row's parent is cast to RecyclerView, so row must be a list item view such as rowOf
        // returns.
        RecyclerView list = (RecyclerView) row.getParent();
        // Calling onSwiped on the fragment in the container slot reports the swipe as
        // ItemTouchHelper would, with no touch gesture.
        Fragment shown = container.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
        ((SwipeTouchCallback.SwipeListener) shown).onSwiped(list.getChildViewHolder(row), ItemTouchHelper.LEFT,
                list.getChildAdapterPosition(row));
        // The snackbar must appear first; waiting for it to vanish then lets the undo window run
        // out without undo being pressed.
        assertNotNull(shown(snackbarText, false));
        shown(snackbarText, true);
        app.settle();
    }

    /** Opens the pet's editor from its profile (as a tapped @mention opens it) and its co-owner screen. */
    private void openCoOwners(String pet) throws Exception {
        container.showFragment(ProfileDetailFragment.FACTORY.newInstance(pet));
        app.settle();
        View edit = AppRun.view(container, R.id.container_toolbar_button_0);
        // The edit button is clicked only once it is visible, after the profile has shown.
        AppRun.waitFor(() -> edit.getVisibility() == View.VISIBLE);
        edit.performClick();
        app.settle();
        // The name field being enabled is taken as the sign that the editor is ready before the
        // co-owner button is pressed.
        AppRun.waitFor(() -> AppRun.view(container, R.id.txt_update_name).isEnabled());
        AppRun.view(container, R.id.co_own_profile_btn).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(CoOwnersFragment.class));
    }

    @Test
    public void mutualFollowerInvitedThenRevoked() throws Exception {
        app = new AppRun();
        container = (AppContainerActivity) app.logIn("demo", "password");
        openCoOwners("rex");
        // The friends offered are the pet's mutual followers (MutualFollowersTask).
        View friend = rowOf(shown("bella", false));
        assertNotNull(shown(container.getString(R.string.label_friends_of, "rex"), false));
        TextView add = friend.findViewById(R.id.btn_action);
        // A visible action button marks bella as a friend who is not yet invited.
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        app.settle();

        // Reopening the screen reloads it, so the invitation seen next comes from the server.
        openCoOwners("rex"); // the invitation is kept by the server
        assertNotNull(shown(container.getString(R.string.label_invitations), false));
        View invited = rowOf(findText(container.getWindow().getDecorView(), "bella"));
        // An invited row has no action button; revoking is done by swiping.
        assertEquals(View.GONE, invited.findViewById(R.id.btn_action).getVisibility());
        swipeAway(invited, container.getString(R.string.text_revoked_invite_for, "bella"));

        openCoOwners("rex");
        View again = rowOf(shown("bella", false));
        // After the revoke, bella is offered again with the invite button, and the invitations
        // header has gone with the empty list.
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_action).getVisibility());
        assertNull(findText(container.getWindow().getDecorView(), container.getString(R.string.label_invitations)));
    }

    @Test
    public void invitationsAcceptedAndDeclined() throws Exception {
        app = new AppRun();
        // The coco account is expected to hold pending invitations for daisy and poppy.
        container = (AppContainerActivity) app.logIn("coco", "password");
        // As a tapped co-ownership invitation opens it (NotificationListing.takeAction).
        container.showFragment(CoOwnerInviteListFragment.Companion.newInstance());
        app.settle();
        View daisy = rowOf(shown("daisy", false));
        View poppy = rowOf(shown("poppy", false));
        ((TextView) daisy.findViewById(R.id.btn_action)).performClick();
        app.settle();
        // Accepting must add daisy to the user's own profiles, as findProfileByName sees them.
        assertNotNull("the co-owned pet is one of the user's profiles now", ApiHandler.findProfileByName("daisy"));
        // Swiping declines poppy; the snackbar names the pet.
        swipeAway(poppy, container.getString(R.string.text_revoked_co_ownership_by, "poppy"));
        assertNull(ApiHandler.findProfileByName("poppy"));

        // Reopened with both invitations answered, the list shows its empty message.
        container.showFragment(CoOwnerInviteListFragment.Companion.newInstance());
        app.settle();
        View none = AppRun.view(container, R.id.text_no_invites);
        AppRun.waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(container.getString(R.string.error_no_co_owner_invites), ((TextView) none).getText().toString());
    }
}
