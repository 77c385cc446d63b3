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

import d.f.a.b.g_2;
import d.f.a.b.j0;
import d.f.a.b.l;
import d.f.a.b.p0.e_2;
import d.f.a.b.s0.p;
import d.f.a.b.s0.r;
import d.f.a.b.u0.c_2;
import d.f.a.b.v0.f0.f_2;
import d.f.a.b.v0.f0.q;
import d.f.a.b.w0.i0;

import java.io.File;
import java.util.Locale;

/**
 * One static player for the whole app. play replaces any earlier one, and release keeps its state
 * for the next play.
 */
public class VideoPlayerHolder
{
    private static j0 player;
    private static SimpleExoPlayerView playerView;
    private static Handler handler = new Handler();
    private static long savedPosition;
    private static boolean autoPlay = true;
    private static int savedWindow;
    private static f_2 cache;
    private static String mediaUrl;
    private static String lastMediaUrl = "";
    private static TextView timeView;
    private static String videoUrl = null;
    private static VideoQualityManager.VideoQuality quality = null;

    public static j0 getPlayer() {
        return player;
    }

    public static void release() {
        handler.removeCallbacks(updateTimeTask);
        if (player != null) {
            if (playerView != null) {
                playerView.setVisibility(View.INVISIBLE);
            }
            // State is read before the player is dropped, so the next play can resume with it.
            setSavedPosition(player.y());
            savedWindow = player.w();
            autoPlay = player.j();
            player.b();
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

        long duration = player.r() - player.y();

        duration = duration / 1000;

        // Minutes under 10 get a leading zero. 75 s gives "01:15", and 754 s gives "12:34".
        String formatString = duration < 600 ? "0%d" : "%d";
        duration = Math.max(duration, 0);
        long seconds = duration % 60;
        formatString += seconds < 10 ? ":0%d" : ":%d";

        formatString = formatString.length() > 7 ? "" : formatString;

        timeView.setText(String.format(Locale.ENGLISH, formatString, duration / 60, duration % 60));
        // Reschedules itself every 100 ms. It stops once timeView or player is null.
        handler.postDelayed(updateTimeTask, 100);
    }

    public static void setSavedPosition(long pos) {
        savedPosition = pos;
    }

    public static void onQualityChanged(Context ctx)
    {
        if (ctx == null)
            return;

        // The source is reloaded only when the quality actually changes.
        if(quality != ApiHandler.videoQualityManager.getVideoQuality())
        {
            quality = ApiHandler.videoQualityManager.getVideoQuality();
            if(player != null) {
                // The position is captured before the source swap and set again afterwards, so
                // playback continues at the same point.
                long position = player.y();
                r mediaSource = buildMediaSource(ctx, Uri.parse(Video.parseVideoQualityUrl(videoUrl)));
                player.a(mediaSource, false, true);
                player.a(position);
            }
        }
    }

    public static void play(Context ctx, SimpleExoPlayerView view, String url, TextView timeTextView, boolean forced)
    {
        if (ctx == null)
            return;

        // With a live player, the same url is ignored unless forced.
        if (player != null && videoUrl.equals(url) && !forced) {
            return;
        }

        // Releasing first also saves the previous player's position, window and auto-play state.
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

        // The saved position is kept only when the resolved media url matches the last one played.
        // Otherwise playback starts at 0.
        if(!lastMediaUrl.equals(mediaUrl)) {
            savedPosition = 0;
        }

        try {
            player = l.a(ctx, new d.f.a.b.i_2(ctx), new c_2(), new g_2());
            playerView.setPlayer(player);
            player.a(2);
            player.a(autoPlay);
            playerView.setVisibility(View.VISIBLE);
            // The view starts transparent and fades in over 100 ms from the listener below.
            playerView.setAlpha(0);
            player.a(savedWindow, savedPosition);

            Uri uri = Uri.parse(mediaUrl);
            lastMediaUrl = mediaUrl;

            r mediaSource = buildMediaSource(ctx, uri);

            player.a(mediaSource, true, true);
            player.b(new j0.c_2(){
                @Override
                public void a() {
                    playerView.animate().alpha(1).setDuration(100).start();
                }

                @Override
                public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) { }
            });

            updateTimeDisplay();
        } catch (Exception e) {
            // Failures are only logged, and the caller gets no signal.
            Logger.logWithPriority(Log.INFO, "INFO", "Error " + e.toString());
        }
    }

    /**
     * The cache is built once and reused. The first context's cache directory is the one used.
     */
    private static f_2 getCache(Context ctx) {
        if (cache != null) {
            return cache;
        }

        d.f.a.b.v0.r cacheDataSource = new d.f.a.b.v0.r(ctx, i0.a(ctx, ctx.getPackageName()));
        File cacheDir = new File(ctx.getCacheDir(), "videocache");
        if (!(cacheDir.exists() && cacheDir.isDirectory())) {
            cacheDir.mkdirs();
        }
        d.f.a.b.v0.f0.r cacheSink = new d.f.a.b.v0.f0.r(cacheDir, new q(10485760L));
        cache = new f_2(cacheSink, cacheDataSource, 2);
        return cache;
    }

    private static r buildMediaSource(Context ctx, Uri mediaUri) {
        r mediaSource = new p(mediaUri, getCache(ctx), new e_2(), null, null);
        return mediaSource;
    }
}
