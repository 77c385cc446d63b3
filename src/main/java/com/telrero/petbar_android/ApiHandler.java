/*
 * Client for the pet profile service's REST API, plus the JSON parsers that turn its responses
 * into model objects. Each public method builds a path, usually ending in the current profile's
 * login token, and hands it to a task object; results come back through callbacks, listeners or
 * Runnables. Profile, business, category and chat state sits in static lists shared by every
 * ApiHandler, while each instance holds the Activity used for toasts, intents and preferences,
 * plus chat adapters it creates on first use. init must run once to set the base URL, and a
 * profile list must be installed before token-based calls build usable paths.
 */
package com.telrero.petbar_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.activity.BaseActivity;
import com.telrero.petbar_android.activity.ReminderEditActivity;
import com.telrero.petbar_android.adapters.BaseContentAdapter;
import com.telrero.petbar_android.adapters.ChatMemberAdapter;
import com.telrero.petbar_android.adapters.ChatSummaryAdapter;
import com.telrero.petbar_android.adapters.MessageListAdapter;
import com.telrero.petbar_android.adapters.NotificationAdapter;
import com.telrero.petbar_android.adapters.ReminderAdapter;
import com.telrero.petbar_android.adapters.UserListAdapter;
import com.telrero.petbar_android.api.AddChatMembersTask;
import com.telrero.petbar_android.api.ApiTask;
import com.telrero.petbar_android.api.AvailableSurveyTask;
import com.telrero.petbar_android.api.BusinessAccountTask;
import com.telrero.petbar_android.api.BusinessCategoriesTask;
import com.telrero.petbar_android.api.CategoriesTask;
import com.telrero.petbar_android.api.CategoryProfilesTask;
import com.telrero.petbar_android.api.ChatListTask;
import com.telrero.petbar_android.api.ChatMembersTask;
import com.telrero.petbar_android.api.ChatRenameTask;
import com.telrero.petbar_android.api.ChatSendTask;
import com.telrero.petbar_android.api.CombinedPostsTask;
import com.telrero.petbar_android.api.CompletionListener;
import com.telrero.petbar_android.api.CoownerResponseTask;
import com.telrero.petbar_android.api.DeleteCommentTask;
import com.telrero.petbar_android.api.ExistingChatTask;
import com.telrero.petbar_android.api.FacebookLoginTask;
import com.telrero.petbar_android.api.FeedTask;
import com.telrero.petbar_android.api.GetCommentsTask;
import com.telrero.petbar_android.api.InvitationsTask;
import com.telrero.petbar_android.api.KickUserTask;
import com.telrero.petbar_android.api.LeaderboardTask;
import com.telrero.petbar_android.api.LeaveChatTask;
import com.telrero.petbar_android.api.LikePostTask;
import com.telrero.petbar_android.api.LoginTask;
import com.telrero.petbar_android.api.MutualFollowersTask;
import com.telrero.petbar_android.api.NotificationConfirmTask;
import com.telrero.petbar_android.api.NotificationsLoadTask;
import com.telrero.petbar_android.api.PictureUploadTask;
import com.telrero.petbar_android.api.PlaceTask;
import com.telrero.petbar_android.api.PlacesTask;
import com.telrero.petbar_android.api.PostCommentTask;
import com.telrero.petbar_android.api.PetbarTvTask;
import com.telrero.petbar_android.api.PostUploadTask;
import com.telrero.petbar_android.api.ProfileFetchTask;
import com.telrero.petbar_android.api.ProfileLoadTask;
import com.telrero.petbar_android.api.ProfilePictureUrlTask;
import com.telrero.petbar_android.api.ProfileRefreshTask;
import com.telrero.petbar_android.api.ProfileUpdateTask;
import com.telrero.petbar_android.api.QuizListTask;
import com.telrero.petbar_android.api.QuizShareTask;
import com.telrero.petbar_android.api.QuizTask;
import com.telrero.petbar_android.api.ReactCheckTask;
import com.telrero.petbar_android.api.ReactionTask;
import com.telrero.petbar_android.api.ReadListTask;
import com.telrero.petbar_android.api.RecommendedPostsTask;
import com.telrero.petbar_android.api.RelatedPostsTask;
import com.telrero.petbar_android.api.ReminderTask;
import com.telrero.petbar_android.api.ReminderTask2;
import com.telrero.petbar_android.api.SearchTask;
import com.telrero.petbar_android.api.SendMessageTask;
import com.telrero.petbar_android.api.ShareTask;
import com.telrero.petbar_android.api.ProfileSaveTask;
import com.telrero.petbar_android.api.SubmitQuizTask;
import com.telrero.petbar_android.api.SuggestedFriendsTask;
import com.telrero.petbar_android.api.SurveySubmitTask;
import com.telrero.petbar_android.api.TagSuggestionsTask;
import com.telrero.petbar_android.api.UnreadCountTask;
import com.telrero.petbar_android.api.UnreadTotalsTask;
import com.telrero.petbar_android.api.UploadUrlTask;
import com.telrero.petbar_android.chat.ChatGroup;
import com.telrero.petbar_android.chat.ChatItem;
import com.telrero.petbar_android.chat.ChatListItem;
import com.telrero.petbar_android.chat.ChatMessage;
import com.telrero.petbar_android.chat.ChatUser;
import com.telrero.petbar_android.chat.GroupChatSummary;
import com.telrero.petbar_android.chat.NotificationChatMessage;
import com.telrero.petbar_android.chat.PrivateChatSummary;
import com.telrero.petbar_android.chat.UserChatMessage;
import com.telrero.petbar_android.fragments.UserListFragment;
import com.telrero.petbar_android.permissions.ContentProvider;
import com.telrero.petbar_android.pojos.Account;
import com.telrero.petbar_android.pojos.ApiStatusIndicator;
import com.telrero.petbar_android.pojos.Business;
import com.telrero.petbar_android.pojos.Category;
import com.telrero.petbar_android.pojos.CategoryWithProfiles;
import com.telrero.petbar_android.pojos.Comment;
import com.telrero.petbar_android.pojos.FilePost;
import com.telrero.petbar_android.pojos.Hashtag;
import com.telrero.petbar_android.pojos.Image;
import com.telrero.petbar_android.pojos.LeaderboardEntry;
import com.telrero.petbar_android.pojos.NotificationListing;
import com.telrero.petbar_android.pojos.Post;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.pojos.Quiz;
import com.telrero.petbar_android.pojos.QuizPostSummary;
import com.telrero.petbar_android.pojos.QuizSubmission;
import com.telrero.petbar_android.pojos.QuizSummary;
import com.telrero.petbar_android.pojos.Reminder;
import com.telrero.petbar_android.pojos.Survey;
import com.telrero.petbar_android.pojos.SurveyAnswer;
import com.telrero.petbar_android.pojos.SurveyReply;
import com.telrero.petbar_android.pojos.Video;
import com.telrero.petbar_android.pojos.VideoQualityManager;
import com.telrero.petbar_android.signup.recommend.RecommendProfilesHandler;
import com.telrero.petbar_android.util.DateUtils;
import com.telrero.petbar_android.util.FeatureFlags;
import com.telrero.petbar_android.util.FeatureFlagsHolder;
import com.telrero.petbar_android.util.logging.Logger;
import com.telrero.petbar_android.util.UploadablePhotoTag;
import com.telrero.petbar_android.view.ProfilePictureUploadView;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Request paths are relative, such as "follow/" plus a token or "reminder/" plus a token. One-off
 * writes go through request(), and list reads go through loadPagedList, fetchString or loadJson.
 * Every other call constructs a dedicated task from the api package and executes it at once.
 */
public class ApiHandler {

    /**
     * Set once by init, from the petbar.api.base system property with "api/" appended, or from a
     * fixed default when that property is absent. buildUrl, openSearchConnection and leaveChat
     * read it, so they see null until init has run.
     */
    private static String baseUrl;
    /**
     * Guards init so the base URL and the video quality manager are created only on the first
     * call; later calls return at once, even from another Activity.
     */
    private static boolean initialized = false;

    /**
     * Index into profiles of the profile whose token is used for requests. setProfiles sets it to
     * the master's position, or to -1 when no master exists, and getCurrentProfile treats any
     * out-of-range value as "no profile".
     */
    private static int currentProfileIndex = 0;
    /**
     * Static, so every ApiHandler and every static parser sees the same list. It is written by
     * setProfiles, addProfile and removeProfile, and it is persisted as a serialized array under
     * the "profiles" preference key.
     */
    private static List<Profile> profiles = new ArrayList<>();
    /**
     * Shared with callers through a public final reference. clearBusinesses and parseBusinesses
     * lock on this list object while they change it, so any other code that writes to it should
     * take the same lock.
     */
    public static final List<Business> businesses = new ArrayList<>();
    /**
     * Filled by parseCategories, which only appends; loadBusinessCategories clears it before each
     * load so that repeated loads don't duplicate entries.
     */
    private static final List<Category> categories = new ArrayList<>();
    /**
     * Backing list for the ChatSummaryAdapter built in loadChatList. The adapter is given this
     * same list object, so clearing or refilling it here must be followed by an adapter
     * notification.
     */
    public static List<ChatListItem> chats = new ArrayList<>();
    /**
     * Backing list for the MessageListAdapter from getChatUiHelper. It is filled by
     * parseChatDetail and the chat tasks, and addChatNotification appends to it. loadChatMembers
     * reads the id of its last entry.
     */
    public static List<ChatItem> chatMessages = new ArrayList<>();
    /**
     * Members of the chat currently open. parseChatDetail and ProfileAddToChatCallback add to it,
     * findChatProfile and addChatNotification search it, and parseChatMembers checks it to drop
     * profiles who are already members.
     */
    public static List<ChatUser> chatMembers = new ArrayList<>();
    /**
     * -1 means the counts have not been parsed yet. parseNotificationCounts overwrites it only
     * when the response carries a "messages" field, so a response without that field leaves the
     * old value in place.
     */
    private static int unreadMessages = -1;
    /**
     * Scratch buffers that parseNotification clears before and after each notification. Because
     * they are static, two notification parses must never run at the same time on different
     * threads.
     */
    private static ArrayList<String> titleArgs = new ArrayList<>();
    private static List<String> bodyArgs = new ArrayList<>();
    /**
     * Receives true or false after each post upload started by uploadPost or PostUploadCallback.
     * It may be null, and both places check for that before calling it.
     */
    private static ResultCallback<Boolean> loginCallback;
    /**
     * Holds the last URL delivered to ProfilePictureCallback, or null after a failed request.
     * uploadPost stages a pending post only while it is set, and PostUploadCallback derives the
     * media path from it and then clears it.
     */
    private static String uploadedImageUrl;
    /**
     * Set by uploadPost when an image stream and an upload URL are both present; uploadPendingPost
     * reads it to start the media upload.
     */
    private static FilePost pendingPost;

    /**
     * Created on the first loadChatList call, so clearChats, which notifies it, must not run
     * before that.
     */
    private ChatSummaryAdapter chatAdapter;
    /**
     * Created by getChatUiHelper, and only when the handler's activity is an AppContainerActivity.
     */
    private MessageListAdapter chatUiHelper;

    public Activity activity;
    /**
     * Set to true by logout; nothing in this class resets it.
     */
    public boolean loggedOut = false;

    public AppPreferences sessionStore;

    public FeatureFlags featureFlags;

    public static VideoQualityManager videoQualityManager;

    /**
     * Only loadPostPage and loadFeedPage store their task here, so cancelCurrentTask stops the
     * previous page load when a new one starts. Every other task runs untracked.
     */
    private AsyncTask currentTask = null;


    /**
     * Reads the preferences instance and a snapshot of the feature flags at construction time; a
     * handler created before the flags change keeps the older flags object.
     */
    public ApiHandler(Activity activity) {
        this.activity = activity;
        this.sessionStore = AppPreferences.getInstance(activity);
        this.featureFlags = FeatureFlagsHolder.INSTANCE.getFlags();
    }

    /**
     * Must run before any request helper builds a URL. A second call is a no-op, so the base URL
     * cannot be changed later without restarting the process.
     */
    public static void init(Activity activity) {
        if (!initialized) {
            // A property value such as "X/" becomes "X/api/", so the property is expected to end
            // with a slash.
            String apiBase = System.getProperty("petbar.api.base");
            baseUrl = apiBase != null ? apiBase + "api/" : "https://beta.service.example/";
            activity.getString(R.string.wordpress_url);

            initialized = true;

            videoQualityManager = new VideoQualityManager();
            videoQualityManager.onInit(activity);
        }
    }

    /**
     * Returns null when the concatenated string is not a valid URL, after logging at priority 6
     * (Log.ERROR), so callers must check the result.
     */
    @Deprecated
    public static URL buildUrl(String url) {
        try {
            return new URL(baseUrl + url);
        } catch (Exception e) {
            Logger.Companion.logWithPriority(6, "Error", "Could not build URL");
            return null;
        }
    }

