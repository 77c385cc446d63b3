package com.telrero.petbar_android.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.telrero.petbar_android.BlurBuilder;
import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.contracts.AppStateProvider;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.pojos.Quiz;
import com.telrero.petbar_android.pojos.QuizAnswer;
import com.telrero.petbar_android.pojos.QuizQuestion;
import com.telrero.petbar_android.pojos.QuizSubmission;
import com.telrero.petbar_android.pojos.QuizSubmissionAnswer;
import com.telrero.petbar_android.util.GlidePreloader;
import com.telrero.petbar_android.util.logging.Logger;
import com.telrero.petbar_android.view.LeaderboardView;
import com.telrero.petbar_android.view.MaskedImageView;
import com.telrero.petbar_android.view.ProfileImageView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import nl.dionsegijn.konfetti.KonfettiView;

/**
 * Runs a quiz.
 * <p>
 * Full of animations for the ready screen, the countdown, the questions and the finish screen.
 */
public class QuizGameActivity extends AppCompatActivity implements AppStateProvider {

    private static final String logTag = QuizGameActivity.class.getName();

    // Extra colours for the confetti, next to the standard colours.
    private static final int confettiPurple = Color.rgb(0xA7, 0x80, 0xBE);
    private static final int confettiMagenta = Color.rgb(0x9a, 0x13, 0x92);

    // The quiz image shown on the finish screen.
    ImageView finishedSubjectImage;

    // --------------------------- UI ---------------------------
    /*
        We collect references to all UI views at activity start.
     */

    private DrawerLayout drawer;
    private LeaderboardView leaderboard;
    /**
     * Flashes white over the finish screen before the toolbelt appears.
     */
    private ImageView whiteFlicker;

    /**
     * The ''root view'' which all other views are children of (either directly or via other views).
     */
    private View rootView;

    /**
     * The image behind the content, which is used to show the quiz title image.
     */
    private ImageView backgroundImage;
    /**
     * The view in which question picture images are loaded.
     */
    private ImageView questionBackground;
    /**
     * The image behind the content when in-game, which is a blurred copy of backgroundImage.
     */
    private ImageView blurredBackground;

    /**
     * The view in the middle of the page which shows the name of the quiz and the beginning of a level.
     */
    private ViewGroup readyUi;
    /**
     * The header at the top of the page, shown while a question is on screen.
     */
    private ViewGroup headerUi;
    /**
     * The view which holds the 4 question answer buttons.
     */
    private ViewGroup answersUi;

    /**
     * The profile picture on the ready screen.
     */
    private ProfileImageView profilePic;
    /**
     * The title text on the ready screen. Shows the quiz name or the level number.
     */
    private TextView quizTitle;
    /**
     * The score text on the ready screen.
     */
    private TextView quizScore;
    /**
     * The star on the ready screen that is filled to indicate a correct answer.
     */
    private ImageView readyStar;
    /**
     * The enclosure of the picture on the ready screen.
     */
    private ViewGroup readyPicture;
    /**
     * This button starts the next question when pressed.
     */
    private Button readyButton;
    /**
     * Leaves through onBackPressed. It is hidden on the finish screen.
     */
    private ImageButton crossButton;

    /**
     * Layout holding the finished quiz image; used to locate that image on screen.
     */
    private ViewGroup toolbeltEverythingLayout;

    /**
     * Background shown behind [loadingProgress] while the score is being shared.
     */
    private ImageView progressBarBackground;
    /**
     * Spinner shown while a question image loads or while the score is being shared.
     */
    private ProgressBar loadingProgress;
    /**
     * Profile picture shown at top-left on the in-game screen.
     */
    private ProfileImageView scoreHeaderProfilePic;
    /**
     * Username shown at top-left on the in-game screen.
     */
    private TextView usernameInHeader;
    /**
     * Quiz title shown at very top of the screen in-game.
     */
    private TextView quizTitleInHeader;

    /**
     * The circular timer. Runs down from 360 to 0 while a question is being answered.
     */
    private ProgressBar timerProgress;
    /**
     * The text displayed in the middle of the timer. The seconds remaining as a number.
     */
    private TextView timerText;
    /**
     * The animator that is implementing the [timerProgress] timer.
     */
    private ValueAnimator timerAnimator = null;
    /**
     * The listener attached to [timerAnimator].
     */
    private Animator.AnimatorListener timerListener = null;

    /**
     * On the ''answer'' screen, this shows the question number/total as a human-readable fraction of text.
     * This grouped with the thing underneath makes up the 'header' UI.
     */
    private TextView questionNumberInHeading;
    /**
     * The progress bar on the screen where the user answers the question.
     * Updated between questions to show their progress through the quiz.
     */
    private ProgressBar levelProgress;
    /**
     * The score shown in the in-game header.
     */
    private TextView scoreInHeader;
    /**
     * Shows the 3, 2, 1 countdown before the first question.
     */
    private TextView countdownNumber;
    /**
     * The thing that contains the question text.
     */
    private TextView ingameQuestionText;

    /**
     * On the ready screen, this floats up when ten points are added for a correct answer.
     */
    private TextView tallyUpdateTen;
    /**
     * On the ready screen, this indicates the time bonus awarded for the previous question.
     */
    private TextView tallyUpdateTimeBonus;

    /**
     * Answer buttons. Buttons 1 and 2 are in the first row, buttons 3 and 4 in the second row.
     */
    private Button answerButton1;
    private Button answerButton2;
    private Button answerButton3;
    private Button answerButton4;

    /**
     * Indicates that the result of the quiz is being sent to the API.
     */
    private ViewGroup sendingDialog;
    /**
     * Indicates that the result of the quiz could not be sent to the API, provided as an overlay. Click
     * the button to try again.
     */
    private ViewGroup sendFailedDialog;
    /**
     * Click to re-send the results.
     */
    private Button resendButton;

    /**
     * Green overlay shown when the answer to a question was correct.
     */
    private ImageView correctOverlay;
    /**
     * Red overlay shown when the answer to a question was incorrect.
     */
    private ImageView incorrectOverlay;

    /**
     * The tick next to the correct answer after a question is confirmed.
     */
    private ImageView tickBadge;
    /**
     * The cross next to the incorrect answer after a question is confirmed.
     */
    private ImageView crossBadge;

    /**
     * Holds in-game answer UI. Used to set coordinates for the various badges.
     */
    private ViewGroup answerUiMain;
    /**
     * The layout of the first row of answer buttons. Used to set coordinates for the various badges.
     */
    private ViewGroup buttonRow1;
    /**
     * The layout of the second row of answer buttons. Used to set coordinates for the various badges.
     */
    private ViewGroup buttonRow2;

    /**
     * The confetti emitted from the left at the end of the quiz.
     */
    private KonfettiView konfettiLeft;
    /**
     * The confetti emitted from the right at the end of the quiz.
     */
    private KonfettiView konfettiRight;

    /**
     * The toolbelt rectangle.
     */
    private ViewGroup toolbeltLayout;
    /**
     * The toolbelt return button.
     */
    private ViewGroup toolbeltReturnButton;
    /**
     * The toolbelt share button.
     */
    private ViewGroup toolbeltShareButton;
    /**
     * Display the leaderboard.
     */
    private ViewGroup toolbeltRankingButton;
    /**
     * The quiz title. Shown at the end, while the toolbelt is displayed.
     */
    private TextView quizTitleAtEnd;
    /**
     * The background image for the toolbelt. All masks are supplied by children of [toolbeltMasks].
     */
    private MaskedImageView toolbeltImage;
    /**
     * Holds all the layers of [toolbeltImage], ie the masks.
     */
    private ViewGroup toolbeltMasks;
    /**
     * Mask layer covering the [toolbeltReturnButton].
     */
    private ViewGroup toolbeltReturnMask;
    /**
     * Mask layer covering the [toolbeltShareButton].
     */
    private ViewGroup toolbeltShareMask;
    /**
     * Mask layer covering the [toolbeltRankingButton].
     */
    private ViewGroup toolbeltRankingMask;

    /**
     * Dims the screen behind the fun fact popup.
     */
    private ImageView greyOverlay;
    /**
     * Displays the fun fact text.
     */
    private ViewGroup funFactPopup;
    /**
     * The fun fact itself.
     */
    private TextView funFactText;
    /**
     * Clicking this dismisses the fun fact and moves on.
     */
    private Button funFactReadyButton;

    // End UI

    /**
     * Indicates that sharing the score is in progress.
     */
    private boolean shareInProgress = false;
    /**
     * Set once the score has been shared; it can only be shared once.
     */
    private boolean scoreShared = false;

