/*
 * Drives the logged-in app through four feed scenarios under Robolectric. Each scenario first
 * seeds the backend over HTTP with PostMenuTest's helpers, then checks the screen, and for
 * reactions also the backend's own JSON. AppRun logs in and finds rows by their text, and settle
 * lets queued work and server replies land before each assertion. reactions reads counts back from
 * page 0 of the demo feed, descriptions reads an adapter's items, and postMedia uploads bytes
 * through a generated URL before posting them.
 */
package com.telrero.petbar_android.fragments;

import static com.telrero.petbar_android.AppRun.rowOf;
import static com.telrero.petbar_android.AppRun.shown;
import static com.telrero.petbar_android.fragments.PostMenuTest.call;
import static com.telrero.petbar_android.fragments.PostMenuTest.demoToken;
import static com.telrero.petbar_android.fragments.PostMenuTest.followedPoster;
import static com.telrero.petbar_android.fragments.PostMenuTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.VideoPlayerHolder;
import com.telrero.petbar_android.activity.VideoFullscreenActivity;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.adapters.BaseContentAdapter;
import com.telrero.petbar_android.pojos.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reacting to a post in the feed, a post's detail with related and recommended posts, its photo and a video full-screen. */
@RunWith(RobolectricTestRunner.class)
public class FeedPostTest {
    /** The backend's likes, dislikes and demo's own reaction for the post with the text. */
    private static String reactions(String text) throws Exception {
        // The text is placed into the regex unescaped, so it must hold no regex metacharacters.
        // The match also depends on the JSON keys coming in this exact order, from description
        // through reaction, and only page 0 of the demo feed is searched.
        Matcher m = Pattern.compile("\"description\":\"" + text + "\",\"timePosted\":\"[^\"]*\",\"views\":\\d+,"
                + "\"likes\":(\\d+),\"dislikes\":(\\d+),\"reaction\":(\\d+)").matcher(call("GET", "feed/" + demoToken() + "/0", null));
        // find takes the first matching post, and the test fails here if the post is not on page
        // 0.
        assertTrue(m.find());
        // Joins the three numbers as likes/dislikes/reaction. For example, "0/1/2" means no likes,
        // one dislike, and reaction 2, which the tests below get after a dislike; a like gives
        // reaction 1 and a cleared reaction gives 0.
        return m.group(1) + "/" + m.group(2) + "/" + m.group(3);
    }

    /** The descriptions of the list's posts, top to bottom (laid out or not). */
    static List<String> descriptions(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Reads the adapter's item list rather than child views, so rows scrolled out of view are
        // still counted; the list's adapter must be a BaseContentAdapter or the cast fails.
        for (Post p : ((BaseContentAdapter) list.getAdapter()).getItems()) out.add(p.getDescription());
        return out;
    }

    /** Test input: a video or image uploaded the way the app uploads media (upload URL, PUT, then the post). */
    private static void postMedia(String token, String type, String file, byte[] content, String title) throws Exception {
        String url = PostMenuTest.field(call("GET", "generateUrl/" + token + "/" + type + "/" + file, null), "url").replace("\\u003d", "=");
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(content);
        // The upload must succeed before the post is made, because the post refers to the uploaded
        // file.
        assertEquals(200, put.getResponseCode());
        // mediaUrl is type/file, the same path the upload URL was made for. Spaces in the title
        // become '+' for form encoding, but no other character is encoded, so titles must be plain
        // words.
        call("POST", "post/" + token, "type=" + type + "&mediaUrl=" + type + "/" + file + "&title=" + title.replace(' ', '+'));
    }

    @Test
    public void likeDislikeAndClearAreCounted() throws Exception {
        AppRun app = new AppRun();
        // poster holds the token that later deletes the post as its owner.
        String poster = followedPoster(unique("lk"), "Bella caught a frisbee");
        app.logIn("demo", "password");
        View row = rowOf(shown(app.activity, "Bella caught a frisbee"));
        TextView likes = row.findViewById(R.id.likesCount), dislikes = row.findViewById(R.id.disLikesCount);

        LottieAnimationView like = row.findViewById(R.id.btn_like), dislike = row.findViewById(R.id.btn_dis_like);
        // Liking from a neutral state must raise the row's likes count to 1.
        like.performClick();
        app.settle();
        assertEquals("1", likes.getText().toString());
        // Both buttons show their animation; a liked post's like button stands at its end, the other at its start.
        assertNotNull(like.getComposition());
        assertNotNull(dislike.getComposition());
        assertEquals(1f, like.getProgress(), 0.01f);
        assertEquals(0f, dislike.getProgress(), 0.01f);
        // The backend agrees with the screen: one like, no dislikes, and reaction 1.
        assertEquals("1/0/1", reactions("Bella caught a frisbee"));

        // Disliking a liked post moves the vote: likes fall back to 0, dislikes rise to 1, and the
        // reaction becomes 2.
        dislike.performClick();
        app.settle();
        assertEquals("0", likes.getText().toString());
        assertEquals("1", dislikes.getText().toString());
        assertEquals("0/1/2", reactions("Bella caught a frisbee"));

        // A second dislike clears the reaction, leaving 0/0/0 on the backend.
        dislike.performClick();
        app.settle();
        assertEquals("0", dislikes.getText().toString());
        assertEquals("0/0/0", reactions("Bella caught a frisbee"));

        // The poster deletes the post meanwhile: the refused dislike is taken back on screen.
        RecyclerView list = (RecyclerView) row.getParent();
        // Maps the row back to its Post through the adapter position, so the count can also be
        // checked on the model.
        Post post = ((BaseContentAdapter) list.getAdapter()).getItems().get(list.getChildAdapterPosition(row));
        // The post is deleted only on the backend; the list still shows it, so the next click is
        // refused by the server.
        call("DELETE", "post/" + poster + "/" + post.getId(), null);
        dislike.performClick();
        app.settle();
        // The rollback must reach the Post object as well as the text, otherwise a rebind would
        // show the stale count.
        assertEquals(0, post.getDislikes());
        assertEquals("0", dislikes.getText().toString());
    }

