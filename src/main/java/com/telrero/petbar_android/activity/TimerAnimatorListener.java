package com.telrero.petbar_android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Listener of the question timer: when the time runs out, the answer is revealed with no button
 * picked (answer -1). The activity removes it before cancelling the timer itself.
 */
class TimerAnimatorListener extends AnimatorListenerAdapter {
    final QuizGameActivity gameActivity;

    TimerAnimatorListener(QuizGameActivity gameActivity) {
        this.gameActivity = gameActivity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        gameActivity.revealAnswer(null, -1);
    }
}
