/*
 * Shows one post's video. onCreateView reads the Post from the arguments, wires up the player
 * views, the fullscreen button and the preview image, and records the video. onResume then starts
 * playback through the shared VideoPlayerHolder, and onPause releases it. On detach the fragment
 * broadcasts an UPDATE_COMMENTS command carrying the post. The lateinit player views are assigned
 * only when a post and activity resources exist, and video is set after them, so onResume's video
 * check also guarantees those views are ready.
 */
package com.telrero.petbar_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.telrero.petbar_android.R
import com.telrero.petbar_android.VideoPlayerHolder
import com.telrero.petbar_android.activity.VideoFullscreenActivity
import com.telrero.petbar_android.pojos.Post
import com.telrero.petbar_android.pojos.Video
import com.telrero.petbar_android.util.FragmentCommand
import com.telrero.petbar_android.util.FragmentCommandBroadcaster
import com.telrero.petbar_android.view.VideoPlayerView

/**
 * Fragment for video playback with player controls and full screen button
 *
 */
class VideoDetailFragment : Fragment() {
    /**
     * Read from the arguments in onCreateView; stays null if the argument is missing or is not a
     * Post.
     */
    private var post: Post? = null
    /**
     * Assigned only after the lateinit views are set; onResume plays nothing while it is null.
     */
    private var video: Video? = null

    private lateinit var simpleExoPlayerView: SimpleExoPlayerView
    private lateinit var timeRemainingView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var rootView = inflater.inflate(R.layout.related_video_header, container, false)
        val args = arguments
        post = args?.getSerializable(VideoDetailFactory.VIDEO_POST) as? Post
        val resources = activity?.resources
        if (post == null || resources == null) return rootView

        val fullScreenButton: ImageButton = rootView.findViewById(R.id.video_fullscreen_toggle)
        val controlLayout: LinearLayout = rootView.findViewById(R.id.lyt_main_exo_ui)
        val progressControl: DefaultTimeBar = rootView.findViewById(R.id.exo_progress)
        // the player and time remaining views carry fixed view ids
        simpleExoPlayerView = rootView.findViewById(267188958)
        timeRemainingView = rootView.findViewById(267254478)
        val previewImageView: ImageView = rootView.findViewById(R.id.item_image)
        val playerFrame: VideoPlayerView = rootView.findViewById(R.id.video_view)
        simpleExoPlayerView.setUseController(true)
        // The controls hide one second after the last interaction.
        simpleExoPlayerView.controllerShowTimeoutMs = 1000
        fullScreenButton.setOnClickListener {
            // This lambda reads the post field, so fullscreen receives the post as passed in, not
            // its originalPost.
            val intent = VideoFullscreenActivity.createIntent(activity, post)
            activity?.startActivity(intent)
        }
        // For posts with stickers, the control row, time bar and remaining-time label are hidden,
        // while the fullscreen button keeps its visibility.
        if (post!!.hasStickers) {
            controlLayout.visibility = View.INVISIBLE
            progressControl.visibility = View.INVISIBLE
            timeRemainingView.visibility = View.INVISIBLE
        }
        val context = activity
        // Shadows the field: a repost's video comes from its originalPost, otherwise from the post
        // itself.
        val post = (post!!.originalPost ?: post!!)
        video = post.video
        video?.let { video ->
            if (context != null) {
                Glide.with(context)
                        .load(video.previewImageUrl)
                        .into(previewImageView)
                playerFrame.resetHeightMinimum()
            }
        }
        return rootView
    }

    companion object VideoDetailFactory {
        const val VIDEO_POST = "detailPost"

        fun newInstance(post: Post): VideoDetailFragment {
            val fragment = VideoDetailFragment()
            val args = Bundle()
            args.putSerializable(VIDEO_POST, post)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onPause() {
        super.onPause()
        // Frees the shared player whenever this screen leaves the foreground; onResume calls play
        // again on return.
        VideoPlayerHolder.release()
    }

    override fun onResume() {
        super.onResume()
        if (post != null && video != null) {
            val activity = activity
            if (activity != null) {
                val videoUrl = video!!.unprefixedUrl
                VideoPlayerHolder.play(activity, simpleExoPlayerView, videoUrl, timeRemainingView, true)
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // The post sent may be null if the arguments held none, and no command is sent once the
        // context is gone.
        context?.let {context ->
            FragmentCommandBroadcaster.sendCommand(context, FragmentCommand(FragmentCommand.CommandType.UPDATE_COMMENTS, post))
        }

    }


}
