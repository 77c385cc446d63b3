/*
 * Plays a post's video full screen through the shared VideoPlayerHolder. createIntent packs the
 * video into a nested bundle together with the sticker flag, and onCreate unpacks them, closes the
 * screen if there is no video, and locks the orientation to the video's shape. Playback starts in
 * onResume and is released in onPause and on back.
 */
package com.telrero.petbar_android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.VideoPlayerHolder;
import com.telrero.petbar_android.pojos.Post;
import com.telrero.petbar_android.pojos.Video;

public class VideoFullscreenActivity extends AppCompatActivity {

    private Video video;
    private boolean hasStickers;
    private SimpleExoPlayerView playerView;
    private boolean isFirstResume = true;
    private TextView timeRemainingView;

    /**
     * The keys videoBundle, video and hasStickers written here are the ones onCreate reads back.
     */
    public static Intent createIntent(Activity context, Post post) {
        Intent intent = new Intent(context, VideoFullscreenActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("video", post.getVideo());
        intent.putExtra("videoBundle", bundle);
        intent.putExtra("hasStickers", post.getHasStickers());
        return intent;
    }

    @Override
    public void onBackPressed() {
        // The shared player is released before the default back handling finishes the activity.
        VideoPlayerHolder.release();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_fullscreen);

        Intent intent = getIntent();
        video = (Video)intent.getBundleExtra("videoBundle").getSerializable("video");
        hasStickers = intent.getBooleanExtra("hasStickers", false);

        if (video == null) {
            finish();
            return;
        }

        // A ratio above 1.0 locks the screen to landscape, anything else to portrait. For example,
        // 16:9 gives about 1.78, so landscape, while a square video at exactly 1.0 stays portrait.
        int aspectOrientation = video.getAspectRatio() > 1.0 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        setRequestedOrientation(aspectOrientation);
        
        playerView = findViewById(R.id.player_view_full);
        timeRemainingView = findViewById(R.id.camera_video_time_remaining);
        ImageButton fullscreenToggleButton = findViewById(R.id.video_fullscreen_toggle);
        ImageButton closeButton = findViewById(R.id.btn_close_video);

        // The fullscreen toggle is hidden here. The time-remaining label is hidden only for posts
        // with stickers.
        fullscreenToggleButton.setVisibility(View.GONE);
        if (hasStickers)
            timeRemainingView.setVisibility(View.GONE);

        closeButton.setOnClickListener(view -> onBackPressed());
    }

    @Override
    public void onPause() {
        super.onPause();
        VideoPlayerHolder.release();
        // The next resume plays again, from the position the release saved.
        isFirstResume = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback starts on the first resume and on each resume after onPause released it.
        if (isFirstResume) {
            isFirstResume = false;
            VideoPlayerHolder.play(this, playerView, video.getUnprefixedUrl(),
                    timeRemainingView, false);
            // The playback controls hide after 1000 ms without interaction.
            playerView.setControllerShowTimeoutMs(1000);
        }
    }
}
