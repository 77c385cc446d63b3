/*
 * Opens the harbourvet business's contact screen and checks its three actions. The call and
 * website buttons start ACTION_DIAL and ACTION_VIEW intents only when some app can handle them.
 * installHandler therefore registers a fake activity with a matching filter in Robolectric's
 * package manager. Without such a handler the call button starts nothing and shows a toast. The
 * message button leads to a ChatDetailFragment.
 */
package com.telrero.petbar_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.widget.TextView;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A business's profile offers "contact us": call, website and chat. */
@RunWith(RobolectricTestRunner.class)
public class BusinessContactTest {
    /**
     * The dial intent must carry this number as its data, for example "tel:0292510000".
     */
    private static final String PHONE = "0292510000";

    /** Logs in and opens the seed business's contact screen from its profile. */
    private static AppContainerActivity openContact(AppRun app) throws Exception {
        AppContainerActivity container = (AppContainerActivity) app.logIn("demo", "password");
        // The entry a notification takes to a profile by user name (NotificationListing.takeAction).
        container.showFragment(ProfileDetailFragment.FACTORY.newInstance("harbourvet"));
        // The profile counts as ready once btnKnowPets exists and reads text_contact_us;
        // contentEquals compares the String with the button's CharSequence text.
        AppRun.waitFor(() -> container.findViewById(R.id.btnKnowPets) != null && container.getString(R.string.text_contact_us)
                .contentEquals(((TextView) container.findViewById(R.id.btnKnowPets)).getText()));
        container.findViewById(R.id.btnKnowPets).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(BusinessContactUsFragment.class));
        return container;
    }

    /** An app on the device that handles the action for the scheme, as a dialer or browser does. */
    private static void installHandler(AppContainerActivity activity, String action, String scheme) throws Exception {
        // The package name includes the scheme, so the tel and http handlers are separate
        // components.
        ComponentName handler = new ComponentName("com.example." + scheme, "Handler");
        IntentFilter filter = new IntentFilter(action);
        // An implicit intent passed to startActivity matches only filters that carry
        // CATEGORY_DEFAULT, so without it the handler would never be chosen.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // The component is registered with the package manager first, and the filter is then
        // attached to it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    @Test
    public void callWebsiteAndChatReachTheBusiness() throws Exception {
        AppRun app = new AppRun();
        AppContainerActivity container = openContact(app);
        installHandler(container, Intent.ACTION_DIAL, "tel");
        installHandler(container, Intent.ACTION_VIEW, "http");

        container.findViewById(R.id.btn_call_us).performClick();
        // getNextStartedActivity removes the intent it returns, so each button's intent is read
        // once and in the order the buttons were clicked.
        Intent dial = shadowOf(container).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + PHONE, dial.getDataString());

        container.findViewById(R.id.btn_website_us).performClick();
        Intent browse = shadowOf(container).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://harbourvet.example.com", browse.getDataString());

        container.findViewById(R.id.btn_message_us).performClick();
        AppRun.waitFor(() -> AppContainerActivity.isCurrentFragmentClass(ChatDetailFragment.class));
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ChatDetailFragment.class));
    }

    @Test
    public void withoutADialerNoCallIsStarted() throws Exception {
        AppRun app = new AppRun();
        AppContainerActivity container = openContact(app);
        container.findViewById(R.id.btn_call_us).performClick();
        // No handler is installed in this test, so clicking the call button must start nothing.
        assertNull(shadowOf(container).getNextStartedActivity());
        assertEquals(container.getString(R.string.error_no_phone_available), ShadowToast.getTextOfLatestToast());
    }
}
