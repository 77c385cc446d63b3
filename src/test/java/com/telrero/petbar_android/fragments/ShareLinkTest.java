/*
 * Checks that the post menu's link item opens ShareLinkFragment with the post's web link, and that
 * the copy button puts that exact link on the clipboard. A status is first created on the backend
 * through PostMenuTest's call helper. The test then logs in as the demo account, finds the status
 * in the feed and opens its menu. The expected link is built from the test server's base URL, "p/"
 * and the id the backend returned.
 */
package com.telrero.petbar_android.fragments;

import static com.telrero.petbar_android.AppRun.findText;
import static com.telrero.petbar_android.AppRun.first;
import static com.telrero.petbar_android.AppRun.layOut;
import static com.telrero.petbar_android.AppRun.rowOf;
import static com.telrero.petbar_android.fragments.PostMenuTest.call;
import static com.telrero.petbar_android.fragments.PostMenuTest.demoToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.robolectric.Shadows.shadowOf;

/** A post's web link (webViewUrl), shown from the post menu's link item and copied. */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {
    /** Test input: a status posted straight to the backend by the demo account; returns its id. */
    private static String postStatus(String text) throws Exception {
        // The regex takes the digits of the id inside the reply's "post" object. Spaces become '+'
        // as in form encoding, so "Rex on the beach" is sent as "Rex+on+the+beach".
        return first("\"post\":\\{\"id\":(\\d+)", call("POST", "post/" + demoToken(), "type=text&description=" + text.replace(' ', '+')));
    }

    @Test
    public void linkItemShowsThePostsWebLinkAndCopiesIt() throws Exception {
        AppRun app = new AppRun();
        String id = postStatus("Rex on the beach");
        Activity shown = app.logIn("demo", "password");
        View root = shown.getWindow().getDecorView();
        // The feed loads asynchronously. Each pass lays the window out again so that newly bound
        // rows can be found by their text.
        AppRun.waitFor(() -> {
            layOut(root);
            return findText(root, "Rex on the beach") != null;
        });
        View status = findText(root, "Rex on the beach");
        assertNotNull("the status is in the feed", status);

        // rowOf climbs from the text to its feed row, so the dots button clicked belongs to this
        // post and not to another row.
        rowOf(status).findViewById(R.id.item_dots).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(R.id.itemLink).isEnabled());
        // The popup is not really shown here, so its click listener is called directly with the
        // link item, as a tap would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.itemLink));
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ShareLinkFragment.class));

        // For example, with an id of 42 the link is the base URL followed by "p/42".
        String link = app.server.baseUrl() + "p/" + id;
        EditText text = shown.findViewById(R.id.edit_share_show_link);
        // The field is filled after the fragment opens, so the test waits for the exact link
        // before asserting it.
        AppRun.waitFor(() -> link.equals(text.getText().toString()));
        assertEquals(link, text.getText().toString());
        shown.findViewById(R.id.btn_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) shown.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
