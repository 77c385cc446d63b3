/*
 * Receives Firebase Cloud Messaging data pushes and turns them into system notifications and
 * in-app refresh commands. onMessageReceived first requires a stored "profiles" preference. It
 * then either reloads a visible notifications list and stops, or broadcasts an unread-count
 * update, parses the localization keys and argument arrays from the payload, and dispatches on the
 * body key. Each recognized key with the expected argument count builds a NotificationListing and
 * passes it to a post method; these differ mainly in the tap intent and the tag that lets a later
 * notification replace an earlier one. Chat keys also forward FragmentCommands to the chat
 * screens, but only while those screens are in front.
 */
package com.telrero.petbar_android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.activity.BaseActivity;
import com.telrero.petbar_android.chat.ChatMessageCommand;
import com.telrero.petbar_android.chat.ChatRenameCommand;
import com.telrero.petbar_android.chat.GroupChatSummary;
import com.telrero.petbar_android.fragments.ChatDetailFragment;
import com.telrero.petbar_android.fragments.ChatFragment;
import com.telrero.petbar_android.fragments.FragmentActions;
import com.telrero.petbar_android.fragments.NotificationsFragment;
import com.telrero.petbar_android.fragments.UserListFragment;
import com.telrero.petbar_android.pojos.NotificationListing;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.FragmentCommand;
import com.telrero.petbar_android.util.FragmentCommandBroadcaster;
import com.telrero.petbar_android.util.logging.Logger;

