package com.telrero.petbar_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/** O4: a post's web link (webViewUrl), shown from the post menu's link item and copied. */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {
    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex, m.find());
        return m.group(1);
    }

    /** Test input: a status posted straight to the backend by the demo account; returns its id. */
    private static String postStatus(String text) throws Exception {
        String base = System.getProperty("petbar.api.base");
        HttpURLConnection login = (HttpURLConnection) new URL(base + "api/login").openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write("userName=demo&password=password".getBytes(StandardCharsets.UTF_8));
        String token = find("\"loginToken\"\\s*:\\s*\"(\\w+)\"", new Scanner(login.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        HttpURLConnection post = (HttpURLConnection) new URL(base + "api/post/" + token).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("type=text&description=" + text.replace(' ', '+')).getBytes(StandardCharsets.UTF_8));
        return find("\"post\":\\{\"id\":(\\d+)", new Scanner(post.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The feed row (the post's own item view) that shows the text. */
    private static View rowOf(View textView) {
        View v = textView;
        while (v.getParent() instanceof View && !(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void linkItemShowsThePostsWebLinkAndCopiesIt() throws Exception {
        AppRun app = new AppRun();
        String id = postStatus("Rex on the beach");
        Activity shown = app.logIn("demo", "password");
        View root = shown.getWindow().getDecorView();
        AppRun.waitFor(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            return findText(root, "Rex on the beach") != null;
        });
        View status = findText(root, "Rex on the beach");
        assertNotNull("the status is in the feed", status);

        rowOf(status).findViewById(R.id.item_dots).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(R.id.itemLink).isEnabled());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.itemLink));
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ShareLinkFragment.class));

        String link = app.server.baseUrl() + "p/" + id;
        EditText text = shown.findViewById(R.id.edit_share_show_link);
        AppRun.waitFor(() -> link.equals(text.getText().toString()));
        assertEquals(link, text.getText().toString());
        shown.findViewById(R.id.btn_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) shown.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
