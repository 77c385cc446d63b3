/*
 * Drives MyFirebaseMessagingService with data messages built by push and checks what each one
 * does. A chat message refreshes the chat open on screen and posts a notification whose tap intent
 * reopens that chat, and two senders' chat notifications each lead to their own chat. Other keys
 * post a notification aimed at BaseActivity unless their arguments don't fit. receive hands a
 * message to a newly set-up service and then settles the app, so every assertion after it sees the
 * result, and tray reads the posted notifications back from Robolectric's notification manager.
 */
package com.telrero.petbar_android;

import static com.telrero.petbar_android.AppRun.call;
import static com.telrero.petbar_android.AppRun.first;
import static com.telrero.petbar_android.AppRun.shown;
import static com.telrero.petbar_android.AppRun.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.activity.BaseActivity;
import com.telrero.petbar_android.fragments.ChatDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages handed to MyFirebaseMessagingService as Firebase delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /** A data message as the backend pushes it. */
    private static RemoteMessage push(String key, String titleArgs, String bodyArgs, String chatId) {
        // The title key is derived from the body key, so "NOTIF_CHAT_NEW_MESSAGE_BODY" gives
        // "NOTIF_CHAT_NEW_MESSAGE_TITLE"; both argument lists are JSON arrays passed as strings.
        RemoteMessage.Builder builder = new RemoteMessage.Builder("petbar@fcm.googleapis.com")
                .addData("title_loc_key", key.replace("_BODY", "_TITLE")).addData("body_loc_key", key)
                .addData("title_loc_args", titleArgs).addData("body_loc_args", bodyArgs);
        // chatId is added only when given, since the comment pushes in the third test pass null.
        if (chatId != null) builder.addData("chatId", chatId);
        return builder.build();
    }

    private static void receive(AppRun app, RemoteMessage message) throws Exception {
        // Each call sets up a new service instance, and the message reaches it through
        // onMessageReceived as a delivered push would.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
        app.settle();
    }

    private static ShadowNotificationManager tray() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void newMessageReachesTheOpenChatAndTheTray() throws Exception {
        AppRun app = new AppRun();
        // Index 0 of each user goes into request paths and index 1 into friendIds, as in the calls
        // below.
        String[] gigi = user("gigi", "secret1"), demo = user("demo", "password");
        // gigi creates the chat with demo as the friend, and the id is taken from the response by
        // the regex group, so "chat":{"id":42 gives "42".
        String chatId = first("\"chat\":\\{\"id\":(\\d+)", call("POST", "chat/" + gigi[0],
                "{\"friendIds\":\"[" + demo[1] + "]\",\"message\":\"Pushed chat\"}"));
        Activity shown = app.logIn("demo", "password");
        shown.findViewById(R.id.container_tab_chat).performClick();
        app.settle();
        // The matched text view is climbed up to the RecyclerView's direct child so the click
        // lands on the row itself, which is what opens the chat.
        View row = shown(shown, "Pushed chat");
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        row.performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ChatDetailFragment.class));

        // The message is sent to the server first, and only then is the push announcing it
        // delivered.
        call("POST", "chat/message/" + gigi[0], "chatId=" + chatId + "&message=Are+you+there");
        receive(app, push("NOTIF_CHAT_NEW_MESSAGE_BODY", "[\"gigi\"]", "[\"gigi\",\"Are you there\"]", chatId));
        assertNotNull("the open chat shows the message", shown(shown, "Are you there"));
        assertNotNull("gigi's new message, the last he read, is marked seen", shown(shown, shown.getString(R.string.text_seen)));

        // The test expects the notification tag to be the body key followed by the sender's name,
        // with id 0.
        Notification posted = tray().getNotification("NOTIF_CHAT_NEW_MESSAGE_BODYgigi", 0);
        assertNotNull("a notification is posted", posted);
        // The saved intent is what a tap would start, so starting it through app.start stands in
        // for the tap.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(AppContainerActivity.class.getName(), tap.getComponent().getClassName());
        Activity opened = app.start(tap);
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ChatDetailFragment.class));
        assertNotNull("the tap opens the chat", shown(opened, "Are you there"));
    }

    @Test
    public void eachChatsNotificationOpensItsOwnChat() throws Exception {
        AppRun app = new AppRun();
        String[] demo = user("demo", "password");
        String[] chatIds = new String[2];
        String[] senders = {"gigi", "cleo"};
        for (int i = 0; i < 2; i++) {
            chatIds[i] = first("\"chat\":\\{\"id\":(\\d+)", call("POST", "chat/" + user(senders[i], "secret1")[0],
                    "{\"friendIds\":\"[" + demo[1] + "]\",\"message\":\"Hello from " + senders[i] + "\"}"));
        }
        app.logIn("demo", "password");
        for (int i = 0; i < 2; i++) {
            receive(app, push("NOTIF_CHAT_NEW_MESSAGE_BODY", "[\"" + senders[i] + "\"]",
                    "[\"" + senders[i] + "\",\"Hello from " + senders[i] + "\"]", chatIds[i]));
        }
        // The tags differ per sender, so cleo's notification sits beside gigi's, and opening it
        // must show cleo's own chat.
        Notification second = tray().getNotification("NOTIF_CHAT_NEW_MESSAGE_BODYcleo", 0);
        Activity opened = app.start(shadowOf(second.contentIntent).getSavedIntent());
        assertNotNull("the second chat's notification opens that chat", shown(opened, "Hello from cleo"));
    }

    @Test
    public void otherPushesPostANotificationThatOpensTheApp() throws Exception {
        AppRun app = new AppRun();
        app.logIn("demo", "password");
        // Counting first lets the check ignore whatever the tray already holds.
        int before = tray().size();
        // The comment text takes one argument, so two body arguments are the wrong count.
        receive(app, push("NOTIF_COMMENT_BODY", "[\"gigi\"]", "[\"Nice\",\"extra\"]", null));
        assertEquals("a wrong argument count posts nothing", before, tray().size());

        receive(app, push("NOTIF_COMMENT_BODY", "[\"gigi\"]", "[\"Nice\"]", null));
        Notification posted = tray().getNotification("NOTIF_COMMENT_BODY", 0);
        assertNotNull(posted);
        // The posted text must equal the string resource filled with the single argument "Nice".
        assertEquals(app.activity.getString(R.string.notif_subtext_new_comment, "Nice"),
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(BaseActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
