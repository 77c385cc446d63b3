/*
 * Tests the TV tab against the backend. postAsDemo seeds posts through the API: a video first gets
 * an upload URL and has bytes PUT to it. The tests then log in through AppRun and find rows by
 * their exact text. shown polls until a visible text view with that text is laid out, and tapTag
 * clicks a linkified tag span directly. The cases are: the feed holding the video but not the
 * status; the search bar's short input and empty result; a hashtag's summary; a tag with no posts;
 * the video-quality menu and its stored preference; and which promo the after-sign-up intent opens
 * for each pair of feature flags.
 */
package com.telrero.petbar_android.fragments;

import static com.telrero.petbar_android.AppRun.layOut;
import static com.telrero.petbar_android.AppRun.rowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import android.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.activity.promos.PetflairPromoActivity;
import com.telrero.petbar_android.activity.promos.PetwineryPromoActivity;
import com.telrero.petbar_android.pojos.VideoQualityManager;
import com.telrero.petbar_android.util.FeatureFlagsHolder;
import com.telrero.petbar_android.view.TaggableTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The TV tab, its search bar, hashtag posts, the sponsor promo, video quality. */
@RunWith(RobolectricTestRunner.class)
public class PetbarTvTest {
    static String call(String method, String path, String body) throws Exception {
        // A path beginning with http, such as a signed upload URL, is used as it stands; any other
        // path is appended to the petbar.api.base property.
        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : System.getProperty("petbar.api.base") + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test, with the path as the message.
        assertEquals(path, 200, c.getResponseCode());
        Scanner reply = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        // An empty body gives an empty string, because the \A delimiter otherwise reads everything
        // as one token.
        return reply.hasNext() ? reply.next() : "";
    }

    static String field(String json, String name) {
        // Finds the first string value of the key anywhere in the JSON, at any depth.
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        assertTrue(json, m.find());
        // Turns the JSON escapes for = and & back into characters, so a URL with query parameters
        // works as returned. Other escapes stay as they are.
        return m.group(1).replace("\\u003d", "=").replace("\\u0026", "&");
    }

    /** Test input: a video or a status posted straight to the backend under the demo account; returns the post's id. */
    static int postAsDemo(String type, String title, String description) throws Exception {
        String token = token("demo");
        String media = "null";
        if (type.equals("video")) {
            // A random hex name per call keeps uploaded files from clashing across runs.
            String file = UUID.randomUUID().toString().replace("-", "") + ".mp4";
            String url = field(call("GET", "api/generateUrl/" + token + "/video/" + file, null), "url");
            call("PUT", url, "video bytes");
            media = "\"video/" + file + "\"";
        }
        String reply = call("POST", "api/post/" + token, "{\"type\":\"" + type + "\",\"title\":\"" + title + "\",\"description\":\""
                + description + "\",\"mediaUrl\":" + media + ",\"photoTags\":null,\"hasStickers\":false}");
        // The first numeric id in the reply is taken as the post's id.
        Matcher id = Pattern.compile("\"id\"\\s*:\\s*(\\d+)").matcher(reply);
        assertTrue(reply, id.find());
        return Integer.parseInt(id.group(1));
    }

    /** The log-in token of the user's master profile (the first in the log-in reply). */
    static String token(String user) throws Exception {
        // The password is the literal "password" for whichever user is passed.
        return field(call("POST", "api/login", "userName=" + user + "&password=password"), "loginToken");
    }