import com.google.android.gms.tasks.Task;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps no per-instance state: every message is handled from its own payload, the stored
 * preferences and whichever fragment AppContainerActivity reports as current.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * A null constant passed as the command payload when a chat-list refresh needs no data.
     */
    private static final Serializable EMPTY_EXTRA = null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> remoteMessageData;
        String bodyLiteralKey           = null;
        String headerLiteralKey         = null;
        JSONArray bodyLiteralArguments  = null;
        JSONArray headerLiteralArguments= null;
        // Stays -1 when the payload has no chatId, and is then still passed as-is to the chat
        // detail commands below.
        int targetChatId                = -1;

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // A missing preferences object or a missing "profiles" entry ends handling before anything
        // is broadcast or shown.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (preferences == null) {
            Logger.logDebug("FBMSG_INIT","Shared preferences not found." );
            return;
        }
        // Only the presence of this string is tested; its content is not parsed here, so any
        // non-null value counts as logged in.
        String profileRaw = preferences.getString("profiles", null);
        if (profileRaw == null) {
            Logger.logDebug("FBMSG_INIT", "Received notification while not logged in.");
            return;
        }
        // While the notifications screen is in front, its list is reloaded and the method returns,
        // so no system notification, unread update or chat command is produced for this message.
        if (refreshNotificationListIfVisible()) return;
        // Sent before the payload is validated, so unread counters refresh even for messages that
        // are rejected further down.
        FragmentCommand fCmd = new FragmentCommand(FragmentCommand.CommandType.UPDATE_UNREADS, null);
        FragmentCommandBroadcaster.sendCommand(getApplicationContext(), fCmd);
        remoteMessageData = remoteMessage.getData();
        if (remoteMessageData == null) {
            Logger.logDebug("FBMSG_INIT", "Received notification while not logged in.");
            return;
        }
        // The value of title_loc_key is held in bodyLiteralKey and body_loc_key in
        // headerLiteralKey; the switch dispatches on headerLiteralKey, and the argument arrays
        // keep the same title/body pairing.
        bodyLiteralKey          = remoteMessageData.get("title_loc_key");

        headerLiteralKey        = remoteMessageData.get("body_loc_key");
        if (remoteMessageData.containsKey("chatId")) {
            // parseInt is outside any try here, so a non-numeric chatId throws out of
            // onMessageReceived instead of being logged.
            targetChatId = Integer.parseInt(remoteMessageData.get("chatId"));
        }
        try {
            // An absent or malformed args entry lands in this catch, and the message is dropped
            // without a notification.
            bodyLiteralArguments = new JSONArray(remoteMessageData.get("title_loc_args"));
            headerLiteralArguments = new JSONArray(remoteMessageData.get("body_loc_args"));
        } catch (JSONException | NullPointerException jsonEx) {
            Logger.logDebug("JSON_ARR", "Error getting JSON array from message data");
            return;
        }
        // Checked only after both argument arrays parsed, so a message missing a key but also
        // lacking args is reported by the JSON branch above.
        if (bodyLiteralKey == null || headerLiteralKey == null) {
            Logger.logDebug("FBMSG_INIT", "Notification was received without body or arguments");
            return;
        }

        // Arrays are sized from the parsed lengths; each case below checks the header count before
        // indexing.
        int bodyLiteralArgCount         = bodyLiteralArguments.length();
        int headerLiteralArgCount       = headerLiteralArguments.length();
        String[] headerLiteralStrings   = new String[headerLiteralArgCount];
        String[] bodyLiteralStrings     = new String[bodyLiteralArgCount];

        try {
            for (int idx = 0; idx < bodyLiteralArgCount; idx++) {
                // The cast assumes every element is a JSON string; a number or nested value raises
                // ClassCastException, which the JSONException catch does not handle.
                bodyLiteralStrings[idx] = (String) bodyLiteralArguments.get(idx);
            }
            for (int idx = 0; idx < headerLiteralArgCount; idx++) {
                headerLiteralStrings[idx] = (String) headerLiteralArguments.get(idx);
            }
        } catch (JSONException jsonEx) {
            Logger.logDebug("JSON_ARR", "Error getting strings from JSON array");
            return;
        }
        try {
            // Each case acts only when the header argument count matches what that key expects
            // (one or two); otherwise the message is silently ignored. The numeric codes given to
            // getBasicTypedNotification are interpreted by NotificationListing.
            switch (headerLiteralKey) {
                case "NOTIF_FRIEND_REQUEST_BODY":
                    if (headerLiteralArgCount == 2) {
                        // Friend requests are the only case routed to postRequestNotification,
                        // which tries to open the follow-request list on tap.
                        NotificationListing listing =             NotificationListing.getBasicTypedNotification(
                            1, bodyLiteralStrings, headerLiteralStrings
                        );
                        postRequestNotification(headerLiteralKey, listing);
                    }
                    break;
                case "NOTIF_FRIEND_ACCEPT_BODY":
                    if (headerLiteralArgCount == 2) {
                        NotificationListing listing =
                                NotificationListing.getBasicTypedNotification(
                                        2, bodyLiteralStrings, headerLiteralStrings
                                );
                        postNotification(headerLiteralKey, listing);
                    }
                    break;
                case "NOTIF_ACCEPT_FRIEND_BODY":
                    if (headerLiteralArgCount == 2) {
                        NotificationListing listing =
                                NotificationListing.getBasicTypedNotification(
                                        3, bodyLiteralStrings, headerLiteralStrings
                                );
                        postNotification(headerLiteralKey, listing);
                    }
                    break;
                case "NOTIF_POST_LIKE_BODY":
                    if (headerLiteralArgCount == 1) {
                        NotificationListing listing =
                                NotificationListing.getBasicTypedNotification(
                                        4,
                                        bodyLiteralStrings, headerLiteralStrings
                                );
                        postNotification(headerLiteralKey, listing);
                    }
                    break;
                case "NOTIF_POST_DISLIKE_BODY":
                    if (headerLiteralArgCount == 1) {
                        NotificationListing listing =
                                NotificationListing.getBasicTypedNotification(
                                        5,
                                        bodyLiteralStrings, headerLiteralStrings
                                );
                        postNotification(headerLiteralKey, listing);
                    }
                    break;
                case "NOTIF_USER_FOLLOW_BODY":
                    if (headerLiteralArgCount == 2) {
                        NotificationListing listing =
                                NotificationListing.getBasicTypedNotification(
                                        6,
                                        bodyLiteralStrings, headerLiteralStrings
                                );
                        postNotification(headerLiteralKey, listing);
                    }
                    break;
                case "NOTIF_POST_FEATURED_ON_PETBAR_TV_BODY":
                    if (headerLiteralArgCount == 1) {
                        NotificationListing listing =
                                NotificationListing.getBasicTypedNotification(
                                        7, bodyLiteralStrings, headerLiteralStrings
                                );
                        postNotification(headerLiteralKey, listing);
                    }
                    break;
                case "NOTIF_REMINDER_BODY":
                    if (headerLiteralArgCount == 1) {
                        NotificationListing listing =
                                NotificationListing.getBasicTypedNotification(
                                        8, bodyLiteralStrings, headerLiteralStrings
                                );
                        postNotification(headerLiteralKey, listing);
                    }
                    break;
                // Recognized key that deliberately produces neither a notification nor a command.
                case "NOTIF_INSURANCE_BODY":
                    break;
                case "NOTIF_CHAT_STARTED_BODY":
                    if (headerLiteralArgCount == 2) {
                        // sendToFragment does nothing unless ChatFragment is the current fragment.
                        sendToFragment(ChatFragment.class, FragmentCommand.CommandType.UPDATE_CHAT_THREADS, EMPTY_EXTRA);
                        NotificationListing listing = NotificationListing.getBasicTypedNotification(
                            11, bodyLiteralStrings, headerLiteralStrings
                        );
                        // The tag joins the key and the first body argument, e.g.
                        // "NOTIF_CHAT_STARTED_BODY" + "Walkers" gives
                        // "NOTIF_CHAT_STARTED_BODYWalkers": repeats for the same argument replace
                        // each other, different ones stack. An empty body array throws here and is
                        // caught below.
                        postBasicNotification(headerLiteralKey + bodyLiteralStrings[0], listing);
                    }
                    break;
                case "NOTIF_CHAT_USER_ADDED_BODY":
                    if (headerLiteralArgCount == 2) {
                        sendToFragment(ChatFragment.class, FragmentCommand.CommandType.UPDATE_CHAT_THREADS, EMPTY_EXTRA);
                        // The chat detail screen reloads only if it is in front; the id may be -1
                        // when the payload had none.
                        sendToFragment(ChatDetailFragment.class, FragmentCommand.CommandType.RELOAD_CHAT, targetChatId);
                        NotificationListing listing = NotificationListing.getBasicTypedNotification(
                            12, bodyLiteralStrings, headerLiteralStrings
                        );
                        postBasicNotification(headerLiteralKey + bodyLiteralStrings[0], listing);
                    }
                    break;
                case "NOTIF_CHAT_YOU_ADDED_BODY":
                    if (headerLiteralArgCount == 1) {
                        sendToFragment(ChatFragment.class, FragmentCommand.CommandType.UPDATE_CHAT_THREADS, EMPTY_EXTRA);
                        NotificationListing listing = NotificationListing.getBasicTypedNotification(
                                13, bodyLiteralStrings, headerLiteralStrings
                        );
                        postBasicNotification(headerLiteralKey + bodyLiteralStrings[0], listing);
                    }
                    break;
                case "NOTIF_CHAT_USER_KICKED_BODY":
                    if (headerLiteralArgCount == 2) {
                        sendToFragment(ChatFragment.class, FragmentCommand.CommandType.UPDATE_CHAT_THREADS, EMPTY_EXTRA);
                        sendToFragment(ChatDetailFragment.class, FragmentCommand.CommandType.RELOAD_CHAT, targetChatId);
                        NotificationListing listing = NotificationListing.getBasicTypedNotification(
                            14, bodyLiteralStrings, headerLiteralStrings
                        );
                        postBasicNotification(headerLiteralKey + bodyLiteralStrings[0], listing);
                    }
                    break;
                case "NOTIF_CHAT_YOU_KICKED_BODY":
                    if (headerLiteralArgCount == 1) {
                        sendToFragment(ChatFragment.class, FragmentCommand.CommandType.UPDATE_CHAT_THREADS, EMPTY_EXTRA);
                        NotificationListing listing = NotificationListing.getBasicTypedNotification(
                                15, bodyLiteralStrings, headerLiteralStrings
                        );
                        postBasicNotification(headerLiteralKey + bodyLiteralStrings[0], listing);
                    }
                    break;
                case "NOTIF_CHAT_USER_LEFT_BODY":
                    if (headerLiteralArgCount == 1) {
                        sendToFragment(ChatFragment.class, FragmentCommand.CommandType.UPDATE_CHAT_THREADS, EMPTY_EXTRA);
                        sendToFragment(ChatDetailFragment.class, FragmentCommand.CommandType.RELOAD_CHAT, targetChatId);
                        NotificationListing listing = NotificationListing.getBasicTypedNotification(
                                16, bodyLiteralStrings, headerLiteralStrings
                        );
                        postBasicNotification(headerLiteralKey + bodyLiteralStrings[0], listing);
                    }
                    break;
                case "NOTIF_CHAT_NEW_MESSAGE_BODY":
                    if (headerLiteralArgCount == 2) {
                        // Ensure this is not a sent message.
                        Profile myProfile = ApiHandler.getCurrentProfile();
                        // With no current profile, the message is treated as coming from someone
                        // else and notified.
                        if (myProfile == null || !headerLiteralStrings[0].equals(myProfile.getProfileName())) {
                            // Only the chat id and the name from the first body argument are
                            // meaningful; the summary is the extra for the tap intent in
                            // postChatNotification.
                            GroupChatSummary targetChat = new GroupChatSummary(
                                    targetChatId, bodyLiteralStrings[0], 0, "", "", "", 0, null
                            );
                            ChatMessageCommand detailMessage = new ChatMessageCommand(
                                    targetChatId, headerLiteralStrings[0], headerLiteralStrings[1]
                            );
                            // If chat details should be reloaded without jumping anywhere, try to get the attention of
                            // the chat detail fragment first.  If that fragment is not visible, failover to just
                            // reloading the chat list.
                            if (!trySendToFragment(
                                    ChatDetailFragment.class,
                                    FragmentCommand.CommandType.NEW_CHAT_MESSAGE,
                                    detailMessage
                            )) {
                                // Reached when the detail screen is not in front or did not accept
                                // the command; the chat list refreshes only if that fragment is
                                // current.
                                sendToFragment(
                                        ChatFragment.class,
                                        FragmentCommand.CommandType.UPDATE_CHAT_THREADS,
                                        EMPTY_EXTRA
                                );
                            }
                            NotificationListing listing = NotificationListing.getBasicTypedNotification(
                                    17, bodyLiteralStrings, headerLiteralStrings
                            );
                            // Unlike the other chat cases, the tap intent carries targetChat, so
                            // opening the notification can lead to this chat.
                            postChatNotification(headerLiteralKey + bodyLiteralStrings[0], listing, targetChat);
                        }
                    }
                    break;
                case "NOTIF_CHAT_RENAME_BODY":
                    if (headerLiteralArgCount == 2) {
                        sendToFragment(ChatFragment.class, FragmentCommand.CommandType.UPDATE_CHAT_THREADS, EMPTY_EXTRA);
                        // The new name comes from the first body argument and is applied by the
                        // detail screen only while it is in front.
                        ChatRenameCommand cmd = new ChatRenameCommand(targetChatId, bodyLiteralStrings[0]);
                        sendToFragment(ChatDetailFragment.class, FragmentCommand.CommandType.UPDATE_CHAT_NAME, cmd);
                        NotificationListing listing = NotificationListing.getBasicTypedNotification(
                                18, bodyLiteralStrings, headerLiteralStrings
                        );
                        postBasicNotification(headerLiteralKey + bodyLiteralStrings[0], listing);
                    }
                    break;
                case "NOTIF_MENTION_IN_POST_BODY":
                    if (headerLiteralArgCount == 2) {
                        NotificationListing listing = NotificationListing.getBasicTypedNotification(
                                20, bodyLiteralStrings, headerLiteralStrings
                        );
                        postNotification(headerLiteralKey, listing);
                    }
                    break;
                case "NOTIF_MENTION_IN_COMMENT_BODY":
                    if (headerLiteralArgCount == 2) {
                        NotificationListing listing = NotificationListing.getBasicTypedNotification(
                            21, bodyLiteralStrings, headerLiteralStrings
                        );
                        postNotification(headerLiteralKey, listing);
                    }
                    break;
                case "NOTIF_COMMENT_BODY":
                    if (headerLiteralArgCount == 1) {
                        NotificationListing listing = NotificationListing.getBasicTypedNotification(
                            10, bodyLiteralStrings, headerLiteralStrings
                        );
                        postNotification(headerLiteralKey, listing);
                    }
                    break;
                case "NOTIF_NEW_POST_BODY":
                    if (headerLiteralArgCount == 1) {
                        NotificationListing listing = NotificationListing.getBasicTypedNotification(
                                19, bodyLiteralStrings, headerLiteralStrings
                        );
                        postNotification(headerLiteralKey, listing);
                    }
                    break;
                case "NOTIF_INVITE_COOWN_BODY":
                    if (headerLiteralArgCount == 2) {
                        NotificationListing listing = NotificationListing.getBasicTypedNotification(
                            22, bodyLiteralStrings, headerLiteralStrings
                        );
                        postNotification(headerLiteralKey, listing);
                    }
                    break;
                case "NOTIF_REVOKE_COOWN_BODY":
                    if (headerLiteralArgCount == 2) {
                    NotificationListing listing = NotificationListing.getBasicTypedNotification(
                        23, bodyLiteralStrings, headerLiteralStrings
                        );
                        postNotification(headerLiteralKey, listing);
                    }
                    break;
                case "NOTIF_ACCEPT_COOWN_BODY":
                    if (headerLiteralArgCount == 2) {
                        NotificationListing listing = NotificationListing.getBasicTypedNotification(
                            24, bodyLiteralStrings, headerLiteralStrings
                        );
                        postNotification(headerLiteralKey, listing);
                    }
                    break;

                default:
                    // Unrecognized keys are shown raw, with title_loc_key as the title and
                    // body_loc_key as the text, and no localization.
                    postSimpleNotification(bodyLiteralKey, headerLiteralKey);
                    break;
            }
        } catch (Exception e) {
            // Any exception from a case or a post method ends handling here with only a debug log.
            Logger.logDebug("H_NOTIF", "Error issuing notification");
        }
    }

    @Override
    public void onNewToken(String token) {
        // Only logs the event; the token itself is not stored or sent anywhere by this method.
        Log.d(TAG, "Refreshed token received");
    }

    /**
     * Returns true only when the notifications fragment is in front and the reload command was
     * broadcast; onMessageReceived then stops.
     */
    private boolean refreshNotificationListIfVisible() {
        if (isAppContainerAvailable() && AppContainerActivity.isCurrentFragmentClass(NotificationsFragment.class)) {
            FragmentCommand targetCommand = new FragmentCommand(FragmentCommand.CommandType.UPDATE_NOTIFICATION_LIST, null);
            FragmentCommandBroadcaster.sendCommand(getApplicationContext(), targetCommand);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the broadcaster's delivery result, or false without sending anything when the given
     * fragment class is not current.
     */
    private boolean trySendToFragment(Class<? extends FragmentActions> fragClass, FragmentCommand.CommandType type, Serializable data) {
        if (isAppContainerAvailable() && AppContainerActivity.isCurrentFragmentClass(fragClass)) {
            FragmentCommand targetCommand = new FragmentCommand(type, data);
            return FragmentCommandBroadcaster.sendCommandWithResult(getApplicationContext(), targetCommand);
        }
        return false;
    }

    /**
     * Fire-and-forget form of trySendToFragment: the command is broadcast only if the fragment
     * class is current, and the outcome is not reported.
     */
    private void sendToFragment(Class<? extends FragmentActions> fragClass, FragmentCommand.CommandType type, Serializable data) {
        if (isAppContainerAvailable() && AppContainerActivity.isCurrentFragmentClass(fragClass)) {
            FragmentCommand targetCommand = new FragmentCommand(type, data);
            FragmentCommandBroadcaster.sendCommand(getApplicationContext(), targetCommand);
        }
    }

    /**
     * Class.forName with initialize=true forces AppContainerActivity's static setup to run before
     * its static queries are used; only ClassNotFoundException yields false.
     */
    private boolean isAppContainerAvailable() {
        try {
            Class.forName(AppContainerActivity.class.getName(), true, AppContainerActivity.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException cnfEx) {
            Logger.logDebug("ClassLoadError", "AppContainerActivity");
            return false;
        }
    }

    /**
     * Same display as a chat notification, but the chat-detail intent gets a null extra.
     */
    private void postBasicNotification(String notificationKey, NotificationListing notification) {
        postChatNotification(notificationKey, notification, null);
    }

    /**
     * Three stages each have their own try: a failed intent or a failed build returns without
     * posting; a failed dispatch is only logged. Posting with the same tag replaces the previous
     * notification for that key.
     */
    private void postChatNotification(String notificationKey, NotificationListing notification, Serializable extra) {
        PendingIntent pendingIntent = null;
        try {
            // The target intent comes from ContainerIntents.chatDetailIntent; extra is passed
            // through unchanged and may be null.
            Intent intent = AppContainerActivity.ContainerIntents.chatDetailIntent(this, extra);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets this pending intent fire only once. The request code follows the
            // notification key, so each chat keeps its own pending intent.
            pendingIntent = PendingIntent.getActivity(this, notificationKey.hashCode(), intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception e) {
            Logger.logDebug("CHAT_NOTIF", "Failed to generate the pending intent");
            return;
        }
        NotificationCompat.Builder notificationBuilder;
        try {
            Resources resourceProvider = getResources();
            String channelId = getString(R.string.default_notification_channel_id);
            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The channel id given to the constructor is overridden by setChannelId with the id
            // from ensureNotificationChannel, which is "" below Android O. The setLights numbers
            // are the on and off durations in milliseconds.
            notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setChannelId(ensureNotificationChannel())
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentTitle(notification.getHeaderText(resourceProvider))
                    .setContentText(notification.getContentText(resourceProvider))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setLights(getResources().getColor(R.color.PetPinkDefault), 103, 3897);
            // The content intent is set only when one was created, so the notification can still
            // be posted without a tap action.
            if (pendingIntent != null) {
                notificationBuilder.setContentIntent(pendingIntent);
            }
        } catch (Exception ex) {
            Logger.logDebug("CHAT_NOTIF", "Failed to build a notification");
            return;
        }
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The notification id is fixed at 0, so the tag alone decides which earlier
                // notification is replaced.
                notificationManager.notify(notificationKey, 0, notificationBuilder.build());
            }
        } catch (Exception ex) {
            Logger.logDebug("CHAT_NOTIF", "Failed to dispatch a notification");
        }
    }

    /**
     * Tries to make the tap open the follow-request list for the profile named by the second body
     * argument. If lookup fails or throws, it still posts, just without a tap action. Code after
     * the first try is unguarded, so failures there reach the caller's catch.
     */
    private void postRequestNotification(String notificationKey, NotificationListing notification) {
        PendingIntent pendingIntent = null;
        try {
            String[] args = notification.getBodyArgs();
            // Requires at least two body arguments; args[1] is treated as the other party's
            // profile name for findProfileByName.
            if (args != null && args.length > 1) {
                String otherParty = args[1];
                Profile profile = ApiHandler.findProfileByName(otherParty);
                if (profile != null) {
                    Intent intent = AppContainerActivity.ContainerIntents.userListIntent(
                            this, profile, UserListFragment.ListType.MY_FOLLOW_REQUESTS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(this, notificationKey.hashCode(), intent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }
        } catch (Exception e) {
            // Logged and then ignored, so the notification still goes out with pendingIntent still
            // null.
            Logger.logDebug(TAG, e.toString());
        }
        Resources resourceProvider                          = getResources();
        String channelId                                    = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri                                 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder    = new NotificationCompat.Builder(this, channelId)
                .setChannelId(ensureNotificationChannel())
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(notification.getHeaderText(resourceProvider))
                .setContentText(notification.getContentText(resourceProvider))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setLights(getResources().getColor(R.color.PetPinkDefault), 103, 3897);
        if (pendingIntent != null) {
            notificationBuilder.setContentIntent(pendingIntent);
        }
        NotificationManager notificationManager             = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationKey, 0, notificationBuilder.build());
        }
    }

    /**
     * Every notification from here opens BaseActivity through a PendingIntent with request code 0.
     * Unlike the chat and request variants, none of these steps is guarded, so errors propagate to
     * onMessageReceived.
     */
    private void postNotification(String notificationKey, NotificationListing notification) {
        Intent intent                                       = new Intent(this, BaseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent                         = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Resources resourceProvider                          = getResources();
        String channelId                                    = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri                                 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
            .setChannelId(ensureNotificationChannel())
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(notification.getHeaderText(resourceProvider))
            .setContentText(notification.getContentText(resourceProvider))
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setLights(getResources().getColor(R.color.PetPinkDefault), 103, 3897)
            .setContentIntent(pendingIntent);
        NotificationManager notificationManager             = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationKey, 0, notificationBuilder.build());
        }
    }

    /**
     * Displays the two strings verbatim, with no resource lookup, and uses the same BaseActivity
     * tap target as postNotification.
     */
    private void postSimpleNotification(String title, String body) {
        Intent intent                                       = new Intent(this, BaseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent                         = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        String channelId                                    = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri                                 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder    = new NotificationCompat.Builder(this, channelId)
                .setChannelId(ensureNotificationChannel())
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setLights(getResources().getColor(R.color.PetPinkDefault), 103, 3897)
                .setContentIntent(pendingIntent);
        // The tag is the plain concatenation, e.g. title "A" and body "B" give "AB", so identical
        // pairs replace one another.
        String postName                                     = title + body;
        NotificationManager notificationManager             = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(postName, 0, notificationBuilder.build());
        }
    }

    /**
     * Called on every post; creating a channel with an existing id does not duplicate it, and the
     * system updates its name and description. Below Android O, channels do not exist and "" is
     * returned.
     */
    private String ensureNotificationChannel() {
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }
        // A fixed id, separate from the default_notification_channel_id string passed to the
        // builder constructors, which setChannelId overrides.
        String channelId        = "PetbarChannel";
        String textName         = getResources().getString(R.string.notification_channel_visible_name);
        String desc             = getResources().getString(R.string.notification_channel_visible_description);

        NotificationChannel notificationChannel = new NotificationChannel(channelId, textName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription(desc);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(notificationChannel);
        }
        return channelId;
    }

    /**
     * Log tag shared by the Log.d calls in this class and by postRequestNotification's error log.
     */
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Asynchronously gets the current instance id and passes its token to the callback on
     * completion. A missing result or a failed task gives the callback null.
     */
    public static void fetchDeviceToken(final ResultCallback<String> callback) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener((Task<com.google.firebase.iid.InstanceIdResult> task) -> {
            String target = null;
            try {
                // getResult throws when the task failed, which is what routes failures into the
                // catch below.
                com.google.firebase.iid.InstanceIdResult stuff = task.getResult();
                if (stuff != null) {
                    target = stuff.getToken();
                }
                Log.d("TOKEN", "Refreshed token received");
                callback.accept(target);
            } catch (Exception e) {
                Log.d("TOKEN", "Failed to get device token: " + e.getMessage());
                target = null;
                callback.accept(target);
            }
        });
    }
}
