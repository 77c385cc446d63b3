/*
 * Walks a new user through every personal sign-up step in a freshly launched app, then checks the
 * stored account against the backend. shownStep asserts each navigation destination before that
 * step is filled. post sends raw API requests, both for setup and for the final checks. pickPhoto
 * fakes a gallery and feeds the activity first the gallery's result and then the cropper's. A
 * taken user name, a mobile number registered just before by another account, and the demo address
 * must each keep the flow on its step. The @After method clears a preference flag, so the next
 * test does not start on the interests step.
 */
package com.telrero.petbar_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.AppPreferences;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.ChooseProfileCategoriesActivity;
import com.telrero.petbar_android.view.PetbarFormEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Personal sign-up, step by step: user name and photo, full name, mobile, date of birth,
 * e-mail and password, then the account is sent and logged in. A user name, phone number or
 * e-mail address that an account already has is refused on its step.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalSignUpTest {
    private static int shownStep(Activity activity) {
        return Navigation.findNavController(activity, R.id.host_fragment).getCurrentDestination().getId();
    }

    private static String post(String path, String body) throws Exception {
        // The path is appended to the petbar.api.base property plus api/, so post("login", ...)
        // reaches api/login.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("petbar.api.base") + "api/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        int code = c.getResponseCode();
        // A non-200 reply returns only its status as text, for example "400". A 200 reply returns
        // "200 " followed by the whole body, read as one token by the \A delimiter. Callers can
        // therefore test with startsWith or contains.
        return code != 200 ? String.valueOf(code) : "200 " + new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Picks a photo from the gallery and takes the cropper's result, the way the user does. */
    private static void pickPhoto(Activity start) throws Exception {
        // The device: storage and camera permissions granted, a gallery app, a photo in it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Registers an activity that resolves ACTION_PICK, so the app's gallery choice has
        // something to start.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(start.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK), gallery);
        // A 64 by 64 PNG in the cache directory serves both as the picked image and as the
        // cropper's output.
        File photo = new File(start.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        start.findViewById(R.id.profile_picture_rounded).performClick(); // the button inside the picture view
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, 1, 1); // from the gallery
        // Taking the gallery intent off the queue leaves the cropper's intent as the next one to
        // check.
        ShadowActivity.IntentForResult pick = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returning the file's URI as the gallery result makes the app start the cropper. That
        // start is asynchronous, so the next line polls for it.
        shadowOf(start).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppRun.waitFor(() -> shadowOf(start).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult crop = shadowOf(start).getNextStartedActivityForResult();
        shadowOf(start).getNextStartedActivity(); // the cropper's screen is not run here
        assertEquals("com.theartofdev.edmodo.cropper.CropImageActivity", crop.intent.getComponent().getClassName());
        // The same file returned as the crop is the photo that the final step must end up showing
        // as the profile picture.
        shadowOf(start).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** The sign-up leaves the app on its interests step; see GoogleSignInTest.leaveSignUpStep. */
    @After
    public void leaveSignUpStep() {
        // Runs after each test, pass or fail, so a later test that launches the app is not sent to
        // the interests step.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setFlag("recommendProfilesSignupStepInProgress", false);
    }

    @Test
    public void signUpStepByStep() throws Exception {
        AppRun app = new AppRun();
        // The remainder is below 90,000,000, so n lies between 10,000,000 and 99,999,999. For
        // example, a remainder of 5 gives 10,000,005. The fixed width keeps every number built
        // from n the same length.
        long n = 10_000_000L + System.nanoTime() % 90_000_000L; // eight digits always
        String name = "ps" + n, email = name + "@example.com";
        Activity start = app.launch();
        start.findViewById(R.id.btnSignUp).performClick();
        app.settle();
        assertEquals(R.id.createUsernameFragment, shownStep(start));

        PetbarFormEditText userName = start.findViewById(R.id.username_input);
        // demo is an existing user, so after settling, the availability check shows the taken
        // message.
        userName.setText("demo");
        app.settle();
        assertTrue(app.texts().contains(start.getString(R.string.text_sorry_username_taken)));
        userName.setText(name);
        pickPhoto(start);
        ((CheckBox) start.findViewById(R.id.terms_check)).setChecked(true);
        app.settle();
        start.findViewById(R.id.btnNext).performClick();
        app.settle();

        assertEquals(R.id.createFullNameFragment, shownStep(start));
        ((PetbarFormEditText) start.findViewById(R.id.full_name_input)).setText("Pat Smith");
        start.findViewById(R.id.btnNext).performClick();
        app.settle();

        assertEquals(R.id.createMobileNumberFragment, shownStep(start));
        // The prefix is read back so that the conflicting account and the final checkPhone request
        // use the same full number.
        String prefix = ((TextView) start.findViewById(R.id.text_country_phone_prefix)).getText().toString();
        assertEquals("+1", prefix); // the device's country (United States) comes first
        // Test input: another account already has this number.
        assertTrue(post("account/", "{\"userName\":\"o" + name + "\",\"emailAddress\":\"o" + email + "\",\"mobileNo\":\"" + prefix
                + "5" + n + "\",\"password\":\"otherpassword\",\"acceptedTOC\":\"true\"}").startsWith("200"));
        ((EditText) start.findViewById(R.id.mobile_number_input)).setText("5" + n);
        // 5 followed by n is the other account's mobile number, so the server refuses it and the
        // step stays put.
        start.findViewById(R.id.btnNext).performClick();
        AppRun.waitFor(() -> app.texts().contains("This phone number is already registered"));
        assertEquals(R.id.createMobileNumberFragment, shownStep(start));
        ((EditText) start.findViewById(R.id.mobile_number_input)).setText("4" + n);
        // A leading 4 instead gives a number that no account has, so the step moves on after the
        // server check.
        start.findViewById(R.id.btnNext).performClick();
        AppRun.waitFor(() -> shownStep(start) == R.id.createDateOfBirthFragment);

        ((EditText) start.findViewById(R.id.day_input)).setText("24");
        ((Spinner) start.findViewById(R.id.month_input)).setSelection(11);
        ((EditText) start.findViewById(R.id.year_input)).setText("1985");
        // Month index 11 is December, which with day 24 and year 1985 is what the final check
        // expects as 1985-12-24.
        start.findViewById(R.id.btnNext).performClick();
        app.settle();

        assertEquals(R.id.createEmailAddressFragment, shownStep(start));
        ((EditText) start.findViewById(R.id.email_input)).setText("demo@example.com");
        start.findViewById(R.id.btnNext).performClick();
        AppRun.waitFor(() -> app.texts().contains("This e-mail address is already registered"));
        assertEquals(R.id.createEmailAddressFragment, shownStep(start));
        ((EditText) start.findViewById(R.id.email_input)).setText(email);
        start.findViewById(R.id.btnNext).performClick();
        AppRun.waitFor(() -> shownStep(start) == R.id.createPasswordFragment);

        // Back returns to the e-mail step with the address kept.
        start.onBackPressed();
        app.settle();
        assertEquals(R.id.createEmailAddressFragment, shownStep(start));
        // The e-mail step keeps the typed address after Back, so Next can be pressed again without
        // retyping.
        assertEquals(email, ((EditText) start.findViewById(R.id.email_input)).getText().toString());
        start.findViewById(R.id.btnNext).performClick();
        AppRun.waitFor(() -> shownStep(start) == R.id.createPasswordFragment);

        ((PetbarFormEditText) start.findViewById(R.id.password_input)).setText("longpassword1");
        start.findViewById(R.id.btnNext).performClick();
        // The last Next sends the account and logs in, which finishes the sign-up activity.
        AppRun.waitFor(start::isFinishing);
        app.settle();
        // A new personal account goes on to choosing profile categories, not to the main
        // container.
        assertTrue(app.activity instanceof ChooseProfileCategoriesActivity);
        assertEquals(name, ApiHandler.getMasterProfile().getProfileName());
        // The photo picked on the first step is the new profile's picture.
        AppRun.waitFor(() -> ApiHandler.getMasterProfile().getProfilePicture() != null);
        String picture = ApiHandler.getMasterProfile().getProfilePicture();
        // A 200 reply shows that the uploaded file can be fetched from the stored URL.
        assertEquals(200, ((HttpURLConnection) new URL(picture).openConnection()).getResponseCode());

        // The account holds what the steps collected, and its password logs in.
        String login = post("login", "userName=" + email + "&password=longpassword1&platform=GCM&deviceToken=x");
        assertTrue(login, login.contains("\"userName\":\"" + name + "\"") && login.contains("\"fullName\":\"Pat Smith\"")
                && login.contains("\"birthDate\":\"1985-12-24\"") && login.contains("\"profilePicture\":\"" + picture + "\""));
        // For n = 10,000,005, the number sent is +1410000005.
        assertEquals("400", post("checkPhone", "{\"phone\":\"" + prefix + "4" + n + "\"}")); // the number is the account's now
    }
}
