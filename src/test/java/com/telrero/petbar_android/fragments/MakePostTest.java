/*
 * Covers posting from the container's make-a-post tab. pick grants storage access, writes the file
 * into the cache, logs in, opens the tab, and answers the gallery request with the file. It
 * returns whatever activity comes up next. A video is then captioned, submitted and uploaded, and
 * checked both by the toast and in the backend's feed; a text file is refused at once by the
 * preview.
 */
package com.telrero.petbar_android.fragments;

import static com.telrero.petbar_android.AppRun.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.telrero.petbar_android.ApiHandler;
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
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

/** A post made from the container's make-a-post tab: a picked file previewed, captioned and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class MakePostTest {

    /** Logs in, opens the make-a-post tab and picks the file from the gallery; returns the preview. */
    private static Activity pick(AppRun app, String name, byte[] content) throws Exception {
        // The permission and the file both exist before the gallery is asked for the file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content);
        Activity container = app.logIn("demo", "password");
        container.findViewById(R.id.container_tab_post).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(UploadFragment.class));
        // findText locates the view showing this label; if no view has it, the click throws.
        findText(container.getWindow().getDecorView(), container.getString(R.string.action_from_gallery)).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(container).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The gallery answers with the picked file.
        shadowOf(container).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        app.settle();
        // AppRun tracks the current activity, so this is whatever the picked file opened.
        return app.activity;
    }

    @Test
    public void pickedVideoIsCaptionedUploadedAndInTheFeed() throws Exception {
        AppRun app = new AppRun();
        // These bytes are written under a .mp4 name as the picked video.
        Activity preview = pick(app, "walk.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        assertTrue(preview instanceof CameraPreviewActivity);
        // Media posts show the caption field.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.lyt_description).getVisibility());
        ((TagAndHashLookupView) preview.findViewById(R.id.description)).setText("Rex on his walk");
        preview.findViewById(R.id.btnSubmit).performClick();
        // Waits first, then asserts, so a timeout still fails with a clear assertion.
        AppRun.waitFor(preview::isFinishing);
        assertTrue(preview.isFinishing());
        app.settle();
        Activity feed = app.activity;
        assertTrue(feed instanceof AppContainerActivity);
        assertTrue(AppContainerActivity.isCurrentFragmentClass(FeedFragment.class));
        // The upload finishes after the feed is back, so the test waits for the completion toast.
        AppRun.waitFor(() -> feed.getString(R.string.text_upload_completed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(feed.getString(R.string.text_upload_completed), ShadowToast.getTextOfLatestToast());
        // The stand-in's feed now holds the video post with its caption.
        String posts = new Scanner(new URL(System.getProperty("petbar.api.base") + "api/feed/"
                + ApiHandler.getCurrentLoginToken() + "/0").openStream(), "UTF-8").useDelimiter("\\A").next();
        // (?s) lets .* cross line breaks, so the caption is found anywhere in the reply.
        assertTrue(posts, posts.matches("(?s).*\"type\":\"video\",\"title\":\"Rex on his walk\".*"));
    }

    @Test
    public void pickedFileOfAnotherKindIsRefused() throws Exception {
        AppRun app = new AppRun();
        // A text file under a .txt name stands for media of an unsupported kind.
        Activity preview = pick(app, "notes.txt", "not a picture".getBytes());
        assertTrue(preview instanceof CameraPreviewActivity);
        // The preview finishes on its own right away and shows the bad-type toast.
        assertTrue(preview.isFinishing());
        assertEquals(preview.getString(R.string.error_bad_media_file_type), ShadowToast.getTextOfLatestToast());
    }
}
