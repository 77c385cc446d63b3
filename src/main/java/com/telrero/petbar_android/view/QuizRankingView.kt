/*
 * One row of the quiz leaderboard, built from the view_quiz_ranking layout. Each constructor
 * inflates that layout and caches its rank, picture, name and points children. setData then copies
 * a LeaderboardEntry into those four views. Because the views are found once at construction,
 * setData can be called again to rebind the same row to another entry.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.telrero.petbar_android.R
import com.telrero.petbar_android.pojos.LeaderboardEntry
import java.util.Locale

/**
 *
 * This View represents an item in the quiz ranking list within the leaderboard.
 *
 */
class QuizRankingView : LinearLayout {
    private val rankLabel: TextView
    private val profilePic: ProfileImageView
    private val userName: TextView
    private val points: TextView

    constructor(context: Context?) : super(context) {
        View.inflate(this.context, R.layout.view_quiz_ranking, this)

        rankLabel       = findViewById(R.id.rank_label)
        profilePic      = findViewById(R.id.rank_profile_pic)
        userName        = findViewById(R.id.username)
        points          = findViewById(R.id.points)
    }

    constructor(context: Context?, attribSet: AttributeSet?) : super(context, attribSet) {
        View.inflate(this.context, R.layout.view_quiz_ranking, this)

        rankLabel       = findViewById(R.id.rank_label)
        profilePic      = findViewById(R.id.rank_profile_pic)
        userName        = findViewById(R.id.username)
        points          = findViewById(R.id.points)
    }

    fun setData(entry: LeaderboardEntry) {
        // Formatting with Locale.getDefault() makes the digits follow the device locale; "%d"
        // needs integral rank and score values, and String.format throws on anything else.
        rankLabel.text             = String.format(Locale.getDefault(), "%d", entry.rank)
        profilePic.loadProfileImage(entry.profilePicture, 1, true)
        userName.text              = entry.userName
        points.text                = String.format(Locale.getDefault(), "%d", entry.totalScore)
    }
}
