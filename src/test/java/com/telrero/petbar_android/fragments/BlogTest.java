/*
 * Walks from the container's Settings menu to the stories and news list, switches its section tab
 * and opens an article. SettingsActivity finishes with a result that Robolectric does not deliver
 * by itself, so the test hands that result to the container and makes the container AppRun's
 * activity again before settling. The titles helper lays out the window and reads text_title from
 * each attached row, so it sees only rows that the RecyclerView has actually bound.
 */
package com.telrero.petbar_android.fragments;

import static com.telrero.petbar_android.AppRun.layOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The stories & news list opened from Settings, its sections, and an article read in the WebView. */
@RunWith(RobolectricTestRunner.class)
public class BlogTest {
    /** Titles of the posts the list shows. */
    private static List<String> titles(Activity shown) {
        View root = shown.getWindow().getDecorView();
        // Without a layout pass the RecyclerView attaches no children, and the list would always
        // read as empty.
        layOut(root);
        List<String> out = new ArrayList<>();
        RecyclerView list = shown.findViewById(R.id.blog_recycler_view);
        // When the list is not on screen yet, the helper returns an empty result instead of
        // throwing, so waitFor keeps polling.
        if (list == null) return out;
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.text_title)).getText().toString());
        }
        return out;
    }

    @Test
    public void storiesFromSettingsListSectionsAndOpenAnArticle() throws Exception {
        AppRun app = new AppRun();
        Activity container = app.logIn("demo", "password");
        ((Toolbar) container.findViewById(R.id.container_toolbar)).getMenu()
                .performIdentifierAction(R.id.container_menu_settings, 0);
        app.settle();
        Activity settings = app.activity;
        assertTrue(settings instanceof SettingsActivity);
        settings.findViewById(R.id.btnStoriesNews).performClick();
        // The button finishes SettingsActivity instead of opening the list itself; the container
        // acts on its result.
        assertTrue(settings.isFinishing());
        // Android hands the settings' result back to the container that started it for a result.
        shadowOf(container).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        // Settings is finishing, so the container becomes the activity that the next settle works
        // on.
        app.activity = container;
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(BlogListFragment.class));

        // The default section returns two posts, and its own tab button is then disabled.
        AppRun.waitFor(() -> titles(container).size() == 2);
        assertEquals(List.of("Puppy training tips", "Choosing a first pet"), titles(container));
        assertFalse("the shown section's tab is off", container.findViewById(R.id.btn_tab_meet_fans).isEnabled());

        container.findViewById(R.id.btn_tab_interviews).performClick();
        AppRun.waitFor(() -> titles(container).equals(List.of("Summer care for cats")));
        assertEquals(List.of("Summer care for cats"), titles(container));
        assertEquals(container.getString(R.string.text_blog_interviews_blurb),
                ((TextView) container.findViewById(R.id.txt_blurb)).getText().toString());

        ((RecyclerView) container.findViewById(R.id.blog_recycler_view)).getChildAt(0).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(BlogDetailFragment.class));
        assertEquals("Summer care for cats", ((Toolbar) container.findViewById(R.id.container_toolbar)).getTitle().toString());
        WebView article = container.findViewById(R.id.blog_webview);
        // The article is loaded with loadDataWithBaseURL rather than from a URL, so its HTML is
        // checked through the shadow's record of that last call.
        AppRun.waitFor(() -> shadowOf(article).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(article).getLastLoadDataWithBaseURL().data.contains("Summer care for cats: a short article."));
    }
}
