/*
 * Shows a feed card for a post that carries a quiz, either directly or through the post it shares.
 * The constructor inflates the card and looks up its views, handing the action and counter views
 * to the inherited PostViewHolder fields. bindPostDetails runs the base binding, resets the quiz
 * views, and then fills in the poster avatar, quiz image, score and challenge text. The play
 * button opens QuizSelectActivity for that quiz, while the content area opens the same screen with
 * no quiz chosen.
 */
package com.telrero.petbar_android.feed

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.activity.QuizSelectActivity
import com.telrero.petbar_android.pojos.HeightRestrictedFrameLayout
import com.telrero.petbar_android.pojos.Post
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.view.ProfileImageView
import com.telrero.petbar_android.view.TaggableTextView
import java.util.Locale

internal class QuizShareViewHolder(inflater: LayoutInflater, viewGroup: ViewGroup) :
    PostViewHolder(inflater.inflate(R.layout.feed_item_quiz_share, viewGroup, false)) {

    private val profileImage: ProfileImageView = itemView.findViewById(R.id.item_profile_image)
    private var text: TaggableTextView = itemView.findViewById(R.id.item_title)
    private val image: ImageView = itemView.findViewById(R.id.item_image)
    private val heightRestrictedContent: HeightRestrictedFrameLayout =
        itemView.findViewById(R.id.lyt_height_restricted_content)
    private val playButton: Button = itemView.findViewById(R.id.play_quiz_button)
    private val scoreLabel: TextView = itemView.findViewById(R.id.score_label)
    private val canBeatLabel: TextView = itemView.findViewById(R.id.can_beat_label)

    /**
     * The inherited fields are assigned here so the base class's binding works with this layout's
     * like, dislike, comment and count views.
     */
    init {
        menuButton = itemView.findViewById(R.id.item_dots)
        likeAnimation = itemView.findViewById(R.id.btn_like)
        dislikeAnimation = itemView.findViewById(R.id.btn_dis_like)
        commentIcon = itemView.findViewById(R.id.btn_comment)
        likesView = itemView.findViewById(R.id.likesCount)
        dislikesView = itemView.findViewById(R.id.disLikesCount)
        commentCountView = itemView.findViewById(R.id.commentsCount)
    }

    override fun bindPostDetails(activity: AppContainerActivity, post: Post) {
        super.bindPostDetails(activity, post)
        // A share carries its quiz on the original post, so that is used as a fallback. With no
        // quiz, no quiz image or no poster, binding stops after the base class, and these views
        // are left cleared.
        Glide.with(activity).clear(image)
        scoreLabel.text = null
        canBeatLabel.text = null
        playButton.setOnClickListener(null)
        val quiz = post.quiz ?: post.originalPost?.quiz ?: return
        val quizImage = quiz.quizImage ?: return
        var postedBy: Profile = post.postedBy ?: return
        // The avatar shows the post's own poster, the one sharing, although the challenge text
        // below names the original poster.
        profileImage.loadProfileImage(postedBy.profilePicture, postedBy.type, false)

        Glide.with(activity).load(quizImage)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide go on to handle the failure itself, and the
                    // height minimum is left as it was.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // Once the image is ready, the content frame's height minimum is reset, and
                    // returning false still lets Glide put the drawable into the image view.
                    heightRestrictedContent.resetHeightMinimum()
                    return false
                }
            })
            .into(image)

        // For a share, the challenge text credits the original poster; otherwise postedBy stays
        // the post's own poster.
        post.originalPost?.postedBy?.let { postedBy = it }
        // The score is formatted as a plain decimal in the device locale, so a score of 7 becomes
        // "7".
        scoreLabel.text = String.format(Locale.getDefault(), "%d", quiz.score)
        canBeatLabel.text =
            activity.getString(R.string.text_quiz_try_beat, postedBy.profileName, quiz.name)
        // The lambda captures this bind's quiz, so a later bind replaces it with the new quiz's
        // id.
        playButton.setOnClickListener { openQuiz(activity, quiz.id) }
        contentView.setOnClickListener { openQuizSelect(activity) }
        // The quiz card drops any content background and hides the post text view.
        contentView.background = null
        text.visibility = View.GONE
    }

    private fun openQuizSelect(activity: AppContainerActivity) {
        val intent = Intent(activity, QuizSelectActivity::class.java)
        activity.startActivity(intent)
    }

    /**
     * QuizSelectActivity.createIntent builds the launch intent, so the chosen quiz id goes with
     * it.
     */
    private fun openQuiz(activity: AppContainerActivity, quizId: Int) {
        val intent = QuizSelectActivity.createIntent(activity, quizId)
        activity.startActivity(intent)
    }
}