    private Handler handler;

    /*      Quiz api access, model objects and drawing friends       */

    /**
     * Our link to ApiHandler.
     */
    private ApiHandler quizRepository;
    /**
     * When questions are started, we ask [questionImageLoader] to load the next question's image.
     */
    private GlidePreloader questionImageLoader;

    /**
     * All important quiz data in one place, basically.
     */
    private Quiz quiz;
    /**
     * Holds the answers given so far. Every time the user answers a question we update it and get the quiz
     * repository to store it.
     */
    private QuizSubmission submission;

    /**
     * When the number of seconds remaining is displayed on-screen, we update this.
     */
    private int secondsRemaining;

    /**
     * Whether the 3, 2, 1 countdown still has to be shown.
     */
    private boolean firstQuestion = true;
    /**
     * Whether the last answered question was answered correctly.
     */
    private boolean answeredCorrectly;

    /**
     * This is set to INIT in onCreate and changed from then on only through transitionState.
     */
    private QuizGameActivity.QuizState currentState;

    /**
     * Represents the various states we can be in. This isn't just 'screen' state; this is user-input state too.
     *
     * INIT: Have just entered the screen.
     *
     * PRE_LEVEL_INCREMENT: The level number is shown, then the level label changes to display the new number.
     *
     * In [prepareNextQuestion], transitions to COUNTDOWN.
     */
    private enum QuizState {
        // INIT (entering quiz).
        INIT,
        // The end of the previous question has already been reached. The quiz ready screen is being displayed.
        PRE_LEVEL_INCREMENT,
        // The level number on the ready screen has been incremented.
        POST_LEVEL_INCREMENT,
        // The countdown screen is being displayed. The question is being loaded behind.
        COUNTDOWN,
        // A question is being answered.
        PLAYING,
        // The user has picked an answer.
        ANSWERED,
        /**
         * Correctness has been shown. What follows is FUN_FACT_SHOWN, PRE_LEVEL_INCREMENT or
         * SUBMITTING.
         */
        ANSWER_REVEALED,
        /**
         * The fun fact popup is on screen and waits for its ready button.
         */
        FUN_FACT_SHOWN,
        /**
         * Results are being sent. The state stays here after a failure so that a resend can
         * re-enter.
         */
        SUBMITTING,
        /**
         * This is the final state. Only a successful submission leads here.
         */
        SHOW_FINISH
    };

    /**
     * Scales the background image so that the ''entire'' area behind it is covered, even when it is rotated.
     */
    private void scaleBackgroundToFill() {

        // Compute the radius of a circle which fully encloses the background
        double width = rootView.getWidth();
        double height = rootView.getHeight();
        double sqWidth = width * width;
        double sqHeight = height * height;
        double circleDiameter = Math.sqrt(sqWidth + sqHeight);

        // We want to scale the image so that it fills the circle.
        double sideLength = Math.max(width, height);
        double circleRadius = 0.5 * circleDiameter;
        double displayRadius = 0.5 * sideLength;
        // For example, a 1080 x 1920 root has a diagonal of about 2202.9. That gives a radius of
        // 1101.4 against a half side of 960, so the scale is about 1.147.
        float scaleOffset = (float) (circleRadius / displayRadius);

        // Apply the scale to the image, keeping it centred.
        Matrix transform = new Matrix();
        transform.postScale(scaleOffset, scaleOffset);
        // The image is scaled about the origin and then shifted back by half the growth, so the
        // centre stays fixed. At scale 1.147 the offset is -0.0737, giving shifts of -79.6 px in x
        // and -141.5 px in y. The centre x of 540 maps to 540 * 1.147 - 79.6 = 540.
        float centreOffset = (-0.5f) * (scaleOffset - 1f);
        transform.postTranslate(
            (float) width * centreOffset,
            (float) height * centreOffset
        );
        // MATRIX scale type is required, otherwise the view ignores the image matrix.
        backgroundImage.setScaleType(ImageView.ScaleType.MATRIX);
        backgroundImage.setImageMatrix(transform);
    }

    /**
     * Decides whether to submit final answers or to start the level countdown based upon the number of questions
     * answered so far.
     */
    private void advanceQuiz() {
        // Once answers reach the question count, the results are submitted. Otherwise the next
        // level intro is shown.
        if (submission.getAnswers().size() >= quiz.getQuestions().size()) {
            submitAnswers();
        } else {
            showLevelIntro();
        }
    }

     /**
     * Show the completed score, hide the quiz, and load the quiz image for the finish screen.
     */
    private void showFinishScreen() {

        if (!transitionState(
            EnumSet.of(QuizState.SUBMITTING),
            QuizState.SHOW_FINISH
        )) {
            Logger.Companion.logWithPriority(Log.ERROR, logTag, "Could not transition from " + currentState + " to " + QuizGameActivity.QuizState.SHOW_FINISH);
            return;
        }

        // Hide the in-game UI and the score header.
        answersUi.setVisibility(View.INVISIBLE);
        correctOverlay.setVisibility(View.GONE);
        incorrectOverlay.setVisibility(View.GONE);
        tickBadge.setVisibility(View.INVISIBLE);
        crossBadge.setVisibility(View.INVISIBLE);
        // The header slides up by its own height, so it ends fully off screen.
        headerUi.animate().translationY(-headerUi.getHeight()).setDuration(500);

        // Fade in the blurred background.
        blurredBackground.setAlpha(0.01f);
        blurredBackground.setVisibility(View.VISIBLE);
        blurredBackground.animate().alpha(1f).setDuration(500);

        if (answeredCorrectly) {
            // Show the score without the last question first, then tally up the points for it.
            showScore(computeScoreBeforeLast());
            // The two-step tally starts 1 s after the ready screen begins sliding in.
            handler.postDelayed(this::showTimeBonusTally, 1000);
        } else {
            showScore(computeScore());
        }

        // Plaster on the level number.
        quizTitle.setScaleX(1);
        quizTitle.setScaleY(1);
        // The level shown is the number of questions answered, which on this screen is the full
        // count.
        quizTitle.setText(getString(R.string.text_level_number, submission.getAnswers().size()));

        {
            // Slide the ready UI on-screen from the bottom, without its buttons
            readyButton.setVisibility(View.GONE);
            crossButton.setVisibility(View.GONE);
            // The ready UI starts one screen height below, fully out of view.
            float sideHeight = getResources().getDisplayMetrics().heightPixels;
            readyUi.setTranslationY(sideHeight);
            readyUi.setVisibility(View.VISIBLE);
            readyUi.animate().translationY(0).setDuration(500);
        }

        {
            // Load the quiz image into the finish screen
            finishedSubjectImage.setVisibility(View.VISIBLE);
            // The finish image is requested 2 s after this screen starts to appear.
            handler.postDelayed(
                () -> {
                    RequestBuilder<Drawable> glide = com.bumptech.glide.Glide.with(this).load(quiz.getQuizImage()).apply(RequestOptions.circleCropTransform());
                    glide.listener(new QuizGameImageListener(this));
                    glide.into(finishedSubjectImage);
                },
                2000);
        }
    }