    /** As AppRun.findText, but leaving out every view that is not shown. */
    private static TextView findText(View view, String text) {
        // The first predicate excludes views that are not VISIBLE, so text in a hidden screen or
        // row does not match. contentEquals compares characters only, so styled or linkified text
        // still matches.
        return (TextView) AppRun.first(view, v -> v.getVisibility() != View.VISIBLE,
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    static TextView shown(Activity activity, String text) throws Exception {
        View root = activity.getWindow().getDecorView();
        AppRun.waitFor(() -> {
            // Each poll lays the decor view out first, so rows bound since the last poll have
            // sizes and can be found.
            layOut(root);
            return findText(root, text) != null;
        });
        // Searches once more to hand the matching view to the caller.
        return findText(root, text);
    }

    /** A quick tap on the tag span of a linkified text (what TagLinkMovementMethod does on a short tap). */
    static void tapTag(TextView view, String tag) {
        Spanned text = (Spanned) view.getText();
        // indexOf gives the tag's first character, and getSpans(at, at) returns the spans covering
        // that offset. Exactly one tag span must cover it.
        int at = text.toString().indexOf(tag);
        TaggableTextView.TagSpan[] spans = text.getSpans(at, at, TaggableTextView.TagSpan.class);
        assertEquals(1, spans.length);
        // Calls the span's click handler directly, without going through touch handling.
        spans[0].onClick(view);
    }

    private Activity openTv(AppRun app) throws Exception {
        Activity shown = app.logIn("demo", "password");
        shown.findViewById(R.id.container_tab_tv).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(PetbarTvFragment.class));
        return shown;
    }

    @Test
    public void tvShowsVideosAndItsSearchFindsAHashtagsPosts() throws Exception {
        AppRun app = new AppRun();
        postAsDemo("video", "Rex surfing #tvsurf", "");
        postAsDemo("text", "", "Waves again #tvsurf");
        Activity shown = openTv(app);
        assertNotNull("the video is in the TV feed", shown(shown, "Rex surfing #tvsurf"));
        // Checked without waiting: by this point the video row is shown, and the status must not
        // appear in this feed.
        assertNull("statuses are not", findText(shown.getWindow().getDecorView(), "Waves again #tvsurf"));

        // The toolbar's search button opens the search bar; two letters do not search yet.
        shown.findViewById(R.id.container_toolbar_button_0).performClick();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.tv_search_box).getVisibility());
        EditText input = shown.findViewById(R.id.tv_search_input);
        input.setText("tv");
        app.settle();
        assertEquals(View.GONE, shown.findViewById(R.id.search_loading_image).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.search_recycler_view).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.error_no_search_results).getVisibility());
        // A word nothing matches: the search says so.
        input.setText("zzqxnothing");
        // The empty-result message follows the search's round trip, so the test waits for it.
        AppRun.waitFor(() -> shown.findViewById(R.id.error_no_search_results).getVisibility() == View.VISIBLE);
        assertEquals(shown.getString(R.string.error_no_search_results),
                ((TextView) shown.findViewById(R.id.error_no_search_results)).getText().toString());

        input.setText("tvsurf");
        TextView hashtag = shown(shown, shown.getString(R.string.text_hash_x, "tvsurf"));
        assertNotNull("the hashtag is found", hashtag);
        // The count must read 2 posts: the video and the status posted above.
        assertEquals(shown.getString(R.string.text_x_posts, 2),
                ((TextView) rowOf(hashtag).findViewById(R.id.search_hashtag_post_count)).getText().toString());
        assertNotNull("the status is found", shown(shown, "Waves again #tvsurf"));

        rowOf(hashtag).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(HashtagSummaryFragment.class));
        assertNotNull("the hashtag's status is in the grid", shown(shown, "Waves again #tvsurf"));
        assertEquals(View.GONE, shown.findViewById(R.id.progress_loading).getVisibility());
    }

    @Test
    public void tagWithoutPostsShowsNoData() throws Exception {
        AppRun app = new AppRun();
        // "#tvnone_x" is stored whole by the backend, but the app links only "#tvnone", which no post carries.
        postAsDemo("video", "Rex dives #tvnone_x", "");
        Activity shown = openTv(app);
        TextView title = shown(shown, "Rex dives #tvnone_x");
        assertNotNull(title);
        tapTag(title, "#tvnone");
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(HashtagSummaryFragment.class));
        // The no-data text shows once the empty reply arrives, and the loading indicator must be
        // hidden by then.
        AppRun.waitFor(() -> shown.findViewById(R.id.txt_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.txt_no_data).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.progress_loading).getVisibility());
    }

    @Test
    public void videoQualityIsChosenFromAVideosMenuOnly() throws Exception {
        AppRun app = new AppRun();
        postAsDemo("video", "Rex and the ball #tvq", "");
        postAsDemo("text", "", "No video here tvq");
        Activity shown = app.logIn("demo", "password");
        // A status has no video, so its menu hides the choice.
        rowOf(shown(shown, "No video here tvq")).findViewById(R.id.item_dots).performClick();
        // Reads the popup that the dots button just opened; the quality item is in a status's menu
        // but hidden.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.itemVideoQuality).isVisible());

        shown.findViewById(R.id.container_tab_tv).performClick();
        app.settle();
        rowOf(shown(shown, "Rex and the ball #tvq")).findViewById(R.id.item_dots).performClick();
        PopupMenu postMenu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem quality = postMenu.getMenu().findItem(R.id.itemVideoQuality);
        assertTrue(quality.isVisible());
        // The title carries the current quality's name from the shared videoQualityManager.
        assertEquals(shown.getString(R.string.text_video_quality, ApiHandler.videoQualityManager.getVideoQualityString()), quality.getTitle().toString());

        // Invokes the listener directly; choosing this item opens a second popup, the quality
        // menu.
        shadowOf(postMenu).getOnMenuItemClickListener().onMenuItemClick(quality);
        PopupMenu qualityMenu = ShadowPopupMenu.getLatestPopupMenu();
        // A reference comparison: the latest popup must be a new menu, not the post menu again.
        assertTrue(qualityMenu != postMenu);
        shadowOf(qualityMenu).getOnMenuItemClickListener().onMenuItemClick(qualityMenu.getMenu().findItem(R.id.menu_360p));
        app.settle();
        assertEquals(VideoQualityManager.VideoQuality.Q360P, ApiHandler.videoQualityManager.getVideoQuality());
        // The choice is stored as the enum's ordinal under PREF_VIDEO_QUALITY. The default of -1
        // makes a missing value fail.
        assertEquals(VideoQualityManager.VideoQuality.Q360P.ordinal(),
                PreferenceManager.getDefaultSharedPreferences(shown).getInt("PREF_VIDEO_QUALITY", -1));
    }

    /** Test input: the remote feature flags, loaded as FetchFeaturesTask loads them (once per process). */
    private static void flags(boolean petwinery, boolean petflair) {
        // The flags go into the process-wide holder, so they stay set for later tests unless
        // reset.
        FeatureFlagsHolder.INSTANCE.getFlags().loadFromJson("{\"android\":{\"petwinery-registration-popup-t1554\":" + petwinery
                + ",\"petflair-registration-popup-t1644\":" + petflair + "}}");
    }

    /** The TV tab as sign-up's last step opens it (ChooseProfilesToFollowActivity.openFeedAfterSignup). */
    private static Activity tvAfterSignUp(AppRun app, Activity container) throws Exception {
        // The true argument asks for the after-sign-up variant. The test checks by type which
        // activity the start ends on.
        return app.start(AppContainerActivity.ContainerIntents.petbarTvIntent(container, true));
    }

    @Test
    public void promoAfterSignUpFollowsTheFeatureFlags() throws Exception {
        AppRun app = new AppRun();
        try {
            Activity container = app.logIn("demo", "password");
            flags(true, true);
            assertTrue(tvAfterSignUp(app, container) instanceof PetwineryPromoActivity);
            assertNotNull(shown(app.activity, app.activity.getString(R.string.promo_petwinery_description)));
            app.activity.findViewById(R.id.btn_gotcha).performClick();
            // The gotcha button closes the promo.
            assertTrue(app.activity.isFinishing());

            flags(false, true);
            // With only the second flag on, the other promo is shown instead.
            assertTrue(tvAfterSignUp(app, container) instanceof PetflairPromoActivity);

            flags(false, false);
            // With both flags off, the intent lands on the container with the TV fragment current.
            Activity tv = tvAfterSignUp(app, container);
            assertTrue(tv instanceof AppContainerActivity);
            assertTrue(AppContainerActivity.isCurrentFragmentClass(PetbarTvFragment.class));
        } finally {
            // Both flags are switched off even if an assertion fails, because the holder outlives
            // the test.
            flags(false, false);
        }
    }
}
