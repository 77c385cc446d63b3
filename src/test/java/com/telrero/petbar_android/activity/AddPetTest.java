/*
 * Logs in as coco, walks from the profile tab through the pet list to AddPetActivity, then fills
 * and submits the form. openForm keeps the AppRun in the app field, which the tests then use to
 * settle and to follow the shown activity. The picture test drives the whole pick-and-crop path by
 * hand: it answers the gallery chooser with a generated PNG, presses OK in the cropper and feeds
 * the cropper's result back into the form. It then checks that the uploaded picture's URL answers
 * over HTTP. The other test checks that a missing name is refused and that a name alone is enough.
 */
package com.telrero.petbar_android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.pojos.Profile;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** A pet added from the own pet list, with a picture picked, cropped and uploaded, and without one. */
@RunWith(RobolectricTestRunner.class)
public class AddPetTest {
    private AppRun app;

    /** Logs in (coco, so the demo account keeps its profiles) and opens the add-pet form from the own pet list. */
    private AddPetActivity openForm() throws Exception {
        app = new AppRun();
        AppContainerActivity container = (AppContainerActivity) app.logIn("coco", "password");
        container.findViewById(R.id.container_tab_profile).performClick();
        app.settle();
        container.findViewById(R.id.btnKnowPets).performClick();
        app.settle();
        container.findViewById(R.id.lyt_add_pet).performClick();
        app.settle();
        // Each click must land before the next one, which is why every click above is followed by
        // settle.
        assertTrue(app.activity instanceof AddPetActivity);
        return (AddPetActivity) app.activity;
    }

    /**
     * Searches depth-first from view for the first Button whose text equals text and returns null
     * when none matches, so a missing button makes the caller's click throw.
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

    /** Test input: a picture in the gallery. */
    private static Uri galleryPicture() throws Exception {
        // A 300 by 200 picture in one colour gives the cropper something to load; it is written as
        // a PNG into the cache dir and returned as a file Uri.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(120, 80, 40));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery_dog.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void petWithACroppedPictureIsAdded() throws Exception {
        AddPetActivity form = openForm();
        // Storage permissions are granted first so that the picture click goes straight on to the
        // chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.findViewById(R.id.roundedUploadProfPic).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // the gallery
        // Item 1 must have started an ACTION_GET_CONTENT request, whose result is then delivered
        // to the form carrying the picture's Uri.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryPicture()));
        app.settle(); // the cropper opens
        assertTrue(app.activity instanceof CropImageActivity);
        Activity crop = app.activity;
        // Pressing OK finishes the cropper with a result; that result is handed to the form by
        // hand, and app.activity is pointed back at the form.
        button(crop.getWindow().getDecorView(), crop.getString(android.R.string.ok)).performClick();
        assertTrue(crop.isFinishing());
        shadowOf(form).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        app.activity = form;

        ((EditText) form.findViewById(R.id.edtPetName)).setText("Biscuit");
        ((EditText) form.findViewById(R.id.edtBreedOrSpecies)).setText("Labrador");
        form.findViewById(R.id.btnNext).performClick();
        AppRun.waitFor(form::isFinishing);
        assertTrue(form.isFinishing());
        Profile pet = ApiHandler.findProfileByName("Biscuit");
        assertNotNull(pet);
        // The picture URL can arrive after the form finishes, hence the second wait.
        AppRun.waitFor(() -> pet.getProfilePicture() != null);
        assertNotNull(pet.getProfilePicture());
        // The URL must serve a non-empty body with status 200, which shows the upload reached the
        // server.
        HttpURLConnection image = (HttpURLConnection) new URL(pet.getProfilePicture()).openConnection();
        assertEquals(200, image.getResponseCode());
        assertTrue(image.getContentLength() > 0);
    }

    @Test
    public void petWithoutAPictureIsAddedButNotWithoutAName() throws Exception {
        AddPetActivity form = openForm();
        // With an empty name the form must stay open, show a toast and hide the blind overlay
        // again rather than leave it over the form.
        form.findViewById(R.id.btnNext).performClick();
        app.settle();
        assertTrue(!form.isFinishing());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, form.findViewById(R.id.blind_over_add_pet).getVisibility());

        ((EditText) form.findViewById(R.id.edtPetName)).setText("Noodle");
        // Only the name is filled this time, so the breed field is optional.
        form.findViewById(R.id.btnNext).performClick();
        AppRun.waitFor(form::isFinishing);
        assertTrue(form.isFinishing());
        assertNotNull(ApiHandler.findProfileByName("Noodle"));
    }
}