    /**
     * Shows the ready screen and counts the level number up.
     */
    private void showLevelIntro() {

        // If this is the very beginning of a activity, blur the whole thing.
        if (transitionState(
            EnumSet.of(QuizState.INIT),
            QuizState.PRE_LEVEL_INCREMENT
        )) {
            // The blur is taken from backgroundImage as it is now. This branch therefore has to
            // run after the quiz image is drawn, which is why loadQuizImage calls showLevelIntro
            // only from its ready callback.
            Bitmap blurUpTheUserNow = BlurBuilder.blur(backgroundImage, true);
            if (blurUpTheUserNow != null) {
                blurredBackground.setImageBitmap(blurUpTheUserNow);
            }

            readyPicture.setTranslationY(0);

            // Also obtain a submission object, or create a new one for this quiz if a submission object does not
            // already exist.
            submission = null;
            // Reuses the saved submission with the same quiz id, so answers given earlier are kept
            // and play resumes at the first unanswered question. A new, empty submission is made
            // only when none matches.
            for (QuizSubmission savedSubmission : quizRepository.sessionStore.getIncompleteQuizzes()) {
                if (savedSubmission.getQuizId() == quiz.getId()) {
                    submission = savedSubmission;
                    break;
                }
            }
            if (submission == null) {
                submission = new QuizSubmission(quiz.getId(), new ArrayList<>());
            }

            // All questions were already answered in an earlier session. The state is now
            // PRE_LEVEL_INCREMENT, which submitAnswers accepts, so submission goes ahead without
            // replaying any question.
            if (submission.getAnswers().size() >= quiz.getQuestions().size()) {
                submitAnswers();
                return;
            }

        } else if (transitionState(
            EnumSet.of(QuizState.ANSWER_REVEALED, QuizState.FUN_FACT_SHOWN),
            QuizState.PRE_LEVEL_INCREMENT
        )) {
            // Coming from a question: hide the in-game UI.
            answersUi.setVisibility(View.INVISIBLE);
            tickBadge.setVisibility(View.INVISIBLE);
            crossBadge.setVisibility(View.INVISIBLE);
            headerUi.animate().translationY(-headerUi.getHeight()).setDuration(500);

        } else {
            Logger.Companion.logWithPriority(Log.ERROR, logTag, "Could not transition from " + currentState + " to " + QuizState.PRE_LEVEL_INCREMENT);
            return;
        }

        // Star lights up if user was correct in previous question
        if (answeredCorrectly) {
            readyStar.setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.star_filled, null));
        } else {
            readyStar.setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.star_outline, null));
        }

        if (answeredCorrectly) {
            // Show the score without the last question first, then tally up the points for it.
            showScore(computeScoreBeforeLast());
            handler.postDelayed(this::showTimeBonusTally, 1000);

        } else {
            showScore(computeScore());
        }

        // Fade in the blurred background
        {
            blurredBackground.setAlpha(0.01f);
            blurredBackground.setVisibility(View.VISIBLE);
            blurredBackground.animate().alpha(1f).setDuration(500);
        }

        int questionsCompleted = submission.getAnswers().size();

        // Plaster on the level number.
        quizTitle.setScaleX(1);
        quizTitle.setScaleY(1);
        // With no answers yet the quiz name is shown instead of a level number. It is still
        // replaced by level 1 after the count-up.
        if (questionsCompleted > 0) {
            quizTitle.setText(getString(R.string.text_level_number, questionsCompleted));
        } else {
            quizTitle.setText(getString(R.string.text_petbar_quiz_title, quiz.getName()));
        }

        {
            // Slide the ready UI on-screen from the bottom
            float sideHeight = getResources().getDisplayMetrics().heightPixels;
            readyUi.setTranslationY(sideHeight);
            readyUi.setVisibility(View.VISIBLE);
            readyUi.animate().translationY(0).setDuration(500);
        }

        {
            // Counting up
            handler.postDelayed(
                    () -> {

                        QuizGameActivity.this.quizTitle.setScaleX(1);
                        QuizGameActivity.this.quizTitle.setScaleY(1);
                        QuizGameActivity.this.quizTitle.animate().scaleX(0.01f).scaleY(0.01f).setDuration(500);
                        handler.postDelayed(
                                () -> {
                                    // This runs 1.5 s after the ready screen appears. If the ready
                                    // button was pressed before that, the state is already
                                    // COUNTDOWN, this transition fails, and the label is not
                                    // changed.
                                    if (!transitionState(
                                            EnumSet.of(QuizState.PRE_LEVEL_INCREMENT),
                                            QuizState.POST_LEVEL_INCREMENT
                                    )) {
                                        Logger.Companion.logWithPriority(Log.ERROR, logTag, "Could not transition from " + currentState + " to " + QuizState.POST_LEVEL_INCREMENT);
                                        return;
                                    }

                                    // question numbers start at 0, level numbers start at 1
                                    QuizGameActivity.this.quizTitle.setText(getString(R.string.text_level_number, questionsCompleted + 1));
                                    QuizGameActivity.this.quizTitle.animate().scaleX(1f).scaleY(1f).setDuration(500);
                                },
                                500);
                    },
                    1000);
        }
    }

    /**
     * Show time bonus tally.
     *
     * Adds the ten points for the last correct answer, then the time bonus, each with a floating label.
     */
    private void showTimeBonusTally() {

        float yTranslateAmount = 80.0f;
        // 80 dp converted to pixels. At density 2.75 this is 220 px.
        int yTranslateAmountPixels = (int) ((yTranslateAmount * getResources().getDisplayMetrics().density));

        // Add ten to the score, and float the "ten" label up
        showScore(computeScoreBeforeLast() + 10);
        tallyUpdateTen.setAlpha(1.0f);
        tallyUpdateTen.setTranslationY(0);
        tallyUpdateTen.setVisibility(View.VISIBLE);
        tallyUpdateTen.animate()
                .setInterpolator(new DecelerateInterpolator())
                .alpha(0.01f)
                .translationY(-yTranslateAmountPixels)
                .setDuration(1000);

        // Get the times bonus and poke it into the UI
        tallyUpdateTimeBonus.setText(getString(R.string.text_plus_time_bonus, secondsRemaining));

        handler.postDelayed(
                () -> {
                    showScore(computeScore());
                    tallyUpdateTimeBonus.setAlpha(1.0f);
                    tallyUpdateTimeBonus.setTranslationY(0);
                    tallyUpdateTimeBonus.setVisibility(View.VISIBLE);
                    tallyUpdateTimeBonus.animate()
                            .setInterpolator(new DecelerateInterpolator())
                            .alpha(0.01f)
                            .translationY(-yTranslateAmountPixels)
                            .setDuration(1000);
                },
                750);
    }

    /**
     * Shows a confirmation dialog asking whether the user actually wants to share their score.
     */
    private void shareScore() {

        // Blocks a second request while one is pending. The flag is cleared on both outcomes of
        // the share call.
        if (shareInProgress) {
            return;
        }

        // If the score was already shared, inform the user of this and bail
        if (scoreShared) {
            LayoutHelper.showToastById(R.string.warn_quiz_already_shared, this);
            return;
        }

        // Get the appropriate text for it.
        int message;
        // A quiz completed before gets a different warning from a first completion.
        if (quiz.isCompleted()) {
            message = R.string.warn_quiz_only_first_score_sharable;
        } else {
            message = R.string.warn_quiz_share_this_score;
        }

        /*
            Pop a confirmation dialog and hook the click to the share method.
         */
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.title_score_sharing);
        builder.setMessage(message);

        builder.setNegativeButton(R.string.text_cancel, (dialog, which) -> {});
        builder.setPositiveButton(R.string.text_ok, (dialog, which) -> {
            // Don't let the user try to spam the button.
            shareInProgress = true;

            // Indicate the operation is happening.
            progressBarBackground.setVisibility(View.VISIBLE);
            loadingProgress.setVisibility(View.VISIBLE);

            // Contact the server and ask it to flag the quiz as shared.
            quizRepository.shareQuiz(quiz.getId(), shared -> {

                // Remove the progress indication.
                progressBarBackground.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.GONE);

                // Only an explicit true counts as shared. Null or false leave the score shareable.
                if (shared != null && shared) {
                    scoreShared = true;
                    shareInProgress = false;
                } else {
                    shareInProgress = false;
                }
            });
        });
        builder.create().show();
    }

    /**
     * Reveals the toolbelt and mask layers.
     */
    private void showToolbelt() {

        whiteFlicker.setVisibility(View.GONE);
        toolbeltMasks.setVisibility(View.VISIBLE);
        // The mask layers are attached before the toolbelt scales in, so the image is masked from
        // its first frame.
        toolbeltImage.applyMask(toolbeltMasks);
        scaleInView(toolbeltLayout, 500);

        // Show quiz title.
        quizTitleAtEnd.setAlpha(0.01f);
        quizTitleAtEnd.setVisibility(View.VISIBLE);
        quizTitleAtEnd.animate().alpha(1f).setDuration(500);

        // Slide up the picture to make space for the toolbelt.
        int cornerRadius = getResources().getDimensionPixelSize(R.dimen.quizScoreInsideToolbeltPadding);
        // If the padding is larger than the picture's top offset, it is halved and the title rises
        // by a quarter of the original padding. For example, padding 40 against a top of 30 moves
        // the picture up 20 px and the title up 10 px. Otherwise the picture rises by the full
        // padding and the title stays put.
        if (cornerRadius > readyPicture.getTop()) {
            cornerRadius = cornerRadius / 2;
            float yChange = (float) -cornerRadius;
            float xChange = yChange / 2;
            quizTitle.animate().translationY(xChange).setDuration(500);
        }
        readyPicture.animate().translationY(-cornerRadius).setDuration(500);

        // The buttons and masks scale in once the 500 ms toolbelt scale-in has finished.
        handler.postDelayed(
            () -> {
                // Button and mask pops size to normal size.
                scaleInView(toolbeltReturnButton, 500);
                scaleInView(toolbeltShareButton, 500);
                scaleInView(toolbeltRankingButton, 500);
                scaleInView(toolbeltReturnMask, 500);
                scaleInView(toolbeltShareMask, 500);
                scaleInView(toolbeltRankingMask, 500);
            },
            500);
    }

    /**
     * Makes an on-screen rectangle covering the finished quiz image.
     *
     * @return The on-screen frame of the finished quiz image.
     */
    private Rect buildBubbleRect() {

        Rect r = new Rect();
        // The image's offset is summed through its two enclosing layouts to give a frame in
        // readyUi's parent coordinates. For example, tops of 40, 200 and 300 give a rect top of
        // 540.
        r.top = finishedSubjectImage.getTop() + toolbeltEverythingLayout.getTop() + readyUi.getTop();
        r.left = finishedSubjectImage.getLeft() + toolbeltEverythingLayout.getLeft() + readyUi.getLeft();
        r.bottom = r.top + finishedSubjectImage.getHeight();
        r.right = r.left + finishedSubjectImage.getWidth();
        return r;
    }

    /**
     * Computes the score for the given list of answers.
     */
    private int computeScore() {

        List<QuizSubmissionAnswer> answers = submission.getAnswers();
        int count = answers.size();

        // Add up the score after every question. This accounts for time bonuses.
        int score = 0;
        // Answer i is scored against question i, so the answer list must not be longer than the
        // question list. Each correct answer earns 10 points plus its remaining seconds. For
        // example, correct answers with 12 s and 0 s left plus one wrong answer give 22 + 10 + 0 =
        // 32.
        for (int i = 0; i < count; ++i) {
            if (answers.get(i).getId() == quiz.getQuestions().get(i).getCorrectAnswer()) {
                score += answers.get(i).getTimeRemaining() + 10;
            }
        }

        return score;
    }

    /**
     * Computes the score of all answers except the last one.
     */
    private int computeScoreBeforeLast() {

        List<QuizSubmissionAnswer> answers = submission.getAnswers();
        int count = answers.size();

        // Add up the score after every question. This accounts for time bonuses.
        int score = 0;
        // Skips the last answer so the tally can add it in two steps. An empty list gives 0,
        // because the loop runs zero times.
        for (int i = 0; i < count - 1; ++i) {
            if (answers.get(i).getId() == quiz.getQuestions().get(i).getCorrectAnswer()) {
                score += answers.get(i).getTimeRemaining() + 10;
            }
        }

        return score;
    }

    /**
     * Removes the fun fact popup and moves on to the next question or the submission.
     */
    private void dismissFunFact() {

        if (currentState != QuizState.FUN_FACT_SHOWN) {
            return;
        }

        // Slide down the fun fact thing, then the screen
        float offset = 2.0f * getResources().getDisplayMetrics().density;
        greyOverlay.animate().alpha(0.01f).setDuration(500);
        // Same start position as in showFunFact plus 2 dp, so the popup slides fully out of view.
        float ready_ui_y = funFactPopup.getHeight() / 2 + rootView.getHeight() / 2 + offset;
        funFactPopup.animate().translationY(ready_ui_y).setDuration(500);

        handler.postDelayed(() -> QuizGameActivity.this.greyOverlay.setVisibility(View.GONE), 500);

        // This is called at once and not after the slide-out. Both showLevelIntro and
        // submitAnswers accept FUN_FACT_SHOWN as a source state.
        advanceQuiz();
    }

    /**
     * Loads up the quiz image and profile, fills in texts and attaches listeners.
     */
    private void setUpContent() {
        // Delayed work is posted to the main looper, so every delayed step can touch views.
        handler = new Handler(Looper.getMainLooper());

        quizRepository = new ApiHandler(this);

        questionImageLoader = new GlidePreloader(questionBackground);

        String quizImage = quiz.getQuizImage();
        Profile user = ApiHandler.getMasterProfile();

        if (quizImage != null) {
            loadQuizImage(quizImage);
        } else {
            backgroundImage.post(
                () -> {
                    if (Build.VERSION.SDK_INT >= 21) {
                        startPostponedEnterTransition();
                    }
                    showLevelIntro();
                });
        }

        if (user != null) {
            profilePic.loadProfileImage(user.getProfilePicture(), user.getType(), true);
            scoreHeaderProfilePic.loadProfileImage(user.getProfilePicture(), user.getType(), true);
            usernameInHeader.setText(user.getProfileName());
        }

        int lightSilver = androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.White, null);
        loadingProgress.getIndeterminateDrawable().setColorFilter(lightSilver, PorterDuff.Mode.SRC_IN);

        quizTitleInHeader.setText(getString(R.string.text_petbar_quiz_title, quiz.getName()));

        quizTitleAtEnd.setText(getString(R.string.text_quiz_title, quiz.getName()));

        // The bar's maximum is the question count, so progress can be set directly to the question
        // number.
        levelProgress.setMax(quiz.getQuestions().size());

        // Attach listeners
        readyButton.setOnClickListener(v -> QuizGameActivity.this.prepareNextQuestion());
        funFactReadyButton.setOnClickListener(v -> QuizGameActivity.this.dismissFunFact());
        crossButton.setOnClickListener(v -> QuizGameActivity.this.onBackPressed());
        resendButton.setOnClickListener(v -> QuizGameActivity.this.submitAnswers());

        // Connect the toolbelt buttons
        toolbeltReturnButton.setOnClickListener(v -> QuizGameActivity.this.onBackPressed());
        toolbeltShareButton.setOnClickListener(v -> QuizGameActivity.this.shareScore());
        toolbeltRankingButton.setOnClickListener(v -> QuizGameActivity.this.leaderboard.openLeaderboard());

        // The user cannot swipe the drawer open; it is only opened from code.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawer.addDrawerListener((DrawerLayout.DrawerListener) leaderboard);
        leaderboard.bind(this, drawer);
    }

    /**
     * Transitions from countdown screen to actual gameplay. This involves starting the timer and enabling buttons.
     */
    private void startQuestionTimer() {

        if (!transitionState(
            EnumSet.of(QuizState.COUNTDOWN),
            QuizState.PLAYING
        )) {
            Logger.Companion.logWithPriority(Log.ERROR, logTag, "Could not transition from " + currentState + " to " + QuizGameActivity.QuizState.PLAYING);
            return;
        }

        // Reset the buttons and hook them up to the answers of the current question
        resetAnswerButtons();
        loadingProgress.setVisibility(View.GONE);
        int questionNumber = submission.getAnswers().size();
        // The question index is the number of answers so far. Each question must carry at least
        // four answers, because buttons 1 to 4 read answers 0 to 3.
        QuizQuestion qq = quiz.getQuestions().get(questionNumber);

        List<QuizAnswer> answers = qq.getAnswers();

        answerButton1.setOnClickListener(v -> QuizGameActivity.this.onAnswerSelected(answerButton1, answers.get(0).getId()));
        answerButton2.setOnClickListener(v -> QuizGameActivity.this.onAnswerSelected(answerButton2, answers.get(1).getId()));
        answerButton3.setOnClickListener(v -> QuizGameActivity.this.onAnswerSelected(answerButton3, answers.get(2).getId()));
        answerButton4.setOnClickListener(v -> QuizGameActivity.this.onAnswerSelected(answerButton4, answers.get(3).getId()));

        // Set the question and answer texts.
        ingameQuestionText.setText(qq.getQuestionText());

        answerButton1.setText(qq.getAnswers().get(0).getAnswer());
        answerButton2.setText(qq.getAnswers().get(1).getAnswer());
        answerButton3.setText(qq.getAnswers().get(2).getAnswer());
        answerButton4.setText(qq.getAnswers().get(3).getAnswer());

        // Show buttons, and hide the blurred background.
        answersUi.setAlpha(0.01f);
        answersUi.setVisibility(View.VISIBLE);
        answersUi.animate().alpha(1f).setDuration(200);
        blurredBackground.setAlpha(1f);
        blurredBackground.animate().alpha(0.01f).setDuration(200);

        // This is the start value for the timer and for the remaining time stored with this
        // question's answer.
        secondsRemaining = 15;

        handler.postDelayed(
            () -> {
                blurredBackground.setVisibility(View.GONE);

                // Show and start the timer
                timerProgress.setVisibility(View.VISIBLE);
                timerText.setVisibility(View.VISIBLE);
                timerProgress.setProgress(360);
                timerAnimator = new ValueAnimator();
                timerAnimator.setInterpolator(new LinearInterpolator());
                timerAnimator.setFloatValues(0.0f, 1.0f);
                timerAnimator.setDuration(15 * 1000);
                timerAnimator.addUpdateListener(
                    animation -> {
                        float progress = QuizGameActivity.this.timerAnimator.getAnimatedFraction();
                        // The fraction runs from 0 to 1 over 15 s. At 0 there are 15 seconds left,
                        // at 0.5 there are 15 - 7 = 8, at 0.99 there is 1, and at the end there
                        // are 0. The ring runs from 360 down to 0 in step.
                        secondsRemaining = 15 - (int) (15 * progress);
                        timerProgress.setProgress((int) ((1.0f - progress) * 360.0f));
                        timerText.setText(String.format(Locale.getDefault(), "%d", secondsRemaining));
                    });
                timerListener = new TimerAnimatorListener(this);
                timerAnimator.addListener(timerListener);
                timerAnimator.start();
            },
            200);
    }

    /**
     * Sets up the next question.
     */
    private void prepareNextQuestion() {

        // Both the PRE and POST level states are accepted, so the ready button works before the
        // level count-up has finished.
        if (!transitionState(
            EnumSet.of(QuizState.PRE_LEVEL_INCREMENT, QuizState.POST_LEVEL_INCREMENT),
            QuizState.COUNTDOWN
        )) {
            Logger.Companion.logWithPriority(Log.ERROR, logTag, "Could not transition from " + currentState + " to " + QuizGameActivity.QuizState.COUNTDOWN);
            return;
        }

        // Slide the ready screen off the screen
        float sideWidth = getResources().getDisplayMetrics().heightPixels;
        readyUi.setTranslationY(0);
        readyUi.animate().translationYBy(sideWidth).setDuration(500);

        // Also slide the header UI in from the top
        {
            float sideHeight = headerUi.getHeight();
            headerUi.setTranslationY(-sideHeight);
            headerUi.setVisibility(View.VISIBLE);
            headerUi.animate().translationY(0).setDuration(500);
        }

        int questionNumber = submission.getAnswers().size();

        // Reset countdown/timer
        if (timerAnimator != null) {
            timerAnimator.cancel();
            timerAnimator = null;
        }
        timerProgress.setVisibility(View.INVISIBLE);
        timerText.setVisibility(View.INVISIBLE);
        // The full 15 s is shown before the timer starts.
        timerText.setText(String.format(Locale.getDefault(), "%d", 15));

        questionNumberInHeading.setText(
            getString(R.string.text_question_out_of, questionNumber + 1, quiz.getQuestions().size())
        );
        // Progress is 1-based against a maximum of the question count, so the third of ten
        // questions fills 3/10.
        levelProgress.setProgress(questionNumber + 1);

        // The overlay shown when the previous answer was revealed fades out here over 400 ms.
        if (answeredCorrectly) {
            // Fade out the green overlay
            correctOverlay.setAlpha(1f);
            correctOverlay.animate().alpha(0.01f).setDuration(400);
            handler.postDelayed(() -> QuizGameActivity.this.correctOverlay.setVisibility(View.GONE), 400);
        } else {
            // Fade out the red overlay
            incorrectOverlay.setAlpha(1f);
            incorrectOverlay.animate().alpha(0.01f).setDuration(400);
            handler.postDelayed(() -> QuizGameActivity.this.incorrectOverlay.setVisibility(View.GONE), 400);
        }

        // Load image for next question. Maybe this image has already pre-loaded.
        String imageUrl = quiz.getQuestions().get(questionNumber).getQuestionImage();
        // The question index equals the number of answers given.
        questionImageLoader.load(this, imageUrl);

        // Start the start-of-question 3/2/1 countdown, if this is the first question in the quiz
        if (firstQuestion) {
            firstQuestion = false;

            float sideWidth2 = getResources().getDisplayMetrics().widthPixels;

            // Slide the countdown number in from the right
            countdownNumber.setText(R.string.text_3);
            countdownNumber.setTranslationX(sideWidth2);
            countdownNumber.setScaleX(1);
            countdownNumber.setScaleY(1);
            countdownNumber.setVisibility(View.VISIBLE);
            countdownNumber.animate().translationX(0).setDuration(200);

            // countdown
            handler.postDelayed(() -> {
                QuizGameActivity.this.countdownNumber.setScaleX(1);
                QuizGameActivity.this.countdownNumber.setScaleY(1);
                QuizGameActivity.this.countdownNumber.animate().scaleX(0.01f).scaleY(0.01f).setDuration(200);

                handler.postDelayed(() -> {
                    QuizGameActivity.this.countdownNumber.setText(R.string.text_2);
                    QuizGameActivity.this.countdownNumber.animate().scaleX(1).scaleY(1).setDuration(200);

                    handler.postDelayed(() -> {
                        QuizGameActivity.this.countdownNumber.animate().scaleX(0.01f).scaleY(0.01f).setDuration(200);

                        handler.postDelayed(() -> {
                            QuizGameActivity.this.countdownNumber.setText(R.string.text_1);
                            QuizGameActivity.this.countdownNumber.animate().scaleX(1).scaleY(1).setDuration(200);

                            handler.postDelayed(() -> {
                                QuizGameActivity.this.countdownNumber.animate().scaleX(0.01f).scaleY(0.01f).setDuration(200);

                                handler.postDelayed(() -> {
                                    QuizGameActivity.this.countdownNumber.setVisibility(View.GONE);

                                    // Once we've finished counting down, we'll start the timer once the image arrives
                                    if (questionImageLoader.isLoading()) {
                                        QuizGameActivity.this.loadingProgress.setVisibility(View.VISIBLE);
                                    }
                                    questionImageLoader.runAfterDeadline(QuizGameActivity.this::startQuestionTimer);
                                }, 200);

                            }, 600);
                        }, 200);

                    }, 600);
                }, 200);

            }, 1000);

        } else {
            // The 500 ms wait matches the ready screen's slide-out before play waits for the
            // image.
            handler.postDelayed(() -> {
                // Start the timer once the image has loaded.
                if (QuizGameActivity.this.questionImageLoader.isLoading()) {
                    QuizGameActivity.this.loadingProgress.setVisibility(View.VISIBLE);
                }
                QuizGameActivity.this.questionImageLoader.runAfterDeadline(QuizGameActivity.this::startQuestionTimer);
            }, 500);
        }
    }

    /**
     * Reset button styling back to defaults.
     */
    private void resetAnswerButtons() {
        // Level 0 puts each button's background back in its neutral state before the next
        // question.
        Button[] buttons = new Button[] {answerButton1, answerButton2, answerButton3, answerButton4};
        for (int i = 0; i < 4; i++) {
            // reset text color
            buttons[i].setTextColor(androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.Charcoal, null));
            Drawable d = buttons[i].getBackground();

            // reset border color
            if (d.setLevel(0)) {
                buttons[i].invalidate();
            }
        }
    }

    /**
     * Shows the fun fact of the last answered question, if it has one.
     *
     * @return True if a fun fact was found that can be displayed.
     */
    private boolean showFunFact() {

        // This is the index of the question just answered. It is -1 when no answer exists yet.
        int questionIndex = submission.getAnswers().size() - 1;

        if (questionIndex < 0) {
            return false;
        }

        String funFact = quiz.getQuestions().get(questionIndex).getFunFact();
        if (funFact == null || funFact.length() == 0) {
            return false;
        }

        // Returning false on a refused transition lets the caller advance as if there were no fun
        // fact.
        if (!transitionState(
            EnumSet.of(QuizState.ANSWER_REVEALED),
            QuizState.FUN_FACT_SHOWN
        )) {
            Logger.Companion.logWithPriority(Log.ERROR, logTag, "Could not transition from " + currentState + " to " + QuizGameActivity.QuizState.ANSWER_REVEALED);
            return false;
        }

        greyOverlay.setAlpha(0.01f);
        greyOverlay.setVisibility(View.VISIBLE);
        greyOverlay.animate().alpha(1f).setDuration(500);
        funFactText.setText(funFact);

        // The height of 'funFactPopup' is only known after layout, so position it in a deferred call.
        funFactPopup.requestLayout();
        funFactPopup.post(
            () -> {
                // The height halves use integer division, so a 601 px popup counts as 300. Half
                // the popup plus half the root, for example 300 + 960 = 1260, starts the popup
                // just below the bottom edge, assuming it is centred.
                float ready_ui_y = funFactPopup.getHeight() / 2 + rootView.getHeight() / 2;
                funFactPopup.setTranslationY(ready_ui_y);
                funFactPopup.setVisibility(View.VISIBLE);
                funFactPopup.animate().translationY(0).setDuration(500);
            });

        return true;
    }

    /**
     * Returns the quiz outcome to the caller and closes the activity. Ignored while a question is being answered.
     */
    @Override
    public void onBackPressed() {

        // The quiz cannot be left while a question is being timed or its picked answer awaits reveal.
        if (currentState == QuizState.PLAYING || currentState == QuizState.ANSWERED) {
            return;
        }

        // Hide the toolbelt buttons and masks.
        toolbeltReturnMask.setVisibility(View.GONE);
        toolbeltShareMask.setVisibility(View.GONE);
        toolbeltRankingMask.setVisibility(View.GONE);
        toolbeltReturnButton.setVisibility(View.GONE);
        toolbeltShareButton.setVisibility(View.GONE);
        toolbeltRankingButton.setVisibility(View.GONE);

        boolean quizCompleted;

        // Compute the outcome
        Bundle b = new Bundle();

        // The submission only exists once the quiz image has loaded.
        int questionsCompleted = submission != null ? submission.getAnswers().size() : 0;
        // With every question answered, the caller receives COMPLETED, the score and the image
        // frame. With no answers, the status depends only on whether the quiz was completed
        // before. With some answers, one of the two in-progress states is sent.
        if (questionsCompleted >= quiz.getQuestions().size()) {

            // Here, the user has completed all questions.
            quizCompleted = true;

            b.putSerializable("quizStatus", Quiz.QuizStatus.COMPLETED);
            b.putInt("quizScore", computeScore());
            b.putParcelable("bubbleRect", buildBubbleRect());

        } else {


            quizCompleted = false;

            if (questionsCompleted == 0) {
                b.putSerializable("quizStatus", quiz.isCompleted() ? Quiz.QuizStatus.COMPLETED : Quiz.QuizStatus.NEVER_STARTED);
            } else {
                b.putSerializable(
                    "quizStatus",
                        quiz.isCompleted()
                                ? Quiz.QuizStatus.IN_PROGRESS_HAS_BEEN_COMPLETED
                                : Quiz.QuizStatus.IN_PROGRESS_NEVER_COMPLETED);
            }

        }

        Intent i = new Intent();
        i.putExtra("outcomeBundle", b);
        // The result is always RESULT_OK here. Cancellation is reported only from onCreate and
        // from a failed quiz image load.
        setResult(Activity.RESULT_OK, i);

        finishedSubjectImage.setVisibility(View.GONE);
        quizScore.setVisibility(View.GONE);
        readyStar.setVisibility(View.GONE);

        finish();
        // Only a completed quiz leaves with the slide-and-fade animation. Otherwise there is no
        // animation.
        if (quizCompleted) {
            overridePendingTransition(0, R.anim.activity_slide_fade);
        } else {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Reads the quiz from the intent and locates all views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_game);
        this.currentState = QuizState.INIT;

        // Postpone the transition so that it doesn't happen before [backgroundImage] is displayed. We
        // undo this with [startPostponedEnterTransition()] when the image is loaded.
        if (Build.VERSION.SDK_INT >= 21) {
            // The screen waits for the quiz image before its enter transition. loadQuizImage
            // resumes the transition once the image is ready.
            postponeEnterTransition();
        }

        // Copy topic data from intent
        quiz = (Quiz) getIntent().getBundleExtra("bundle").getSerializable("quizTopic");

        // Without a quiz, there is nothing to do here.
        if (quiz == null) {
            // The caller receives RESULT_CANCELED before any view is located.
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        answeredCorrectly = false;

        // Locate all UI resources.
        drawer = (DrawerLayout) findViewById(R.id.drawer_parent);
        leaderboard = (LeaderboardView) findViewById(R.id.leaderboard_view);
        rootView = findViewById(R.id.root_view);
        backgroundImage = (ImageView) findViewById(R.id.background);
        questionBackground = (ImageView) findViewById(R.id.background_question);
        blurredBackground = (ImageView) findViewById(R.id.background_blurred);
        readyUi = (ViewGroup) findViewById(R.id.ready_ui);
        headerUi = (ViewGroup) findViewById(R.id.header_ui);
        answersUi = (ViewGroup) findViewById(R.id.answers_ui);
        profilePic = (ProfileImageView) findViewById(R.id.profile_pic);
        quizTitle = (TextView) findViewById(R.id.quiz_title);
        quizScore = (TextView) findViewById(R.id.quiz_score);
        readyStar = (ImageView) findViewById(R.id.star_in_ready_ui);
        readyPicture = (ViewGroup) findViewById(R.id.picture_in_ready_ui);
        readyButton = (Button) findViewById(R.id.ready_button);
        crossButton = (ImageButton) findViewById(R.id.cross_button);
        scoreHeaderProfilePic = (ProfileImageView) findViewById(R.id.score_header_profile_pic);
        usernameInHeader = (TextView) findViewById(R.id.username_in_header);
        quizTitleInHeader = (TextView) findViewById(R.id.quiz_title_in_header);
        scoreInHeader = (TextView) findViewById(R.id.score_in_header);
        timerProgress = (ProgressBar) findViewById(R.id.timer);
        timerText = (TextView) findViewById(R.id.timer_text);
        questionNumberInHeading = (TextView) findViewById(R.id.question_number_in_heading);
        levelProgress = (ProgressBar) findViewById(R.id.level_progress);
        countdownNumber = (TextView) findViewById(R.id.countdown_number);
        ingameQuestionText = (TextView) findViewById(R.id.ingame_question_text);
        answerButton1 = (Button) findViewById(R.id.answer_1);
        answerButton2 = (Button) findViewById(R.id.answer_2);
        answerButton3 = (Button) findViewById(R.id.answer_3);
        answerButton4 = (Button) findViewById(R.id.answer_4);
        sendingDialog = (ViewGroup) findViewById(R.id.sending_dialog);
        sendFailedDialog = (ViewGroup) findViewById(R.id.send_failed_dialog);
        resendButton = (Button) findViewById(R.id.resend_button);
        correctOverlay = (ImageView) findViewById(R.id.overlay_response_correct);
        incorrectOverlay = (ImageView) findViewById(R.id.overlay_response_incorrect);
        tickBadge = (ImageView) findViewById(R.id.badge_tick);
        crossBadge = (ImageView) findViewById(R.id.badge_cross);
        answerUiMain = (ViewGroup) findViewById(R.id.answer_ui_main);
        buttonRow1 = (ViewGroup) findViewById(R.id.button_row_1);
        buttonRow2 = (ViewGroup) findViewById(R.id.button_row_2);
        konfettiLeft = (KonfettiView) findViewById(R.id.konfetti_view_left);
        konfettiRight = (KonfettiView) findViewById(R.id.konfetti_view_right);
        finishedSubjectImage = (ImageView) findViewById(R.id.quiz_finished_subject_image);
        toolbeltLayout = (ViewGroup) findViewById(R.id.toolbelt_layout);
        toolbeltReturnButton = (ViewGroup) findViewById(R.id.toolbelt_button_return);
        toolbeltShareButton = (ViewGroup) findViewById(R.id.toolbelt_button_share);
        toolbeltRankingButton = (ViewGroup) findViewById(R.id.toolbelt_button_ranking);
        quizTitleAtEnd = (TextView) findViewById(R.id.quiz_title_shown_at_end);
        toolbeltImage = (MaskedImageView) findViewById(R.id.toolbelt_image_view);
        toolbeltMasks = (ViewGroup) findViewById(R.id.toolbelt_masks);
        toolbeltReturnMask = (ViewGroup) findViewById(R.id.toolbelt_mask_return);
        toolbeltShareMask = (ViewGroup) findViewById(R.id.toolbelt_mask_share);
        toolbeltRankingMask = (ViewGroup) findViewById(R.id.toolbelt_mask_ranking);
        whiteFlicker = (ImageView) findViewById(R.id.white_flicker);
        greyOverlay = (ImageView) findViewById(R.id.grey_overlay);
        funFactPopup = (ViewGroup) findViewById(R.id.fun_fact_popup);
        funFactText = (TextView) findViewById(R.id.fun_fact_text);
        funFactReadyButton = (Button) findViewById(R.id.fun_fact_ready_button);
        tallyUpdateTen = (TextView) findViewById(R.id.tally_update_ten);
        tallyUpdateTimeBonus = (TextView) findViewById(R.id.tally_update_time_bonus);
        toolbeltEverythingLayout = (ViewGroup) findViewById(R.id.toolbelt_everything_layout);
        progressBarBackground = (ImageView) findViewById(R.id.progress_bar_background);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_image_progress);

        setUpContent();
    }

    @Override
    protected void onDestroy() {
        // Pending delayed steps must not run against a destroyed activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Shows the score on the ready screen and in the in-game header.
     *
     * @param score
     */
    private void showScore(int score) {
        // Both score labels always show the same value.
        quizScore.setText(String.format(Locale.getDefault(), "%d", score));
        scoreInHeader.setText(String.format(Locale.getDefault(), "%d", score));
    }

    /**
     * Loads a quiz image and sets it as the background of the backgroundImage
     *
     * @param imageUrl
     */
    private void loadQuizImage(final String imageUrl) {
        RequestBuilder<Drawable> glide = com.bumptech.glide.Glide.with(this).load(imageUrl);
        glide.listener(
                new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(
                            GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {

                        Logger.Companion.logWithPriority(Log.ERROR, logTag, "Failed to load quiz image with Glide");
                        LayoutHelper.showToastById(R.string.error_quiz_loading_failed, QuizGameActivity.this);

                        // If we failed to start the quiz, then signal cancel with result=0
                        setResult(Activity.RESULT_CANCELED);
                        finish();

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(
                            Drawable resource,
                            Object model,
                            com.bumptech.glide.request.target.Target<Drawable> target,
                            com.bumptech.glide.load.DataSource dataSource,
                            boolean isFirstResource) {

                        // The image is set as the view's background. The fill scaling is applied
                        // right after.
                        QuizGameActivity.this.backgroundImage.setBackground(resource);
                        scaleBackgroundToFill();

                        // The level intro is posted so it runs after this callback and after the
                        // image is on screen. It then reads a drawn image for the blur.
                        QuizGameActivity.this.backgroundImage.post(
                                () -> {
                                    if (Build.VERSION.SDK_INT >= 21) {
                                        QuizGameActivity.this.startPostponedEnterTransition();
                                    }
                                    QuizGameActivity.this.showLevelIntro();
                                });

                        return false;
                    }
                });
        glide.into(backgroundImage);
    }

    /**
     * When an answer is selected, ditch the timer and transition to displaying the answer.
     *
     * @param buttonSelected
     * @param answerSelected
     */
    private void onAnswerSelected(Button buttonSelected, int answerSelected) {

        // Only the first tap while PLAYING gets through. Any later tap on any button is refused
        // here.
        if (!transitionState(
            EnumSet.of(QuizState.PLAYING),
            QuizState.ANSWERED
        )) {
            Logger.Companion.logWithPriority(Log.ERROR, logTag, "Could not transition from " + currentState + " to " + QuizGameActivity.QuizState.ANSWERED);
            return;
        }

        // Stop timer
        if (timerAnimator != null) {
            // The listener is removed before cancel() because ValueAnimator.cancel() also reports
            // cancel and end to its listeners. Cancelling with the timer listener still attached
            // would let the timeout path run after a real answer.
            timerAnimator.removeListener(timerListener);
            timerAnimator.cancel();
            timerAnimator = null;
            timerListener = null;
        }

        if (buttonSelected != null) {
            buttonSelected.setTextColor(androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.White, null));
            Drawable d = buttonSelected.getBackground();
            // Background drawable levels are used as button states here. Level 0 is reset, 1 is
            // picked, 2 is picked and correct, 3 is the correct answer shown after a wrong pick,
            // and 4 is picked and wrong. Invalidate is needed only when setLevel reports a change.
            if (d.setLevel(1)) {
                buttonSelected.invalidate();
            }
        }

        // The picked colour stays on screen for 800 ms before the result is revealed.
        handler.postDelayed(() -> QuizGameActivity.this.revealAnswer(buttonSelected, answerSelected), 800);
    }

    /**
     * Reveal the answer label.
     *
     * @param buttonSelected
     * @param answerSelected
     */
    final void revealAnswer(Button buttonSelected, int answerSelected) {

        if (!transitionState(
            EnumSet.of(QuizState.ANSWERED, QuizState.PLAYING),
            QuizState.ANSWER_REVEALED
        )) {
            Logger.Companion.logWithPriority(Log.ERROR, logTag, "Could not transition from " + currentState + " to " + QuizGameActivity.QuizState.ANSWER_REVEALED);
            return;
        }

        // Kill timer
        if (timerAnimator != null) {
            // This path is also reached from the timeout with the state still PLAYING. The
            // listener is detached first for the same reason as in onAnswerSelected, so cancel()
            // cannot report the end a second time.
            timerAnimator.removeListener(timerListener);
            timerAnimator.cancel();
            timerAnimator = null;
            timerListener = null;
        }

        // When the time ran out, buttonSelected is null and answerSelected is -1.
        int questionNumber = submission.getAnswers().size();
        QuizQuestion qq = quiz.getQuestions().get(questionNumber);
        answeredCorrectly = answerSelected == qq.getCorrectAnswer();

        // Render the tick badge.
        tickBadge.setVisibility(View.VISIBLE);

        if (!answeredCorrectly) {
            if (buttonSelected != null) {
                // Render the incorrect message. Move cross to select button.
                crossBadge.setVisibility(View.VISIBLE);
                buttonSelected.setTextColor(androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.White, null));
                Drawable d = buttonSelected.getBackground();
                if (d.setLevel(4)) {
                    buttonSelected.invalidate();
                }

                // Figure out what view row the selected button is on, and move the cross badge there.
                ViewGroup correctAnswerSuperView = buttonSelected == answerButton1 || buttonSelected == answerButton2 ? buttonRow1 : buttonRow2;
                positionBadge(crossBadge, buttonSelected, correctAnswerSuperView, answerUiMain);
            }

            // Find the button of the correct answer and mark it.
            Button[] allCandidateCorrectAnswerButtons = new Button[] {answerButton1, answerButton2, answerButton3, answerButton4};
            for (int i = 0; i < 4; i++) {
                if (qq.getCorrectAnswer() == qq.getAnswers().get(i).getId()) {
                    Drawable d = allCandidateCorrectAnswerButtons[i].getBackground();
                    if (d.setLevel(3)) {
                        allCandidateCorrectAnswerButtons[i].invalidate();
                    }

                    // Now that we are showing the answer, figure out what view row
                    // the correct answer button is on, and move the tick badge.
                    ViewGroup correctAnswerSuper_int = i < 2 ? buttonRow1 : buttonRow2;
                    positionBadge(tickBadge, allCandidateCorrectAnswerButtons[i], correctAnswerSuper_int, answerUiMain);
                    break;
                }
            }
        } else {
            if (buttonSelected != null) {
                // Render the correct message.
                ViewGroup correctAnswerSuper_int = buttonSelected == answerButton1 || buttonSelected == answerButton2 ? buttonRow1 : buttonRow2;
                positionBadge(tickBadge, buttonSelected, correctAnswerSuper_int, answerUiMain);

                buttonSelected.setTextColor(androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.White, null));
                Drawable d = buttonSelected.getBackground();
                if (d.setLevel(2)) {
                    buttonSelected.invalidate();
                }
            }
        }

        // Fade in the coloured overlay view over the ui, indicating correctness/wrongness.
        if (answeredCorrectly) {
            correctOverlay.setAlpha(0.01f);
            correctOverlay.setVisibility(View.VISIBLE);
            correctOverlay.animate().alpha(1f).setDuration(400);
        } else {
            incorrectOverlay.setAlpha(0.01f);
            incorrectOverlay.setVisibility(View.VISIBLE);
            incorrectOverlay.animate().alpha(1f).setDuration(400);
        }

        // Assign the answer.
        if (answerSelected == -1) {
            // In the event that the time ran out, just assign it a wrong answer,
            // so that they don't get points for the question.
            int correctAnswerId = qq.getAnswers().get(0).getId();
            if (correctAnswerId == qq.getCorrectAnswer()) {
                answerSelected = qq.getAnswers().get(1).getId();
            } else {
                answerSelected = qq.getAnswers().get(0).getId();
            }
        }

        // Stick it in the submission list
        submission.getAnswers().add(new QuizSubmissionAnswer(answerSelected, secondsRemaining));
        quizRepository.sessionStore.saveIncompleteQuiz(submission);

        // Wait 2s, then show the fun fact or move on.
        handler.postDelayed(
            () -> {
                // Post-answer. Show the fun fact if it exists.
                if (!QuizGameActivity.this.showFunFact()) {
                    QuizGameActivity.this.advanceQuiz();
                }
            },
            2000);
    }

    /**
     * Places the specified view centred on a button's top-right corner.
     *
     * @param view
     * @param targetButton
     * @param correctAnswerSuper
     * @param buttons
     */
    private void positionBadge(final ImageView view, final Button targetButton, final ViewGroup correctAnswerSuper, ViewGroup buttons) {

        // The badge must sit in a FrameLayout. Its margins add up the button's offsets through its
        // row and the answer container. For example, a button at left 20 in a row at 0 in a
        // container at 16, with width 400 and a 48 px badge, gives 20 + 0 + 16 + 400 - 24 = 412,
        // so the badge is centred on the button's right edge. All the views must already be laid
        // out.
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) view.getLayoutParams();
        p.leftMargin =
                targetButton.getLeft()
                        + correctAnswerSuper.getLeft()
                        + buttons.getLeft()
                        + targetButton.getWidth()
                        - view.getWidth() / 2;
        p.topMargin = targetButton.getTop() + correctAnswerSuper.getTop() + buttons.getTop() - view.getHeight() / 2;

        view.requestLayout();
    }

    /**
     * Scales a view in with specific duration.
     *
     * @param v - target view
     * @param duration - animation in duration
     */
    private void scaleInView(View v, long duration) {
        v.setScaleX(0.01f);
        v.setScaleY(0.01f);
        v.setVisibility(View.VISIBLE);
        v.animate().scaleX(1f).scaleY(1f).setDuration(duration);
    }

    // Moves to targetState if the current state is one of sourceStates.
    private boolean transitionState(EnumSet<QuizState> sourceStates, QuizState targetState) {

        // Every step method guards itself through here, so a delayed callback or a repeated tap
        // that arrives in the wrong state is refused. On false the state is left unchanged and the
        // caller logs the refusal and returns.
        boolean validSource = false;
        for (QuizState state : sourceStates) {
            if (state.equals(this.currentState)) {
                validSource = true;
            }
        }

        if (validSource) {
            currentState = targetState;
        }

        return validSource;
    }

    @Override
    public ApiHandler getAppState() {
        return quizRepository;
    }

    /**
     * Fires confetti from both sides, shows "great work" and then the toolbelt.
     */
    final void celebrateCorrectAnswer() {

        float maximumSpread = 10.0f;

        konfettiLeft.setVisibility(View.VISIBLE);
        nl.dionsegijn.konfetti.ParticleSystem emitterConfig = this.konfettiLeft.build();
        emitterConfig.addColors(new int[] {Color.BLUE, Color.RED, Color.MAGENTA, Color.YELLOW, Color.GREEN, Color.CYAN, confettiPurple, confettiMagenta});
        emitterConfig.setDirection(315.0);
        emitterConfig.setSpeed(10f, 50f);
        emitterConfig.setFadeOutEnabled(true);
        emitterConfig.setTimeToLive(3000L);
        emitterConfig.addShapes(new nl.dionsegijn.konfetti.models.Shape[] {nl.dionsegijn.konfetti.models.Shape.RECT});
        emitterConfig.addSizes(new nl.dionsegijn.konfetti.models.Size[] {new nl.dionsegijn.konfetti.models.Size(12, 1f)});

        // The left emitter sits maximumSpread px beyond the left edge and spans the view's full
        // height. The right emitter mirrors it past the right edge.
        float x = -maximumSpread;
        float x2 = -maximumSpread;
        float y = 0f;
        float y2 = this.konfettiLeft.getHeight();
        emitterConfig.setPosition(x, x2, y, y2);
        // Both emitters use the same colours, speeds, shape and burst settings, and differ only in
        // angle and position.
        emitterConfig.streamFor(150, 750L);

        konfettiRight.setVisibility(View.VISIBLE);
        emitterConfig = this.konfettiRight.build();
        emitterConfig.addColors(new int[] {Color.BLUE, Color.RED, Color.MAGENTA, Color.YELLOW, Color.GREEN, Color.CYAN, confettiPurple, confettiMagenta});
        emitterConfig.setDirection(225.0);
        emitterConfig.setSpeed(10f, 50f);
        emitterConfig.setFadeOutEnabled(true);
        emitterConfig.setTimeToLive(3000L);
        emitterConfig.addShapes(new nl.dionsegijn.konfetti.models.Shape[] {nl.dionsegijn.konfetti.models.Shape.RECT});
        emitterConfig.addSizes(new nl.dionsegijn.konfetti.models.Size[] {new nl.dionsegijn.konfetti.models.Size(12, 1f)});
        x = this.konfettiRight.getWidth() + maximumSpread;
        x2 = this.konfettiRight.getWidth() + maximumSpread;
        y = 0f;
        y2 = this.konfettiRight.getHeight();
        emitterConfig.setPosition(x, x2, y, y2);
        emitterConfig.streamFor(150, 750L);

        // Shrink the title and fade in the quiz image
        quizTitle.setScaleX(1);
        quizTitle.setScaleY(1);
        finishedSubjectImage.setAlpha(0.01f);
        quizTitle.animate().scaleX(0.01f).scaleY(0.01f).setDuration(500);
        finishedSubjectImage.animate().alpha(1f).setDuration(1000);

        whiteFlicker.setAlpha(0.01f);
        whiteFlicker.setVisibility(View.VISIBLE);
        whiteFlicker.animate().alpha(1f).setDuration(500);

        // Replace the title with "great work".
        handler.postDelayed(
            () -> {
                QuizGameActivity.this.quizTitle.setText(getString(R.string.text_great_work));
                QuizGameActivity.this.quizTitle.animate().scaleX(1).scaleY(1).setDuration(500);
                QuizGameActivity.this.whiteFlicker.animate().alpha(0.01f).setDuration(500);
                // The toolbelt appears 2 s after the celebration starts: 500 ms for the title to
                // shrink and 1500 ms for "great work".
                handler.postDelayed(() -> QuizGameActivity.this.showToolbelt(), 1500);
            },
            500);
    }

    /**
     * Sends quiz results to the API. Displays the results in the event of success, or a dialog indicating
     * that the results could not be sent otherwise.
     */
    private void submitAnswers() {

        // SUBMITTING is its own source state, so the resend button can re-enter here after a
        // failure. PRE_LEVEL_INCREMENT is accepted for a resumed submission that already holds
        // every answer.
        if (!transitionState(
            EnumSet.of(QuizState.ANSWER_REVEALED, QuizState.PRE_LEVEL_INCREMENT, QuizState.SUBMITTING, QuizState.FUN_FACT_SHOWN),
            QuizState.SUBMITTING
        )) {
            Logger.Companion.logWithPriority(Log.ERROR, logTag, "Could not transition from " + currentState + " to " + QuizGameActivity.QuizState.SUBMITTING);
            return;
        }

        // Place the sending dialog on the screen while the results are posted to the API.
        sendingDialog.setAlpha(0.01f);
        sendingDialog.setVisibility(View.VISIBLE);
        sendingDialog.animate().alpha(1f).setDuration(200);

        sendFailedDialog.setVisibility(View.GONE);

        // pull the score ui up and quiz ui up
        answersUi.setVisibility(View.INVISIBLE);
        correctOverlay.setVisibility(View.GONE);
        incorrectOverlay.setVisibility(View.GONE);
        tickBadge.setVisibility(View.INVISIBLE);
        crossBadge.setVisibility(View.INVISIBLE);
        headerUi.animate().translationY(-headerUi.getHeight()).setDuration(500);

        if (answeredCorrectly) {
            readyStar.setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.star_filled, null));
        } else {
            readyStar.setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.star_outline, null));
        }

        // On success the state is still SUBMITTING, which is the only state showFinishScreen
        // accepts. On failure the state stays SUBMITTING, so the resend button can retry.
        quizRepository.submitQuiz(submission, completed -> {
            if (completed != null && completed) {

                QuizGameActivity.this.quizRepository.sessionStore.removeIncompleteQuiz(submission);

                // The quiz has now been finished; display the finish screen
                sendingDialog.setVisibility(View.GONE);
                QuizGameActivity.this.showFinishScreen();

            } else {

                // There has been an error. Show the failure dialog.
                QuizGameActivity.this.sendingDialog.setVisibility(View.GONE);

                sendFailedDialog.setAlpha(0.01f);
                sendFailedDialog.setVisibility(View.VISIBLE);
                sendFailedDialog.animate().alpha(1f).setDuration(200);
            }
        });
    }
}
