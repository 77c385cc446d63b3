/*
 * Three Robolectric tests of commenting on a status that demo posts straight to the backend before
 * logging in. The first checks that a comment sent from the comments screen is listed in its
 * RecyclerView and hides the "be first" hint. The second checks that a comment swiped away and
 * then left with Back, before the undo bar times out, is still deleted, as seen through the raw
 * feed endpoint. The third checks that a blank comment in the post detail is refused with a toast
 * and left in the box. Each test starts its own AppRun.
 */
package com.telrero.petbar_android.fragments;

import static com.telrero.petbar_android.AppRun.layOut;
import static com.telrero.petbar_android.AppRun.rowOf;
import static com.telrero.petbar_android.AppRun.shown;
import static com.telrero.petbar_android.fragments.PostMenuTest.call;
import static com.telrero.petbar_android.fragments.PostMenuTest.demoToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.util.TagAndHashLookupView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A status in the feed, its comments opened from the post's comment button, a comment sent. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
    /** Test input: a status posted straight to the backend under the demo account, before logging in. */
    private static void postStatus(String text) throws Exception {
        // Spaces become + for the form body; other characters are sent unescaped.
        call("POST", "post/" + demoToken(), "type=text&description=" + text.replace(' ', '+'));
    }

    @Test
    public void commentOnAStatusInTheFeedIsListed() throws Exception {
        AppRun app = new AppRun();
        postStatus("Rex found a stick");
        Activity shown = app.logIn("demo", "password");
        assertTrue(shown instanceof AppContainerActivity);
        View status = shown(shown, "Rex found a stick");
        assertNotNull("the status is in the feed", status);

        rowOf(status).findViewById(R.id.btn_comment).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(CommentsFragment.class));
        // The empty-state text is read only after the loading image stops showing.
        AppRun.waitFor(() -> shown.findViewById(R.id.comments_loading_image).getVisibility() != View.VISIBLE);

        TextView none = shown.findViewById(R.id.comments_error_no_comments);
        assertEquals(shown.getString(R.string.hint_be_first_comment), none.getText().toString());
        TagAndHashLookupView input = shown.findViewById(R.id.edt_comment);
        // The comment box takes most of its row, beside the profile picture and the Post button.
        layOut(shown.getWindow().getDecorView());
        // The input must be wider than half of its row.
        assertTrue(input.getWidth() > ((View) input.getParent()).getWidth() / 2);
        input.setText("Good boy");
        ((View) input.getParent()).findViewById(R.id.btn_comment).performClick();
        View listed = shown(shown, "Good boy");
        assertNotNull("the comment is listed", listed);
        // The row's parent must be the comments list, so the match is a listed comment and not the
        // text left in the input.
        assertEquals(shown.findViewById(R.id.recycler_view_comments), rowOf(listed).getParent());
        // The empty hint hides once a comment exists.
        assertEquals(View.GONE, shown.findViewById(R.id.comments_error_no_comments).getVisibility());
    }

    @Test
    public void commentDeletedJustBeforeLeavingIsDeleted() throws Exception {
        AppRun app = new AppRun();
        postStatus("Rex chewed a shoe");
        Activity shown = app.logIn("demo", "password");
        rowOf(shown(shown, "Rex chewed a shoe")).findViewById(R.id.btn_comment).performClick();
        app.settle();
        AppRun.waitFor(() -> shown.findViewById(R.id.comments_loading_image).getVisibility() != View.VISIBLE);
        TagAndHashLookupView input = shown.findViewById(R.id.edt_comment);
        input.setText("Bad dog");
        ((View) input.getParent()).findViewById(R.id.btn_comment).performClick();
        View row = rowOf(shown(shown, "Bad dog"));
        // Page 0 of demo's feed; its raw response is searched for the comment text.
        String feed = "feed/" + demoToken() + "/0";
        // Precondition: the comment reached the server before it is swiped.
        assertTrue(call("GET", feed, null).contains("Bad dog"));

        // The row swiped away, as the list's SwipeTouchCallback reports it, then Back before the undo bar goes.
        CommentsFragment comments = (CommentsFragment) ((AppContainerActivity) shown).getSupportFragmentManager()
                .findFragmentById(R.id.container_fragment);
        // Position 0 is passed because the new comment is the only one on this fresh status.
        comments.onSwiped(((RecyclerView) row.getParent()).getChildViewHolder(row), ItemTouchHelper.LEFT, 0);
        // Back is pressed while the undo snackbar still shows; the deletion must still be sent as
        // the screen closes.
        shown.onBackPressed();
        app.settle();
        assertFalse("the comment is deleted", call("GET", feed, null).contains("Bad dog"));
    }

    @Test
    public void emptyCommentInThePostDetailIsNotSent() throws Exception {
        AppRun app = new AppRun();
        postStatus("Rex asleep in the sun");
        Activity shown = app.logIn("demo", "password");
        View status = shown(shown, "Rex asleep in the sun");
        assertNotNull("the status is in the feed", status);

        // Tapping the post body opens PostDetailFragment, which has its own comment input.
        rowOf(status).findViewById(R.id.item_content).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(PostDetailFragment.class));

        TagAndHashLookupView input = shown.findViewById(R.id.comment_input);
        // Whitespace only, which counts as no comment.
        input.setText("   ");
        // Fires the keyboard's Send action on the inner EditText, the path the Send key takes.
        input.getEditTextView().onEditorAction(EditorInfo.IME_ACTION_SEND);
        app.settle();
        assertEquals(shown.getString(R.string.error_no_comment_entered), ShadowToast.getTextOfLatestToast());
        // The refused text stays in the box.
        assertEquals("   ", input.getEditTextView().getText().toString());
    }
}
