package com.telrero.petbar_android.activity;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.a;
import com.bumptech.glide.load.o.q;
import com.bumptech.glide.p.e_2;
import com.bumptech.glide.p.j.i_2;
import com.telrero.petbar_android.pojos.Quiz;
import com.telrero.petbar_android.view.QuizBubbleView;

/**
 * Image listener for a quiz card; the quiz launches only once its image has loaded.
 */
class QuizCardImageListener implements e_2<Drawable> {
    final QuizSelectActivity selectActivity;
    final QuizBubbleView quizCardView;
    final Quiz quiz;

    QuizCardImageListener(QuizSelectActivity selectActivity, QuizBubbleView quizCardView, Quiz quiz) {
        this.selectActivity = selectActivity;
        this.quizCardView = quizCardView;
        this.quiz = quiz;
    }

    @Override
    public boolean onLoadFailed(q e, Object model,
                                i_2<Drawable> target, boolean isFirstResource) {
        // On failure the animating flag is cleared and scroll blocking lifted, so the user can
        // pick another quiz.
        selectActivity.animating = false;
        selectActivity.scrollTouchBlocker.setTouchBlocked(false);
        selectActivity.hideBackgroundAndLogo();
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model,
                                   i_2<Drawable> target, a dataSource, boolean isFirstResource) {
        // The card is marked loaded before its background is set and the quiz launched.
        quizCardView.markImageLoaded();
        quizCardView.getBackgroundImage().setBackground(resource);
        selectActivity.hideBackgroundAndLogo();
        selectActivity.launchQuiz(quizCardView, quiz);
        return false;
    }

}
