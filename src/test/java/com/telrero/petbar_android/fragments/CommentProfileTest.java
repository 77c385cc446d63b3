/*
 * One Robolectric test that posts a status as demo straight to the backend and then logs in. It
 * opens the status's comments and picks rex in the profile switcher dialog. It then sends a
 * comment and checks that the listed comment carries rex as its author. AppRun.shown waits for
 * text to appear, and a local rowOf climbs from a text view to its row, also stopping inside the
 * switcher layout.
 */
package com.telrero.petbar_android.fragments;

import static com.telrero.petbar_android.AppRun.shown;
import static com.telrero.petbar_android.fragments.PostMenuTest.call;
import static com.telrero.petbar_android.fragments.PostMenuTest.demoToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.util.TagAndHashLookupView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The profile that comments is chosen from my profiles (the comments screen's profile switcher). */
@RunWith(RobolectricTestRunner.class)
public class CommentProfileTest {
    /** Test input: a status posted straight to the backend by the demo account, before logging in. */
    private static void postStatus(String text) throws Exception {
        // Spaces become + for the form body; nothing else is escaped, so the text should stay
        // plain letters and spaces.
        call("POST", "post/" + demoToken(), "type=text&description=" + text.replace(' ', '+'));
    }

    /** The list row (the item view whose parent is the list) that holds the view. */
    private static View rowOf(View view) {
        // Climbs parents until the next parent is a RecyclerView or the view with id
        // layout_fragment_profile_switcher, or is not a View at all. The switcher case yields that
        // layout's direct child for a view in the dialog. If neither stop is reached, the topmost
        // View is returned.
        View v = view;
        while (v.getParent() instanceof View && !(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)
                && !(v.getParent() != null && ((View) v.getParent()).getId() == R.id.layout_fragment_profile_switcher)) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void commentGoesOutUnderTheChosenProfile() throws Exception {
        AppRun app = new AppRun();
        // Posted before logging in so the first feed load already contains it.
        postStatus("Rex chased the postman");
        Activity shown = app.logIn("demo", "password");
        View status = shown(shown.getWindow().getDecorView(), "Rex chased the postman");
        assertNotNull("the status is in the feed", status);
        rowOf(status).findViewById(R.id.btn_comment).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(CommentsFragment.class));

        shown.findViewById(R.id.btn_comments_show_current_profile).performClick();
        app.settle();
        // getLatestDialog gives the most recently created dialog, here the switcher that the
        // button just opened.
        Dialog switcher = ShadowDialog.getLatestDialog();
        assertNotNull("the profile switcher is shown", switcher);
        View rex = shown(switcher.getWindow().getDecorView(), "rex");
        assertNotNull("rex is offered", rex);
        // Clicking rex's row selects that profile, and the dialog is expected to close.
        rowOf(rex).performClick();
        app.settle();
        assertTrue(!switcher.isShowing());

        TagAndHashLookupView input = shown.findViewById(R.id.edt_comment);
        input.setText("Woof from Rex");
        ((View) input.getParent()).findViewById(R.id.btn_comment).performClick();
        View listed = shown(shown.getWindow().getDecorView(), "Woof from Rex");
        assertNotNull("the comment is listed", listed);
        TextView author = rowOf(listed).findViewById(R.id.item_username);
        // The author shown is the chosen profile, not the logged-in account name.
        assertEquals("rex", author.getText().toString());
    }
}
