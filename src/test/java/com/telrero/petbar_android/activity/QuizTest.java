/*
 * Plays a quiz end to end under Robolectric: a logged-in user opens Games from Settings, starts
 * the first quiz bubble and answers three levels. The score is then checked on screen, in the
 * server's quiz list, after a share to the feed and in the leaderboard drawer; a second test quits
 * after level 1 and checks that the reopened quiz resumes at level 2. openGames and startQuiz
 * leave AppRun's current activity on the screen they return, and answer waits on the screen
 * through until, which lays the window out before each check. Both tests pause ShadowChoreographer
 * before the game starts.
 */
package com.telrero.petbar_android.activity;

import static com.telrero.petbar_android.AppRun.layOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.view.BubbleLayout;

import com.telrero.petbar_android.ApiHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Scanner;

/** A quiz chosen from Settings' games, played, submitted and shared; the leaderboard drawer. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {
    /** Logs in and opens the games from Settings, as the container does with the settings' result. */
    private static QuizSelectActivity openGames(AppRun app) throws Exception {
        // The container is kept because Settings is started for a result that must be delivered
        // back to the container, not to AppRun's current screen.
        Activity container = app.logIn("demo", "password");
        ((Toolbar) container.findViewById(R.id.container_toolbar)).getMenu()
                .performIdentifierAction(R.id.container_menu_settings, 0);
        app.settle();
        Activity settings = app.activity;
        // Games finishes Settings with a result, and delivering that result is what makes the
        // container open the quiz selection.
        settings.findViewById(R.id.btnGames).performClick();
        // Android hands the settings' result back to the container that started it for a result.
        shadowOf(container).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        // AppRun is pointed back at the container so settle follows the activity it starts from
        // the result.
        app.activity = container;
        app.settle();
        assertTrue(app.activity instanceof QuizSelectActivity);
        return (QuizSelectActivity) app.activity;
    }

    /** Waits, with the screen laid out as a phone's window keeps it, until the condition holds. */
    private static void until(Activity shown, java.util.function.BooleanSupplier condition) throws Exception {
        // Layout runs on each poll so visibility and position checks see the views as they stand
        // after each step.
        AppRun.waitFor(() -> {
            layOut(shown.getWindow().getDecorView());
            return condition.getAsBoolean();
        });
    }

    /** Taps the quiz's bubble and accepts the first-attempt warning; returns the game then shown. */
    private static QuizGameActivity startQuiz(AppRun app, QuizSelectActivity select) throws Exception {
        BubbleLayout bubbles = select.findViewById(R.id.bubbles_container);
        // Bubbles are added once the quiz list loads, so the test waits for at least one before
        // tapping the first.
        AppRun.waitFor(() -> bubbles.getChildCount() > 0);
        // Lays the selection screen out so the bubble has a size and place before it is clicked.
        layOut(select.getWindow().getDecorView());
        bubbles.getChildAt(0).performClick();
        // The first-attempt warning shows until it has been accepted once.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // When no dialog was shown, or the latest one is already closed, the tap has gone straight
        // through to the game.
        if (warning != null && warning.isShowing()) warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Peeking leaves the started intent in place for settle to start.
        AppRun.waitFor(() -> shadowOf(select).peekNextStartedActivity() != null);
        app.settle();
        assertTrue(app.activity instanceof QuizGameActivity);
        return (QuizGameActivity) app.activity;
    }

    /** Waits for the next question, taps the answer with the given text and closes its fun fact. */
    private static void answer(QuizGameActivity game, int level, String text) throws Exception {
        Button ready = game.findViewById(R.id.ready_button);
        TextView title = game.findViewById(R.id.quiz_title);
        // The level title is text_level_number filled in with the level, e.g. 2 for level 2; the
        // ready button counts only once that title is up, so a button left over from the previous
        // level is never pressed.
        String levelTitle = game.getString(R.string.text_level_number, level);
        until(game, () -> ready.isShown() && levelTitle.contentEquals(title.getText()));
        ready.performClick();
        Button[] buttons = {game.findViewById(R.id.answer_1), game.findViewById(R.id.answer_2),
                game.findViewById(R.id.answer_3), game.findViewById(R.id.answer_4)};
        TextView timer = game.findViewById(R.id.timer_text);
        // Waits until the timer shows something other than "0" and one of the four buttons carries
        // the expected text, so the answer is given while time remains.
        until(game, () -> timer.isShown() && !"0".contentEquals(timer.getText())
                && java.util.Arrays.stream(buttons).anyMatch(b -> text.contentEquals(b.getText())));
        Button chosen = null;
        // If more than one button matched, the last one is tapped.
        for (Button b : buttons) if (text.contentEquals(b.getText())) chosen = b;
        // The message lists every visible view with its text, showing what the screen held
        // instead.
        if (chosen == null) throw new AssertionError("no answer " + text + " shown " + dump(game.getWindow().getDecorView(), new StringBuilder()));
        chosen.performClick();
        View funFact = game.findViewById(R.id.fun_fact_popup);
        // The fun fact counts as open once it is shown, has slid to a translation of 0 and the
        // grey overlay is up; pressing its button sooner could catch it mid-slide.
        until(game, () -> funFact.isShown() && funFact.getTranslationY() == 0 && game.findViewById(R.id.grey_overlay).isShown());
        game.findViewById(R.id.fun_fact_ready_button).performClick();
    }

    /**
     * Walks the view tree depth first, skipping any view that is not VISIBLE together with its
     * children, and appends the class name, the resource entry name when the id is positive, and
     * quoted text for TextViews.
     */
    private static StringBuilder dump(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        out.append(v.getClass().getSimpleName()).append(v.getId() > 0 ? "#" + v.getResources().getResourceEntryName(v.getId()) : "");
        if (v instanceof TextView) out.append("'").append(((TextView) v).getText()).append("'");
        out.append(" ");
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The demo account's feed as the stand-in serves it. */
    private static String feed() {
        // IOException is wrapped unchecked so feed() can be called inside the BooleanSupplier
        // handed to until.
        try {
            return new Scanner(new URL(System.getProperty("petbar.api.base") + "api/feed/"
                    + ApiHandler.getCurrentLoginToken() + "/0").openStream(), "UTF-8").useDelimiter("\\A").next();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    public void quizFromGamesIsPlayedSubmittedAndShared() throws Exception {
        AppRun app = new AppRun();
        QuizSelectActivity select = openGames(app);
        // Frames come at the looper's pace, so the 15-second answer timer runs in step with the clock.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        QuizGameActivity game = startQuiz(app, select);
        // Levels 1 to 3 are answered "42", "Smell" and "A herd" in turn.
        answer(game, 1, "42");
        answer(game, 2, "Smell");
        answer(game, 3, "A herd");
        // The share button appears on the result screen after the last answer.
        until(game, () -> game.findViewById(R.id.toolbelt_button_share).isShown());
        // One right answer ("Smell") with all 15 seconds left: 10 + 15.
        assertEquals("25", ((TextView) game.findViewById(R.id.quiz_score)).getText().toString());
        // The greedy (?s).* makes the regex keep the digits of the last "totalScore" in the body;
        // with no match, replaceAll returns the whole body and the assert fails.
        assertEquals("25", new Scanner(new URL(System.getProperty("petbar.api.base") + "quiz/quizList/"
                + ApiHandler.getCurrentLoginToken()).openStream(), "UTF-8").useDelimiter("\\A").next()
                .replaceAll("(?s).*\"totalScore\":(\\d+).*", "$1"));

        // Sharing first asks for confirmation; its positive button sends the share.
        game.findViewById(R.id.toolbelt_button_share).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the feed holds a quizShare entry and the loading spinner is gone, so the
        // second tap meets a finished share.
        until(game, () -> feed().contains("\"quizShare\"") && !game.findViewById(R.id.loading_image_progress).isShown());
        assertTrue(feed(), feed().contains("\"quizShare\""));
        // A score already shared is not shared again.
        game.findViewById(R.id.toolbelt_button_share).performClick();
        assertEquals(game.getString(R.string.warn_quiz_already_shared), ShadowToast.getTextOfLatestToast());

        // The ranking button opens the drawer whose list loads its rows separately, hence the wait
        // for a first child.
        game.findViewById(R.id.toolbelt_button_ranking).performClick();
        View leaders = game.findViewById(R.id.recycle_leaders);
        until(game, () -> ((androidx.recyclerview.widget.RecyclerView) leaders).getChildCount() > 0);
        androidx.drawerlayout.widget.DrawerLayout drawer = game.findViewById(R.id.drawer_parent);
        // The drawer slides open as the screen is drawn, frame by frame.
        android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888));
        until(game, () -> {
            game.getWindow().getDecorView().draw(frame);
            return drawer.isDrawerOpen(androidx.core.view.GravityCompat.START);
        });
        assertTrue("the leaderboard drawer is open", drawer.isDrawerOpen(androidx.core.view.GravityCompat.START));
        View first = ((androidx.recyclerview.widget.RecyclerView) leaders).getChildAt(0);
        // The top row and the user's own rank both reflect the 25 points just earned: demo first,
        // rank 1.
        assertEquals("demo", ((TextView) first.findViewById(R.id.username)).getText().toString());
        assertEquals("25", ((TextView) first.findViewById(R.id.points)).getText().toString());
        assertEquals("1", ((TextView) game.findViewById(R.id.my_leaderboard_ranking).findViewById(R.id.rank_label)).getText().toString());
    }

    @Test
    public void unfinishedQuizResumesAtItsNextQuestion() throws Exception {
        AppRun app = new AppRun();
        QuizSelectActivity select = openGames(app);
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        QuizGameActivity game = startQuiz(app, select);
        // Only level 1 is answered before quitting.
        answer(game, 1, "32");
        TextView title = game.findViewById(R.id.quiz_title);
        // Waits for level 2's title, so the game has moved past level 1 before the cross is
        // tapped.
        until(game, () -> game.getString(R.string.text_level_number, 2).contentEquals(title.getText()));
        game.findViewById(R.id.cross_button).performClick();
        assertTrue(game.isFinishing());
        // Android hands the game's outcome back to the quiz screen that started it for a result.
        shadowOf(select).receiveResult(game.getIntent(), shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
        app.activity = select;

        BubbleLayout bubbles = select.findViewById(R.id.bubbles_container);
        // The tap is repeated on each poll, with the screen laid out by until, until it starts an
        // activity.
        until(select, () -> {
            bubbles.getChildAt(0).performClick();
            return shadowOf(select).peekNextStartedActivity() != null;
        });
        app.settle();
        QuizGameActivity resumed = (QuizGameActivity) app.activity;
        // Resuming starts a new game activity rather than reusing the one that finished.
        assertTrue(resumed != game);
        answer(resumed, 2, "Smell");
        // After the second level's answer, the heading reads question 2 out of 3.
        assertEquals(resumed.getString(R.string.text_question_out_of, 2, 3),
                ((TextView) resumed.findViewById(R.id.question_number_in_heading)).getText().toString());
        answer(resumed, 3, "A litter");
        until(resumed, () -> resumed.findViewById(R.id.toolbelt_button_share).isShown());
    }
}
