package com.telrero.petbar_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.util.TagAndHashLookupView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A6: the profile that comments is chosen from my profiles (the comments screen's profile switcher). */
@RunWith(RobolectricTestRunner.class)
public class CommentProfileTest {
    /** Test input: a status posted straight to the backend by the demo account, before logging in. */
    private static void postStatus(String text) throws Exception {
        String base = System.getProperty("petbar.api.base");
        HttpURLConnection login = (HttpURLConnection) new URL(base + "api/login").openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write("userName=demo&password=password".getBytes(StandardCharsets.UTF_8));
        Matcher m = Pattern.compile("\"loginToken\"\\s*:\\s*\"(\\w+)\"")
                .matcher(new Scanner(login.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        assertTrue(m.find());
        HttpURLConnection post = (HttpURLConnection) new URL(base + "api/post/" + m.group(1)).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("type=text&description=" + text.replace(' ', '+')).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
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

    /** The list row (the item view whose parent is the list) that holds the view. */
    private static View rowOf(View view) {
        View v = view;
        while (v.getParent() instanceof View && !(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)
                && !(v.getParent() != null && ((View) v.getParent()).getId() == R.id.layout_fragment_profile_switcher)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static View shown(View root, String text) throws Exception {
        AppRun.waitFor(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            return findText(root, text) != null;
        });
        return findText(root, text);
    }

    @Test
    public void commentGoesOutUnderTheChosenProfile() throws Exception {
        AppRun app = new AppRun();
        postStatus("Rex chased the postman");
        Activity shown = app.logIn("demo", "password");
        View status = shown(shown.getWindow().getDecorView(), "Rex chased the postman");
        assertNotNull("the status is in the feed", status);
        rowOf(status).findViewById(R.id.btn_comment).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(CommentsFragment.class));

        shown.findViewById(R.id.btn_comments_show_current_profile).performClick();
        app.settle();
        Dialog switcher = ShadowDialog.getLatestDialog();
        assertNotNull("the profile switcher is shown", switcher);
        View rex = shown(switcher.getWindow().getDecorView(), "rex");
        assertNotNull("rex is offered", rex);
        rowOf(rex).performClick();
        app.settle();
        assertTrue(!switcher.isShowing());

        TagAndHashLookupView input = shown.findViewById(R.id.edt_comment);
        input.setText("Woof from Rex");
        ((View) input.getParent()).findViewById(R.id.btn_comment).performClick();
        View listed = shown(shown.getWindow().getDecorView(), "Woof from Rex");
        assertNotNull("the comment is listed", listed);
        TextView author = rowOf(listed).findViewById(R.id.item_username);
        assertEquals("rex", author.getText().toString());
    }
}
