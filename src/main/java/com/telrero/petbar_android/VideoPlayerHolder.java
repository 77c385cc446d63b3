/*
 * Keeps one process-wide ExoPlayer for inline video, with all state in static fields shared by
 * every caller. play tears down any previous player, saving its position, window and
 * play-when-ready flag, then builds a new one on the given view and resumes from that point only
 * if the resolved media URL is unchanged. Media is loaded through a single disk cache created on
 * first use. While a time view is attached, a handler task rewrites the remaining time every 100
 * ms until release removes it. onQualityChanged reloads the current URL at the new quality and
 * seeks back to the same position.
 */
package com.telrero.petbar_android;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.telrero.petbar_android.pojos.Video;
import com.telrero.petbar_android.pojos.VideoQualityManager;
import com.telrero.petbar_android.util.logging.Logger;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.Locale;

public class VideoPlayerHolder
{
    private static SimpleExoPlayer player;
    private static SimpleExoPlayerView playerView;
    /**
     * Bound to the looper of the thread that loads the class; the time updates run there.
     */
    private static Handler handler = new Handler();
    /**
     * savedPosition, savedWindow and autoPlay carry playback state from the released player to the
     * next one that play builds.
     */
    private static long savedPosition;
    private static boolean autoPlay = true;
    private static int savedWindow;
    private static CacheDataSourceFactory cache;
    private static String mediaUrl;
    /**
     * Media URL the last player was built for; play compares against it to decide whether
     * savedPosition still applies.
     */
    private static String lastMediaUrl = "";
    private static TextView timeView;
    /**
     * The URL as passed to play; mediaUrl is the quality-specific URL derived from it.
     */
    private static String videoUrl = null;
    private static VideoQualityManager.VideoQuality quality = null;

    public static SimpleExoPlayer getPlayer() {
        return player;
    }

    public static void release() {
        // Stops the countdown first so it does not post again once the player is gone.
        handler.removeCallbacks(updateTimeTask);
        if (player != null) {
            if (playerView != null) {
                playerView.setVisibility(View.INVISIBLE);
            }
            // State is captured before player.release, since the released player is then
            // discarded.
            setSavedPosition(player.getCurrentPosition());
            savedWindow = player.getCurrentWindowIndex();
            autoPlay = player.getPlayWhenReady();
            player.release();
            player = null;
            timeView = null;
        }
    }

    private static Runnable updateTimeTask = () -> updateTimeDisplay();

    private static void updateTimeDisplay()
    {
        if(timeView == null)
            return;
        if(player == null)
            return;

        // Remaining time in milliseconds, then whole seconds; 754,300 ms left gives 754 s.
        long duration = player.getDuration() - player.getCurrentPosition();

        duration = duration / 1000;

        // Under ten minutes the minutes get a leading zero; this check runs before clamping, so a
        // negative remainder takes this branch and shows 00:00. For example, 754 s gives 12:34 and
        // 65 s gives 01:05.
        String formatString = duration < 600 ? "0%d" : "%d";
        duration = Math.max(duration, 0);
        long seconds = duration % 60;
        formatString += seconds < 10 ? ":0%d" : ":%d";

        formatString = formatString.length() > 7 ? "" : formatString;

        timeView.setText(String.format(Locale.ENGLISH, formatString, duration / 60, duration % 60));
        // Reschedules itself, so one call keeps the display updating until release removes the
        // callback.
        handler.postDelayed(updateTimeTask, 100);
    }

    public static void setSavedPosition(long pos) {
        savedPosition = pos;
    }

    public static void onQualityChanged(Context ctx)
    {
        if (ctx == null)
            return;

        // Reloads only when the manager's quality differs from the one the current player was
        // built with.
        if(quality != ApiHandler.videoQualityManager.getVideoQuality())
        {
            quality = ApiHandler.videoQualityManager.getVideoQuality();
            if(player != null) {
                long position = player.getCurrentPosition();
                MediaSource mediaSource = buildMediaSource(ctx, Uri.parse(Video.parseVideoQualityUrl(videoUrl)));
                // Re-prepares the same player without resetting position, and the explicit seek
                // restores the position read just before.
                player.prepare(mediaSource, false, true);
                player.seekTo(position);
            }
        }
    }

