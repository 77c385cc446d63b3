/*
 * Robolectric tests that set up data at the backend through PetbarTvTest's call, postAsDemo and
 * token helpers, then check the UI. The like history lists a post liked through the react endpoint
 * and leaves out an unliked one. A brand-new account gets the empty like history. A feed survey
 * refuses submission without an answer and, once answered, is followed by a results item. The
 * rating prompt after posting depends on an earlier upload, the review flag and no earlier answer.
 * The flags live in the FeatureFlagsHolder singleton, so the rating test turns the flag off again
 * in finally.
 */
package com.telrero.petbar_android.fragments;

import static com.telrero.petbar_android.AppRun.layOut;
import static com.telrero.petbar_android.fragments.PetbarTvTest.call;
import static com.telrero.petbar_android.fragments.PetbarTvTest.postAsDemo;
import static com.telrero.petbar_android.fragments.PetbarTvTest.shown;
import static com.telrero.petbar_android.fragments.PetbarTvTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.activity.SettingsActivity;
import com.telrero.petbar_android.adapters.PostAdapter;
import com.telrero.petbar_android.pojos.SurveyPercentagesPost;
import com.telrero.petbar_android.pojos.SurveyPost;
import com.telrero.petbar_android.util.FeatureFlagsHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** Liked-post history, a survey in the feed, the rate-the-app prompts. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
    /** Opens the like history from the settings screen, as the settings button does. */
    private static Activity openLikeHistory(AppRun app, Activity container) throws Exception {
        ((Toolbar) container.findViewById(R.id.container_toolbar)).getMenu()
                .performIdentifierAction(R.id.container_menu_settings, 0);
        // The settings action opens SettingsActivity; app.activity tracks the activity now in
        // front.
        app.settle();
        assertTrue(app.activity instanceof SettingsActivity);
        // The like-history button returns to AppContainerActivity showing LikeHistoryFragment.
        app.activity.findViewById(R.id.btnLikeHistory).performClick();
        app.settle();
        assertTrue(app.activity instanceof AppContainerActivity);
        assertTrue(AppContainerActivity.isCurrentFragmentClass(LikeHistoryFragment.class));
        // Copied to a local so the wait's lambda can read it.
        Activity shown = app.activity;
        // Results are read only after the loading indicator stops showing.
        AppRun.waitFor(() -> shown.findViewById(R.id.loading_like_history).getVisibility() != View.VISIBLE);
        return shown;
    }

    @Test
    public void likedPostIsInTheLikeHistory() throws Exception {
        AppRun app = new AppRun();
        // postAsDemo returns the new post's id, which the like request needs.
        int liked = postAsDemo("text", "", "Liked walk e16");
        postAsDemo("text", "", "Unliked nap e16");
        // A reaction of 1 on the first post only, so the other stays unliked.
        call("POST", "api/react/" + token("demo"), "postId=" + liked + "&reaction=1");
        Activity shown = openLikeHistory(app, app.logIn("demo", "password"));
        assertNotNull("the liked post is listed", shown(shown, "Liked walk e16"));
        // Null means the text did not appear within shown's wait.
        assertNull(shown(shown, "Unliked nap e16"));
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.note_no_likes_in_history).getVisibility());
    }

    @Test
    public void newAccountHasNoLikes() throws Exception {
        AppRun app = new AppRun();
        // Test input: a new account, signed up straight at the backend.
        String user = "nolikes" + UUID.randomUUID().toString().substring(0, 6);
        call("POST", "api/account/", "{\"userName\":\"" + user + "\",\"acceptedTOC\":\"true\",\"fullName\":\"No Likes\","
                + "\"dateOfBirth\":\"1990-01-01\",\"emailAddress\":\"\",\"mobileNo\":\"\",\"platform\":\"GCM\","
                + "\"deviceToken\":\"null\",\"password\":\"password\"}");
        // The password in the signup body is the one used to log in.
        Activity shown = openLikeHistory(app, app.logIn(user, "password"));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.note_no_likes_in_history).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.no_likes_in_history_image).getVisibility());
        // With no likes, the list is made INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.like_history_recycler_view).getVisibility());
    }

    /** The feed row of the first item of the given class, scrolled into view. */
    private static View feedRow(Activity shown, Class<?> type) throws Exception {
        RecyclerView list = shown.findViewById(R.id.recycler_view);
        PostAdapter adapter = (PostAdapter) list.getAdapter();
        // A one-element array lets the lambda record the index it finds.
        int[] at = {-1};
        AppRun.waitFor(() -> {
            // Re-scans the adapter on each poll because feed items arrive asynchronously; it stops
            // at the first item of the wanted class.
            for (int i = 0; i < adapter.getItems().size() && at[0] < 0; i++) if (type.isInstance(adapter.getItems().get(i))) at[0] = i;
            return at[0] >= 0;
        });
        assertTrue("a " + type.getSimpleName() + " is in the feed", at[0] >= 0);
        // Scrolling and then laying out binds a view holder at that position;
        // findViewHolderForAdapterPosition returns null for unbound positions.
        list.scrollToPosition(at[0]);
        View root = shown.getWindow().getDecorView();
        layOut(root);
        return list.findViewHolderForAdapterPosition(at[0]).itemView;
    }

    @Test
    public void surveyInTheFeedIsAnsweredAndItsResultsShown() throws Exception {
        AppRun app = new AppRun();
        postAsDemo("text", "", "Feed needs a post e17");
        Activity shown = app.logIn("demo", "password");
        View survey = feedRow(shown, SurveyPost.class);
        assertEquals("How often do you walk your dog?", ((TextView) survey.findViewById(R.id.text_survey_title)).getText().toString());

        // Without an answer nothing is sent.
        survey.findViewById(R.id.btn_submit_survey).performClick();
        app.settle();
        // Submitting with nothing checked only shows the warning toast, and the survey stays in
        // the feed.
        assertEquals(shown.getString(R.string.warn_please_respond_survey), ShadowToast.getTextOfLatestToast());
        assertNotNull(feedRow(shown, SurveyPost.class));

        // The option is found by its label, since the radio buttons are built at run time.
        RadioButton daily = findRadio(survey, "Daily");
        daily.setChecked(true);
        survey.findViewById(R.id.btn_submit_survey).performClick();
        View results = feedRow(shown, SurveyPercentagesPost.class);
        // The test expects this single answer to count fully: 100% for Daily and 0% for Rarely.
        assertNotNull(shown(shown, "Daily - 100%"));
        assertNotNull(shown(shown, "Rarely - 0%"));
        assertEquals("How often do you walk your dog?", ((TextView) results.findViewById(R.id.text_survey_title)).getText().toString());
    }

    private static RadioButton findRadio(View root, String text) {
        // Depth-first search: returns this view if it is a RadioButton whose text equals the given
        // string; otherwise the first match among its children in order, or null.
        if (root instanceof RadioButton && text.contentEquals(((RadioButton) root).getText())) return (RadioButton) root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                RadioButton found = findRadio(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Test input: the remote flag for review requests, loaded as FetchFeaturesTask loads it. */
    private static void reviewFlag(boolean on) {
        // The boolean is joined in as the JSON literal true or false.
        FeatureFlagsHolder.INSTANCE.getFlags().loadFromJson("{\"android\":{\"request-app-reviews-t1421\":" + on + "}}");
    }

    /**
     * The feed as the app opens it once a status is posted (ApiHandler.uploadPost's success);
     * returns the dialog it shows, or null.
     */
    private static AlertDialog feedAfterPosting(AppRun app, Activity from) throws Exception {
        // The latest dialog is remembered first so that only a dialog shown by this launch counts.
        Dialog before = ShadowDialog.getLatestDialog();
        app.start(AppContainerActivity.ContainerIntents.feedIntent(from,
                AppContainerActivity.ContainerIntents.FeedHint.FEED_HINT_STATUS_JUST_POSTED));
        Dialog latest = ShadowDialog.getLatestDialog();
        // Returns the dialog only if it is new and still showing; it is cast to AlertDialog.
        return latest != before && latest != null && latest.isShowing() ? (AlertDialog) latest : null;
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the AlertDialog's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void ratingPromptNeedsARecentUploadTheFlagAndNoEarlierAnswer() throws Exception {
        AppRun app = new AppRun();
        // The flag is turned off in finally so a failure cannot leave it on for later tests.
        try {
            Activity container = app.logIn("demo", "password");
            reviewFlag(false);
            // The first launch after posting only records the upload and shows no prompt.
            assertNull("the first upload is only recorded", feedAfterPosting(app, container));
            assertNull("the flag is off", feedAfterPosting(app, container));

            reviewFlag(true);
            // With a recorded upload and the flag on, the prompt appears.
            AlertDialog asked = feedAfterPosting(app, container);
            assertNotNull(asked);
            assertEquals(app.activity.getString(R.string.text_enjoying_petbar_q), message(asked));
            // Answering no to enjoying the app leads to the feedback question.
            asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Runs the main looper's pending tasks so the next dialog gets shown.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.activity.getString(R.string.text_mind_telling_why_no_like), message(feedback));
            // Accepting to give feedback tries to open e-mail, and a toast reports that none is
            // installed.
            feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // No e-mail app is installed here, so the support address is shown instead.
            assertEquals(app.activity.getString(R.string.toast_no_email_app, "enquiries@support.example"), ShadowToast.getTextOfLatestToast());

            // The answer is remembered, so a later post brings no prompt even with the flag on.
            assertNull("asked once only", feedAfterPosting(app, container));
        } finally {
            reviewFlag(false);
        }
    }
}
