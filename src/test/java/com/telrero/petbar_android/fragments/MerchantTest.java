/*
 * Drives the places tab with a location the test feeds in. Helpers grant or deny fine location,
 * enable the network provider, wait for the app to register a location listener, and then simulate
 * a fix. listed reads business names from the drawer's first child, and onScreen checks that a
 * text is really visible in the window. The tests cover listing, filtering by category and opening
 * a business; a search after the app goes to the background and back; and the fallback list plus a
 * prompt to turn on location when location is denied.
 */
package com.telrero.petbar_android.fragments;

import static com.telrero.petbar_android.AppRun.layOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Businesses near the device's location, listed in the places tab, filtered by category, one opened. */
@RunWith(RobolectricTestRunner.class)
public class MerchantTest {
    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device reports a fix at Sydney's Circular Quay once the app listens for one. */
    private static void reportLocation() throws Exception {
        // A simulated fix reaches only the listeners already registered, so without this wait the
        // fix would be lost.
        AppRun.waitFor(() -> !shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(-33.8610);
        here.setLongitude(151.2100);
        // Sets the fix's time to now rather than leaving it at 0.
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(here);
    }

    /** Names of the businesses listed in the drawer. */
    private static List<String> listed(Activity shown) {
        List<String> names = new ArrayList<>();
        ViewGroup drawer = shown.findViewById(R.id.drawer_content);
        // An empty drawer gives an empty list, so waitFor can poll before the list exists.
        if (drawer.getChildCount() == 0) return names;
        ViewGroup list = (ViewGroup) drawer.getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.business_icon_name);
            // Rows that hold a business_icon_name view use its text. Any other row must itself be
            // a TextView, or the cast throws.
            names.add(name != null ? name.getText().toString() : ((TextView) list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    /** Whether the text is on screen: shown, with a visible part inside the window as it was laid out. */
    private static boolean onScreen(Activity shown, String text) {
        TextView view = AppRun.findText(shown.getWindow().getDecorView(), text);
        // getGlobalVisibleRect returns false when no part of the view falls inside the window; a
        // text not found at all gives false through the null check.
        return view != null && view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static Activity openPlaces(AppRun app) throws Exception {
        Activity shown = app.logIn("demo", "password");
        shown.findViewById(R.id.container_tab_places).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(MerchantFragment.class));
        return shown;
    }

    /** Opens the places tab with location allowed, and the device at Circular Quay. */
    private static Activity openPlacesHere(AppRun app) throws Exception {
        // Permission and provider are set before the tab opens, so the tab can start listening at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Activity shown = openPlaces(app);
        reportLocation();
        return shown;
    }

    @Test
    public void nearbyBusinessesAreListedFilteredAndOpened() throws Exception {
        AppRun app = new AppRun();
        Activity shown = openPlacesHere(app);
        AppRun.waitFor(() -> !listed(shown).isEmpty());
        // The vet clinic must come first, and the pet supplies shop must also be listed.
        List<String> all = listed(shown);
        assertEquals(all.toString(), "Harbour Vet Clinic", all.get(0));
        assertTrue(all.toString(), all.contains("Paws Pet Supplies"));

        Spinner categories = shown.findViewById(R.id.spn_merchant_categories);
        AppRun.waitFor(() -> categories.getCount() > 1);
        int groomer = -1;
        // Finds the index of the Groomer entry; if several match, the last one wins, and if none
        // does, the index stays -1.
        for (int i = 0; i < categories.getCount(); i++) if ("Groomer".equals(categories.getItemAtPosition(i).toString())) groomer = i;
        // Index 0 is rejected too, so Groomer must come after the first entry.
        assertTrue("the categories are loaded", groomer > 0);
        // The spinner selects as Android's does (laid out, with the selected view), not Robolectric's shortcut.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Laying out before and after setSelection lets the spinner select through real layout.
        layOut(shown.getWindow().getDecorView());
        categories.setSelection(groomer);
        layOut(shown.getWindow().getDecorView());
        // The property is cleared because system properties are global in the JVM and would reach
        // other tests.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        app.settle();
        // Filtering to Groomer leaves only the one grooming business.
        assertEquals(List.of("Bondi Pet Grooming"), listed(shown));
        // The filter opens the slider: the list shows under its handle.
        AppRun.waitFor(() -> onScreen(shown, "Bondi Pet Grooming"));
        assertTrue(onScreen(shown, "Bondi Pet Grooming"));

        ((ViewGroup) ((ViewGroup) shown.findViewById(R.id.drawer_content)).getChildAt(0)).getChildAt(0).performClick();
        app.settle();
        TextView distance = shown.findViewById(R.id.business_nav_distance_from_loc);
        // The expected text is formatted from the same resource with 6.8, so the shown distance
        // from the simulated fix must come out as 6.8 km.
        assertEquals(shown.getString(R.string.text_dist_km, 6.8), distance.getText().toString());
    }

    @Test
    public void aSearchAfterLeavingTheAppAndComingBackListsItsMatches() throws Exception {
        AppRun app = new AppRun();
        Activity shown = openPlacesHere(app);
        // Waits for more than one business before the app goes to the background.
        AppRun.waitFor(() -> listed(shown).size() > 1);
        // Takes the same activity through pause, stop, start and resume, as when leaving the app
        // and returning.
        app.controller.pause().stop().start().resume();
        app.settle();

        // The first toolbar button opens the search field.
        shown.findViewById(R.id.container_toolbar_button_0).performClick();
        EditText search = shown.findViewById(R.id.merch_search_input);
        assertTrue(search.isShown());
        search.setText("Paws");
        // Sends the keyboard's search action, as pressing its search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.settle();
        assertEquals(List.of("Paws Pet Supplies"), listed(shown));
    }

    @Test
    public void deniedLocationFallsBackToTheServersAreaAndAsksForLocation() throws Exception {
        AppRun app = new AppRun();
        // Denied before the tab opens, so the tab must ask for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity shown = openPlaces(app);
        // The app's permission request is recorded by the shadow; the test waits until one exists.
        AppRun.waitFor(() -> shadowOf(shown).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(shown).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(asked.requestedPermissions));
        // The person answers "Deny" in the system's permission dialog.
        shown.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // With location denied, the tab lists three businesses from the server's area.
        AppRun.waitFor(() -> listed(shown).size() == 3);
        assertEquals(3, listed(shown).size());
        // The latest dialog must be an AlertDialog; its text is read from the standard
        // android.R.id.message view.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(shown.getString(R.string.text_turn_on_loc_services),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
    }
}
