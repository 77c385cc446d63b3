/*
 * Overlay view that shows a spinner while a call runs and a one-off Lottie success animation when
 * it finishes, on a translucent black background. The constructor builds both child views and
 * leaves the overlay hidden. showProgress, showSuccessThen and showFail then switch which child is
 * visible. A callback handed to showSuccessThen is held in onAnimationComplete and run once when
 * the animation ends.
 */
package com.telrero.petbar_android.pojos;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.res.ResourcesCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.telrero.petbar_android.R;

/* Represents the complete state of an api call.
   * inactive:  nothing currently in progress
   * in progress:  show the progress bar
   * success:  show an animation to indicate an action was successful
 */
public class ApiStatusIndicator extends LinearLayout {
  private LottieAnimationView lotsOfStatus;
  private ProgressBar showInProgress;
  /**
   * Callback pending until the success animation ends; it is cleared after it runs, so a later
   * animation end does not repeat it.
   */
  private Runnable onAnimationComplete = null;

  public ApiStatusIndicator(Context context) {
    this(context, null);
  }

  public ApiStatusIndicator(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ApiStatusIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    this.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.TranslucentBlack, null));
    this.setVisibility(View.GONE);
    this.setGravity(Gravity.CENTER_HORIZONTAL);

    // Add inner views
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    // Sizes both children from the shorter screen side so they fit either orientation; for a 1080
    // by 2340 screen the animation is 540 square and the spinner 270.
    final int smallDim = (displayMetrics.widthPixels <  displayMetrics.heightPixels) ? displayMetrics.widthPixels : displayMetrics.heightPixels;
    final int animatorSize = smallDim / 2;
    final int progressSize = animatorSize / 2;

    showInProgress = new ProgressBar(context);
    LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(progressSize, progressSize);
    progressLayoutParams.gravity = Gravity.CENTER;
    showInProgress.setLayoutParams(progressLayoutParams);
    this.addView(showInProgress);

    lotsOfStatus = new LottieAnimationView(context);
    LinearLayout.LayoutParams successLayoutParms = new LinearLayout.LayoutParams(animatorSize, animatorSize);
    successLayoutParms.gravity = Gravity.CENTER;
    lotsOfStatus.setLayoutParams(successLayoutParms);
    lotsOfStatus.setAnimation("success.json");
    lotsOfStatus.addAnimatorListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // A second showSuccessThen before the animation ends replaces the stored callback, so only
        // the latest one runs.
        if (onAnimationComplete != null) {
          onAnimationComplete.run();
          onAnimationComplete = null;
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }
    });
    this.addView(lotsOfStatus);
  }

  public void showFail() {
    this.setVisibility(View.GONE);
    showInProgress.setVisibility(View.GONE);
    lotsOfStatus.setVisibility(View.GONE);
  }

  public void showProgress() {
    this.setVisibility(View.VISIBLE);
    // Resets alpha to fully opaque, since showSuccessThen fades the overlay down to zero.
    this.setAlpha(1f);
    this.animate().alpha(1f).setDuration(100);

    showInProgress.setVisibility(View.VISIBLE);
    lotsOfStatus.setVisibility(View.GONE);
  }

  public void showSuccess() {
    showSuccessThen(null);
  }

  public void showSuccessThen(Runnable onComplete) {
    onAnimationComplete = onComplete;

    this.setVisibility(View.VISIBLE);
    this.setAlpha(1f);
    // Fades the whole overlay to transparent after a 500 ms delay over 100 ms while the animation
    // plays; visibility itself stays VISIBLE.
    this.animate().alpha(0f).setStartDelay(500).setDuration(100);

    showInProgress.setVisibility(View.GONE);
    lotsOfStatus.setVisibility(View.VISIBLE);
    lotsOfStatus.playAnimation();
  }
}