    @Test
    public void postDetailListsRelatedAndRecommendedPosts() throws Exception {
        AppRun app = new AppRun();
        // The demo's own post is expected to appear among the recommended posts.
        call("POST", "post/" + demoToken(), "type=text&description=Rex+met+a+cat");
        // Two posts by the same followed poster; the detail of the second must list the first as
        // related.
        String poster = followedPoster(unique("dt"), "Bella's first walk");
        call("POST", "post/" + poster, "type=text&description=Bella's+second+walk");
        app.logIn("demo", "password");
        rowOf(shown(app.activity, "Bella's second walk")).findViewById(R.id.item_content).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(PostDetailFragment.class));
        assertNotNull(shown(app.activity, "Bella's second walk"));

        RecyclerView related = app.activity.findViewById(R.id.recycler_view_related);
        RecyclerView recommended = app.activity.findViewById(R.id.recycler_view_recommended);
        AppRun.waitFor(() -> related.getAdapter().getItemCount() > 0 && recommended.getAdapter().getItemCount() > 0);
        app.settle(); // the rest of the replies read into the lists
        // Related holds exactly the poster's other post and not the open one.
        assertEquals(List.of("Bella's first walk"), descriptions(related));
        assertTrue(descriptions(recommended).toString(), descriptions(recommended).contains("Rex met a cat"));
        // A post already listed as related must not also appear as recommended.
        assertTrue(!descriptions(recommended).contains("Bella's first walk"));

        // Back shows the feed; another tab goes over it, and Back shows its posts again without a pull.
        app.activity.onBackPressed();
        app.settle();
        assertNotNull(shown(app.activity, "Bella's second walk"));
        // Opening the chat tab puts another fragment over the feed.
        app.activity.findViewById(R.id.container_tab_chat).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ChatFragment.class));
        app.activity.onBackPressed();
        app.settle();
        // Back from the chat tab returns to the feed fragment, and its rows must still be there
        // without a refresh.
        assertTrue(AppContainerActivity.isCurrentFragmentClass(FeedFragment.class));
        assertNotNull(shown(app.activity, "Bella's second walk"));
    }

    @Test
    public void photoOfAPostOpensOverTheDetailAndCloses() throws Exception {
        AppRun app = new AppRun();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 400 by 300 PNG made in memory serves as the image's content.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Posted by demo itself, so it appears in demo's own feed.
        postMedia(demoToken(), "image", unique("photo") + ".png", png.toByteArray(), "Rex on the sofa");
        app.logIn("demo", "password");
        rowOf(shown(app.activity, "Rex on the sofa")).findViewById(R.id.item_content).performClick();
        app.settle();
        View magnify = AppRun.view(app.activity, R.id.btn_full_screen);
        // Waits until the full-screen button is shown before clicking it.
        AppRun.waitFor(magnify::isShown);
        magnify.performClick();
        app.settle();
        // The photo shows over the detail; the bar keeps the post's menu, without its back arrow.
        Toolbar bar = app.activity.findViewById(R.id.container_toolbar);
        assertTrue(AppRun.view(app.activity, R.id.pinchable_image).isShown());
        assertTrue(AppRun.view(app.activity, R.id.container_toolbar_button_0).isShown());
        assertNull(bar.getNavigationIcon());

        app.activity.onBackPressed();
        app.settle();
        // Back closes only the photo: the detail stays current and gets its back arrow again.
        assertFalse(AppRun.view(app.activity, R.id.pinchable_image).isShown());
        assertTrue(AppContainerActivity.isCurrentFragmentClass(PostDetailFragment.class));
        assertNotNull(bar.getNavigationIcon());
    }

    @Test
    public void videoOfAPostPlaysFullScreen() throws Exception {
        AppRun app = new AppRun();
        String poster = followedPoster(unique("vd"), "Bella will post a video");
        // The followed poster uploads these bytes as a video, so the post appears in demo's feed.
        postMedia(poster, "video", unique("clip") + ".mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}, "Bella chasing waves");
        app.logIn("demo", "password");
        rowOf(shown(app.activity, "Bella chasing waves")).findViewById(R.id.item_content).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(PostDetailFragment.class));

        app.activity.findViewById(R.id.video_fullscreen_toggle).performClick();
        // As Android does, the container is paused before the started activity comes up.
        new Instrumentation().callActivityOnPause(app.activity);
        app.settle();
        // AppRun now reports the full-screen activity as the current one.
        assertTrue(app.activity instanceof VideoFullscreenActivity);
        assertFalse(app.activity.isFinishing());
        SimpleExoPlayerView player = app.activity.findViewById(R.id.player_view_full);
        assertNotNull(VideoPlayerHolder.getPlayer());
        // The full-screen view must use the very player instance held by VideoPlayerHolder, not a
        // new one.
        assertSame(VideoPlayerHolder.getPlayer(), player.getPlayer());
        // Sent to the background and brought back, the screen plays again.
        app.controller.pause().stop().restart().start().resume();
        // After the lifecycle round trip, the held player is still the one attached to the view.
        assertNotNull(VideoPlayerHolder.getPlayer());
        assertSame(VideoPlayerHolder.getPlayer(), player.getPlayer());

        // Closing finishes the activity and clears the held player.
        app.activity.findViewById(R.id.btn_close_video).performClick();
        assertTrue(app.activity.isFinishing());
        assertNull(VideoPlayerHolder.getPlayer());
    }
}
