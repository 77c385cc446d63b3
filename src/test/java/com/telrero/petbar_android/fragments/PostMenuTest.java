/*
 * Drives a feed post's overflow menu in Robolectric against a live HTTP backend whose base URL
 * comes from the petbar.api.base system property. The static helpers seed and read backend state
 * over HTTP, and menuItem and confirm drive the UI. Each test builds a new AppRun and seeds its
 * posts before logging in, so the first feed load already holds them. It then taps one menu item
 * and checks the toast, the current fragment and what the backend reports. Backend state outlives
 * each test, so sign-ups take names from unique to avoid colliding with earlier runs.
 */
package com.telrero.petbar_android.fragments;

import static com.telrero.petbar_android.AppRun.rowOf;
import static com.telrero.petbar_android.AppRun.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.util.TagAndHashLookupView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The post menu of a feed post (share to the feed, share link, report, block, delete). */
@RunWith(RobolectricTestRunner.class)
public class PostMenuTest {
    /** One call to the backend stand-in, as test input or to read its state; returns the body. */
    static String call(String method, String path, String body) throws Exception {
        // The property is joined straight to "api/", so it must end with a slash; the path carries
        // the token and any ids, for example "feed/<token>/0".
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("petbar.api.base") + "api/" + path).openConnection();
        c.setRequestMethod(method);
        // GET callers pass null, so output is enabled and a body written only when there is one.
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request. Any status but 200 fails the test here, with the path
        // as the message, before the body is read.
        assertEquals(path, 200, c.getResponseCode());
        // The "\\A" delimiter makes Scanner return the whole stream as one token; an empty body
        // would throw NoSuchElementException instead.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * Pulls the first value of key from JSON text by regex, quoted or not, up to the next quote,
     * comma or brace: in {"id":42,"loginToken":"ab12"}, "id" gives 42 and "loginToken" gives ab12.
     */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        // A missing key fails the test with the key as the message, rather than letting group(1)
        // throw.
        assertTrue(key, m.find());
        return m.group(1);
    }

    static String demoToken() throws Exception {
        // Logs in again on every call and returns the token from the login response.
        return field(call("POST", "login", "userName=demo&password=password"), "loginToken");
    }

    /** Test input: another owner signs up, posts a status, and demo follows them. Returns the poster's token. */
    static String followedPoster(String name, String status) throws Exception {
        // The JSON is built by concatenation, so name must contain no quotes; the same name fills
        // the user name, full name and email.
        String signUp = call("POST", "account/", "{\"userName\":\"" + name + "\",\"acceptedTOC\":\"true\",\"fullName\":\"" + name
                + "\",\"emailAddress\":\"" + name + "@example.com\",\"password\":\"secret\"}");
        String token = field(signUp, "loginToken");
        // Following the new account's id with demo's token is what puts the status below into
        // demo's feed.
        call("POST", "follow/" + demoToken(), "profileId=" + field(signUp, "id") + "&follow=true");
        // Form-encoded by hand: only spaces become '+', so statuses are kept to plain words.
        call("POST", "post/" + token, "type=text&description=" + status.replace(' ', '+'));
        return token;
    }

    /**
     * nanoTime modulo 10^9 written in base 36 gives at most six characters after the prefix.
     */
    static String unique(String prefix) { return prefix + Long.toString(System.nanoTime() % 1_000_000_000L, 36); }

    /** Opens the ⋯ menu of the feed row showing the text and taps the item. */
    private static void menuItem(AppRun app, String text, int item) throws Exception {
        // The post is located by its visible text, so the text must be unique in the feed.
        View status = shown(app.activity, text);
        assertNotNull("the post is in the feed", status);
        // The dots button is looked up inside the post's own row, so the menu that opens belongs
        // to that post.
        rowOf(status).findViewById(R.id.item_dots).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // A hidden or disabled item fails here, before any tap.
        assertTrue(popup.getMenu().findItem(item).isVisible() && popup.getMenu().findItem(item).isEnabled());
        // The item listener is called directly, since a Robolectric popup has no item views to
        // click.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        app.settle();
    }

    private static void confirm(AppRun app) throws Exception {
        // Settling first lets the dialog opened by the menu appear; settling after lets the work
        // started by the positive button run.
        app.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
    }

    @Test
    public void shareToFeedWithStatusCreatesASharedPost() throws Exception {
        AppRun app = new AppRun();
        String name = unique("sh");
        // Seeded before logIn so the first feed load includes the followed poster's status.
        followedPoster(name, "Bella at the beach");
        app.logIn("demo", "password");
        menuItem(app, "Bella at the beach", R.id.itemFeed);

        // The share-to-feed item opens a dialog, and the status is typed into its lookup field.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TagAndHashLookupView) dialog.findViewById(R.id.input_status_text)).setText("Look at this");
        confirm(app);
        // Sharing completes asynchronously, so the toast is awaited before its text is compared.
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.activity.getString(R.string.text_post_shared), ShadowToast.getTextOfLatestToast());
        String feed = call("GET", "feed/" + demoToken() + "/0", null);
        // A substring check on the backend's JSON: it depends on key order and on no whitespace,
        // and expects a share with an empty title and the typed description.
        assertTrue(feed, feed.contains("\"type\":\"share\",\"title\":\"\",\"description\":\"Look at this\""));

        // Pulled into the feed and opened, the shared post is titled as one.
        RecyclerView list = app.activity.findViewById(R.id.recycler_view);
        SwipeRefreshLayout refresher = app.activity.findViewById(R.id.swipe_refresh_feed);
        // The refresh from the first load must end before the pull, or the pull could be absorbed
        // by it.
        AppRun.waitFor(() -> !refresher.isRefreshing());
        AppRun.pullToRefresh(refresher);
        AppRun.waitFor(() -> FeedPostTest.descriptions(list).contains("Look at this"));
        // The index into descriptions is used as an adapter position.
        int shared = FeedPostTest.descriptions(list).indexOf("Look at this");
        // Scrolling and then laying out binds a holder at that position;
        // findViewHolderForAdapterPosition returns null for positions not laid out.
        list.scrollToPosition(shared);
        AppRun.layOut(app.activity.getWindow().getDecorView());
        list.findViewHolderForAdapterPosition(shared).itemView.findViewById(R.id.item_content).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(PostDetailFragment.class));
        // The title is searched only inside the toolbar, so the same string elsewhere does not
        // count.
        assertNotNull(shown(app.activity.findViewById(R.id.container_toolbar), app.activity.getString(R.string.title_shared_post)));
    }

    @Test
    public void shareLinkOfMyPostIsCopied() throws Exception {
        AppRun app = new AppRun();
        // Posted with demo's own token, so the post is demo's, which is the case where the link
        // item is enabled.
        call("POST", "post/" + demoToken(), "type=text&description=Rex+learned+to+sit");
        app.logIn("demo", "password");
        menuItem(app, "Rex learned to sit", R.id.itemLink);
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ShareLinkFragment.class));

        EditText link = app.activity.findViewById(R.id.edit_share_show_link);
        // The link is filled in asynchronously, so the test waits for its "/p/" part.
        AppRun.waitFor(() -> link.getText().toString().contains("/p/"));
        app.activity.findViewById(R.id.btn_copy_link).performClick();
        assertEquals(app.activity.getString(R.string.text_text_copied_clipboard), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The clip must match the field exactly, and the field must hold a full http(s) URL.
        assertEquals(link.getText().toString(), copied);
        assertTrue(copied, copied.startsWith("http"));
    }

    @Test
    public void shareLinkOfAnotherOwnersPostIsNotOffered() throws Exception {
        AppRun app = new AppRun();
        followedPoster(unique("ln"), "Milo on the couch");
        app.logIn("demo", "password");
        // menuItem is not used here because it asserts the item is enabled.
        View status = shown(app.activity, "Milo on the couch");
        rowOf(status).findViewById(R.id.item_dots).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // On another owner's post the link item is present but disabled, and delete is hidden.
        assertFalse(popup.getMenu().findItem(R.id.itemLink).isEnabled());
        assertFalse(popup.getMenu().findItem(R.id.itemDelete).isVisible());
    }

    @Test
    public void reportWithAReasonIsSent() throws Exception {
        AppRun app = new AppRun();
        followedPoster(unique("rp"), "Buy cheap pet food here");
        app.logIn("demo", "password");
        menuItem(app, "Buy cheap pet food here", R.id.itemReport);
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ReportFragment.class));

        ((EditText) app.activity.findViewById(R.id.report_text)).setText("spam spam");
        app.activity.findViewById(R.id.btn_submit_report).performClick();
        // The submit button leaves the view hierarchy once the report is sent; the toolbar title
        // then shows success.
        AppRun.waitFor(() -> app.activity.findViewById(R.id.btn_submit_report) == null);
        assertNull(app.activity.findViewById(R.id.btn_submit_report));
        assertEquals(app.activity.getString(R.string.title_successful_report),
                ((androidx.appcompat.widget.Toolbar) app.activity.findViewById(R.id.container_toolbar)).getTitle().toString());
    }

    @Test
    public void reportWithTooShortAReasonIsRefused() throws Exception {
        AppRun app = new AppRun();
        followedPoster(unique("rq"), "Free puppies today");
        app.logIn("demo", "password");
        menuItem(app, "Free puppies today", R.id.itemReport);

        ((EditText) app.activity.findViewById(R.id.report_text)).setText("  spam  ");
        // A refused reason keeps the report screen, with its submit button still enabled for
        // another try.
        app.activity.findViewById(R.id.btn_submit_report).performClick();
        app.settle();
        assertEquals(app.activity.getString(R.string.error_report_not_so_detailed), ShadowToast.getTextOfLatestToast());
        assertTrue(app.activity.findViewById(R.id.btn_submit_report).isEnabled());
    }

    @Test
    public void blockedPosterLeavesTheFeed() throws Exception {
        AppRun app = new AppRun();
        String name = unique("bl");
        followedPoster(name, "Loud barking video soon");
        app.logIn("demo", "password");
        menuItem(app, "Loud barking video soon", R.id.itemBlock);
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast names the blocked poster's user name.
        assertEquals(app.activity.getString(R.string.response_profile_blocked, name), ShadowToast.getTextOfLatestToast());
        String blocks = call("GET", "blocks/" + demoToken(), null);
        // Both the block list and the feed are read from the backend, not the app, to show the
        // block was stored.
        assertTrue(blocks, blocks.contains("\"userName\":\"" + name + "\""));
        assertFalse(call("GET", "feed/" + demoToken() + "/0", null).contains("Loud barking video soon"));
    }

    @Test
    public void deletingMyPostRemovesIt() throws Exception {
        AppRun app = new AppRun();
        call("POST", "post/" + demoToken(), "type=text&description=Typo+in+this+post");
        app.logIn("demo", "password");
        menuItem(app, "Typo in this post", R.id.itemDelete);
        confirm(app);
        // Earlier toasts may exist, so the wait is for this exact text, not for any toast.
        AppRun.waitFor(() -> app.activity.getString(R.string.response_post_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.activity.getString(R.string.response_post_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(call("GET", "feed/" + demoToken() + "/0", null).contains("Typo in this post"));
        app.settle();
        // After settling, the container is still the current activity and no view shows the
        // deleted text.
        assertTrue(app.activity instanceof AppContainerActivity);
        assertNull(shown(app.activity, "Typo in this post"));
    }
}
