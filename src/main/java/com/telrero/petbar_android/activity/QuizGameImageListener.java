/*
 * Glide listener for the finished subject image on the quiz game screen. Both outcomes call
 * celebrateCorrectAnswer, so the celebration goes ahead even if the image fails. A successful load
 * first sets the drawable as the background of finishedSubjectImage. Both callbacks return false
 * so Glide keeps its default target handling.
 */
package com.telrero.petbar_android.activity;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class QuizGameImageListener implements RequestListener<Drawable> {
    final QuizGameActivity gameActivity;

    QuizGameImageListener(QuizGameActivity gameActivity) {
        this.gameActivity = gameActivity;
    }


    @Override
    public boolean onLoadFailed(GlideException e, Object model,
                                Target<Drawable> target, boolean isFirstResource) {
        gameActivity.celebrateCorrectAnswer();
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model,
                                   Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        gameActivity.finishedSubjectImage.setBackground(resource);
        gameActivity.celebrateCorrectAnswer();
        return false;
    }

}
