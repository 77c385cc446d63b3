/*
 * Edits profiles through ProfileUpdateFragment, opened from a profile page's toolbar button, and
 * checks toasts, the detail page and ApiHandler's cached profiles. openEditor reaches the own
 * profile through the tab (null) or a profile by name, then waits for the form to load. save taps
 * the same toolbar button, which is edit on the detail page and confirm in the editor. Other tests
 * delete a pet after a typed confirmation, change a user name in a dialog, and upload a picture.
 * The picture test goes through the gallery intent and the cropper, with results handed back by
 * Robolectric shadows.
 */
package com.telrero.petbar_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.util.TagAndHashLookupView;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import androidx.appcompat.app.AlertDialog;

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

/** A master and a pet profile edited, the own picture replaced, a pet deleted, a user name changed. */
@RunWith(RobolectricTestRunner.class)
public class ProfileUpdateTest {
    /**
     * Set by each test before the helpers below run.
     */
    private AppRun app;
    private AppContainerActivity container;

    /**
     * Reads from the container by id, so it sees whichever fragment is current.
     */
    private String text(int id) {
        return ((TextView) AppRun.view(container, id)).getText().toString();
    }

    /** Opens the own profile named by the tab or by @name and its editor from the toolbar's edit button. */
    private void openEditor(String name) throws Exception {
        // null opens the own profile through the tab.
        if (name == null) AppRun.view(container, R.id.container_tab_profile).performClick();
        else container.showFragment(ProfileDetailFragment.FACTORY.newInstance(name)); // as a tapped @mention does
        app.settle();
        View edit = AppRun.view(container, R.id.container_toolbar_button_0);
        // The edit button shows only on an editable profile, and the count shows the page has
        // loaded.
        AppRun.waitFor(() -> edit.getVisibility() == View.VISIBLE && !"?".equals(text(R.id.followers_count)));
        edit.performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ProfileUpdateFragment.class));
        // The name field being enabled marks the form as loaded.
        AppRun.waitFor(() -> AppRun.view(container, R.id.txt_update_name).isEnabled());
    }

    /** The confirm button of the editor's toolbar, which is on screen once the form has loaded. */
    private void save() throws Exception {
        // Reset so the checks after saving see only the save's toast.
        ShadowToast.reset();
        View done = AppRun.view(container, R.id.container_toolbar_button_0);
        // Fails if the form has not offered the confirm button.
        assertTrue(done.isShown());
        done.performClick();
        app.settle();
    }

    @Test
    public void masterAndPetProfilesAreSaved() throws Exception {
        app = new AppRun();
        container = (AppContainerActivity) app.logIn("demo", "password");
        openEditor(null);
        assertEquals("Demo Owner", text(R.id.txt_update_name));
        assertEquals("Australia", text(R.id.txt_update_country));
        ((TagAndHashLookupView) AppRun.view(container, R.id.txt_update_bio)).setText("Owner of a kelpie");
        save();
        assertEquals(container.getString(R.string.response_profile_updated), ShadowToast.getTextOfLatestToast());
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ProfileDetailFragment.class));
        AppRun.waitFor(() -> "Owner of a kelpie".equals(text(R.id.profile_bio)));
        assertEquals("Owner of a kelpie", text(R.id.profile_bio));

        // The pet is opened by name; its edit button must show, so the pet must be editable by
        // this login.
        openEditor("rex");
        assertEquals("Kelpie", text(R.id.txt_update_breed_or_species));
        ((EditText) AppRun.view(container, R.id.txt_update_microchip)).setText("956000012345678");
        ((TagAndHashLookupView) AppRun.view(container, R.id.txt_update_bio)).setText("Chases sticks");
        save();
        assertEquals(container.getString(R.string.response_profile_updated), ShadowToast.getTextOfLatestToast());
        AppRun.waitFor(() -> "Chases sticks".equals(text(R.id.profile_bio)));
        assertEquals("Chases sticks", text(R.id.profile_bio));
        // The microchip is read from ApiHandler's cache, which is updated by the save.
        assertEquals("956000012345678", ApiHandler.findProfileByName("rex").getMicrochip());
    }

    @Test
    public void profileWithoutANameIsNotSaved() throws Exception {
        app = new AppRun();
        container = (AppContainerActivity) app.logIn("demo", "password");
        openEditor(null);
        ((EditText) AppRun.view(container, R.id.txt_update_name)).setText("");
        save();
        // An empty name keeps the editor open, with some toast other than success.
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ProfileUpdateFragment.class));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(container.getString(R.string.response_profile_updated).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppRun.view(container, R.id.container_toolbar_button_0).isShown());
    }

    @Test
    public void petIsDeletedOnceItsNameIsTyped() throws Exception {
        app = new AppRun();
        container = (AppContainerActivity) app.logIn("pip@example.com", "password");
        openEditor("pippin");
        AppRun.view(container, R.id.delete_profile_btn).performClick();
        app.settle();
        // This dialog is found in the support FragmentManager, unlike the platform dialogs in the
        // other tests.
        androidx.fragment.app.Fragment dialog = container.getSupportFragmentManager().findFragmentByTag("DELETE_PROFILE");
        EditText confirm = dialog.getView().findViewById(R.id.text_input_required);
        confirm.setText("pippin please");
        dialog.getView().findViewById(R.id.btn_confirm_delete).performClick();
        // Read with no settle, so the refusal happens during the click itself.
        assertEquals(container.getString(R.string.warn_must_type_exact), ShadowToast.getTextOfLatestToast());
        // The required phrase is text_delete_forever formatted with the pet's name; anything else
        // is refused as above.
        String typed = container.getString(R.string.text_delete_forever, "pippin");
        confirm.setText(typed);
        dialog.getView().findViewById(R.id.btn_confirm_delete).performClick();
        app.settle();
        // showedToast searches every toast, since more than one follows the deletion.
        assertTrue(ShadowToast.showedToast(container.getString(R.string.text_deleted_something, "pippin")));
        assertEquals(null, ApiHandler.findProfileByName("pippin"));
        // The editor leaves with its dialog. The pet's page below it is built again, finds the pet
        // gone and leaves too: the feed shows, with the toolbar.
        AppRun.waitFor(() -> AppContainerActivity.isCurrentFragmentClass(FeedFragment.class));
        assertTrue(AppContainerActivity.isCurrentFragmentClass(FeedFragment.class));
        // The not-viewed toast comes from the pet's page, rebuilt after the pet was deleted.
        assertTrue(ShadowToast.showedToast(container.getString(R.string.error_profile_not_viewed)));
        assertEquals(View.VISIBLE, AppRun.view(container, R.id.container_app_bar).getVisibility());
    }

    @Test
    public void userNameChangesUnlessTaken() throws Exception {
        app = new AppRun();
        container = (AppContainerActivity) app.logIn("pip@example.com", "password");
        openEditor(null);
        AppRun.view(container, R.id.txt_update_username).performClick();
        app.settle();
        Fragment dialog = container.getFragmentManager().findFragmentByTag("CHANGE_USERNAME");
        EditText name = dialog.getView().findViewById(R.id.txt_update_username);
        View change = dialog.getView().findViewById(R.id.btn_change_change);
        // Settling after typing lets any work started by the text finish before the click.
        name.setText("bella");
        app.settle();
        change.performClick();
        // A taken name is refused and the dialog stays open for another try.
        assertEquals(container.getString(R.string.error_not_available_username), ShadowToast.getTextOfLatestToast());

        name.setText("pip_gray");
        app.settle();
        change.performClick();
        app.settle();
        assertEquals(container.getString(R.string.response_username_updated), ShadowToast.getTextOfLatestToast());
        // The new name shows in the editor and in the cached master profile.
        assertEquals("pip_gray", text(R.id.txt_update_username));
        assertEquals("pip_gray", ApiHandler.getMasterProfile().getProfileName());
    }

    @Test
    public void ownPictureIsCroppedAndUploaded() throws Exception {
        app = new AppRun();
        container = (AppContainerActivity) app.logIn("demo", "password");
        openEditor(null);
        // Kept so the wait below can tell that the picture has changed.
        String before = ApiHandler.getCurrentProfile().getProfilePicture();
        // Granting storage permissions up front lets the picker start with no prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRun.view(container, R.id.roundedUploadProfPic).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // the gallery
        // The gallery choice starts an ACTION_GET_CONTENT activity for a result.
        Intent pick = shadowOf(container).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // Test input: a picture in the gallery.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // A solid 400x300 image is enough for the cropper.
        bitmap.eraseColor(Color.rgb(30, 90, 160));
        File file = new File(container.getCacheDir(), "gallery_owner.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the picker's result, the file's Uri, back to the container.
        shadowOf(container).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        app.settle(); // the cropper opens
        // Settling leaves the cropper as app's current activity.
        assertTrue(app.activity instanceof CropImageActivity);
        Activity crop = app.activity;
        clickButton(crop.getWindow().getDecorView(), crop.getString(android.R.string.ok));
        // The cropper's result is passed back to the container by hand, taking its request intent,
        // result code and data from the crop activity's shadow.
        shadowOf(container).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // Restored so the helpers act on the container again.
        app.activity = container;

        // Waits for a new, non-null picture URL in the cached profile.
        AppRun.waitFor(() -> ApiHandler.getCurrentProfile().getProfilePicture() != null
                && !ApiHandler.getCurrentProfile().getProfilePicture().equals(before));
        String picture = ApiHandler.getCurrentProfile().getProfilePicture();
        assertNotNull(picture);
        // Polls until the backend serves the picture, treating an IOException as not yet ready.
        AppRun.waitFor(() -> {
            try {
                return ((HttpURLConnection) new URL(picture).openConnection()).getResponseCode() == 200;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        HttpURLConnection image = (HttpURLConnection) new URL(picture).openConnection();
        assertEquals(200, image.getResponseCode());
    }

    /**
     * Walks the whole view tree depth-first and clicks every Button whose text equals the given
     * one, so two such buttons would both be clicked.
     */
    private static void clickButton(View view, String text) {
        if (view instanceof android.widget.Button && text.contentEquals(((TextView) view).getText())) view.performClick();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) clickButton(((android.view.ViewGroup) view).getChildAt(i), text);
        }
    }
}
