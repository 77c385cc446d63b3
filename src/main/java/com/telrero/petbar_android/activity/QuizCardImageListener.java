/*
 * Glide listener for a quiz card's background image that drives the next step in the select
 * activity. A failed load clears the activity's animating flag, unblocks the scroll touch blocker
 * and hides the background and logo, leaving the user on the selection screen. A successful load
 * marks the card loaded, sets the image as its background, hides the background and logo and
 * launches the quiz.
 */
package com.telrero.petbar_android.activity;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.telrero.petbar_android.pojos.Quiz;
import com.telrero.petbar_android.view.QuizBubbleView;

class QuizCardImageListener implements RequestListener<Drawable> {
    final QuizSelectActivity selectActivity;
    final QuizBubbleView quizCardView;
    final Quiz quiz;

    QuizCardImageListener(QuizSelectActivity selectActivity, QuizBubbleView quizCardView, Quiz quiz) {
        this.selectActivity = selectActivity;
        this.quizCardView = quizCardView;
        this.quiz = quiz;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model,
                                Target<Drawable> target, boolean isFirstResource) {
        selectActivity.animating = false;
        selectActivity.scrollTouchBlocker.setTouchBlocked(false);
        selectActivity.hideBackgroundAndLogo();
        // Returning false in both callbacks lets Glide go on with its normal handling of the
        // target.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model,
                                   Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        quizCardView.markImageLoaded();
        quizCardView.getBackgroundImage().setBackground(resource);
        selectActivity.hideBackgroundAndLogo();
        selectActivity.launchQuiz(quizCardView, quiz);
        return false;
    }

}
