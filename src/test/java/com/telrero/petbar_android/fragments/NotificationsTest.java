/*
 * Exercises the notifications screen in Robolectric against the backend that AppRun talks to.
 * commentsOnDemosPost seeds notifications for demo: demo makes a post and gigi comments on it.
 * openAlerts logs demo in and switches to the alerts tab. The paging test checks the first page
 * and that the server's unread count drops to zero. It then flings to load the older page and
 * hands a push message to the messaging service to prepend a row. The tap test follows a comment
 * row to the post's comments and back out.
 */
package com.telrero.petbar_android.fragments;

import static com.telrero.petbar_android.AppRun.call;
import static com.telrero.petbar_android.AppRun.first;
import static com.telrero.petbar_android.AppRun.layOut;
import static com.telrero.petbar_android.AppRun.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notifications list of the container's alerts tab, paged, marked read, refreshed by a push and tapped. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Logs the user in through AppRun.user and keeps the first element of the result, which
     * callers put into request paths as the token.
     */
    private static String token(String name, String password) throws Exception {
        return AppRun.user(name, password)[0];
    }

    /** Another user comments on a new post of demo's the given number of times: one notification each. */
    private static void commentsOnDemosPost(String prefix, int count) throws Exception {
        // Demo creates a new text post, and the regex's group takes the post's id from the reply,
        // so each call comments on a post of its own.
        String post = first("\"post\":\\{\"id\":(\\d+)", call("POST", "post/" + token("demo", "password"), "type=text&description=Notes+post"));
        String gigi = token("gigi", "secret1");
        // Messages are numbered from 1: prefix Paged with count 25 gives Paged 1 to Paged 25, and
        // Paged 25 is the newest. The plus signs are form-encoded spaces.
        for (int i = 1; i <= count; i++) call("POST", "comment/" + gigi, "postId=" + post + "&message=" + prefix + "+" + i);
    }

    private static Activity openAlerts(AppRun app) throws Exception {
        Activity shown = app.logIn("demo", "password");
        shown.findViewById(R.id.container_tab_alerts).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(NotificationsFragment.class));
        return shown;
    }

    @Test
    public void notificationsArePagedAndMarkedRead() throws Exception {
        AppRun app = new AppRun();
        commentsOnDemosPost("Paged", 25);
        // The regex needs a count of at least two digits, that is 10 or more, so the new comments
        // are still unread before the screen opens.
        assertTrue(unreadTotals().matches(".*\"notifications\":[1-9]\\d+.*"));
        Activity shown = openAlerts(app);
        // The newest notification heads the list, so Paged 25 is found without scrolling.
        assertNotNull(shown(shown, shown.getString(R.string.notif_subtext_new_comment, "Paged 25")));
        RecyclerView list = shown.findViewById(R.id.notification_recycler_view);
        assertEquals(20, list.getAdapter().getItemCount());
        // Marking as read happens on the server after the screen opens, so the test polls the
        // count until it reaches zero.
        AppRun.waitFor(() -> unreadTotals().contains("\"notifications\":0"));
        assertTrue("all are marked read", unreadTotals().contains("\"notifications\":0"));
        assertTrue("the list stays shown", AppContainerActivity.isCurrentFragmentClass(NotificationsFragment.class));
        assertEquals(View.GONE, shown.findViewById(R.id.container_badge_alerts).getVisibility());

        // Row 19 is the last row of the 20-row first page. Laying out the decor view applies the
        // scroll before the fling.
        list.scrollToPosition(19);
        layOut(shown.getWindow().getDecorView());
        list.getOnFlingListener().onFling(0, 2000); // a fling down at the bottom of the list
        AppRun.waitFor(() -> list.getAdapter().getItemCount() > 20);
        app.settle(); // the rest of the older page read into the list
        assertTrue(list.getAdapter().getItemCount() > 20);
        // Paged 1, the oldest comment of this test, lands at row 24: the 20 rows of page one, then
        // Paged 5 to Paged 1.
        list.scrollToPosition(24);
        assertNotNull("the older page is appended", shown(shown, shown.getString(R.string.notif_subtext_new_comment, "Paged 1")));

        // A push while the list is shown prepends the newer notifications.
        int count = list.getAdapter().getItemCount();
        // The comment is stored on the server before the push arrives, so the refresh that the
        // push causes can find it.
        commentsOnDemosPost("Pushed", 1);
        org.robolectric.Robolectric.setupService(com.telrero.petbar_android.MyFirebaseMessagingService.class).onMessageReceived(
                new com.google.firebase.messaging.RemoteMessage.Builder("petbar@fcm.googleapis.com")
                        .addData("title_loc_key", "NOTIF_COMMENT_TITLE").addData("body_loc_key", "NOTIF_COMMENT_BODY")
                        .addData("title_loc_args", "[\"gigi\"]").addData("body_loc_args", "[\"Pushed 1\"]").build());
        AppRun.waitFor(() -> list.getAdapter().getItemCount() > count);
        // Exactly one row is added, and no row already shown is repeated.
        assertEquals(count + 1, list.getAdapter().getItemCount());
        list.scrollToPosition(0);
        assertNotNull(shown(shown, shown.getString(R.string.notif_subtext_new_comment, "Pushed 1")));
    }

    @Test
    public void tappedCommentNotificationOpensThePost() throws Exception {
        AppRun app = new AppRun();
        commentsOnDemosPost("Tapped", 1);
        Activity shown = openAlerts(app);
        View row = shown(shown, shown.getString(R.string.notif_subtext_new_comment, "Tapped 1"));
        assertNotNull(row);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        app.settle();
        // a comment opens the post's detail, which goes on to its comments
        assertTrue(AppContainerActivity.isCurrentFragmentClass(CommentsFragment.class));
        assertNotNull("the comment is shown", shown(shown, "Tapped 1"));

        // Back shows the post, and Back again the notifications.
        shown.onBackPressed();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(PostDetailFragment.class));
        shown.onBackPressed();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(NotificationsFragment.class));
    }

    /**
     * Logs demo in again on each call. Checked failures become AssertionError so the method can be
     * used inside waitFor lambdas.
     */
    private static String unreadTotals() {
        try {
            return call("GET", "unreadTotals/" + token("demo", "password"), null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
