/*
 * Lays out quizzes as bubbles in a horizontal scroll, with a total star count and a leaderboard
 * drawer, and opens a quiz through an expanding-bubble transition. onCreate reads the incomplete
 * submissions from the session store and loads the quiz list; populateBubbles then binds the
 * bubbles and can auto-open one quiz named in the intent. A tap goes through onBubbleClick, an
 * optional first-attempt warning, startBubbleLoad and animateBubbleExpand to launchQuiz, which
 * records the bubble in pendingBubble. onActivityResult applies the outcome to that bubble.
 * finishBubbleAnimation then shrinks it back and clears the animating, tapInProgress and
 * touch-block state that stop taps from overlapping.
 */
package com.telrero.petbar_android.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.BlurBuilder;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.contracts.AppStateProvider;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.pojos.Quiz;
import com.telrero.petbar_android.pojos.QuizSubmission;
import com.telrero.petbar_android.pojos.QuizSummary;
import com.telrero.petbar_android.util.TouchBlocker;
import com.telrero.petbar_android.view.BubbleLayout;
import com.telrero.petbar_android.view.LeaderboardView;
import com.telrero.petbar_android.view.ProfileImageView;
import com.telrero.petbar_android.view.QuizBubbleView;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QuizSelectActivity extends AppCompatActivity implements AppStateProvider {

	/**
	 * Pairs a launched quiz with its bubble. The status is computed once, from quiz completion and
	 * whether submissions holds an incomplete entry for it. It is the fallback when a result
	 * carries no status and the status used when a quiz is cancelled.
	 */
	private class QuizBubbleInfo {
		Quiz quiz;
		QuizBubbleView bubble;
		Quiz.QuizStatus status;

		QuizBubbleInfo(Quiz quiz, QuizBubbleView bubble) {
			this.quiz = quiz;
			this.bubble = bubble;

			QuizSubmission sub = findSubmission(quiz.getId());
			status = Quiz.getStatusCode(quiz.isCompleted(), sub != null);
		}
	}

	private DrawerLayout drawerLayout;
	private LeaderboardView leaderboard;
	private ImageButton backButton;
	private ProfileImageView profileImage;
	private BubbleLayout bubblesContainer;
	private TextView starCount;
	private ViewGroup leaderboardLayout;
	private ProgressBar loadingProgress;
	private ViewGroup bodyLayout;
	private HorizontalScrollView scrollView;
	private ImageView blurredBackground;
	private LottieAnimationView logoAnimation;
	private Button retryButton;

	private ApiHandler accountRepository;
	private Handler handler;
	TouchBlocker scrollTouchBlocker;
	/**
	 * Fades started by showBackgroundAndLogo and hideBackgroundAndLogo. They are cancelled before
	 * new ones start so that two fades never fight over the same view.
	 */
	private List<ViewPropertyAnimator> runningAnimators = new ArrayList<>();
	/**
	 * True only once a blur bitmap was produced; hideBackgroundAndLogo fades the background only
	 * in that case.
	 */
	private boolean backgroundShown = false;
	private QuizBubbleInfo pendingBubble = null;
	/**
	 * A quiz id taken from the intent, where 0 means none. populateBubbles uses it once and then
	 * resets it.
	 */
	private int pendingQuizId = 0;
	private boolean tapInProgress = false;
	/**
	 * While true, onBubbleClick ignores taps. It is set when a quiz starts loading and cleared on
	 * every failure or finish path.
	 */
	boolean animating = false;

	/**
	 * onCreate already loads the quiz list, so the first onResume skips the extra star refresh.
	 */
	private boolean skipFirstResume = true;

	/**
	 * Incomplete submissions from the session store; it is reloaded after each quiz result and
	 * searched by findSubmission.
	 */
	private List<QuizSubmission> submissions;

	private void cancelRunningAnimations() {
		for (ViewPropertyAnimator animator : runningAnimators) {
			animator.cancel();
		}
		runningAnimators.clear();
	}

	/**
	 * Fades the blurred snapshot and the logo in from 0.01 to full opacity over 200ms. If the blur
	 * returns null, only the logo appears.
	 */
	private void showBackgroundAndLogo() {
		cancelRunningAnimations();

		Bitmap bgImage = BlurBuilder.blur(bodyLayout, true);
		if (bgImage != null) {
			backgroundShown = true;
			blurredBackground.setImageBitmap(bgImage);
			blurredBackground.setAlpha(0.01f);
			blurredBackground.setVisibility(View.VISIBLE);
			runningAnimators.add(blurredBackground.animate().alpha(1).setDuration(200));
		}
		logoAnimation.setAlpha(0.01f);
		logoAnimation.setVisibility(View.VISIBLE);
		logoAnimation.playAnimation();
		runningAnimators.add(logoAnimation.animate().alpha(1).setDuration(200));
	}

	/**
	 * Fades back down to 0.01 rather than hiding the views, so they stay VISIBLE but show almost
	 * nothing.
	 */
	final void hideBackgroundAndLogo() {
		cancelRunningAnimations();

		if (backgroundShown) {
			blurredBackground.setAlpha(1);
			runningAnimators.add(blurredBackground.animate().alpha(0.01f).setDuration(200));
		}
		logoAnimation.setAlpha(1);
		runningAnimators.add(logoAnimation.animate().alpha(0.01f).setDuration(200));
	}

	/**
	 * Resets the screen before loading. On success it shows the total score, formatted for the
	 * default locale, and defers bubble binding through post. On failure only the retry button
	 * appears.
	 */
	private void loadQuizzes() {
		animating = false;
		starCount.setText("");
		loadingProgress.setVisibility(View.VISIBLE);
		bubblesContainer.removeAllViews();

		accountRepository.loadQuizList(
			(summary) -> {
				loadingProgress.setVisibility(View.GONE);
				if (summary != null) {
					int totalScore = summary.totalScore;
					starCount.setText(String.format(Locale.getDefault(), "%d", totalScore));

					bubblesContainer.post(() -> populateBubbles(summary.quizzes));
				}
			},
			() -> {
				loadingProgress.setVisibility(View.GONE);
				retryButton.setVisibility(View.VISIBLE);
			}
		);
	}

	private void setupListeners() {

		backButton.setOnClickListener(v -> finish());

		Profile profile = ApiHandler.getMasterProfile();
		if (profile != null) {
			profileImage.loadProfileImage(profile.getProfilePicture(), profile.getType(), true);
		}

		// The cast requires the leaderboard view to also act as a drawer listener.
		drawerLayout.addDrawerListener((DrawerLayout.DrawerListener) leaderboard);
		leaderboard.bind(this, drawerLayout);

		scrollTouchBlocker = new TouchBlocker();
		// Lets animations freeze scrolling by blocking touches on the scroll view.
		scrollView.setOnTouchListener(scrollTouchBlocker);

		int color = ResourcesCompat.getColor(getResources(), R.color.White, null);
		loadingProgress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

		leaderboardLayout.setOnClickListener(v -> leaderboard.openLeaderboard());

		retryButton.setOnClickListener(e -> {
			retryButton.setVisibility(View.GONE);
			loadQuizzes();
		});
	}

	/**
	 * Repeats the list request only to update the star count. The bubbles stay as they are and
	 * failures are ignored.
	 */
	private void refreshStarCount() {
		accountRepository.loadQuizList(
			(summary) -> {
				loadingProgress.setVisibility(View.GONE);
				if (summary != null) {
					int totalScore = summary.totalScore;
					starCount.setText(String.format(Locale.getDefault(), "%d", totalScore));
				}
			},
			() -> {
			}
		);
	}

	/**
	 * Linear search that returns null when no incomplete submission matches the id.
	 */
	private QuizSubmission findSubmission(int id) {
		for (QuizSubmission submission : submissions) {
			if (submission.getQuizId() == id) {
				return submission;
			}
		}
		return null;
	}

	@Override
	public ApiHandler getAppState() {
		return accountRepository;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 56495 is the request code launchQuiz uses, and -1 is RESULT_OK.
		if (requestCode == 56495 && resultCode == -1) {
			// Reloaded because the quiz game may have changed which quizzes are incomplete.
			submissions = accountRepository.sessionStore.getIncompleteQuizzes();

			Bundle outcomeBundle = data.getBundleExtra("outcomeBundle");
			if (outcomeBundle != null) {

				if (pendingBubble == null) return;
				Quiz.QuizStatus quizStatus = (Quiz.QuizStatus) outcomeBundle.getSerializable("quizStatus");
				if (quizStatus == null) {
					quizStatus = pendingBubble.status;
				}
				// A completed quiz drops out of the incomplete list and shows its score. If the
				// game sent back a bubbleRect, the bubble is fitted to it first.
				if (quizStatus == Quiz.QuizStatus.COMPLETED) {

					QuizSubmission removeToMove = findSubmission(pendingBubble.quiz.getId());
					if (removeToMove != null) {
						submissions.remove(removeToMove);
					}

					int scoreResult = outcomeBundle.getInt("quizScore", 0);
					pendingBubble.bubble.onQuizUpdated(pendingBubble.quiz, quizStatus, scoreResult);

					Rect bubbleRect = outcomeBundle.getParcelable("bubbleRect");
					if (bubbleRect != null) {
						// The bubble's position is shifted by the current scroll and the scroll
						// view's top before being passed to fitToRect.
						int left = pendingBubble.bubble.getLeft() - scrollView.getScrollX();
						int top = pendingBubble.bubble.getTop() + scrollView.getTop();
						pendingBubble.bubble.fitToRect(bubbleRect, left, top);
					}

					final Quiz.QuizStatus statusToPass = quizStatus;
					// The 700ms delay keeps the fitted bubble on screen before it shrinks back.
					handler.postDelayed(() -> finishBubbleAnimation(statusToPass), 700);
				} else {

					// For any other status the score shows as 0 and the bubble shrinks back at
					// once.
					pendingBubble.bubble.onQuizUpdated(pendingBubble.quiz, quizStatus, 0);
					finishBubbleAnimation(quizStatus);
				}
			}
		} else {
			// A cancelled quiz shrinks its bubble back before unlocking; any other reply unlocks
			// taps and scrolling straight away.
			if (pendingBubble != null) {
				finishBubbleAnimation(pendingBubble.status);
				return;
			}
			scrollTouchBlocker.setTouchBlocked(false);
			animating = false;
			tapInProgress = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quiz_select);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_parent);
		leaderboard = (LeaderboardView) findViewById(R.id.leaderboard_view);
		backButton = (ImageButton) findViewById(R.id.back_button);
		profileImage = (ProfileImageView) findViewById(R.id.profile_pic);
		bubblesContainer = (BubbleLayout) findViewById(R.id.bubbles_container);
		starCount = (TextView) findViewById(R.id.star_count);
		leaderboardLayout = (ViewGroup) findViewById(R.id.leaderboard_layout);
		loadingProgress = (ProgressBar) findViewById(R.id.loading_quizzes);
		bodyLayout = (ViewGroup) findViewById(R.id.body_layout);
		scrollView = (HorizontalScrollView) findViewById(R.id.scroll_view);
		blurredBackground = (ImageView) findViewById(R.id.blurred_bg);
		logoAnimation = (LottieAnimationView) findViewById(R.id.petbar_logo);
		retryButton = (Button) findViewById(R.id.retry_quizzes_button);

		pendingQuizId = getIntent().getIntExtra("quizId", 0);

		accountRepository = new ApiHandler(this);
		submissions = accountRepository.sessionStore.getIncompleteQuizzes();
		// Main-looper handler for the delayed steps: auto-click, shrink and unlock.
		handler = new Handler(Looper.getMainLooper());

		setupListeners();
		loadQuizzes();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (skipFirstResume) {
			skipFirstResume = false;
		} else {
			refreshStarCount();
		}
	}

	/**
	 * A quizId above 0 makes this screen scroll to that quiz and click it once the bubbles are
	 * bound.
	 */
	public static Intent createIntent(Activity activity, int quizId) {
		Intent intent = new Intent(activity, QuizSelectActivity.class);
		intent.putExtra("quizId", quizId);
		return intent;
	}

	/**
	 * The warning shows until the user presses OK, because only OK sets the flag; cancelling means
	 * the warning appears again on the next tap.
	 */
	private void onBubbleTapped(QuizBubbleView bubble, QuizSummary summary) {

		if (accountRepository.sessionStore.getFlag("warnedFirstAttempt")) {
			startBubbleLoad(bubble, summary);
		} else {
			// Unblocks scrolling while the dialog is open, since onBubbleClick had blocked it.
			scrollTouchBlocker.setTouchBlocked(false);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_score_attempt);
			builder.setMessage(R.string.text_only_first_attempt_counts);
			builder.setNegativeButton(R.string.text_cancel, (dialog, which) -> {
				scrollTouchBlocker.setTouchBlocked(false);
			});
			builder.setPositiveButton(R.string.text_ok, (dialog, which) -> {
				accountRepository.sessionStore.setFlag("warnedFirstAttempt", true);
				startBubbleLoad(bubble, summary);
			});
			builder.create().show();
		}
	}

	/**
	 * Sets animating, blocks scrolling and shows the blurred backdrop while the quiz loads. If the
	 * bubble image is already loaded it expands straight away; otherwise Glide loads the image
	 * with QuizCardImageListener attached. A quiz without an image, or a failed load, undoes the
	 * locks and the backdrop.
	 */
	private void startBubbleLoad(QuizBubbleView bubble, QuizSummary summary) {

		animating = true;
		scrollTouchBlocker.setTouchBlocked(true);
		showBackgroundAndLogo();

		accountRepository.loadQuiz(summary, (quiz) -> {
			if (bubble.getImageLoaded()) { // bubble image already loaded
				hideBackgroundAndLogo();
				animateBubbleExpand(bubble, quiz);
			} else {
				String imageUrl = quiz.getQuizImage();
				if (imageUrl != null && imageUrl.length() > 0) {
					RequestBuilder loadRequest = Glide
						.with(this)
						.load(quiz.getQuizImage())
						.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
					loadRequest.listener(new QuizCardImageListener(this, bubble, quiz));
					loadRequest.into(bubble.getBackgroundImage());

				} else {
					animating = false;
					scrollTouchBlocker.setTouchBlocked(false);
					hideBackgroundAndLogo();
				}
			}
		}, () -> {
			animating = false;
			scrollTouchBlocker.setTouchBlocked(false);
			hideBackgroundAndLogo();
		});
	}

	/**
	 * Moves the bubble's centre to the centre of bodyLayout and scales it until its radius equals
	 * half the body's diagonal. For a 1080x1920 body the diagonal is about 2202.9, giving a radius
	 * of about 1101.5. With an inside diameter of 200, the scale is about 1101.5 / 100 = 11.0.
	 */
	private void animateBubbleExpand(final QuizBubbleView bubble, final Quiz quiz) {

		bubble.bringToFront();

		QuizSubmission quizSubmit = findSubmission(quiz.getId());

		Quiz.QuizStatus statusCode = Quiz.getStatusCode(quiz.isCompleted(), quizSubmit != null);
		bubble.animateToStatus(statusCode, 560);

		int padding = bubblesContainer.getBubblePadding();

		// Padding on both sides is excluded so that the centre and the scale use the visible
		// circle.
		int insideDiameter = bubble.getWidth() - (padding * 2);
		int center = bodyLayout.getWidth() / 2;
		int bubbleX = bubble.getLeft() - scrollView.getScrollX() + padding;
		int bubbleCenter = bubbleX + (insideDiameter / 2);
		int centerOffset = center - bubbleCenter;

		int screenTop = bodyLayout.getHeight() / 2;
		int bubbleY = bubble.getTop() + scrollView.getTop() + bubblesContainer.getTop();
		int bubbleCenterY = bubbleY + padding + (insideDiameter / 2);
		int offsetToCenter = screenTop - bubbleCenterY;

		// scale the bubble until it covers the whole body layout
		double farthestObject = Math.sqrt(
			((double) bodyLayout.getWidth() * bodyLayout.getWidth()) + ((double) bodyLayout.getHeight() * bodyLayout.getHeight())
		);
		double radiusFraction = 0.5;
		float scaleFactor = (float) (farthestObject * radiusFraction / (insideDiameter / 2));

		// translationXBy and translationYBy add to the current translation. When the animation
		// ends the quiz launches, and the bubble stays enlarged until finishBubbleAnimation resets
		// it.
		bubble.animate()
			.setInterpolator(new AccelerateInterpolator(0.5f))
			.translationXBy(centerOffset)
			.translationYBy(offsetToCenter)
			.scaleX(scaleFactor)
			.scaleY(scaleFactor)
			.setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationCancel(Animator arg0) {
				}

				@Override
				public void onAnimationEnd(Animator arg0) {
					launchQuiz(bubble, quiz);
				}

				@Override
				public void onAnimationRepeat(Animator arg0) {
				}

				@Override
				public void onAnimationStart(Animator arg0) {
				}
			})
			.setDuration(560);
	}

	private void populateBubbles(List<QuizSummary> quizSummaries) {

		bubblesContainer.bindQuizzes(quizSummaries, (id) -> findSubmission((int) id), (bubble, summary) -> {
			return onBubbleClick(bubble, summary);
		});

		// Auto-open path: scrolling is blocked, the bubble is scrolled to the centre, and it is
		// clicked 250ms later. The id is reset even when no bubble matches, so a reload does not
		// try again.
		if (pendingQuizId > 0) {
			QuizBubbleView bubble = bubblesContainer.findQuizBubble(pendingQuizId);
			if (bubble != null) {
				scrollTouchBlocker.setTouchBlocked(true);
				scrollView.post(() -> {
					int center = bubble.getLeft() + (bubble.getWidth() / 2) - (scrollView.getWidth() / 2);
					scrollView.smoothScrollTo(center, 0);
					handler.postDelayed(bubble::callOnClick, 250);
				});
			}
			pendingQuizId = 0;
		} else {
			scrollView.post(() -> {
				// Without a pending quiz the view starts in the middle of the content. With 3000px
				// of content and a 1000px viewport it scrolls to 1000. Nothing scrolls when the
				// content fits.
				int center = bubblesContainer.getMeasuredWidth() - scrollView.getMeasuredWidth();
				if (center > 0) {
					scrollView.post(() -> scrollView.scrollTo(center / 2, 0));
				}
			});
		}
	}

	/**
	 * pendingBubble is recorded before the game starts so that onActivityResult can find the
	 * bubble. From API 21 a scene transition is used; earlier versions get no window animation.
	 */
	void launchQuiz(final QuizBubbleView bubble, final Quiz quiz) {
		pendingBubble = new QuizBubbleInfo(quiz, bubble);

		Bundle bundle = new Bundle();
		bundle.putSerializable("quizTopic", quiz);
		Intent intent = new Intent(this, QuizGameActivity.class);
		intent.putExtra("bundle", bundle);

		if (Build.VERSION.SDK_INT >= 21) {
			ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this);
			ActivityCompat.startActivityForResult(this, intent, 56495, options.toBundle());
		} else {
			startActivityForResult(intent, 56495);
			overridePendingTransition(0, 0); // suppress built-in animation
		}
	}

	/**
	 * Returns Unit because the click callback given to bindQuizzes expects a Kotlin function
	 * result.
	 */
	private Unit onBubbleClick(QuizBubbleView bubble, QuizSummary summary) {

		if (!animating && tapInProgress == false) {
			tapInProgress = true;

			scrollTouchBlocker.setTouchBlocked(true);

			tapInProgress = false;

			onBubbleTapped(bubble, summary);
		}

		return Unit.INSTANCE;
	}

	/**
	 * Resets the translation over 560ms and the scale, with overshoot, over 700ms. The listener is
	 * cleared so that the end of this animation does not call launchQuiz again. After 700ms touch,
	 * the flags and pendingBubble are cleared, so pendingBubble must be non-null on entry.
	 */
	private void finishBubbleAnimation(Quiz.QuizStatus statusResult) {
		pendingBubble.bubble.animateStatus(statusResult, 560);
		pendingBubble.bubble.animate().translationX(0).translationY(0).setListener(null).setDuration(560);
		pendingBubble.bubble.animate().scaleX(1).scaleY(1).setInterpolator(new OvershootInterpolator(1.2f)).setDuration(700);

		handler.postDelayed(() -> {

			scrollTouchBlocker.setTouchBlocked(false);

			animating = false;
			tapInProgress = false;
			pendingBubble = null;
		}, 700);
	}

}
