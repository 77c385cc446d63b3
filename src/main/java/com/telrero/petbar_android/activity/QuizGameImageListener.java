package com.telrero.petbar_android.activity;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.a;
import com.bumptech.glide.load.o.q;
import com.bumptech.glide.p.e_2;
import com.bumptech.glide.p.j.i_2;

/**
 * Image listener for the finished quiz image; the celebration runs whether or not the image loads.
 */
class QuizGameImageListener implements e_2<Drawable> {
    final QuizGameActivity gameActivity;

    QuizGameImageListener(QuizGameActivity gameActivity) {
        this.gameActivity = gameActivity;
    }


    @Override
    public boolean onLoadFailed(q e, Object model,
                                i_2<Drawable> target, boolean isFirstResource) {
        // A failed load still celebrates, so the game is not left stuck.
        gameActivity.celebrateCorrectAnswer();
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model,
                                   i_2<Drawable> target, a dataSource, boolean isFirstResource) {
        // The image is set before celebrating, so it is in place when the celebration starts.
        gameActivity.finishedSubjectImage.setBackground(resource);
        gameActivity.celebrateCorrectAnswer();
        return false;
    }

}