    /**
     * Rebuilds the session from the serialized array that saveProfiles and persistProfiles write.
     * It returns false when the preference is missing or empty, when decoding yields null, when an
     * element is not a Profile, when the array is empty, or when setProfiles finds no master. On
     * success the master becomes the current profile.
     */
    public boolean restoreProfiles() {
        try {
            List<Profile> validProfiles = new ArrayList<>();
            String prefs = PreferenceManager.getDefaultSharedPreferences(activity).getString("profiles", null);
            if (prefs != null && prefs.length() != 0) {
                // Only ClassCastException is caught here, so a stored value of the wrong shape
                // returns false rather than leaving a partially restored list.
                Object[] savedProfiles = (Object[]) SerializableStringCodec.deserializeFromString(prefs);
                if (savedProfiles == null) {
                    return false;
                }
                for (Object savedProfile : savedProfiles) {
                    validProfiles.add((Profile) savedProfile);
                }
                if (validProfiles.size() > 0) {
                    return setProfiles(validProfiles);
                }
            } else {
                return false;
            }
        }  catch (ClassCastException e) {
            Log.e("ApiHandler", e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Uses commit, which writes synchronously before returning, whereas persistProfiles uses
     * apply. Both write the same key that restoreProfiles reads.
     */
    private void saveProfiles(List<Profile> profiles) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("profiles", SerializableStringCodec.serializeToString(profiles.toArray()));
        editor.commit();
    }

    /**
     * Businesses are cleared under the list's own lock, matching parseBusinesses; categories are
     * cleared directly.
     */
    public static void clearBusinesses() {
        synchronized (businesses) {
            businesses.clear();
        }
        categories.clear();
    }

    /**
     * Requires chatAdapter to exist; loadChatList creates it before calling this.
     */
    private void clearChats() {
        chats.clear();
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the cursor to 0, whereas its initial value is -1; parseNotificationCounts later
     * replaces it with the server's notification count.
     */
    public static void resetNotificationCursor() {
        ApiHandler.notificationCursor = 0;
    }

    /**
     * Returns the first of the user's own profiles that is a member of the open chat. Members are
     * scanned in list order, so with own profiles 5 and 9 both in the chat, whichever appears
     * first in chatMembers wins. Returns null when none of them is a member.
     */
    public static Profile findChatProfile() {
        for (ChatUser chatUser : chatMembers) {
            for (Profile profile : profiles) {
                if (chatUser.getUserId().intValue() == profile.getId()) {
                    return profile;
                }
            }
        }
        return null;
    }

    public static List<Category> getCategories() {
        return categories;
    }

    public static int getCurrentProfileIndex() {
        return currentProfileIndex;
    }

    /**
     * Returns null for an empty list or an index outside 0..size-1, including the -1 that
     * setProfiles leaves when no master was found.
     */
    public static Profile getCurrentProfile() {
        if (profiles.size() == 0 || currentProfileIndex < 0 || currentProfileIndex >= profiles.size()) {
            return null;
        }

        return profiles.get(currentProfileIndex);
    }

    /**
     * Callers concatenate this into request paths, so it should be called only after a profile
     * list has been installed.
     */
    public static String getCurrentLoginToken() {
        Profile profile = getCurrentProfile();
        if (profile != null) {
            return profile.getLoginToken();
        }
        return null;
    }

    /**
     * Returns the first profile flagged as master, or null. setProfiles refuses a list without
     * one, so after a successful login or restore this is non-null.
     */
    public static Profile getMasterProfile() {
        if (profiles.size() == 0) {
            return null;
        }
        for (Profile profile : profiles) {
            if (profile.getIsMaster()) {
                return profile;
            }
        }
        return null;
    }

    public static int getProfileCount() {
        return profiles.size();
    }

    /**
     * Returns the shared static list itself, not a copy, so changes a caller makes are seen by
     * every handler and are saved by the next persistProfiles.
     */
    public static List<Profile> getProfiles() {
        return profiles;
    }

    /**
     * Cancels any running animation, caps progress at 0.3 and plays at speed -1, which in Lottie
     * runs the animation backwards, so a filled reaction icon rewinds toward its empty frame.
     */
    private void resetReactionAnimation(LottieAnimationView animationView) {
        animationView.cancelAnimation();
        animationView.setMaxProgress(.3f);
        animationView.setSpeed(-1.0f);
        animationView.playAnimation();
    }

    /**
     * The reaction values are 0 for none, 1 for an entry counted in likes and 2 for one counted in
     * dislikes. The post and its counters change at once, onUpdated redraws, and only then does
     * ReactCheckTask go out; onError rolls everything back. Example: reaction 1 with 10 likes
     * becomes 0 and 9, and a failure restores 1 and 10.
     */
    public void clearReaction(final Post post, final Runnable onUpdated, LottieAnimationView justClickedAnimation, final LottieAnimationView otherAnimation) {
        final LottieAnimationView animationView = justClickedAnimation;
        if (post.getReaction() == 0) {
            return;
        }
        int currentReaction = post.getReaction();
        post.setReaction(0);
        // A cleared like rewinds the clicked icon, while a cleared dislike rewinds otherAnimation,
        // so the caller must pass the like and dislike views in the matching roles.
        if (currentReaction == 1) {
            post.setLikes(post.getLikes() - 1);
            resetReactionAnimation(justClickedAnimation);
        } else if (currentReaction == 2) {
            post.setDislikes(post.getDislikes() - 1);
            resetReactionAnimation(otherAnimation);
        }
        onUpdated.run();

        // Copied into a final local so the anonymous Runnable can capture the reaction that
        // existed before this click.
        final int previousReaction = currentReaction;
        // Undo path: it restores the counter that was decremented, redraws, and snaps the matching
        // icon to its last frame (progress 1) to show the reaction as active again.
        Runnable onError = new Runnable() {
            public void run() {
                LayoutHelper.showToastById(R.string.error_api_had_a_bad_reaction, activity);
                post.setReaction(previousReaction);
                if (previousReaction == 1) {
                    post.setLikes(post.getLikes() + 1);
                } else if (previousReaction == 2) {
                    post.setDislikes(post.getDislikes() + 1);
                }
                onUpdated.run();

                if (previousReaction == 1) {
                    animationView.cancelAnimation();
                    animationView.setProgress(1f);
                } else if (previousReaction == 2) {
                    otherAnimation.cancelAnimation();
                    otherAnimation.setProgress(1f);
                }
            }
        };

        // The request is sent only after the local state has changed, so the UI never waits on the
        // network; the task runs onError if the server call fails.
        ReactCheckTask task = new ReactCheckTask(this, post.getId(), onError);
        task.execute();
    }


    /**
     * Optimistic like. Example: reaction 2 with likes 4 and dislikes 3 becomes reaction 1 with
     * likes 5 and dislikes 2, the dislike icon rewinds, and the like icon plays forward. On error
     * the counts return to 4 and 3 and the dislike icon is set back to full.
     */
    public void setLikeReaction(final Post post, final Runnable onUpdated, LottieAnimationView justClicked, final LottieAnimationView otherAnimation) {
        final LottieAnimationView animationView = justClicked;
        // Clicking like while it is already active does nothing; clearing a like goes through
        // clearReaction instead.
        if (post.getReaction() == 1) {
            return;
        }
        int currentReaction = post.getReaction();
        post.setReaction(1);
        if (currentReaction == 2) {
            post.setDislikes(post.getDislikes() - 1);
            resetReactionAnimation(otherAnimation);

        }
        post.setLikes(post.getLikes() + 1);
        onUpdated.run();
        // Max progress 1 and speed 1 undo any cap or reverse speed that resetReactionAnimation
        // left on this view from an earlier clear.
        justClicked.setMaxProgress(1f);
        justClicked.setSpeed(1f);
        justClicked.playAnimation();

        final int previousReaction = currentReaction;
        Runnable onError = new Runnable() {
            public void run() {
                LayoutHelper.showToastById(R.string.error_api_had_a_bad_reaction, activity);
                // undo
                post.setReaction(previousReaction);
                if (previousReaction == 2) {
                    post.setDislikes(post.getDislikes() + 1);
                }
                post.setLikes(post.getLikes() - 1);
                onUpdated.run();
                animationView.cancelAnimation();
                animationView.setProgress(0f);
                if (previousReaction == 2) {
                    otherAnimation.cancelAnimation();
                    otherAnimation.setProgress(1f);
                }
            }
        };
        LikePostTask task = new LikePostTask(this, post.getId(), onError);
        task.execute();
    }

    /**
     * The parameter order differs from setLikeReaction: the view being switched off comes third
     * and the clicked dislike view comes fourth. Example: reaction 1 with likes 5 and dislikes 2
     * becomes reaction 2 with likes 4 and dislikes 3, and a failure restores 5 and 2.
     */
    public void setDislikeReaction(final Post post, final Runnable onUpdated, final LottieAnimationView otherAnimation, LottieAnimationView justClicked) {
        final LottieAnimationView animationView = justClicked;
        if (post.getReaction() == 2) {
            return;
        }
        int currentReaction = post.getReaction();
        post.setReaction(2);
        if (currentReaction == 1) {
            post.setLikes(post.getLikes() - 1);
            resetReactionAnimation(otherAnimation);
        }
        post.setDislikes(post.getDislikes() + 1);
        onUpdated.run();
        justClicked.setMaxProgress(1f);
        justClicked.setSpeed(1.0f);
        justClicked.playAnimation();

        final int previousReaction = currentReaction;
        Runnable onError = new Runnable() {
            public void run() {
                LayoutHelper.showToastById(R.string.error_api_had_a_bad_reaction, activity);
                // undo
                post.setReaction(previousReaction);
                if (previousReaction == 1) {
                    post.setLikes(post.getLikes() + 1);
                }
                post.setDislikes(post.getDislikes() - 1);
                onUpdated.run();
                animationView.cancelAnimation();
                animationView.setProgress(0f);
                if (previousReaction == 1) {
                    otherAnimation.cancelAnimation();
                    otherAnimation.setProgress(1f);
                }
            }
        };
        ReactionTask task = new ReactionTask(this, post.getId(), onError);
        task.execute();
    }

    /**
     * -1 until resetNotificationCursor or parseNotificationCounts first sets it; after that it
     * holds the server's notification count.
     */
    private static int notificationCursor = -1;

    public static int getNotificationCursor() {
        return notificationCursor;
    }

    /**
     * cancel(true) may also interrupt the running work. Only the task stored in currentTask is
     * affected.
     */
    public void cancelCurrentTask() {
        AsyncTask task = currentTask;
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Cancels the previous feed or post-page load before starting this one, so a fast page change
     * never applies two results in sequence.
     */
    public void loadPostPage(int page, ResultCallback<List<Post>> callback) {
        cancelCurrentTask();
        currentTask = new PetbarTvTask(this, page, callback).execute();
    }

    public void loadFeedPage(int feed, boolean isNewUser, ResultCallback<List<Post>> callback, Runnable onEmpty) {
        cancelCurrentTask();
        currentTask = new FeedTask(this, feed, isNewUser, callback, onEmpty).execute();
    }

    /**
     * Tasks started from here to loadBusinessCategories are not stored in currentTask, so several
     * may run at once and cancelCurrentTask cannot stop them.
     */
    public void loadCombinedPosts(final int postId, final int posterProfileId, CombinedPostsTask.CombinedPostsCallback onLoad, Runnable onEmpty) {
        CombinedPostsTask postsTask = new CombinedPostsTask(this, postId, posterProfileId, onLoad, onEmpty);
        postsTask.execute();
    }

    public void loadRecommendedPosts(int feed, final int pageSize, final int page, final ResultCallback<List<Post>> postList) {
        RecommendedPostsTask recommendedPostsTask = new RecommendedPostsTask(this, pageSize, page, postList);
        recommendedPostsTask.execute();
    }

    public void loadRelatedPosts(final boolean video, final int postId, final int pageSize, final int page, final String petName, final ResultCallback<List<Post>> postList) {
        RelatedPostsTask postsTask = new RelatedPostsTask(this, video, pageSize, page, postId, petName, postList);
        postsTask.execute();
    }

    /**
     * The reader keeps posts of every type. A parse exception makes read return false, and
     * PagedListTask then leaves the adapter untouched and skips onEmpty. Despite its name, onEmpty
     * is passed as onComplete and runs after every successful load.
     */
    public void loadLikedPosts(final BaseContentAdapter adapter, Runnable onEmpty) {
        ListReader<Post> readContent = new ListReader<Post>() {
            @Override
            public boolean read(JsonReader reader, List<Post> results) {
                try {
                    ApiHandler.parsePostsOfType(reader, results, "all", false);
                    return true;
                } catch (Exception e) {
                    Logger.Companion.logWithPriority(Log.INFO, "BAD", e.getMessage());
                    return false;
                }
            }
        };
        String request = "liked/" + getCurrentLoginToken();
        loadPagedList(request, readContent, adapter, adapter.getItems(), onEmpty);
    }

    /**
     * Builds the endpoint and the parser for the chosen list. Follow requests use the token of the
     * own profile with profileId, falling back to the current token when that id is not one of the
     * user's profiles. Pet lists go through parsePetProfiles, which filters out other profile
     * types.
     */
    public void loadUserList(UserListFragment.ListType listType, int profileId, final UserListAdapter adapter, final View emptyView) {
        String loginToken = getCurrentLoginToken();
        String request;
        ListReader listReader;
        switch (listType) {
            case MY_FOLLOW_REQUESTS: {
                Profile profile = findProfileById(profileId);
                request = "followRequest/" + (profile != null ? profile.getLoginToken() : loginToken);
                listReader = ApiHandler::parseFollowRequests;
                break;
            }
            case PET_LIST:
                request = "profiles/" + loginToken + "/" + profileId;
                listReader = ApiHandler::parsePetProfiles;
                break;
            case MY_FOLLOWERS:
            case OTHER_USERS_FOLLOWERS:
                request = "followers/" + loginToken + "/" + profileId;
                listReader = ApiHandler::parseProfiles;
                break;
            case FOLLOWING:
                request = "following/" + loginToken + "/" + profileId;
                listReader = ApiHandler::parseProfiles;
                break;
            case BLOCK_LIST:
                request = "blocks/" + loginToken;
                listReader = ApiHandler::parseProfiles;
                break;
            default:
                request = null;
                listReader = null;
                break;
        }
        // Runs after PagedListTask has replaced the adapter's items, so the count reflects the new
        // list: any item hides the empty view, and none shows it.
        Runnable onLoaded = listType == UserListFragment.ListType.PET_LIST
                ? (() -> emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE))
                : () -> emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        loadPagedList(request, listReader, adapter, adapter.getItems(), onLoaded);
    }

    /**
     * StringTask calls back only when the response's first field holds a string rather than an
     * "info" message.
     */
    public void loadWebViewUrl(int id, StringTask.Callback callback) {
        fetchString("webViewUrl/" + getCurrentLoginToken() + "/" + id, callback);
    }

    /**
     * Appends reminders below whatever the adapter already shows, in reverse order of the server's
     * array. Example: two items already shown and the server returns r1, r2, r3, so loaded becomes
     * r3, r2, r1, and the adapter is told about 3 insertions starting at position 2.
     */
    public void loadReminders(final ReminderAdapter adapter, final ProgressBar progressBar, final TextView emptyView) {
        final List loaded = new ArrayList<>();
        String request = "reminder/" + getCurrentLoginToken();
        ListReader readReminders = new ListReader() {
            @Override
            public boolean read(JsonReader reader, List results) {
                try {
                    List<Object> reminders = parseReminders(reader);
                    // newest first
                    for (int i = reminders.size() - 1; i >= 0; i--) {
                        loaded.add(reminders.get(i));
                    }
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        };
        // The current size is captured before the request, so the insertion notice starts at the
        // end of the list as it was then.
        final List items = adapter.getItems();
        final int size = items.size();
        // A null adapter makes PagedListTask skip its clear-and-replace step, so the existing
        // items stay. The reader appends directly to loaded, and this Runnable merges them on
        // success.
        loadPagedList(request, readReminders, null, loaded, new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                if (loaded.size() > 0) {
                    items.addAll(loaded);
                    adapter.notifyItemRangeInserted(size, items.size() - size);
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void loadNotifications(int offset, NotificationAdapter.NotificationsCallback onLoad) {
        NotificationsLoadTask task = new NotificationsLoadTask(this, onLoad, offset);
        task.execute();
    }

    public void confirmNotifications() {
        NotificationConfirmTask task = new NotificationConfirmTask(this);
        task.execute();
    }

    public void shareQuiz(int quiz, ResultCallback<Boolean> onShare) {
        QuizShareTask task = new QuizShareTask(this, quiz, onShare);
        task.execute();
    }

    public void deleteComment(String url) {
        DeleteCommentTask task = new DeleteCommentTask(this, url);
        task.execute();
    }

    public void loadCategories(final CategoriesTask.CategoriesCallback onLoad) {
        CategoriesTask task = new CategoriesTask(this, onLoad);
        task.execute();
    }

    public void loadCategoryProfiles(List<CategoryWithProfiles> categories, List<Profile> parents, CategoryProfilesTask.CategoryProfilesCallback onLoad) {
        CategoryProfilesTask task = new CategoryProfilesTask(this, categories, parents, onLoad);
        task.execute();
    }

    public void loadMutualFollowers(Profile profile, final ResultCallback<List<Profile>> onLoaded) {
        MutualFollowersTask task = new MutualFollowersTask(this, profile, onLoaded);
        task.execute();
    }

    public void loadLeaderboard(final ResultCallback<LeaderboardEntry.GetListResponse> onLoad, Runnable onEmpty) {
        LeaderboardTask task = new LeaderboardTask(this, onLoad, onEmpty);
        task.execute();
    }

    public void loadAvailableSurvey(Survey.WithSurvey onLoad) {
        AvailableSurveyTask task = new AvailableSurveyTask(this, onLoad);
        task.execute();
    }

    public void submitSurvey(SurveyReply reply, SurveyReply.OnSurveySubmitResponse callback) {
        SurveySubmitTask task = new SurveySubmitTask(this, reply, callback);
        task.execute();
    }

    public void loadQuizList(final ResultCallback<QuizSummary.GetListResponse> onLoad, Runnable onEmpty) {
        QuizListTask task = new QuizListTask(this, onLoad, onEmpty);
        task.execute();
    }

    public void loadQuiz(QuizSummary quizSummary, final ResultCallback<Quiz> onLoad, Runnable onEmpty) {
        QuizTask task = new QuizTask(this, quizSummary.getId(), onLoad, onEmpty);
        task.execute();
    }

    public void submitQuiz(QuizSubmission quizResult, ResultCallback<Boolean> callback) {
        SubmitQuizTask task = new SubmitQuizTask(this, quizResult, callback);
        task.execute();
    }

    public void loadPlaces(double latitude, double longitude, String query, PlacesTask.PlacesCallback onComplete) {
        PlacesTask task = new PlacesTask(this, latitude, longitude, query, onComplete);
        task.execute();
    }

    /**
     * Returns the task so the caller can cancel a stale search when the query changes. Results are
     * appended to searchResults by parseProfileSearchResults.
     */
    public ReadListTask searchTagSuggestions(List<Object> searchResults, String query, Runnable onAlways, Runnable onError) {
        ReadListTask task = new ReadListTask(this, searchResults, "tagSuggestions", query, ApiHandler::parseProfileSearchResults, onAlways, onError);
        task.execute();
        return task;
    }

    public TagSuggestionsTask fetchTagSuggestions(String query, TagSuggestionsTask.SuggestionsCallback callback, Runnable onEmpty) {
        TagSuggestionsTask task = new TagSuggestionsTask(this, query, callback, onEmpty);
        task.execute();
        return task;
    }

    public ReadListTask searchHashtags(List<Object> searchResults, String query, Runnable onAlways, Runnable onError) {
        ReadListTask task = new ReadListTask(this, searchResults, "searchHashtags", query, ApiHandler::parseHashtagResults, onAlways, onError);
        task.execute();
        return task;
    }

    public SearchTask search(String query, SearchTask.Callback callback, Runnable onFailure) {
        SearchTask task = new SearchTask(this, query, callback, onFailure);
        task.execute();
        return task;
    }

    /**
     * The reader ignores its results argument, which JsonLoadTask passes as null, and fills the
     * captured searchResults instead, then runs onAlways. onError runs only when the fetch
     * produced no reader.
     */
    public void searchUsers(List<Object> searchResults, String query, Runnable onAlways, Runnable onError) {
        ListReader<Object> readUsers = new ListReader<Object>() {
            @Override
            public boolean read(JsonReader reader, List<Object> results) {
                ApiHandler.parseProfileSearchResults(reader, searchResults);
                onAlways.run();
                return true;
            }
        };
        String request = "searchUsers/" + getCurrentLoginToken() + "/" + query;
        loadJson(request, readUsers, onError);
    }

    public void loadPlace(String code, PlaceTask.PlaceCallback onComplete) {
        PlaceTask task = new PlaceTask(this, code, onComplete);
        task.execute();
    }

    /**
     * Clears first because parseCategories only appends; without this, each reload would duplicate
     * the categories.
     */
    public void loadBusinessCategories(Runnable onComplete) {
        categories.clear();
        BusinessCategoriesTask task = new BusinessCategoriesTask(this, onComplete);
        task.execute();
    }

    /**
     * Sends the form body profileId=<id>&follow=true. On success the profile's to-relationship
     * becomes 1 and onChange receives true; on any failure onChange receives false and the profile
     * is unchanged.
     */
    public void followProfile(final Profile profile, final ResultCallback<Boolean> onChange) {
        String request = "follow/" + getCurrentLoginToken();
        String[] params = new String[]{"profileId", "follow"};
        String[] values = new String[]{Integer.toString(profile.getId()), "true"};
        CompletionListener onComplete = new CompletionListener() {
            @Override
            public void onSuccess() {
                profile.setToFollowRelationship(1);
                onChange.accept(true);
            }

            @Override
            public void onFailure() {
                onChange.accept(false);
            }
        };
        request("POST", request, params, values, false, onComplete);
    }

    /**
     * Same endpoint as followProfile with follow=false; success sets the to-relationship back to
     * 0.
     */
    public void unfollowProfile(final Profile profile, final ResultCallback<Boolean> onChange) {
        String request = "follow/" + getCurrentLoginToken();
        String[] params = new String[]{"profileId", "follow"};
        String[] values = new String[]{Integer.toString(profile.getId()), "false"};
        CompletionListener onComplete = new CompletionListener() {
            @Override
            public void onSuccess() {
                profile.setToFollowRelationship(0);
                onChange.accept(true);
            }

            @Override
            public void onFailure() {
                onChange.accept(false);
            }
        };
        request("POST", request, params, values, false, onComplete);
    }

    /**
     * Removes someone who follows the current profile: a DELETE with the follower's id in the path
     * and no body. Success clears the from-relationship, not the to-relationship.
     */
    public void removeFollower(final Profile profile, final ResultCallback<Boolean> onChange) {
        String request = "follow/" + getCurrentLoginToken() + "/" + Integer.toString(profile.getId());
        CompletionListener onComplete = new CompletionListener() {
            @Override
            public void onSuccess() {
                profile.setFromFollowRelationship(0);
                onChange.accept(true);
            }

            @Override
            public void onFailure() {
                onChange.accept(false);
            }
        };
        request("DELETE", request, null, null, false, onComplete);
    }

    /**
     * Success records 2 in the to-relationship, a value distinct from the 1 that followProfile
     * records.
     */
    public void sendFollowRequest(final Profile profile, final ResultCallback<Boolean> onChange) {
        String request = "followRequest/" + getCurrentLoginToken();
        String[] params = new String[] {"profileId"};
        String[] values = new String[] { Integer.toString(profile.getId())};
        CompletionListener onComplete = new CompletionListener() {
            @Override
            public void onSuccess() {
                profile.setToFollowRelationship(2);
                onChange.accept(true);
            }

            @Override
            public void onFailure() {
                onChange.accept(false);
            }
        };
        request("POST", request, params, values, false, onComplete);
    }

    /**
     * DELETE with the target's id in the path; success resets the to-relationship to 0, the same
     * state unfollowProfile leaves.
     */
    public void cancelFollowRequest(final Profile profile, final ResultCallback<Boolean> onChange) {
        String request = "followRequest/" + getCurrentLoginToken() + "/" + Integer.toString(profile.getId());
        CompletionListener onComplete = new CompletionListener() {
            @Override
            public void onSuccess() {
                profile.setToFollowRelationship(0);
                onChange.accept(true);
            }

            @Override
            public void onFailure() {
                onChange.accept(false);
            }
        };
        request("DELETE", request, null, null, false, onComplete);
    }

    /**
     * id picks which of the user's own profiles received the request, and its token is used. When
     * id is not an own profile the method returns without calling onChange. The response is sent
     * as the text "true" or "false", and success sets the from-relationship to 1 or 0 accordingly.
     */
    public void respondToFollowRequest(int id, final Profile profile, final boolean allow, final ResultCallback<Boolean> onChange) {
        Profile sender = findProfileById(id);
        if (sender == null) {
            return;
        }
        String request = "followRequest/" + sender.getLoginToken();
        String[] params = new String[] {"profileId", "response"};
        String[] values = new String[] { Integer.toString(profile.getId()), Boolean.toString(allow)};
        CompletionListener onComplete = new CompletionListener() {
            @Override
            public void onSuccess() {
                profile.setFromFollowRelationship(allow ? 1 : 0);
                onChange.accept(true);
            }

            @Override
            public void onFailure() {
                onChange.accept(false);
            }
        };
        request("PUT", request, params, values, false, onComplete);
    }

    /**
     * On success the profile object is removed from the adapter's list by equality and the whole
     * list is redrawn. onFailed is optional.
     */
    public void unblockUser(Activity activity, final Profile profile, final UserListAdapter adapter, final Runnable onFailed) {
        CompletionListener onRequestComplete = new CompletionListener() {
            @Override
            public void onSuccess() {
                adapter.getItems().remove(profile);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure() {
                if (onFailed != null) {
                    onFailed.run();
                }
            }
        };
        String request = "blockUser/" + getCurrentLoginToken();
        String[] params = new String[] {"userId", "block"};
        String[] values = new String[] {Integer.toString(profile.getId()), "false"};
        request("POST", request, params, values, false, onRequestComplete);
    }

    /**
     * Posts block=true for the given id; success shows a toast naming the profile, and failure is
     * silent.
     */
    public void blockUserById(final Activity activity, int profileId, final String profileName) {
        CompletionListener onRequestComplete = new CompletionListener() {
            @Override
            public void onSuccess() {
                String blocked = activity.getString(R.string.response_profile_blocked, profileName);
                LayoutHelper.showToast(blocked, activity);
            }

            @Override
            public void onFailure() {

            }
        };
        String request = "blockUser/" + getCurrentLoginToken();
        String[] params = new String[] {"userId", "block"};
        String[] values = new String[] {Integer.toString(profileId), "true"};
        request("POST", request, params, values, false, onRequestComplete);
    }

    /**
     * On success, a ContentProvider activity decides through removePost whether a reload is
     * needed; any other activity is always finished and restarted with its own intent to drop the
     * deleted post.
     */
    public void deletePost(final Activity activity, final Post post) {
        CompletionListener onRequestComplete = new CompletionListener() {
            @Override
            public void onSuccess() {
                LayoutHelper.showToastById(R.string.response_post_deleted, activity);
                boolean reload = activity instanceof ContentProvider
                        ? ((ContentProvider) activity).getContent().removePost(post) : true;
                if (reload) {
                    activity.finish();
                    activity.startActivity(activity.getIntent());
                }
            }

            @Override
            public void onFailure() {

            }
        };
        String request = "post/" + getCurrentLoginToken() + "/" + post.getId();
        // Empty name and value arrays have equal lengths, so ApiRequestTask sends an empty body
        // instead of failing the length check.
        request("DELETE", request, new String[]{}, new String[]{}, false, onRequestComplete);
    }

    public void changePassword(Activity activity, String oldPassword, String newPassword, Runnable onPasswordChanged, Runnable onCancelled) {
        CompletionListener onRequestComplete = new CompletionListener() {
            @Override
            public void onSuccess() {
                onPasswordChanged.run();
            }

            @Override
            public void onFailure() {
                onCancelled.run();
            }
        };
        String request = "changePassword/" + getCurrentLoginToken();
        String[] params = new String[]{"oldPassword", "newPassword"};
        String[] values = new String[]{oldPassword, newPassword};
        request("POST", request, params, values, false, onRequestComplete);
    }

    /**
     * Uses the token it is given rather than the current one, so the privacy of any own profile
     * can be changed.
     */
    public void setProfilePrivacy(Activity activity, String token, boolean isPrivate, Runnable onPrivacyChanged, Runnable onCancelled) {
        CompletionListener onRequestComplete = new CompletionListener() {
            @Override
            public void onSuccess() {
                onPrivacyChanged.run();
            }

            @Override
            public void onFailure() {
                onCancelled.run();
            }
        };
        String request = "profilePrivacy/" + token;
        String[] params = new String[]{"privacy"};
        String[] values = new String[]{Boolean.toString(isPrivate)};
        request("POST", request, params, values, false, onRequestComplete);
    }

    /**
     * Success runs onReminderSaved; failure passes the localized "failed to update reminder" text
     * to callback. notifyMe, minutesBefore and repeatInterval are sent as their string forms.
     */
    public void saveReminder(ReminderEditActivity activity, String name, String address, String date, boolean notified, boolean notifyMe, int notifyMinutesBefore, String notes, int repeatInterval, Runnable onReminderSaved, ResultCallback<String> callback) {
        CompletionListener onRequestComplete = new CompletionListener() {
            @Override
            public void onSuccess() {
                onReminderSaved.run();
            }

            @Override
            public void onFailure() {
                callback.accept(activity.getString(R.string.error_failed_to_update_reminder));
            }
        };
        String request = "reminder/" + getCurrentLoginToken();
        String[] params = new String[]{"name", "address", "date", "notifyMe", "minutesBefore", "notes", "repeatInterval"};
        String[] values = new String[]{name, address, date, Boolean.toString(notifyMe), Integer.toString(notifyMinutesBefore), notes, Integer.toString(repeatInterval)};
        request("POST", request, params, values, false, onRequestComplete);
    }

    public void markReminded(int reminderId, Runnable onMarked) {
        ReminderTask task = new ReminderTask(this, reminderId, onMarked);
        task.execute();
    }

    /**
     * Runs under the handler argument rather than this, so the task is tied to whichever handler
     * the caller supplies.
     */
    public void createReminder(ApiHandler handler, int reminderId, String name, String address, String date, boolean notifyMe,
                               int notifyMinutesBefore, String notes, int repeatInterval, Runnable markDone, Runnable onFailure) {
        ReminderTask2 task = new ReminderTask2(handler, reminderId, name, address, date, notifyMe, notifyMinutesBefore, notes, repeatInterval, markDone, onFailure);
        task.execute();
    }


    /**
     * Only a Post or a Profile can be reported, keyed as postId or profileId with the reason as
     * message; any other object returns without calling either Runnable.
     */
    public void reportContent(Object object, final String reason, final Runnable onSubmitted, final Runnable onCancelled) {
        String[] params;
        String[] values;
        if (object instanceof Post) {
            Post post = (Post) object;
            params= new String[]{"postId", "message"};
            values = new String[]{Integer.toString(post.getId()), reason};
        } else if (object instanceof Profile) {
            Profile profile = (Profile) object;
            params = new String[]{"profileId", "message"};
            values = new String[]{Integer.toString(profile.getId()), reason};
        } else {
            return;
        }
        CompletionListener onRequestComplete = new CompletionListener() {
            @Override
            public void onSuccess() {
                onSubmitted.run();
            }

            @Override
            public void onFailure() {
                onCancelled.run();
            }
        };

        String requestUrl = "report/" + getCurrentLoginToken();
        request("POST", requestUrl, params, values, false, onRequestComplete);
    }

    public void loadInvitations(List<Profile> referrals, Profile profile, Runnable onDeleting, Runnable onFetched) {
        InvitationsTask task = new InvitationsTask(this, referrals, profile, onDeleting, onFetched);
        task.execute();
    }

    public void respondToCoowner(Profile profile, Profile invite, boolean accept, CoownerResponseTask.ProfileCallback callback, Runnable onFailure) {
        CoownerResponseTask task = new CoownerResponseTask(this, profile, invite, accept, callback, onFailure);
        task.execute();
    }

    public void updateBusinessAccount(final String profile, final List<Category> pairs, String abn, final Runnable onCategoriesUpdated, Runnable onBusinessUpdated) {
        BusinessAccountTask task = new BusinessAccountTask(this, profile, pairs, abn, onCategoriesUpdated, onBusinessUpdated);
        task.execute();
    }

    /**
     * Convenience overload that passes null for the four business fields, which matters only for
     * master profiles flagged as business.
     */
    public void updateProfileDetails(Activity activity, final Profile profile, String petName, String username, String bio, String gender, String dob, String microchip, String petType, String country, String state, String postcode, final Runnable onSaved, final Runnable onFailed) {
        updateProfileDetails(activity, profile, petName, username, bio, gender, dob, microchip, petType, country, state, postcode, onSaved, onFailed, null, null, null, null);
    }

    /**
     * Masters send one raw JSON body to masterDetails with account, profile and, for business
     * profiles, business sections. Other profiles send form fields to v2/profile and ignore
     * country, state, postcode and the business fields. On success the passed profile is updated,
     * the profile list is persisted, a toast is shown and onSaved runs.
     */
    public void updateProfileDetails(final Activity activity, final Profile profile, String petName, String username, String bio, String gender, String dob, String microchip, String petType, String country, String state, String postcode, final Runnable onSaved, final Runnable onFailed, String businessTitle, String businessPhone,  String businessWebsite, String businessEmail) {
        String[] params;
        String[] values;
        String url;
        boolean isRaw = false;
        if (profile.getIsMaster()) {
            // The body is assembled by hand, so every value goes through escapeJson to keep quotes
            // and backslashes in user text from breaking the JSON.
            StringBuilder builder = new StringBuilder();
            builder.append("{\"account\": {");
            builder.append("\"country\": \"").append(escapeJson(country)).append("\", ");
            builder.append("\"state\": \"").append(escapeJson(state)).append("\", ");
            builder.append("\"postcode\": \"").append(escapeJson(postcode)).append("\"");
            builder.append("}, \"profile\": {");
            builder.append("\"bio\": \"").append(escapeJson(bio)).append("\", ");
            builder.append("\"gender\": \"").append(escapeJson(gender)).append("\", ");
            builder.append("\"microchip\": \"").append(escapeJson(microchip)).append("\", ");
            builder.append("\"breedOrSpecies\": \"").append(escapeJson(petType)).append("\", ");
            builder.append("\"petName\": \"").append(escapeJson(petName)).append("\", ");
            builder.append("\"petDOB\": \"").append(escapeJson(dob)).append("\"");
            builder.append("}");
            if (profile.isBusiness()) {
                builder.append(", \"business\": {");
                builder.append("\"businessName\": \"").append(escapeJson(businessTitle)).append("\", ");
                builder.append("\"businessPhone\": \"").append(escapeJson(businessPhone)).append("\", ");
                builder.append("\"businessWebsite\": \"").append(escapeJson(businessWebsite)).append("\", ");
                builder.append("\"businessEmail\": \"").append(escapeJson(businessEmail)).append("\"");
                builder.append("}");
            }
            builder.append("}");
            String json = builder.toString();
            url = "masterDetails/" + profile.getLoginToken();
            params = new String[]{};
            // With isRaw true, ApiRequestTask ignores the empty name array and sends values[0] as
            // the whole body.
            values = new String[]{json};
            isRaw = true;
        } else {
            url = "v2/profile/" + profile.getLoginToken();
            params = new String[]{"userName", "petName", "breedOrSpecies", "gender", "petDOB", "microchip", "bio"};
            values = new String[]{username, petName, petType, gender, dob, microchip, bio};
        }
        CompletionListener onComplete = new CompletionListener() {
            @Override
            public void onSuccess() {
                profile.setProfileName(username);
                profile.setFullName(petName);
                profile.setBio(bio);
                profile.setDob(dob);
                profile.setGender(gender);
                profile.setBreedOrSpecies(petType);
                profile.setMicrochip(microchip);

                // findProfileById returns the cached entry itself, and updateProfileCache copies
                // it onto that same entry, so the effect of this call is to persist the profile
                // list.
                Profile actual = findProfileById(profile.getId());
                if (actual != null) {
                    updateProfileCache(ApiHandler.this.activity, actual, true);
                }

                LayoutHelper.showToastById(R.string.response_profile_updated, activity);

                onSaved.run();
            }

            @Override
            public void onFailure() {
                onFailed.run();
            }
        };
        request("PUT", url, params, values, isRaw, onComplete);
    }

    // Escapes a value for use inside a JSON string literal
    private static String escapeJson(String value) {
        // JSONObject.quote escapes and wraps the text in quotes, and the substring drops those
        // outer quotes: the input a"b becomes a\"b. String.valueOf turns a null argument into the
        // text null.
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }


    /**
     * Requires getChatUiHelper to return an adapter, which happens only when this handler's
     * activity is an AppContainerActivity.
     */
    public void clearCachedData() {
        chatMessages.clear();
        chatMembers.clear();
        getChatUiHelper().notifyDataSetChanged();
    }

    /**
     * Type 3 is the value signUpBusiness passes to ProfileSaveTask.
     */
    public static boolean hasBusinessProfile() {
        if (profiles.size() == 0) {
            return false;
        }
        for (Profile profile : profiles) {
            if (profile.getType() == 3) {
                return true;
            }
        }
        return false;
    }

    public static int getUnreadMessages() {
        return unreadMessages;
    }

    /**
     * Builds the adapter on first use over the shared chatMessages and chatMembers lists; for any
     * other kind of activity it returns null.
     */
    public MessageListAdapter getChatUiHelper() {
        if (chatUiHelper == null && activity instanceof AppContainerActivity) {
            chatUiHelper = new MessageListAdapter(chatMessages, chatMembers, (AppContainerActivity) activity);
        }
        return chatUiHelper;
    }

    /**
     * Clears the in-memory profiles and the stored ones, then restarts at BaseActivity in a fresh
     * task. The pendingConsent extra is added only when hasSeenConsentPrompt is true.
     */
    public void logout(boolean hasSeenConsentPrompt) {
        this.loggedOut = true;
        profiles.clear();
        try {
            // A failure to delete the messaging instance id is only logged, so the logout still
            // completes.
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            Logger.Companion.logWithPriority(6, "ClearFirebaseInstanceId", "Failed - " + e.getMessage());
        }
        sessionStore.clearProfiles();
        sessionStore.setUnverifiedWarned(false);
        Intent intent = new Intent(activity, BaseActivity.class);
        // NEW_TASK together with CLEAR_TASK discards the whole back stack, so Back cannot return
        // to a screen of the old session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (hasSeenConsentPrompt) {
            intent.putExtra("pendingConsent", true);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Success restarts the app at BaseActivity with a cleared task; failure is silent.
     */
    public void acceptPolicy(final Activity activity) {
        CompletionListener onRequestComplete = new CompletionListener() {
            @Override
            public void onSuccess() {
                Intent intent = new Intent(activity, BaseActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            }

            @Override
            public void onFailure() {

            }
        };
        String request = "acceptPolicy/" + ApiHandler.getCurrentLoginToken();
        request("POST", request, new String[]{}, new String[]{}, false, onRequestComplete);
    }

    public static void setLoginCallback(ResultCallback<Boolean> callback) {
        loginCallback = callback;
    }

    /**
     * Out-of-range indexes are ignored, leaving the previous selection.
     */
    public static void setCurrentProfileIndex(int profileIndex) {
        if (profileIndex >= 0 && profileIndex < profiles.size()) {
            currentProfileIndex = profileIndex;
        }
    }

    /**
     * Sends the server the image path, not the full upload URL: the query is cut off and the text
     * from "image" onward is kept. Example: a/image/p.jpg?sig=1 becomes a/image/p.jpg, then
     * image/p.jpg. The URL the task returns is stored on the matching cached profile and
     * persisted, and then onComplete, if any, runs.
     */
    public void updateProfilePicture(String imageUrl, final String loginToken, final Runnable onComplete) {
        if (imageUrl == null) {
            return;
        }
        String justImage = "";
        int pos = imageUrl.indexOf("?");
        if (pos >= 0) {
            justImage = imageUrl.substring(0, pos);
        }
        ResultCallback<String> onUpdated = new ResultCallback<String>() {
            @Override
            public void accept(String imageUrl) {
                Profile profile = findProfileByToken(loginToken);
                if (profile != null) {
                    profile.setProfilePicture(imageUrl);
                    updateProfileCache(activity, profile, true);
                }

                if (onComplete != null) {
                    onComplete.run();
                }
            }
        };

        justImage = justImage.substring(justImage.indexOf("image"));
        ProfilePictureUrlTask task = new ProfilePictureUrlTask(this, loginToken, justImage, onUpdated);
        task.execute();
    }

    /**
     * Two profiles belong to the same account when their account ids match; returns false when no
     * master profile is loaded.
     */
    public static boolean isActiveProfileAccount(Profile profile) {
        Profile activeProfile = getMasterProfile();
        if (activeProfile == null) {
            return false;
        }
        return profile.getAccountId() == activeProfile.getAccountId();
    }

    /**
     * Passes an empty, non-null token, so profiles obtained elsewhere skip the device-token
     * warning and go through the same setProfiles-then-open-feed path as a login.
     */
    public void handleLoginProfiles(List<Profile> profiles, Runnable onSuccess) {
        ProfilesLoadedCallback profilesLoadedCallback = new ProfilesLoadedCallback("", onSuccess);
        profilesLoadedCallback.accept(profiles);
    }

    /**
     * Fetches the device token first. A null token shows a warning, but the login still proceeds
     * with null.
     */
    public void loginWithFacebook(String accessToken, final Runnable loginCancelled) {
        MyFirebaseMessagingService.fetchDeviceToken(new ResultCallback<String>() {
            @Override
            public void accept(final String firebase) {
                if (firebase == null) {
                    LayoutHelper.showToastById(R.string.warn_google_apis_not_available, activity);
                }
                FacebookLoginTask loginTask = new FacebookLoginTask(ApiHandler.this, accessToken, firebase, new ProfilesLoadedCallback(firebase, loginCancelled));
                loginTask.execute();
            }
        });
    }

    /**
     * Checks Play Services availability first; the fallback branch below logs in without trying to
     * fetch a device token.
     */
    public void login(final String emailAddress, final String password, final Runnable loginCancelled) {
        int result = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);

        // 1: Play services are missing, so no device token can be fetched
        if (result != 1) {
            MyFirebaseMessagingService.fetchDeviceToken(new ResultCallback<String>() {
                @Override
                public void accept(final String firebase) {
                    if (firebase == null) {
                        LayoutHelper.showToastById(R.string.warn_google_apis_not_available, activity);
                    }
                    LoginTask loginTask = new LoginTask(ApiHandler.this, emailAddress, password, firebase, new ProfilesLoadedCallback(firebase, loginCancelled));
                    loginTask.execute();
                }
            });
        } else {
            Logger.Companion.logWithPriority(6, "GET_PLAY_SERVICES", "Google Play no working: " + result);
            LayoutHelper.showToastById(R.string.warn_google_apis_not_available, activity);
            LoginTask loginTask = new LoginTask(this, emailAddress, password, null, new ProfilesLoadedCallback(null, loginCancelled));
            loginTask.execute();
        }
    }

    public void registerAccount(String email, String password, String userName, String fullName, String dateOfBirth,
                                String mobileNo, String acceptedTOC, String referralCode, String country, String postcode,
                                String googleIdToken, String facebookAccessToken, String profilePictureUrl, Function0<Unit> onRegistered) {
        MyFirebaseMessagingService.fetchDeviceToken(new ResultCallback<String>() {
            @Override
            public void accept(String deviceToken) {
                // The personal signup passes 1 as the task's type argument, while
                // signUpBusiness passes 3. The device token may be null and is passed on
                // as is.
                ProfileSaveTask task = new ProfileSaveTask(ApiHandler.this, 1, new RecommendProfilesHandler(ApiHandler.this, referralCode, onRegistered)) {
                    @Override
                    protected void onPostExecute(List<Profile> result) {
                        super.onPostExecute(result);
                        // Once registered and logged in, the picture uploaded during sign-up (if
                        // any) becomes the new master profile's picture.
                        Profile master = getMasterProfile();
                        // The picture is applied only when registration returned profiles and a
                        // master is installed; updateProfilePicture itself returns when
                        // profilePictureUrl is null.
                        if (result != null && master != null) {
                            updateProfilePicture(profilePictureUrl, master.getLoginToken(), null);
                        }
                    }
                };
                task.setAccountDetails(userName, password, acceptedTOC, fullName, dateOfBirth, email, mobileNo, deviceToken);
                task.setCredentials(googleIdToken, facebookAccessToken);
                task.setLocation(country, postcode);
                task.execute();
            }
        });
    }

    /**
     * Same device-token-first flow as registerAccount, but with type 3 and business details, and
     * without the sign-up picture step.
     */
    public void signUpBusiness(String fullName, String userName, String password, String email, String dateOfBirth,
                                        String mobileNo, String acceptedTOC, String referralCode, boolean onlineOnly,
                                        String businessName, String phone, String website, String businessEmail,
                                        String address, String suburb, String country, String state, String postcode,
                                        Function0<Unit> onRegistered) {
        MyFirebaseMessagingService.fetchDeviceToken(new ResultCallback<String>() {
            @Override
            public void accept(String deviceToken) {
                ProfileSaveTask task = new ProfileSaveTask(ApiHandler.this, 3, new RecommendProfilesHandler(ApiHandler.this, referralCode, onRegistered));
                task.setAccountDetails(userName, password, acceptedTOC, fullName, dateOfBirth, email, mobileNo, deviceToken);
                task.setBusinessDetails(onlineOnly, businessName, phone, website, businessEmail, address, suburb, country, state, postcode);
                task.execute();
            }
        });
    }

    /**
     * Tells the server which referral code the new account signed up with, under the new master
     * profile's token, then runs onSent whether or not the request succeeded.
     */
    public void sendRecommendation(String referralCode, String loginToken, final Runnable onSent) {
        request("POST", "recommendation/" + loginToken, new String[]{"referralCode"}, new String[]{referralCode}, false, new CompletionListener() {
            @Override
            public void onSuccess() {
                onSent.run();
            }

            @Override
            public void onFailure() {
                onSent.run();
            }
        });
    }

    /**
     * Shared completion for the login flows. token is the device token, and null triggers a
     * warning toast. Profiles are accepted only if setProfiles installs them and a current profile
     * results; then the feed opens and this activity finishes. Every other outcome runs fallback.
     */
    public class ProfilesLoadedCallback implements ResultCallback<List<Profile>> {

        private String token;
        private Runnable fallback;

        ProfilesLoadedCallback(String token, Runnable fallback) {
            this.token = token;
            this.fallback = fallback;
        }

        @Override
        public void accept(List<Profile> profiles) {
            if (this.token == null) {
                LayoutHelper.showToastById(R.string.warn_could_not_fire_base, activity);
            }
            if (profiles != null && setProfiles(profiles) && getCurrentProfile() != null) {
                // Immediately open the feed
                Intent intent = AppContainerActivity.ContainerIntents.feedIntent(activity,
                        AppContainerActivity.ContainerIntents.FeedHint.FEED_HINT_JUST_LOGGED_IN);
                activity.startActivity(intent);
                activity.finish();
                return;
            }
            fallback.run();
        }
    }

    /**
     * Replaces the shared list and makes the first master current. Example: ids 7 (not master) and
     * 3 (master) give index 1, and the list is saved. With no master the list is emptied, the
     * index becomes -1 and false is returned. An empty input returns false and leaves the old list
     * untouched.
     */
    public boolean setProfiles(List<Profile> newProfiles) {
        if (newProfiles.size() == 0) {
            return false;
        }
        profiles.clear();
        profiles.addAll(newProfiles);
        for (int i = 0, count = profiles.size(); i < count; ++i) {
            if (profiles.get(i).getIsMaster()) {
                currentProfileIndex = i;
                saveProfiles(profiles);
                return true;
            }
        }
        profiles.clear();
        currentProfileIndex = -1;
        return false;
    }

    /**
     * Empties the adapter's source list for this search type and redraws before the task refills
     * that same list. The task is returned so a superseded search can be cancelled.
     */
    public SuggestedFriendsTask loadSuggestedFriends(int searchType, ChatMemberAdapter adapter, Runnable onComplete) {
        List<Object> searchResults = adapter.getSourceList(searchType);
        searchResults.clear();
        adapter.notifyDataSetChanged();
        SuggestedFriendsTask task = new SuggestedFriendsTask(this, searchType, searchResults, onComplete);
        task.execute();
        return task;
    }

    /**
     * Makes sure the chat adapter exists first, because the task fills the shared chat lists. With
     * no profiles loaded it returns without calling onLoaded.
     */
    public void loadExistingChat(Profile[] profiles, ResultCallback<ChatListItem> onLoaded) {
        getChatUiHelper();
        if (ApiHandler.profiles.isEmpty()) {
            return;
        }
        ExistingChatTask task = new ExistingChatTask(this, ApiHandler.profiles.get(currentProfileIndex).getId(), profiles, onLoaded);
        task.execute();
    }

    public void addChatMembers(int chatId, Profile creator, ChatMemberAdapter.SelectableProfile[] participants, ResultCallback<Boolean> onAdded) {
        AddChatMembersTask task = new AddChatMembersTask(this, creator, chatId, participants, onAdded);
        task.execute();
    }

    /**
     * The adapter is created once, with the activity from the first call, and reused afterwards.
     * Existing chats are cleared and the adapter notified before the task refills the same list.
     */
    public ChatListTask loadChatList(AppContainerActivity activity, Runnable onComplete) {
        if (chatAdapter == null) {
            chatAdapter = new ChatSummaryAdapter(chats, activity, 1);
        }
        if (chats.size() > 0) {
            clearChats();
        }
        ChatListTask task = new ChatListTask(this, chats, onComplete);
        task.execute();
        return task;
    }

    public void sendMessage(Profile profile, int chatId, String message, ResultCallback<Boolean> onAdded) {
        SendMessageTask task = new SendMessageTask(this, profile, chatId, message, onAdded);
        task.execute();
    }

    /**
     * Second stage of addChatMember. On success it adds the person to chatMembers locally and
     * sends the message through SendMessageTask, whose result goes to the caller's callback. On
     * failure only a toast is shown, and the caller's callback is not called.
     */
    public class ProfileAddToChatCallback implements ResultCallback<Boolean> {

        private int chatId;
        private String message;
        Profile profile;
        private ResultCallback<Boolean> callback;

        ProfileAddToChatCallback(int chatId, String message, Profile receiver, ResultCallback<Boolean> callback) {
            this.chatId = chatId;
            this.message = message;
            this.profile = receiver;
            this.callback = callback;
        }

        @Override
        public void accept(Boolean ok) {
            if (ok != null && ok) {
                LayoutHelper.showToastById(R.string.toast_added_profile_to_chat, activity);
                chatMembers.add(new ChatUser(profile.getId(), profile.getProfileName(), profile.getProfilePicture(), 0));
                SendMessageTask task = new SendMessageTask(ApiHandler.this, profile, chatId, message, callback);
                task.execute();
            } else {
                LayoutHelper.showToast("Could not add the profile to the chat!", activity);
            }
        }
    }

    /**
     * Adds one person through AddChatMembersTask, then, through ProfileAddToChatCallback, sends
     * the message to the chat.
     */
    public void addChatMember(Profile profile, Profile person, int chatId, String message, ResultCallback<Boolean> onAdded) {
        AddChatMembersTask task = new AddChatMembersTask(this, profile, chatId,
                new ChatMemberAdapter.SelectableProfile[]{new ChatMemberAdapter.SelectableProfile(person)},
                new ProfileAddToChatCallback(chatId, message, person, onAdded));
        task.execute();
    }

    public void sendChatMessage(Profile profile, Profile[] profiles, String message, ResultCallback<ChatListItem> onSent) {
        ChatSendTask task = new ChatSendTask(this, profile, profiles, message, onSent);
        task.execute();
    }

    public void sendChatRequest(String loginToken, int chatId, String name, ResultCallback<String> onRenamed) {
        ChatRenameTask task = new ChatRenameTask(this, loginToken, chatId, name, new ChatNameCallback(activity, name, onRenamed));
        task.execute();
    }

    /**
     * Forwards a non-null new name to the caller; null shows an error toast instead. The toast
     * uses the handler's activity as context and this callback's activity for the string.
     */
    public class ChatNameCallback implements ResultCallback<String> {

        private Activity activity;
        private ResultCallback<String> callback;

        ChatNameCallback(Activity activity, String name, ResultCallback<String> callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void accept(String name) {
            if (name != null) {
                callback.accept(name);
            } else {
                Toast.makeText(ApiHandler.this.activity, activity.getString(R.string.error_could_not_change_chat_name), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Leaves with a single profile id wrapped in an array, and passes the base URL straight to the
     * task.
     */
    public void leaveChat(int chatId, int profileId, Runnable onLeave) {
        LeaveChatTask task = new LeaveChatTask(this, chatId, new int[]{profileId}, baseUrl, onLeave);
        task.execute();
    }

    public void kickUser(int chatId, int profileId, Runnable onKick) {
        KickUserTask task = new KickUserTask(this, chatId, profileId, onKick);
        task.execute();
    }

    public List<ChatUser> getChatMembers() {
        return chatMembers;
    }

    /**
     * Finds the sender's id by exact username match, or uses -1 when no member matches. The
     * message id is Integer.MAX_VALUE, and because loadChatMembers reads the id of the last
     * message, a later call sees that value.
     */
    public static void addChatNotification(String profileName, String messageText) {
        int userId = -1;
        for(ChatUser member: chatMembers) {
            if(member.getUsername().equals(profileName)) {
                userId = member.getUserId();
                break;
            }
        }
        ChatMessage message = new ChatMessage(Integer.MAX_VALUE, messageText, userId, new Date());
        chatMessages.add(message);
    }

    /**
     * Returns the first profile with the given id, or null.
     */
    public static Profile findProfileById(int id) {
        if (profiles.size() == 0) {
            return null;
        }
        for(Profile profile: profiles) {
            if (profile.getId() == id) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Null entries are skipped; a profile name is compared with equals.
     */
    public static Profile findProfileByName(String name) {
        if (profiles.size() == 0) {
            return null;
        }
        for(Profile profile: profiles) {
            if (profile == null) continue;
            if (profile.getProfileName().equals(name)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Returns the profile whose login token equals loginToken, or null.
     */
    public static Profile findProfileByToken(String loginToken) {
        if (profiles.size() == 0) {
            return null;
        }
        for(Profile profile: profiles) {
            if (profile.getLoginToken().equals(loginToken)) {
                return profile;
            }
        }
        return null;
    }

    public static boolean hasProfileWithId(int profileId) {
        for(Profile profile: profiles) {
            if (profile.getId() == profileId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends and persists; the current profile index is not changed.
     */
    public static void addProfile(Context context, Profile profile) {
        profiles.add(profile);
        persistProfiles(context);
    }

    /**
     * Example: profiles A, B, C with current index 2; removing B (i = 1) shifts the index to 1, so
     * C stays current. Removing A while index 0 is current leaves it at 0, which now points at B.
     * Returns false when the id is not in the list.
     */
    public static boolean removeProfile(Context context, Profile profile) {
        // don't remove if too few profiles remaining
        if (profiles.size() < 2) {
            return false;
        }
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).getId() == profile.getId()) {
                profiles.remove(i);
                if (currentProfileIndex >= i && currentProfileIndex > 0) {
                    currentProfileIndex -= 1;
                }
                persistProfiles(context);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses apply, which writes in the background, whereas saveProfiles commits synchronously. Both
     * write under the same key.
     */
    public static void persistProfiles(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("profiles", SerializableStringCodec.serializeToString(profiles.toArray()));
        editor.apply();
    }

    /**
     * Copies display and relationship fields from cached onto the list entry with the same id. id,
     * accountId, loginToken, the master flag and the post count are not copied. Only the first
     * matching entry is updated, and it is persisted when save is true.
     */
    public static void updateProfileCache(Activity activity, Profile cached, boolean save) {
        if (cached == null) {
            return;
        }

        for (Profile profile: profiles) {
            if (profile == null || profile.getId() != cached.getId()) {
                continue;
            }
            profile.setProfilePicture(cached.getProfilePicture());
            profile.setProfileName(cached.getProfileName());
            profile.setBio(cached.getBio());
            profile.setBreedOrSpecies(cached.getBreedOrSpecies());
            profile.setBusiness(cached.getBusiness());
            profile.setDob(cached.getDob());
            profile.setFollowerCount(cached.getFollowerCount());
            profile.setFollowingCount(cached.getFollowingCount());
            profile.setFriendCount(cached.getFriendCount());
            profile.setFullName(cached.getFullName());
            profile.setGender(cached.getGender());
            profile.setIsPrivate(cached.getIsPrivate());
            profile.setMicrochip(cached.getMicrochip());
            profile.setOwner(cached.getOwner());
            profile.setPlaceId(cached.getPlaceId());
            profile.setRequestId(cached.getRequestId());
            profile.setType(cached.getType());

            if (save) {
                persistProfiles(activity);
            }
            break;
        }
    }

    public void refreshProfile(String token, final Runnable onSuccess) {
        ProfileRefreshTask task = new ProfileRefreshTask(this, token, onSuccess);
        task.execute();
    }

    /**
     * The path carries the old username instead of a login token.
     */
    public void changeUserName(Activity activity, String oldUsername, String newUsername, Runnable onChanged, Runnable onFailed) {
        CompletionListener onComplete = new CompletionListener() {
            @Override
            public void onSuccess() {
                onChanged.run();
            }

            @Override
            public void onFailure() {
                onFailed.run();
            }
        };
        String request = "profileUserName/" + oldUsername;
        String[] params = new String[]{"userName"};
        String[] values = new String[]{newUsername};
        request("PUT", request, params, values, false, onComplete);
    }

    /**
     * Creates the profile first; ProfileCreatedCallback then registers it locally and starts the
     * optional photo upload.
     */
    public void createProfile(File photo, String username, String petType, String gender, String explanation, String birthday, String microchip, ProfilePictureUploadView resultView, Runnable doneCallback, Runnable cancelCallback) {
        ProfileUpdateTask task = new ProfileUpdateTask(this, username, username, petType, gender, explanation, birthday, microchip, new ProfileCreatedCallback(photo, resultView, doneCallback, cancelCallback));
        task.execute();
    }

    /**
     * A null profile means creation failed, so a toast is shown and cancelCallback runs. Otherwise
     * the profile is added and persisted, and either the photo upload starts or doneCallback runs
     * at once.
     */
    public class ProfileCreatedCallback implements ResultCallback<Profile> {

        private File photo;
        private ProfilePictureUploadView resultView;
        private Runnable doneCallback;
        private Runnable cancelCallback;

        ProfileCreatedCallback(File photo, ProfilePictureUploadView resultView, Runnable doneCallback, Runnable cancelCallback) {
            this.photo = photo;
            this.resultView = resultView;
            this.doneCallback = doneCallback;
            this.cancelCallback = cancelCallback;
        }

        @Override
        public void accept(Profile profile) {
            if (profile == null) {
                LayoutHelper.showToastById(R.string.text_upload_failed, activity);
                cancelCallback.run();
                return;
            }
            LayoutHelper.showToastById(R.string.text_profile_created, activity);
            ApiHandler.addProfile(activity, profile);
            if (photo != null) {
                LayoutHelper.showToastById(R.string.text_uploading_picture, activity);
                // The first argument of requestUploadUrl receives the file's name, and 17 is the
                // file type passed along; the cancel callback is null here.
                requestUploadUrl(photo.getName(), 17, resultView, profile.getLoginToken(), photo, doneCallback, null);
            } else {
                doneCallback.run();
            }
        }
    }

    /**
     * Does nothing when no current profile is set, since the totals are per profile.
     */
    public void refreshUnreadTotals(Runnable onChatReceived) {
        Profile profile = ApiHandler.getCurrentProfile();
        if (profile == null) {
            return;
        }
        UnreadTotalsTask task = new UnreadTotalsTask(this, onChatReceived);
        task.execute();
    }

    /**
     * Any exception while building or starting the task is logged, and the view, if any, shows a
     * failed upload.
     */
    public void requestUploadUrl(String extension, int fileType, ProfilePictureUploadView resultView, String loginToken, File photo, Runnable doneCallback, Runnable cancelCallback) {
        try {
            ProfilePictureCallback callback = new ProfilePictureCallback(resultView, loginToken, photo, doneCallback, cancelCallback);
            UploadUrlTask task = new UploadUrlTask(this, fileType, extension, callback);
            task.execute();
        } catch (Exception e) {
            Logger.Companion.logWithPriority(Log.INFO, "ERROR: ", "Error: " + e);
            if (resultView != null) {
                resultView.showUploadFailed();
            }
        }
    }

    /**
     * Receives the URL from UploadUrlTask. Null clears uploadedImageUrl and reports failure.
     * Without a result view it only stores the URL and runs doneCallback, leaving the upload to
     * uploadPost. With a view it downscales the photo, starts the upload and registers the
     * picture.
     */
    public class ProfilePictureCallback implements ResultCallback<String> {

        private ProfilePictureUploadView resultView;
        private String loginToken;
        private File photo;
        private Runnable doneCallback;
        private Runnable cancelCallback;

        ProfilePictureCallback(ProfilePictureUploadView resultView, String loginToken, File photo, Runnable doneCallback, Runnable cancelCallback) {
            this.resultView = resultView;
            this.loginToken = loginToken;
            this.photo = photo;
            this.doneCallback = doneCallback;
            this.cancelCallback = cancelCallback;
        }

        @Override
        public void accept(String uploadUrl) {
            if (uploadUrl == null) {
                uploadedImageUrl = null;
                if (resultView != null) {
                    resultView.showUploadFailed();
                }
                if (cancelCallback != null) {
                    cancelCallback.run();
                }
                return;
            }
            uploadedImageUrl = uploadUrl;
            if (resultView == null) {
                if (doneCallback != null) {
                    doneCallback.run();
                }
                return;
            }
            // The downscaled file replaces the photo field, so a repeated accept would work from
            // the smaller file.
            File scaled = photo = MediaCaptureHelper.downscaleImage(activity, photo);
            startProfilePictureUpload(uploadUrl, scaled, resultView);
            // Starts right after the upload task is launched, without waiting for the upload to
            // finish.
            updateProfilePicture(uploadUrl, loginToken, doneCallback);
        }
    }

    /**
     * The upload starts only when the URL is non-null and the file can be opened; otherwise a
     * "missing URL" toast is shown.
     */
    private void startProfilePictureUpload(String url, File imageFile, ProfilePictureUploadView resultView) {
        boolean started = false;
        if (url != null) {
            try {
                FileInputStream image = new FileInputStream(imageFile);
                PictureUploadTask task = new PictureUploadTask(this, url, image, resultView, null);
                task.execute();
                started = true;
            } catch (FileNotFoundException e) {
                Logger.Companion.logWithPriority(Log.ERROR, "ERROR: ", e.toString());
            }
        }
        if (!started) {
            LayoutHelper.showToastById(R.string.error_missing_url, activity);
        }
    }

    /**
     * With both an image and an upload URL, the post is only staged in pendingPost, and
     * uploadPendingPost must be called later. Type 16 posts go straight to PostUploadTask with no
     * media. For any other type nothing is sent.
     */
    public void uploadPost(InputStream image, int type, String title, String description, List<UploadablePhotoTag> photoTags, ApiStatusIndicator statusIndicator) {
        if (image != null && uploadedImageUrl != null) {
            pendingPost = new FilePost(image, type, title, description, photoTags, uploadedImageUrl);
            return;
        }
        else if (type == 16) {
            if (statusIndicator != null) {
                statusIndicator.showProgress();
            }
            // The outcome goes to loginCallback in every case; the indicator, if present, shows
            // success and then opens the feed, or shows failure.
            ResultCallback<Post> onIdReceived = new ResultCallback<Post>() {
                @Override
                public void accept(Post post) {
                    boolean success = post != null;
                    if (loginCallback != null) {
                        loginCallback.accept(success);
                    }
                    if (statusIndicator == null) {
                        return;
                    }
                    if (success) {
                        statusIndicator.showSuccessThen(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = AppContainerActivity.ContainerIntents.feedIntent(activity,
                                        AppContainerActivity.ContainerIntents.FeedHint.FEED_HINT_STATUS_JUST_POSTED);
                                activity.startActivity(intent);
                            }
                        });


                    } else {
                        statusIndicator.showFail();
                    }
                }
            };
            PostUploadTask task = new PostUploadTask(this, type, title, description, null, null, onIdReceived);
            task.execute();
        }
    }

    /**
     * Runs after the media upload. Example: for type 17, a/b/image/x.jpg?sig=1 loses its query and
     * becomes image/x.jpg. Types 18 and 19 cut at "video", and other types keep the whole path.
     * With no '?', null is sent as the media path. uploadedImageUrl is cleared once the upload
     * reports ready.
     */
    public class PostUploadCallback implements ResultCallback<Boolean> {

        private int type;
        private String title;
        private String description;
        private List<UploadablePhotoTag> photoTags;

        private PostUploadCallback(int type, String title, String description, List<UploadablePhotoTag> photoTags) {
            this.type = type;
            this.title = title;
            this.description = description;
            this.photoTags = photoTags;
        }


        @Override
        public void accept(Boolean uploadReadyCode) {
            if (uploadReadyCode) {
                if (uploadedImageUrl != null) {
                    int position = uploadedImageUrl.indexOf("?");
                    String justImage = null;
                    if (position != -1) {
                        justImage = uploadedImageUrl.substring(0, position);
                        position = 0;
                        switch (type) {
                            case 17:
                                position = justImage.indexOf("image");
                                break;
                            case 18:
                            case 19:
                                position = justImage.indexOf("video");
                                break;
                            default:
                                break;
                        }
                        if (position != -1) {
                            justImage = justImage.substring(position, justImage.length());
                        }
                    }
                    PostUploadTask task = new PostUploadTask(ApiHandler.this, type, title, description, photoTags, justImage,
                            new ResultCallback<Post>() {
                        @Override
                        public void accept(Post post) {
                            boolean success = post != null;
                            if (loginCallback != null) {
                                loginCallback.accept(success);
                            }
                        }
                    });
                    task.execute();
                }
                uploadedImageUrl = null;
            }
        }
    }

    /**
     * Uploads the staged media to its stored URL and continues with PostUploadCallback; with
     * nothing staged it only shows a toast.
     */
    public void uploadPendingPost() {
        if (pendingPost == null) {
            LayoutHelper.showToastById(R.string.error_missing_url, activity);
            return;
        }
        PictureUploadTask task = new PictureUploadTask(this, pendingPost.getUploadUrl(),
                pendingPost.getMediaInputStream(), null,
                new PostUploadCallback(pendingPost.getType(), pendingPost.getTitle(), pendingPost.getDescription(), pendingPost.photoTags));
        task.execute();
    }

    /**
     * Ensures the chat adapter exists and empties the shared message and member lists before the
     * task refills them for this chat.
     */
    public void loadUnreadCount(int chatId, ResultCallback<Integer> onLoaded) {
        getChatUiHelper();
        if (chatMessages.size() > 0) {
            clearCachedData();
        }
        UnreadCountTask task = new UnreadCountTask(this, chatMessages, chatMembers, chatId, onLoaded);
        task.execute();
    }

    /**
     * Uses the id of the last message in chatMessages as the task's position, so at least one
     * message must be loaded first.
     */
    public void loadChatMembers(int chatId, ResultCallback<Integer> onLoaded) {
        ChatMembersTask task = new ChatMembersTask(this, chatId, chatMessages, chatMessages.get(chatMessages.size() - 1).getId(), onLoaded);
        task.execute();
    }

    public void loadProfile(int profileId, ResultCallback<Profile> onLoaded) {
        ProfileFetchTask task = new ProfileFetchTask(this, profileId, onLoaded);
        task.execute();
    }

    public void loadProfile(String profileUsername, ResultCallback<Profile> onLoaded) {
        ProfileFetchTask task = new ProfileFetchTask(this, profileUsername, onLoaded);
        task.execute();
    }

    public void loadProfileWithCallback(int profileId, ProfileLoadTask.ProfileCallback onLoaded, Runnable onError) {
        ProfileLoadTask task = new ProfileLoadTask(this, profileId, onLoaded, onError);
        task.execute();
    }

    /**
     * Fire-and-forget: both outcomes are ignored, and nothing is sent when no profile is logged
     * in.
     */
    public void markPostSeen(Post post) {
        String loginToken = ApiHandler.getCurrentLoginToken();
        if (loginToken == null) {
            return;
        }
        String request = "seen/" + loginToken ;
        String[] params = new String[]{"postId"};
        String[] values = new String[]{Integer.toString(post.getId())};
        CompletionListener onComplete = new CompletionListener() {
            @Override
            public void onFailure() {}

            @Override
            public void onSuccess() {}
        };
        request("POST", request, params, values, false, onComplete);
    }

    /**
     * Returns when no profile is current. Only the post id and the message reach ShareTask, and a
     * toast appears when it returns a non-null result.
     */
    public void sharePost(BaseContentAdapter adapter, Post post, final String message) {
        final Profile profile = getCurrentProfile();
        if (profile == null) {
            return;
        }

        final Post parent = new Post();
        parent.setDescription(message);
        parent.setTitle(post.getTitle());
        parent.setPostedBy(profile);
        parent.setComments(post.getComments());
        parent.setCommentCount(post.getCommentCount());
        parent.setLikes(post.getLikes());
        parent.setDislikes(post.getDislikes());
        parent.setImage(post.getImage());
        parent.setPreviewImageUrl(post.getPreviewImageUrl());
        parent.setId(post.getId());
        parent.setOriginalPost(post.getOriginalPost());
        parent.setTimePosted(post.getTimePosted());
        parent.setType(post.getType());
        parent.setVideo(post.getVideo());
        parent.setViews(post.getViews());

        final Post sharePost = new Post();
        sharePost.setType("share");
        sharePost.setDescription(message);
        sharePost.setOriginalPost(post);
        sharePost.setPostedBy(profile);
        sharePost.setTimePosted(DateUtils.INSTANCE.formatNow());
        sharePost.setComments(new ArrayList<Comment>());

        ResultCallback<String> onDone = new ResultCallback<String>() {
            @Override
            public void accept(String result) {
                if (result != null) {
                    LayoutHelper.showToastById(R.string.text_post_shared, activity);
                }
            }
        };

        ShareTask task = new ShareTask(this, onDone, post.getId(), message);
        task.execute();
    }

    public void postComment(String content, int contentId, String thread, PostCommentTask.CommentPostedCallback handleCommentPosted) {
        PostCommentTask task = new PostCommentTask(this, content, thread, contentId, handleCommentPosted);
        task.execute();
    }

    public void loadComments(int contentId, int nextId, final ResultCallback<List<Comment>> onDownloaded) {
        GetCommentsTask task = new GetCommentsTask(this, contentId, nextId, onDownloaded);
        task.execute();
    }

    /**
     * Encodes the search text into the path, so "good dog" is sent as good%20dog. The connect
     * timeout is 12 seconds. Any status other than 200, and any exception, yields null. The UTF-8
     * reader is left open for the caller to consume.
     */
    static JsonReader openSearchConnection(String searchText) {
        try {
            URL url = new URL(baseUrl + "v2/search/" + getCurrentLoginToken() + "/" + Uri.encode(searchText));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(12000);
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStreamReader streamReader = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
                return new JsonReader(streamReader);
            }
            return null;
        } catch (Exception e) {
            Logger.Companion.logWithPriority(Log.INFO, "API_FETCH", "Error: " + e);
            return null;
        }
    }

    /**
     * Light profile parser: fields that are null or absent keep their defaults of id -1, accountId
     * -1, type 1, an empty picture and false flags, and unknown keys are skipped.
     */
    public static Profile parseProfile(JsonReader reader) throws IOException {
        int id = -1;
        int accountId = -1;
        String profileName = null;
        String fullName = null;
        int type = 1;
        boolean isMaster = false;
        boolean isPrivate = false;
        boolean isBusiness = false;
        String loginToken = null;
        String profilePicture = "";
        boolean coowned = false;
        int postCount = 0;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (name) {
                case "id":
                    id = reader.nextInt();
                    break;
                case "accountId":
                    accountId = reader.nextInt();
                    break;
                case "userName":
                    profileName = reader.nextString();
                    break;
                case "fullName":
                    fullName = reader.nextString();
                    break;
                case "type":
                    type = reader.nextInt();
                    break;
                case "masterProfile":
                    isMaster = reader.nextBoolean();
                    break;
                case "privateProfile":
                    isPrivate = reader.nextBoolean();
                    break;
                case "businessProfile":
                    isBusiness = reader.nextBoolean();
                    break;
                case "loginToken":
                    loginToken = reader.nextString();
                    break;
                case "profilePicture":
                    profilePicture = reader.nextString();
                    break;
                case "coOwned":
                    coowned = reader.nextBoolean();
                    break;
                case "postCount":
                    postCount = reader.nextInt();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return new Profile(id, accountId, profileName, fullName, type, isMaster, isPrivate,
                isBusiness, loginToken, profilePicture, coowned, postCount);
    }

    /**
     * Full profile parser used for posts, comments and follow requests. Null values are skipped
     * for most optional fields, while id, names, type, flags and both relationship objects are
     * read directly.
     */
    public static Profile parseProfileFull(JsonReader reader, boolean requireBio) throws IOException {
        Profile profile = new Profile();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "id":
                    profile.setId(reader.nextInt());
                    break;
                case "userName":
                    profile.setProfileName(reader.nextString());
                    break;
                case "accountId":
                    profile.setAccountId(reader.nextInt());
                    break;
                case "fullName":
                    profile.setFullName(reader.nextString());
                    break;
                case "gender":
                    if (reader.peek() != JsonToken.NULL) {
                        String gender = reader.nextString();
                        profile.setGender(gender);
                    } else {
                        reader.skipValue();
                    }
                    break;
                case "breedOrSpecies":
                    if (reader.peek() != JsonToken.NULL) {
                        String species = reader.nextString();
                        profile.setBreedOrSpecies(species);
                    } else {
                        reader.skipValue();
                    }
                    break;
                case "masterProfile":
                    profile.setIsMaster(reader.nextBoolean());
                    break;
                case "privateProfile":
                    profile.setIsPrivate(reader.nextBoolean());
                    break;
                case "bio":
                    if (reader.peek() != JsonToken.NULL) {
                        profile.setBio(reader.nextString());
                    } else {
                        // An explicit null bio becomes an empty string, which keeps requireBio
                        // from marking the profile private below.
                        reader.skipValue();
                        profile.setBio("");
                    }
                    break;
                case "type":
                    profile.setType(reader.nextInt());
                    break;
                case "birthDate":
                    if (reader.peek() != JsonToken.NULL) {
                        profile.setDob(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case "microchip":
                    if (reader.peek() != JsonToken.NULL) {
                        profile.setMicrochip(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case "friendCount":
                    if (reader.peek() != JsonToken.NULL) {
                        profile.setFriendCount(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case "followerCount":
                    if (reader.peek() != JsonToken.NULL) {
                        profile.setFollowerCount(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case "followingCount":
                    if (reader.peek() != JsonToken.NULL) {
                        profile.setFollowingCount(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case "postCount":
                    if (reader.peek() != JsonToken.NULL) {
                        profile.setPostCount(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case "profilePicture":
                    if (reader.peek() != JsonToken.NULL) {
                        profile.setProfilePicture(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case "requestId":
                    if (reader.peek() != JsonToken.NULL) {
                        profile.setRequestId(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    break;
                // Whichever of placeId and businessDetails is read last decides the business's
                // request flag: placeId 0 or null marks it as a request, and any other id clears
                // it.
                case "placeId":
                    if (reader.peek() != JsonToken.NULL) {
                        int placeId = reader.nextInt();
                        profile.setPlaceId(placeId);
                        if (profile.getBusiness() != null) {
                            profile.getBusiness().setIsRequest(placeId == 0);
                        }
                    } else {
                        reader.skipValue();
                        if (profile.getBusiness() != null) {
                            profile.getBusiness().setIsRequest(true);
                        }
                    }
                    break;
                case "businessDetails":
                    if (reader.peek() != JsonToken.NULL) {
                        profile.setBusiness(parseBusiness(reader));
                        profile.getBusiness().setIsRequest(profile.getPlaceId() == 0);
                    } else {
                        reader.skipValue();
                    }
                    break;
                // Only followRelationship is read from either relationship object; every other key
                // inside them is skipped.
                case "relationshipsTo":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String value = reader.nextName();
                        switch (value) {
                            case "followRelationship":
                                profile.setToFollowRelationship(reader.nextInt());
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                    reader.endObject();
                    break;
                case "relationshipsFrom":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String value = reader.nextName();
                        switch (value) {
                            case "followRelationship":
                                profile.setFromFollowRelationship(reader.nextInt());
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                    reader.endObject();
                    break;
                // The owner is parsed with requireBio false, so an owner without a bio is not
                // forced private.
                case "owner":
                    profile.setOwner(parseProfileFull(reader, false));
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // A bio key missing entirely, as opposed to null, marks the profile private. Example:
        // {"id":3} gives a private profile, while {"id":3,"bio":null} gives bio "" and keeps the
        // privacy from the response.
        if (requireBio) {
            if (profile.getBio() == null) {
                profile.setIsPrivate(true);
            }
        }
        return profile;
    }

    /**
     * Sorts the shared list in place by ascending distance from the given point, computing each
     * business's distance again for every comparison.
     */
    public static void sortBusinessesByDistance(final double myLatitude, final double myLongitude) {

        Collections.sort(ApiHandler.businesses, new Comparator<Business>() {
            @Override
            public int compare(Business first, Business second) {
                if (first.getDistanceFromMe(myLatitude, myLongitude) < second.getDistanceFromMe(myLatitude, myLongitude)) {
                    return -1;
                }
                return 1;
            }
        });
    }

    /**
     * A value that is not an array is skipped and yields an empty list. A tag without a "user"
     * keeps profileId 0 and is not bound to a profile.
     */
    private static List<UploadablePhotoTag> parsePhotoTags(JsonReader reader) throws IOException {
        List<UploadablePhotoTag> photoTags = new ArrayList<>();

        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray();
            while (reader.hasNext()) {
                int profileId = 0;
                Profile profile = null;
                double anchorX = 0;
                double anchorY = 0;
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    switch (name) {
                        case "user":
                            profile = parseProfile(reader);
                            profileId = profile.getId();
                            break;
                        case "anchorX":
                            anchorX = reader.nextDouble();
                            break;
                        case "anchorY":
                            anchorY = reader.nextDouble();
                            break;
                        default:
                            reader.skipValue();
                            break;
                    }

                }
                UploadablePhotoTag photoTag = new UploadablePhotoTag(profileId, anchorX, anchorY);
                if (profile != null) {
                    photoTag.bind(null, profile);
                }
                photoTags.add(photoTag);
                reader.endObject();
            }
            reader.endArray();
        } else {
            reader.skipValue();
        }
        return photoTags;
    }

    /**
     * Reads only the asset URL and the photo tags, which are added to the image in array order.
     */
    private static Image parseImage(JsonReader reader, Post post) throws IOException {
        Image image = new Image();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "assetUrl":
                    String r = reader.nextString();
                    image.setAssetUrl(r);
                    break;
                case "photoTags":
                    List<UploadablePhotoTag> photoTags = parsePhotoTags(reader);
                    for (UploadablePhotoTag photoTag : photoTags) {
                        image.addPhotoTag(photoTag);
                    }
                    break;
                default:
                    reader.skipValue();
                    break;
            }

        }
        reader.endObject();

        return image;
    }

    /**
     * Null-valued keys are skipped, so absent numbers keep the Video defaults.
     */
    private static Video parseVideo(JsonReader reader) throws IOException {
        Video video = new Video();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (name) {
                case "previewImageUrl":
                    video.setPreviewImageUrl(reader.nextString());
                    break;
                case "length":
                    video.setLength(reader.nextInt());
                    break;
                case "assetUrl":
                    video.setAssetUrl(reader.nextString());
                    break;
                case "aspectRatio":
                    video.setAspectRatio(reader.nextString());
                    break;
                case "width":
                    video.setWidth(reader.nextInt());
                    break;
                case "height":
                    video.setHeight(reader.nextInt());
                    break;
                case "hasStickers":
                    video.setHeight(reader.nextInt());
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return video;
    }

    /**
     * Returns null when the value is not an object; null-valued fields inside keep the defaults of
     * id 0, score 0 and null strings.
     */
    private static QuizPostSummary parseQuizSummary(JsonReader reader) throws IOException {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            return null;
        }
        reader.beginObject();
        String quizName = null;
        String quizImage = null;
        int score = 0;
        int quizId = 0;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (name) {
                case "id":
                    quizId = reader.nextInt();
                    break;
                case "name":
                    quizName = reader.nextString();
                    break;
                case "quizImage":
                    quizImage = reader.nextString();
                    break;
                case "score":
                    score = reader.nextInt();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return new QuizPostSummary(quizId, quizName, quizImage, score);
    }

    /**
     * Parses every known post array and keeps posts whose type equals type, or all posts when type
     * is "all". Videos without a video object are dropped. With start true, kept posts are
     * inserted at the front in received order: existing x, y plus a, b give a, b, x, y. Returns
     * how many were kept.
     */
    public static int parsePostsOfType(JsonReader reader, List<Post> posts, String type, boolean start) throws IOException {
        reader.beginObject();
        int count = 0;
        while (reader.hasNext()) {
            String listName = reader.nextName();
            switch (listName) {
                case "posts":
                case "petbarTV":
                case "relatedPosts":
                case "recommendedPosts":
                case "likedPosts":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Post post = parsePost(reader);
                        // The two empty branches mean "keep"; the else skips the post.
                        if (post.getType().equals(type)) {
                        } else if (type.equals("all")) {
                        } else {
                            continue;
                        }
                        if (post.getType().equals("video")) {
                            if (post.getVideo() == null) {
                                continue;
                            } else {
                                if (start) {
                                    posts.add(count, post);
                                } else {
                                    posts.add(post);
                                }
                                count += 1;
                                continue;
                            }
                        }
                        if (start) {
                            posts.add(count, post);
                        } else {
                            posts.add(post);
                        }
                        count += 1;
                    }
                    reader.endArray();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();
        return count;

    }

    /**
     * Reads one post object. Unknown keys are skipped, and nested posts are read recursively for
     * originalPost and "post".
     */
    public static Post parsePost(JsonReader reader) throws IOException {
        Post post = new Post();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "id":
                    post.setId(reader.nextInt());
                    break;
                case "type":
                    post.setType(reader.nextString());
                    break;
                case "title":
                    post.setTitle(reader.nextString());
                    break;
                case "description":
                    post.setDescription(reader.nextString());
                    break;
                case "previewImageUrl":
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        break;
                    }
                    post.setPreviewImageUrl(reader.nextString());
                    break;
                case "image":
                    Image image = parseImage(reader, post);
                    post.setImage(image);
                    break;
                case "statusText":
                    // statusText also writes the description, so whichever of the two keys comes
                    // later wins.
                    post.setDescription(reader.nextString());
                    break;
                case "timePosted":
                    post.setTimePosted(reader.nextString());
                    break;
                case "views":
                    post.setViews(reader.nextInt());
                    break;
                case "likes":
                    post.setLikesNoDefer(reader.nextInt());
                    break;
                case "dislikes":
                    post.setDislikesNoDefer(reader.nextInt());
                    break;
                case "reaction":
                    if (reader.peek() == JsonToken.NULL) {
                        post.setReactionNoDefer(0);
                        reader.skipValue();
                    } else {
                        post.setReactionNoDefer(reader.nextInt());
                    }
                    break;
                case "video":
                    Video video = parseVideo(reader);
                    post.setVideo(video);
                    break;
                case "postedBy":
                    Profile profile = parseProfileFull(reader, true);
                    post.setPostedBy(profile);
                    break;
                // A non-empty embedded list sets the count from its size; a "commentCount" key
                // read afterwards overrides it.
                case "comments":
                    List<Comment> comments = parseComments(reader, null);
                    post.setComments(comments);
                    if (comments.size() > 0) {
                        post.setCommentCount(comments.size());
                    }
                    break;
                case "commentCount":
                    post.setCommentCount(reader.nextInt());
                    break;
                case "originalPost":
                    Post originalPost = parsePost(reader);
                    post.setOriginalPost(originalPost);
                    break;
                // Replaces the whole post with the nested one, discarding fields read earlier in
                // this object; later keys still apply to the replacement.
                case "post":
                    post = parsePost(reader);
                    break;
                case "hasStickers":
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        break;
                    }
                    post.setHasStickers(reader.nextBoolean());
                    break;
                case "order":
                    post.setPetbarTvOrder(reader.nextInt());
                    break;
                case "quiz":
                    QuizPostSummary quizSummary = parseQuizSummary(reader);
                    post.setQuiz(quizSummary);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return post;
    }

    /**
     * Null values are skipped, leaving a null tag or a post count of 0.
     */
    public static Hashtag parseHashtag(JsonReader reader) throws IOException {
        String tag = null;
        int postCount = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (name) {
                case "hashtag":
                    tag = reader.nextString();
                    break;
                case "postCount":
                    postCount = reader.nextInt();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return new Hashtag(tag, postCount);
    }

    /**
     * The author is parsed with requireBio true, so an author without a bio key is marked private.
     */
    public static Comment parseComment(JsonReader reader) throws IOException {
        Comment comment = new Comment();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "postedBy":
                    Profile profile = parseProfileFull(reader, true);
                    comment.setPostedBy(profile);
                    break;
                case "timePosted":
                    comment.setTimePosted(reader.nextString());
                    break;
                case "comment":
                    comment.setComment(reader.nextString());
                    break;
                case "id":
                    comment.setId(reader.nextInt());
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return comment;
    }

    /**
     * Appends to the given list, or to a new one when it is null. Any error is logged and the
     * comments read so far are returned, so a bad element truncates the list.
     */
    public static List<Comment> parseComments(JsonReader reader, List<Comment> comments) {
        if (comments == null) {
            comments = new ArrayList<>();
        }
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                Comment comment = parseComment(reader);
                comments.add(comment);
            }
            reader.endArray();
        } catch (Exception e) {
            Logger.Companion.logWithPriority(Log.INFO, "INFO", "Error " + e.toString());
        }
        return comments;
    }

    /**
     * Missing fields default to id 0, a null answer and 0.0 percent.
     */
    public static List<SurveyAnswer> parseSurveyAnswers(JsonReader reader) throws IOException {
        List<SurveyAnswer> answers = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            String answer = null;
            double percentage = 0.0;
            reader.beginObject();
            int id = 0;
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "id":
                        id = reader.nextInt();
                        break;
                    case "answer":
                        answer = reader.nextString();
                        break;
                    case "percentage":
                        percentage = reader.nextDouble();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            answers.add(new SurveyAnswer(id, answer, percentage));
        }
        reader.endArray();
        return answers;
    }

    /**
     * Email and phone may be null and are then skipped; country, state and postcode are expected
     * to be strings.
     */
    public static Account parseAccount(JsonReader reader) throws IOException {
        Account account = new Account();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "email":
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        break;
                    }
                    account.setEmail(reader.nextString());
                    break;
                case "phone":
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        break;
                    }
                    account.setPhone(reader.nextString());
                    break;
                case "country":
                    account.setCountry(reader.nextString());
                    break;
                case "state":
                    account.setState(reader.nextString());
                    break;
                case "postcode":
                    account.setPostcode(reader.nextString());
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return account;
    }

    /**
     * Returns null for an id that is absent or not positive, and callers drop those. A
     * "notification" key makes a NotificationChatMessage regardless of author. Otherwise, with
     * several own profiles, a message by any of them is a UserChatMessage: own ids 5 and 9 with
     * postedBy 9 qualify. With one profile only the current one counts, so a current profile must
     * exist.
     */
    private static ChatItem parseChatMessage(JsonReader reader) throws IOException {
        int id = -1;
        int postedBy = 0;
        String message = null;
        String notification = null;
        String timePosted = null;
        ArrayList<String> args = new ArrayList<String>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "id":
                    id = reader.nextInt();
                    break;
                case "postedBy":
                    postedBy = reader.nextInt();
                    break;
                case "message":
                    message = reader.nextString();
                    break;
                case "timePosted":
                    timePosted = reader.nextString();
                    break;
                case "notification":
                    notification = reader.nextString();
                    break;
                case "arguments":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        args.add(reader.nextString());
                    }
                    reader.endArray();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        if (id > 0) {
            if (notification != null) {
                return new NotificationChatMessage(id, notification, args);
            } else {
                if (profiles.size() > 1) {
                    for (Profile profile : profiles) {
                        if (profile.getId() == postedBy) {
                            return new UserChatMessage(id, message, postedBy, timePosted);
                        }
                    }
                    return new ChatMessage(id, message, postedBy, timePosted);
                } else if (postedBy == ApiHandler.getCurrentProfile().getId()) {
                    return new UserChatMessage(id, message, postedBy, timePosted);
                } else {
                    return new ChatMessage(id, message, postedBy, timePosted);
                }
            }
        }
        return null;
    }

    /**
     * A null profile picture is skipped; every other field is read as an int or a string.
     */
    private static ChatUser parseChatMember(JsonReader reader) throws IOException {
        ChatUser member = new ChatUser();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "id":
                    member.setUserId(reader.nextInt());
                    break;
                case "userName":
                    member.setUsername(reader.nextString());
                    break;
                case "profilePicture":
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                    } else {
                        member.setProfilePicture(reader.nextString());
                    }
                    break;
                case "accountId":
                    member.setAccountId(reader.nextInt());
                    break;
                case "lastRead":
                    member.setLastRead(reader.nextInt());
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return member;
    }

    /**
     * Appends every entry of the "chats" array to chatList and skips all other keys.
     */
    public static List<ChatListItem> parseChats(JsonReader reader, List<ChatListItem> chatList) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (!name.equals("chats")) {
                reader.skipValue();
                continue;
            }
            reader.beginArray();
            while (reader.hasNext()) {
                chatList.add(parseChat(reader));
            }
            reader.endArray();
        }
        reader.endObject();
        return chatList;
    }

    /**
     * Entries with id 1 are skipped. When filterOrBlockType is true, profiles already present in
     * chatMembers are skipped as well. Each remaining profile is wrapped as a SelectableProfile.
     */
    public static void parseChatMembers(JsonReader reader, List<Object> members, boolean filterOrBlockType) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "profiles":
                case "friends": {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Profile profile = parseProfileFull(reader, true);
                        if (profile == null) {
                            continue;
                        } else if (profile.getId() == 1) {
                            continue;
                        }
                        if (filterOrBlockType) {
                            boolean duplicate = false;
                            for (ChatUser existing : chatMembers) {
                                if (profile.getId() == existing.getUserId().intValue()) {
                                    duplicate = true;
                                    break;
                                }
                            }
                            if (duplicate) {
                                continue;
                            }
                        }
                        members.add(new ChatMemberAdapter.SelectableProfile(profile));
                    }
                    reader.endArray();
                    break;
                }
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
    }

    /**
     * Returns how many non-null messages were appended. Members are read only when chatUsers is
     * non-null; otherwise that array is skipped.
     */
    public static int parseMessagesAndMembers(JsonReader reader, List<ChatItem> messages, List<ChatUser> chatUsers) throws IOException {
        int count = 0;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "members":
                    if (chatUsers == null) {
                        reader.skipValue();
                        break;
                    }
                    reader.beginArray();
                    while (reader.hasNext()) {
                        ChatUser member = parseChatMember(reader);
                        if (member != null) {
                            chatUsers.add(member);
                        }
                    }
                    reader.endArray();
                    break;
                case "messages":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        ChatItem message = parseChatMessage(reader);
                        if (message != null) {
                            messages.add(message);
                            count += 1;
                        }
                    }
                    reader.endArray();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();
        return count;
    }

    /**
     * Messages and members are appended to the shared static lists, not to caller lists. When the
     * chat is a ChatGroup its name is built from the invitees: "rex" and "milo" give "rex & milo",
     * and no invitees gives an ellipsis.
     */
    public static ChatListItem parseChatDetail(JsonReader reader, Profile[] invitees) throws IOException {
        reader.beginObject();
        ChatListItem chat = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "chat":
                    chat = parseChat(reader);
                    if (chat == null) {
                        return null;
                    }
                    if (chat instanceof ChatGroup) {
                        ChatGroup chatGroup = (ChatGroup) chat;
                        StringBuilder nameBuilder = new StringBuilder();
                        if (invitees != null) {
                            for (Profile invitee: invitees) {
                                if (nameBuilder.length() > 0) {
                                    nameBuilder.append(" & ");
                                }
                                nameBuilder.append(invitee.getProfileName());
                            }
                        } else {
                            nameBuilder.append("\u2026"); // ellipsis
                        }
                        chatGroup.setChatName(nameBuilder.toString());
                    }
                    break;
                case "messages":
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        break;
                    }
                    reader.beginArray();
                    while (reader.hasNext()) {
                        ChatItem message = parseChatMessage(reader);
                        if (message != null) {
                            chatMessages.add(message);
                        }
                    }
                    reader.endArray();
                    break;
                case "members":
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        break;
                    }
                    reader.beginArray();
                    while (reader.hasNext()) {
                        ChatUser member = parseChatMember(reader);
                        if (member != null) {
                            chatMembers.add(member);
                        }
                    }
                    reader.endArray();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();
        return chat;
    }

    /**
     * A JSON null gives an empty ChatGroup. Otherwise the participant count picks the summary type
     * after every field has been read.
     */
    private static ChatListItem parseChat(JsonReader reader) throws IOException {
        int id = 0;
        int participantCount = 0;
        int unreadCount = 0;
        String name = null;
        String friendlyName = null;
        String lastMessage = null;
        String lastMessageTime = null;
        String profileImageUrl = null;
        ArrayList<String> notificationArgs = new ArrayList<String>();
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return new ChatGroup();
        }
        reader.beginObject();
        while (reader.hasNext()) {
            name = reader.nextName();
            switch (name) {
                case "id":
                    id = reader.nextInt();
                    break;
                case "name":
                    friendlyName = reader.nextString();
                    break;
                case "participantNo":
                    participantCount = reader.nextInt();
                    break;
                case "profilePictureUrl":
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        break;
                    }
                    profileImageUrl = reader.nextString();
                    break;
                case "lastMessageSent":
                    lastMessageTime = reader.nextString();
                    break;
                case "lastMessage":
                    lastMessage = reader.nextString();
                    break;
                case "unread":
                    unreadCount = reader.nextInt();
                    break;
                case "notificationArgs":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        notificationArgs.add(reader.nextString());
                    }
                    reader.endArray();
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        ChatListItem chat = null;
        // A count of 1 or 2 gives a private summary, more than 2 a group summary, and 0 or less
        // gives null.
        switch (participantCount) {
            case 1:
            case 2:
                chat = new PrivateChatSummary(id, friendlyName, participantCount, lastMessage,
                                            lastMessageTime, profileImageUrl, unreadCount, notificationArgs);
                break;
            default:
                if (participantCount > 2) {
                    chat = new GroupChatSummary(id, friendlyName, participantCount, lastMessage,
                            lastMessageTime, profileImageUrl, unreadCount, notificationArgs);
                }
                break;
        }
        return chat;
    }

    /**
     * Runs under the list's lock. A business whose id is already listed is skipped, but only when
     * the list was non-empty at the start. Always returns true; I/O problems surface as
     * exceptions.
     */
    public static Boolean parseBusinesses(JsonReader reader) throws IOException {
        synchronized (businesses) {
            boolean hadBusinesses = businesses.size() > 0;
            reader.beginArray();
            nextBusiness:
            while (reader.hasNext()) {
                Business business = parseBusiness(reader);
                if (hadBusinesses) {
                    for (Business existing : businesses) {
                        if (business.getId() == existing.getId()) {
                            continue nextBusiness;
                        }
                    }
                }
                businesses.add(business);
            }
            reader.endArray();
        }
        return true;
    }

    /**
     * Null-valued fields are skipped and keep their defaults, and only string entries are kept
     * from the category array.
     */
    private static Business parseBusiness(JsonReader reader) throws IOException {
        List<String> businessCategories = new ArrayList<>();
        int businessId = 0;
        String name = null;
        String address = null;
        String addressCity = null;
        String addressState = null;
        String addressPostcode = null;
        String addressCountry = null;
        String website = null;
        String phone = null;
        String email = null;
        boolean onlineOnly = false;
        double latitude = 0, longitude = 0;
        boolean verified = false;

        reader.beginObject();
        while (reader.hasNext()) {
            String propertyName = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (propertyName) {
                case "id":
                    businessId = reader.nextInt();
                    break;
                case "name":
                    name = reader.nextString();
                    break;
                case "address":
                    address = reader.nextString();
                    break;
                case "suburb":
                    addressCity = reader.nextString();
                    break;
                case "state":
                    addressState = reader.nextString();
                    break;
                case "country":
                    addressCountry = reader.nextString();
                    break;
                case "postcode":
                    addressPostcode = reader.nextString();
                    break;
                case "phone":
                    phone = reader.nextString();
                    break;
                case "email":
                    email = reader.nextString();
                    break;
                case "website":
                    website = reader.nextString();
                    break;
                case "onlineOnly":
                    onlineOnly = reader.nextBoolean();
                    break;
                // Accepts a number or a numeric string; an empty or unparseable string leaves 0.
                // Example: "-33.8" becomes -33.8.
                case "latitude":
                    JsonToken tokenType = reader.peek();
                    if (tokenType == JsonToken.NUMBER) {
                        latitude = reader.nextDouble();
                    } else if (tokenType == JsonToken.STRING) {
                        String s = reader.nextString();
                        if (s.length() > 0) {
                            try {
                                latitude = Double.parseDouble(s);
                            } catch (NumberFormatException ignored) {}
                        }
                    }
                    break;
                case "longitude":
                    tokenType = reader.peek();
                    if (tokenType == JsonToken.NUMBER) {
                        longitude = reader.nextDouble();
                    } else if (tokenType == JsonToken.STRING) {
                        String s = reader.nextString();
                        if (s.length() > 0) {
                            try {
                                longitude = Double.parseDouble(s);
                            } catch (NumberFormatException ignored) {}
                        }
                    }
                    break;
                case "verified":
                    verified = reader.nextBoolean();
                    break;
                case "categories":
                    if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                        reader.skipValue();
                        break;
                    }
                    reader.beginArray();
                    while (reader.hasNext()) {
                        if (reader.peek() == JsonToken.STRING) {
                            businessCategories.add(reader.nextString());
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endArray();
                    break;
                default:
                    reader.skipValue();
                    break;

            }
        }
        reader.endObject();
        return new Business(false, businessId, name, businessCategories, address, addressCity, addressState,
                addressPostcode, addressCountry, website, email, phone, latitude, longitude, onlineOnly, verified);
    }

    /**
     * Appends one Category per entry of the "categories" array; null fields leave id 0 or a null
     * name.
     */
    public static void parseCategories(JsonReader reader) throws IOException {
        synchronized (categories) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (!name.equals("categories")) {
                    reader.skipValue();
                    continue;
                }
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    String publicName = null;
                    int id = 0;
                    while (reader.hasNext()) {
                        String propertyName = reader.nextName();
                        if (reader.peek() == JsonToken.NULL) {
                            reader.skipValue();
                            continue;
                        }
                        switch (propertyName) {
                            case "id":
                                id = reader.nextInt();
                                break;
                            case "category":
                                publicName = reader.nextString();
                                break;
                            default:
                                reader.skipValue();
                                break;

                        }
                    }
                    categories.add(new Category(id, publicName));
                    reader.endObject();
                }
                reader.endArray();
            }
            reader.endObject();
        }
    }

    /**
     * Generic write request behind request(). Names and values are form-encoded unless rawParams
     * is set, in which case values[0] is the whole body. onPostExecute calls onSuccess only for a
     * true result; null or false call onFailure.
     */
    private static class ApiRequestTask extends ApiTask<String, String, Boolean> {

        private String method;
        private String path;
        private String[] paramNames;
        private String[] paramValues;
        private boolean rawParams;
        private CompletionListener listener;

        ApiRequestTask(ApiHandler apiHandler, String method, String path, String[] params, String[] paramValues, boolean rawParams, CompletionListener listener) {
            super(apiHandler);
            this.method = method;
            this.path = path;
            this.paramNames = params;
            this.paramValues = paramValues;
            this.rawParams = rawParams;
            this.listener = listener;
        }

        @Override
        protected void onPostExecute(Boolean finished) {
            super.onPostExecute(finished);
            if (finished != null && finished) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
        }

        /**
         * Example: names profileId and follow with values 42 and true encode as
         * profileId=42&follow=true. A length mismatch without rawParams returns null, so onFailure
         * runs. Null values send an empty body.
         */
        @Override
        protected Boolean runInBackground() {
            String urlParameters = "";
            if (paramValues != null) {
                if (!rawParams && paramNames.length != paramValues.length) {
                    return null;
                }
                if (rawParams) {
                    urlParameters = paramValues[0];
                } else {
                    int paramCount = paramNames.length;
                    if (paramCount > 0) {
                        Uri.Builder builder = new Uri.Builder();
                        for (int i = 0; i < paramCount; ++i) {
                            builder.appendQueryParameter(paramNames[i], paramValues[i]);
                        }
                        Uri dummy = builder.build();
                        urlParameters = dummy.getEncodedQuery();
                    }
                }
            }
            // The response body is not inspected: a completed call yields true, and any other
            // result from post, delete or put counts as failure.
            ApiTask.ResponseParser<Boolean> parser = reader -> true;
            switch (method) {
                case "POST":
                    return post(path, urlParameters, rawParams, parser);
                case "DELETE":
                    return delete(path, urlParameters, rawParams, parser);
                case "PUT":
                    return put(path, urlParameters, rawParams, parser);
                // Methods other than POST, DELETE and PUT return null, so onFailure runs.
                default:
                    return null;
            }
        }
    }

    /**
     * Hands the open JsonReader to listReader with a null list, so the reader must collect its
     * results itself, as searchUsers does. A null reader runs onFailure, which therefore must not
     * be null.
     */
    static class JsonLoadTask<T> extends ApiTask<String, String, JsonReader> {

        private String path;
        private ListReader<T> listReader;
        private Runnable onFailure;

        JsonLoadTask(ApiHandler apiHandler, String path, ListReader<T> listReader, Runnable onFailure) {
            super(apiHandler);
            this.path = path;
            this.listReader = listReader;
            this.onFailure = onFailure;
        }

        @Override
        protected void onPostExecute(JsonReader reader) {
            super.onPostExecute(reader);
            if (reader != null) {
                listReader.read(reader, null);
            } else {
                onFailure.run();
            }
        }

        @Override
        protected JsonReader runInBackground() {
            return fetch(path, reader -> reader);
        }
    }

    /**
     * Reads the first field of the response object as the result. If that field is named "info",
     * the result is null and the callback is skipped. Example: {"url":"x"} delivers x.
     */
    public static class StringTask extends ApiTask<String, String, String> {

        private String path;
        private StringTask.Callback callback;

        StringTask(ApiHandler apiHandler, String path, StringTask.Callback callback) {
            super(apiHandler);
            this.path = path;
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                StringTask.Callback target = callback;
                if (target != null) {
                    target.onResult(result);
                }
            }
        }

        @Override
        protected String runInBackground() {
            return fetch(path, reader -> {
                try {
                    reader.beginObject();
                    if (reader.nextName().equals("info")) {
                        return null;
                    }
                    return reader.nextString();
                } catch (Exception e) {
                    Logger.Companion.logWithPriority(Log.ERROR, "ERROR", "Error " + e.toString());
                    return null;
                }
            });
        }

        public interface Callback {
            void onResult(String result);
        }
    }

    /**
     * Parses into a private list first and swaps it into the adapter only after a successful
     * parse, so a failed request never empties the visible list.
     */
    private static class PagedListTask<T> extends ApiTask<String, String, Boolean> {

        private List<T> temporaryItems = new ArrayList<>();
        private String path;
        private ListReader<T> reader;
        private RecyclerView.Adapter adapter;
        private List<T> results;
        private Runnable onComplete;

        PagedListTask(ApiHandler apiHandler, String path, ListReader<T> reader, RecyclerView.Adapter adapter, List<T> items, Runnable onComplete) {
            super(apiHandler);
            this.path = path;
            this.reader = reader;
            this.adapter = adapter;
            this.results = items;
            this.onComplete = onComplete;
        }

        @Override
        protected Boolean runInBackground() {
            return fetch(path, result -> {
                try {
                    return reader.read(result, temporaryItems);
                } catch (Exception e) {
                    Logger.Companion.logWithPriority(Log.ERROR, "ERROR", "Error " + e.toString());
                    return null;
                }
            });
        }

        /**
         * Example: 5 rows shown and 3 parsed. The list is cleared, a removal of 5 rows from
         * position 0 is announced, and an insertion of 3 rows at 0 follows. With a null adapter
         * only onComplete runs, and it runs only when read returned true.
         */
        @Override
        protected void onPostExecute(Boolean inputStream) {
            super.onPostExecute(inputStream);
            if (inputStream != null && inputStream) {
                if (adapter != null) {
                    int startSize = adapter.getItemCount();
                    results.clear();
                    int currentSize = adapter.getItemCount();
                    adapter.notifyItemRangeRemoved(currentSize, startSize - currentSize);
                    results.addAll(temporaryItems);
                    adapter.notifyItemRangeInserted(currentSize, temporaryItems.size());
                }
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        }
    }

    /**
     * items should be the adapter's own backing list, because onPostExecute clears it and uses the
     * adapter's count to compute the ranges.
     */
    private <T> void loadPagedList(String request, ListReader<T> listReader, RecyclerView.Adapter adapter, List<T> items, Runnable onComplete) {
        PagedListTask<T> task = new PagedListTask<T>(this, request, listReader, adapter, items, onComplete);
        task.execute();
    }

    private void fetchString(String path, StringTask.Callback callback) {
        new StringTask(this, path, callback).execute();
    }

    private <T> void loadJson(String path, ListReader<T> reader, Runnable onFailure) {
        new JsonLoadTask<>(this, path, reader, onFailure).execute();
    }

    /**
     * Runs the write in an ApiRequestTask; the listener's onSuccess or onFailure runs when it
     * completes.
     */
    public void request(String method, String path, String[] params, String[] paramValues, boolean rawParams, CompletionListener listener) {
        ApiRequestTask task = new ApiRequestTask(this, method, path, params, paramValues, rawParams, listener);
        task.execute();
    }

    /**
     * Consumes the object start and the first name, leaving the reader at that field's value, so
     * the caller must go on reading from there.
     */
    public static boolean isChatResponse(JsonReader reader) throws IOException {
        reader.beginObject();
        return reader.nextName().equals("chat");
    }

    /**
     * Same contract as isChatResponse: the reader is left at the value of the first field.
     */
    public static boolean isMessageResponse(JsonReader reader) throws IOException {
        reader.beginObject();
        return reader.nextName().equals("message");
    }

    /**
     * True only for a first field named "info" whose value is exactly "success". Any other first
     * field returns false without a toast, while a parse error logs and shows the "feed missing"
     * toast.
     */
    public boolean parseSuccessInfo(JsonReader reader) {
        try {
            reader.beginObject();
            String header = reader.nextName();
            if (header.equals("info")) {
                String contents = reader.nextString();
                return contents.equals("success");
            }
        } catch (Exception e) {
            Logger.Companion.logWithPriority(6, "INFO", "Error " + e.toString());
            LayoutHelper.showToast(activity.getString(R.string.error_feed_missing), activity);
        }
        return false;
    }

    /**
     * The notification count is reset to 0 first, so a response without it reads as zero.
     * unreadMessages, by contrast, keeps its old value when "messages" is absent.
     */
    public static void parseNotificationCounts(JsonReader reader) throws IOException {
        notificationCursor = 0;

        reader.beginObject();
        while (reader.hasNext()) {
            String field = reader.nextName();
            switch (field) {
                case "notifications":
                    notificationCursor = reader.nextInt();
                    break;
                case "messages":
                    unreadMessages = reader.nextInt();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
    }

    /**
     * Collects the entries of the "notifications" array, skipping null results, and ignores every
     * other key.
     */
    public static List<NotificationListing> parseNotifications(JsonReader reader) throws IOException {
        List<NotificationListing> notificationResults = new ArrayList<NotificationListing>();

        reader.beginObject();
        while (reader.hasNext()) {
            String keyName = reader.nextName();
            if (keyName.equals("notifications")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    NotificationListing notification = parseNotification(reader);
                    if (notification != null) {
                        notificationResults.add(notification);
                    }
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return notificationResults;
    }

    /**
     * Each entry becomes a Reminder. Missing fields give id 0, null strings, -1 minutes before,
     * repeat interval 0 and false flags. A null address is skipped.
     */
    private static List<Object> parseReminders(JsonReader reader) throws IOException {
        List<Object> parseResults = new ArrayList<Object>();

        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals("reminders")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();

                    int id = 0;
                    String name = null;
                    String date = null;
                    String address = null;
                    String notes = null;
                    boolean notified = false;
                    int minutesBefore = -1;
                    int repeatInterval = 0;
                    boolean notifyMe = false;
                    while (reader.hasNext()) {
                        String field = reader.nextName();
                        switch (field) {
                            case "id":
                                id = reader.nextInt();
                                break;
                            case "name":
                                name = reader.nextString();
                                break;
                            case "address":
                                if (reader.peek() != JsonToken.NULL) {
                                    address = reader.nextString();
                                } else {
                                    reader.skipValue();
                                }
                                break;
                            case "date":
                                date = reader.nextString();
                                break;
                            case "minutesBefore":
                                minutesBefore = reader.nextInt();
                                break;
                            case "notified":
                                notified = reader.nextBoolean();
                                break;
                            case "notifyMe":
                                notifyMe = reader.nextBoolean();
                                break;
                            case "notes":
                                notes = reader.nextString();
                                break;
                            case "repeatInterval":
                                repeatInterval = reader.nextInt();
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                    reader.endObject();

                    Reminder reminder = new Reminder(id, name, address, date, minutesBefore, notifyMe, notes, notified, repeatInterval);
                    parseResults.add(reminder);
                }
                reader.endArray();
            }
        }
        reader.endObject();

        return parseResults;
    }

    /**
     * Title and body arguments are gathered into the static buffers and copied into arrays only
     * when present, so a notification without arguments keeps whatever default NotificationListing
     * has.
     */
    private static NotificationListing parseNotification(JsonReader reader) throws IOException {
        titleArgs.clear();
        bodyArgs.clear();
        reader.beginObject();
        NotificationListing notification = new NotificationListing();
        while (reader.hasNext()) {
            String keyName = reader.nextName();
            switch (keyName) {
                case "id":
                    notification.setId(reader.nextInt());
                    break;
                case "profile":
                    notification.setProfile(reader.nextInt());
                    break;
                case "type":
                    notification.setType(reader.nextInt());
                    break;
                case "fromUser":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String propertyName = reader.nextName();
                        switch (propertyName) {
                            case "id":
                                notification.setFromProfileId(reader.nextInt());
                                break;
                            case "accountId":
                                notification.setFromProfileAccountId(reader.nextInt());
                                break;
                            case "userName":
                                notification.setFromProfileUsername(reader.nextString());
                                break;
                            case "profilePicture":
                                if (reader.peek() == JsonToken.NULL) {
                                    reader.skipValue();
                                    break;
                                }
                                notification.setFromProfilePicture(reader.nextString());
                                break;
                            case "relationshipsTo":
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String relationshipProperty = reader.nextName();
                                    switch (relationshipProperty) {
                                        case "followRelationship":
                                            notification.setFromToFollow(reader.nextInt());
                                            break;
                                        case "friendRelationship":
                                            notification.setFromToFriend(reader.nextInt());
                                            break;
                                        default:
                                            reader.skipValue();
                                            break;
                                    }
                                }
                                reader.endObject();
                                break;
                            case "relationshipsFrom":
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String relationshipProperty = reader.nextName();
                                    switch (relationshipProperty) {
                                        case "followRelationship":
                                            notification.setFromFromFollow(reader.nextInt());
                                            break;
                                        case "friendRelationship":
                                            notification.setFromFromFriend(reader.nextInt());
                                            break;
                                        default:
                                            reader.skipValue();
                                            break;
                                    }
                                }
                                reader.endObject();
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                    reader.endObject();
                    break;
                case "preview":
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        break;
                    }
                    notification.setPreview(reader.nextString());
                    break;
                case "post":
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        break;
                    }
                    notification.setPost(parsePost(reader));
                    break;
                case "date":
                    notification.setDate(reader.nextString());
                    break;
                case "read":
                    notification.setRead(reader.nextBoolean());
                    break;
                case "reminderId":
                    notification.setReminderId(reader.nextInt());
                    break;
                case "title":
                    notification.setTitle(reader.nextString());
                    break;
                case "titleArgs":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        titleArgs.add(reader.nextString());
                    }
                    reader.endArray();
                    break;
                case "body":
                    notification.setBody(reader.nextString());
                    break;
                case "bodyArgs":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        bodyArgs.add(reader.nextString());
                    }
                    reader.endArray();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // Copies into a fresh array before the buffers are cleared below, so the listing does not
        // hold the shared lists.
        if (titleArgs.size() > 0) {
            String[] args = new String[titleArgs.size()];
            for (int i = 0; i < titleArgs.size(); ++i) {
                args[i] = titleArgs.get(i);
            }
            notification.setTitleArgs(args);
        }
        if (bodyArgs.size() > 0) {
            String[] args = new String[bodyArgs.size()];
            for (int i = 0; i < bodyArgs.size(); ++i) {
                args[i] = bodyArgs.get(i);
            }
            notification.setBodyArgs(args);
        }
        titleArgs.clear();
        bodyArgs.clear();
        return notification;
    }

    /**
     * Only the first key is examined; when it is one of the four list names, its array is parsed
     * with the light profile parser. Errors are logged and the profiles read so far are kept.
     */
    public static void parseProfileSearchResults(JsonReader reader, List<Object> matchingProfiles) {
        try {
            reader.beginObject();
            String header = reader.nextName();
            if (header.equals("friends")
                    || header.equals("recommendedFriends")
                    || header.equals("searchResults")
                    || header.equals("profiles")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    Profile profile = parseProfile(reader);
                    matchingProfiles.add(profile);
                }
                reader.endArray();
                reader.endObject();
            }
        } catch (Exception e) {
            Logger.Companion.logWithPriority(Log.INFO, "ERROR", "Error " + e.toString());
        }
    }

    /**
     * The first key's name is ignored, and its value is read as the array. Null picture, bio,
     * type, gender and breed values are skipped, while a null master flag becomes false. Any
     * exception returns false, which PagedListTask treats as failure.
     */
    private static boolean parseProfiles(JsonReader reader, List<Object> profileResults) {
        try {
            reader.beginObject();

            reader.nextName();
            reader.beginArray();
            while (reader.hasNext()) {
                Profile profileResult = new Profile();
                reader.beginObject();
                while (reader.hasNext()) {
                    String header = reader.nextName();
                    switch (header) {
                        case "id":
                            profileResult.setId(reader.nextInt());
                            break;
                        case "userName":
                            profileResult.setProfileName(reader.nextString());
                            break;
                        case "profilePicture":
                            if (reader.peek() != JsonToken.NULL) {
                                profileResult.setProfilePicture(reader.nextString());
                            } else {
                                reader.skipValue();
                            }
                            break;
                        case "masterProfile":
                            if (reader.peek() != JsonToken.NULL) {
                                profileResult.setIsMaster(reader.nextBoolean());
                            } else {
                                profileResult.setIsMaster(false);
                                reader.skipValue();
                            }
                            break;
                        case "accountId":
                            profileResult.setAccountId(reader.nextInt());
                            break;
                        case "bio":
                            if (reader.peek() != JsonToken.NULL) {
                                profileResult.setBio(reader.nextString());
                            } else {
                                reader.skipValue();
                            }
                            break;
                        case "type":
                            if (reader.peek() != JsonToken.NULL) {
                                profileResult.setType(reader.nextInt());
                            } else {
                                reader.skipValue();
                            }
                            break;
                        case "gender":
                            if (reader.peek() != JsonToken.NULL) {
                                profileResult.setGender(reader.nextString());
                            } else {
                                reader.skipValue();
                            }
                            break;
                        case "breedOrSpecies":
                            if (reader.peek() != JsonToken.NULL) {
                                profileResult.setBreedOrSpecies(reader.nextString());
                            } else {
                                reader.skipValue();
                            }
                            break;
                        default:
                            reader.skipValue();
                            break;
                    }
                }
                reader.endObject();
                profileResults.add(profileResult);
            }
            reader.endArray();
            reader.endObject();

        } catch (Exception e) {
            Logger.Companion.logWithPriority(Log.INFO, "APIHandler", "Error: " + e);
            return false;
        }
        return true;
    }

    /**
     * Filters in place after the shared parse. Example: types 2, 1, 2 remove index 1, leave the
     * count at 2, and the loop stops with two profiles. i advances only when nothing was removed.
     */
    private static boolean parsePetProfiles(JsonReader reader, List<Object> profileResults) {
        boolean hasProfiles = parseProfiles(reader, profileResults);
        if (hasProfiles) {
            // Keep only profiles of type 2
            int profilesCount = profileResults.size();
            for (int i = 0; i < profilesCount; ) {
                Profile profile = (Profile) profileResults.get(i);
                if (profile.getType() != 2) {
                    profileResults.remove(i);
                    --profilesCount;
                } else {
                    ++i;
                }
            }
        }
        return hasProfiles;
    }

    /**
     * Fails unless the first key is "followRequests"; each entry's "sender" is parsed with the
     * full parser, and its other keys are skipped.
     */
    private static boolean parseFollowRequests(JsonReader reader, List<Object> profileResults) {
        try {
            reader.beginObject();

            if (!reader.nextName().equals("followRequests")) {
                return false;
            }
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                while (reader.hasNext()) {
                    if (reader.nextName().equals("sender")) {
                        Profile senderProfile = parseProfileFull(reader, true);
                        profileResults.add(senderProfile);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            }
            reader.endArray();
            reader.endObject();

        } catch (Exception e) {
            Logger.Companion.logWithPriority(Log.INFO, "APIHandler", "Error: " + e);
            return false;
        }
        return true;
    }

    /**
     * Reads the array under the first key, whatever its name. An error is logged and the profiles
     * parsed before it are returned.
     */
    public static List<Profile> parseProfileList(JsonReader reader) {
        List<Profile> profiles = new ArrayList<>();
        try {
            reader.beginObject();
            reader.nextName();
            reader.beginArray();
            while (reader.hasNext()) {
                Profile profile = parseProfile(reader);
                profiles.add(profile);
            }
            reader.endArray();
            reader.endObject();
        } catch (Exception e) {
            Logger.Companion.logWithPriority(4, "ERROR", e.toString());
        }
        return profiles;
    }

    /**
     * Parses hashtags only when the first key is "searchResults"; errors are logged, and the
     * results appended so far stay in the list.
     */
    public static void parseHashtagResults(JsonReader reader, List<Object> hashtagResults) {
        try {
            reader.beginObject();
            String header = reader.nextName();
            if (header.equals("searchResults")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    Hashtag hashtag = parseHashtag(reader);
                    hashtagResults.add(hashtag);
                }
                reader.endArray();
                reader.endObject();
            }
        } catch (Exception e) {
            Logger.Companion.logWithPriority(Log.INFO, "ERROR", "Error " + e.toString());
        }
    }

    /**
     * With null invitees, a group chat gets the ellipsis name, and messages and members are
     * appended to the shared chat lists.
     */
    public static ChatListItem parseChatSummary(JsonReader reader) throws IOException {
        return parseChatDetail(reader, null);
    }

}
