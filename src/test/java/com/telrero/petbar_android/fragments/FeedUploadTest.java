/*
 * Checks the queued-upload path from start to end. In the container, the post tab's gallery button
 * hands a file to the preview, and submitting finishes the preview. The container's feed then
 * uploads the clip and reports the result with a toast and a hidden progress bar. The gallery
 * reply and the storage permission come through Robolectric shadows, and the result is confirmed
 * by reading the demo feed from the backend.
 */
package com.telrero.petbar_android.fragments;

import static com.telrero.petbar_android.fragments.PostMenuTest.call;
import static com.telrero.petbar_android.fragments.PostMenuTest.demoToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.activity.CameraPreviewActivity;
import com.telrero.petbar_android.util.TagAndHashLookupView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** A post made in the preview is queued, and the feed it opens uploads it and shows the outcome. */
@RunWith(RobolectricTestRunner.class)
public class FeedUploadTest {
    /**
     * Searches the view tree depth-first for the first Button whose text equals the given text,
     * and returns null if there is none. contentEquals compares against any CharSequence,
     * including styled text. The caller clicks the result directly, so a missing button ends in a
     * NullPointerException.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void queuedVideoIsUploadedByTheFeed() throws Exception {
        AppRun app = new AppRun();
        // logIn returns the activity shown after logging in, here the container.
        Activity container = app.logIn("demo", "password");
        container.findViewById(R.id.container_tab_post).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(UploadFragment.class));

        // Test input: a clip the gallery hands back.
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "walk.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        button(container.getWindow().getDecorView(), container.getString(R.string.action_from_gallery)).performClick();
        // The gallery click started an ACTION_GET_CONTENT request for a result; the shadow records
        // the request instead of launching anything.
        ShadowActivity.IntentForResult pick = shadowOf(container).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Answers that recorded request the way a picker would, with the clip's file URI, so the
        // container receives it as the result of its own request.
        shadowOf(container).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        app.settle();
        // Handling the picked file opens the preview activity.
        assertTrue(app.activity instanceof CameraPreviewActivity);

        ((TagAndHashLookupView) app.activity.findViewById(R.id.description)).setText("Rex at the park");
        app.activity.findViewById(R.id.btnSubmit).performClick();
        // Submitting finishes the preview; the settle afterwards brings the container back in
        // front.
        AppRun.waitFor(() -> app.activity.isFinishing());
        app.settle();
        assertTrue(app.activity instanceof AppContainerActivity);
        assertTrue(AppContainerActivity.isCurrentFragmentClass(FeedFragment.class));
        String completed = app.activity.getString(R.string.text_upload_completed);
        // The upload runs after the feed is shown, so the test waits for the completion toast.
        AppRun.waitFor(() -> completed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(completed, ShadowToast.getTextOfLatestToast());
        // Once the upload is done, the progress bar is hidden but keeps its space.
        assertEquals(View.INVISIBLE, app.activity.findViewById(R.id.uploadProgress).getVisibility());
        String feed = call("GET", "feed/" + demoToken() + "/0", null);
        // The type and the caption must sit next to each other in one post's JSON.
        assertTrue(feed, feed.contains("\"type\":\"video\",\"title\":\"Rex at the park\""));
    }
}