    public static void play(Context ctx, SimpleExoPlayerView view, String url, TextView timeTextView, boolean forced)
    {
        if (ctx == null)
            return;

        // A repeat call for the same URL with a live player does nothing unless forced.
        if (player != null && videoUrl.equals(url) && !forced) {
            return;
        }

        release();

        quality = ApiHandler.videoQualityManager.getVideoQuality();

        videoUrl = url;
        // A null view or time view keeps the one from an earlier call.
        if (view != null) {
            playerView = view;
        }

        //generate media url from quality manager
        if (videoUrl != null) {
            mediaUrl = Video.parseVideoQualityUrl(videoUrl);
        }

        if (timeTextView != null) {
            timeView = timeTextView;
        }

        // Different media starts from zero; the same media resumes where the released player
        // stopped.
        if(!lastMediaUrl.equals(mediaUrl)) {
            savedPosition = 0;
        }

        try {
            player = ExoPlayerFactory.newSimpleInstance(ctx, new com.google.android.exoplayer2.DefaultRenderersFactory(ctx), new DefaultTrackSelector(), new DefaultLoadControl());
            playerView.setPlayer(player);
            player.setRepeatMode(2);
            player.setPlayWhenReady(autoPlay);
            playerView.setVisibility(View.VISIBLE);
            // Kept transparent until the first frame renders, then faded in over 100 ms by the
            // listener below.
            playerView.setAlpha(0);
            // Seeking before prepare is allowed, and prepare is called with resetPosition false,
            // so this position is kept.
            player.seekTo(savedWindow, savedPosition);

            Uri uri = Uri.parse(mediaUrl);
            lastMediaUrl = mediaUrl;

            MediaSource mediaSource = buildMediaSource(ctx, uri);

            player.prepare(mediaSource, false, true);
            player.addVideoListener(new com.google.android.exoplayer2.video.VideoListener(){
                @Override
                public void onRenderedFirstFrame() {
                    playerView.animate().alpha(1).setDuration(100).start();
                }

                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) { }
            });

            updateTimeDisplay();
        } catch (Exception e) {
            Logger.logWithPriority(Log.INFO, "INFO", "Error " + e.toString());
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    /**
     * Built once and reused; the SimpleCache lives in a videocache folder under the app cache
     * directory.
     */
    private static CacheDataSourceFactory getCache(Context ctx) {
        if (cache != null) {
            return cache;
        }

        com.google.android.exoplayer2.upstream.DefaultDataSourceFactory cacheDataSource = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(ctx, Util.getUserAgent(ctx, ctx.getPackageName()));
        File cacheDir = new File(ctx.getCacheDir(), "videocache");
        if (!(cacheDir.exists() && cacheDir.isDirectory())) {
            cacheDir.mkdirs();
        }
        // Least-recently-used entries are evicted once the cache exceeds 10485760 bytes (10 MiB).
        com.google.android.exoplayer2.upstream.cache.SimpleCache cacheSink = new com.google.android.exoplayer2.upstream.cache.SimpleCache(cacheDir, new LeastRecentlyUsedCacheEvictor(10485760L));
        cache = new CacheDataSourceFactory(cacheSink, cacheDataSource, 2);
        return cache;
    }

    private static MediaSource buildMediaSource(Context ctx, Uri mediaUri) {
        // Every source reads through the shared cache, so replaying a URL can be served from disk.
        MediaSource mediaSource = new ExtractorMediaSource(mediaUri, getCache(ctx), new DefaultExtractorsFactory(), null, null);
        return mediaSource;
    }
}
