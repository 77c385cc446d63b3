/*
 * Logs in, writes a 400×300 PNG to the cache directory and opens CameraPreviewActivity on it, as a
 * picked photo would be. The test then turns tagging on, taps the middle of the shown photo and
 * types into the lookup that appears. Blank text shows no suggestions, while "re" lists "rex"
 * first, and tapping that row closes the lookup. find, layout and touch stand in for what a real
 * window and finger would do.
 */
package com.telrero.petbar_android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.CameraPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Tagging a person on a photo before it is posted. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTagTest {
    /**
     * Searches depth-first in pre-order and returns the first view of the given type, which may be
     * the start view itself; returns null if there is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lays the screen out again at the size the window gave it (the photo's bounds are taken from that size). */
    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Measuring with EXACTLY at the current size redoes the layout for changed content without
        // changing the window size, so the photo keeps the bounds the window gave it.
        int width = root.getWidth(), height = root.getHeight();
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
    }

    private static void touch(View view, int action, float x, float y) {
        // The down time and event time are the same and the meta state is 0, which is enough for a
        // single tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aPersonIsTaggedOnAPhoto() throws Exception {
        AppRun app = new AppRun();
        Activity container = app.logIn("demo", "password");
        // Test input: a picked photo, handed to the preview as UploadFragment.onActivityResult does.
        File photo = new File(container.getCacheDir(), "picked.png");
        // The quality argument has no effect for PNG, since that format is lossless.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity preview = app.start(new Intent(container, CameraPreviewActivity.class).setData(Uri.fromFile(photo)));
        assertTrue(preview instanceof CameraPreviewActivity);
        View filter = find(preview.findViewById(R.id.lyt_content_frame), CameraFilterView.class);
        assertNotNull("the photo is shown", filter);
        // The message shows the size if it is zero; a zero size would put the taps below at 0,0.
        assertTrue(filter.getWidth() + "x" + filter.getHeight(), filter.getWidth() > 0 && filter.getHeight() > 0);

        preview.findViewById(R.id.lyt_tag_photo).performClick();
        // If a dialog appeared when tagging was turned on, it is dismissed so that the taps reach
        // the photo.
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        // A down followed by an up at the photo's centre makes one tap.
        touch(filter, MotionEvent.ACTION_DOWN, filter.getWidth() / 2f, filter.getHeight() / 2f);
        touch(filter, MotionEvent.ACTION_UP, filter.getWidth() / 2f, filter.getHeight() / 2f);
        PhotoTagLookupView lookup = preview.findViewById(R.id.photo_tag_lookup);
        // The lookup is shown through its parent, so the parent's visibility is what is checked.
        assertEquals(View.VISIBLE, ((View) lookup.getParent()).getVisibility());

        EditText name = lookup.findViewById(R.id.lookup_text);
        // Three spaces count as blank text.
        name.setText("   ");
        app.settle();
        assertEquals("blank text looks nothing up", View.GONE, lookup.findViewById(R.id.list_tag_suggestions).getVisibility());

        name.setText("re");
        RecyclerView list = lookup.findViewById(R.id.list_tag_suggestions);
        AppRun.waitFor(() -> list.getVisibility() == View.VISIBLE);
        // Laying the screen out again lets the RecyclerView create its rows, so getChildAt(0)
        // returns the first suggestion.
        layout(preview);
        assertEquals(View.VISIBLE, list.getVisibility());
        View rex = list.getChildAt(0);
        assertEquals("rex", ((TextView) find(rex, TextView.class)).getText().toString());
        rex.performClick();
        // Picking a suggestion hides the whole lookup layout.
        assertEquals(View.GONE, preview.findViewById(R.id.lyt_photo_tag_lookup).getVisibility());
    }
}
