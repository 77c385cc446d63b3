package com.telrero.petbar_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.util.TagAndHashLookupView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** E1/E7: a status in the feed, its comments opened from the post's comment button, a comment sent. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
    /** Test input: a status posted straight to the backend under the demo account, before logging in. */
    private static void postStatus(String text) throws Exception {
        String base = System.getProperty("petbar.api.base");
        String token = null;
        HttpURLConnection login = (HttpURLConnection) new URL(base + "api/login").openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write("userName=demo&password=password".getBytes(StandardCharsets.UTF_8));
        Matcher m = Pattern.compile("\"loginToken\"\\s*:\\s*\"(\\w+)\"")
                .matcher(new Scanner(login.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        if (m.find()) token = m.group(1);
        assertNotNull(token);
        HttpURLConnection post = (HttpURLConnection) new URL(base + "api/post/" + token).openConnection();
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

    /** The feed row (the post's own item view) that shows the text. */
    private static View rowOf(View textView) {
        View v = textView;
        while (v.getParent() instanceof View && !(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static View shown(Activity activity, String text) throws Exception {
        View root = activity.getWindow().getDecorView();
        AppRun.waitFor(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            return findText(root, text) != null;
        });
        return findText(root, text);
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
        AppRun.waitFor(() -> shown.findViewById(R.id.comments_loading_image).getVisibility() != View.VISIBLE);

        TagAndHashLookupView input = shown.findViewById(R.id.edt_comment);
        input.setText("Good boy");
        ((View) input.getParent()).findViewById(R.id.btn_comment).performClick();
        View listed = shown(shown, "Good boy");
        assertNotNull("the comment is listed", listed);
        assertEquals(shown.findViewById(R.id.recycler_view_comments), rowOf(listed).getParent());
        assertEquals(View.GONE, shown.findViewById(R.id.comments_error_no_comments).getVisibility());
    }

    @Test
    public void emptyCommentInThePostDetailIsNotSent() throws Exception {
        AppRun app = new AppRun();
        postStatus("Rex asleep in the sun");
        Activity shown = app.logIn("demo", "password");
        View status = shown(shown, "Rex asleep in the sun");
        assertNotNull("the status is in the feed", status);

        rowOf(status).findViewById(R.id.item_content).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(PostDetailFragment.class));

        TagAndHashLookupView input = shown.findViewById(R.id.comment_input);
        input.setText("   ");
        input.getEditTextView().onEditorAction(EditorInfo.IME_ACTION_SEND);
        app.settle();
        assertEquals(shown.getString(R.string.error_no_comment_entered), ShadowToast.getTextOfLatestToast());
        assertEquals("   ", input.getEditTextView().getText().toString());
    }
}
