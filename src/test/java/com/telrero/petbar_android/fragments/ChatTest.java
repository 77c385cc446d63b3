/*
 * Exercises the chat tab end to end. The other users are created and driven through HTTP calls
 * made with AppRun.call, while demo is driven through the app's views; the tests then check the
 * screen, the server's replies, or both. A server user is an array holding the login token and
 * then the id, the same shape demo() builds from its log-in reply. In every test the setup calls
 * run before openChatTab. openChat, send, confirmDialog and openMembers wait or settle, so the
 * next assertion sees the updated screen. PhoneContacts serves a one-row address book for the
 * contacts permission path.
 */
package com.telrero.petbar_android.fragments;

import static com.telrero.petbar_android.AppRun.call;
import static com.telrero.petbar_android.AppRun.findText;
import static com.telrero.petbar_android.AppRun.first;
import static com.telrero.petbar_android.AppRun.layOut;
import static com.telrero.petbar_android.AppRun.rowOf;
import static com.telrero.petbar_android.AppRun.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Chats from the container's chat tab; the other users are signed up through the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Wraps call so it can be used inside a waitFor lambda; any exception becomes an
     * AssertionError.
     */
    private static String call0(String method, String path) {
        try {
            return call(method, path, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Every other user shares one password. The array holds the token first and the id second,
     * matching demo().
     */
    private static String[] user(String name) throws Exception {
        return AppRun.user(name, "secret1");
    }

    private static String[] demo() throws Exception {
        // Each call logs demo in again, then pulls the loginToken and the numeric id out of the
        // JSON reply with regexes.
        String login = call("POST", "login", "userName=demo&password=password");
        return new String[]{first("\"loginToken\":\"(\\w+)\"", login), first("\"id\":(\\d+)", login)};
    }

    /** A chat the other user starts with demo; returns its id. */
    private static String chatWithDemo(String[] other, String text) throws Exception {
        // The other user's token goes in the path. The JSON body sends friendIds as a string
        // holding a bracketed list of ids, here only demo's id.
        String chat = call("POST", "chat/" + other[0], "{\"friendIds\":\"[" + demo()[1] + "]\",\"message\":\"" + text + "\"}");
        // first returns the capture group, which is the id of the chat object in the reply.
        return first("\"chat\":\\{\"id\":(\\d+)", chat);
    }

    /** Opens the listed chat whose last message is the text, with a click on its row. */
    private static void openChat(AppRun app, Activity shown, String lastMessage) throws Exception {
        // Chats are found by the text of their last message, and the click goes to the list row
        // that holds that text.
        View last = shown(shown, lastMessage);
        assertNotNull("the chat is listed", last);
        rowOf(last).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ChatDetailFragment.class));
        // The chat detail counts as loaded once its loading image is no longer visible, so callers
        // can read messages straight away.
        AppRun.waitFor(() -> shown.findViewById(R.id.chat_msg_loading_image).getVisibility() != View.VISIBLE);
    }

    /** Types the text into the chat input and sends it with the keyboard's send action. */
    private static EditText send(Activity shown, String text) throws Exception {
        EditText input = shown.findViewById(R.id.txt_new_chat_msg);
        input.setText(text);
        // IME_ACTION_SEND runs the same path as the keyboard's send key.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Waiting until the input is enabled lets a send that is still in progress finish before
        // the caller checks anything.
        AppRun.waitFor(input::isEnabled);
        return input;
    }

    private static void follow(String[] from, String[] to) throws Exception {
        // The follower's token goes in the path and the followed user's id goes in profileId.
        call("POST", "follow/" + from[0], "profileId=" + to[1] + "&follow=true");
    }

    /** Confirms the latest dialog with its positive button. */
    private static void confirmDialog(AppRun app) throws Exception {
        app.settle();
        // Settling first lets the dialog appear. The dialog may be an AppCompat or a framework
        // AlertDialog, so the positive button is taken from whichever class it is. Settling again
        // afterwards runs the work started by the click.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        (dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE)).performClick();
        app.settle();
    }

    /** From an open chat, its settings button opens the members list. */
    private static void openMembers(AppRun app, Activity shown) throws Exception {
        // In an open chat, the first toolbar button is the settings action.
        shown.findViewById(R.id.container_toolbar_button_0).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ChatMembersListFragment.class));
    }

    /**
     * Logs demo in and switches to the chat tab; every test calls this after its server setup.
     */
    private Activity openChatTab(AppRun app) throws Exception {
        Activity shown = app.logIn("demo", "password");
        shown.findViewById(R.id.container_tab_chat).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ChatFragment.class));
        return shown;
    }

    @Test
    public void chatsAndSuggestedFriendsAreListed() throws Exception {
        AppRun app = new AppRun();
        String[] gigi = user("gigi");
        chatWithDemo(gigi, "Walk at noon?");
        Activity shown = openChatTab(app);
        View last = shown(shown, "Walk at noon?");
        assertNotNull("the chat is listed with its last message", last);
        assertNotNull("with the other member as its name and 2 unread", findText(rowOf(last), "(2) gigi"));

        shown.findViewById(R.id.btn_tab_recommended).performClick();
        // Whatever userName comes first in demo's recommendedFriends reply is the one the tab must
        // list.
        String top = first("\"userName\":\"(\\w+)\"", call("GET", "recommendedFriends/" + demo()[0], null));
        assertNotNull("the server's first suggestion is listed", shown(shown, top));
        assertNotNull(shown(shown, shown.getString(R.string.text_suggested_profiles)));

        // The phone's contacts follow once READ_CONTACTS, which the tab asks for, is granted.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(shown).getLastRequestedPermission();
        // Opening the recommended tab asks for READ_CONTACTS. The request's code and permissions
        // are then echoed back to the activity as granted.
        assertEquals(android.Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        // The provider is registered under ContactsContract.AUTHORITY, so the app's contacts query
        // reaches PhoneContacts.
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
        // The permission is granted on the application as well, so a permission check also passes,
        // not just the callback.
        shadowOf(shown.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        shown.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull("a contact is offered an invitation", shown(shown, "Gus Walker"));
        assertNotNull(shown(shown, shown.getString(R.string.text_invite_contacts)));
    }

    /** The phone's address book, holding one contact with a number. */
    public static class PhoneContacts extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row under whatever projection is requested. The row has three values, so the
         * projection must have exactly three columns, or MatrixCursor.addRow throws.
         */
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            cursor.addRow(new Object[]{"Gus Walker", "+61400000009", null});
            return cursor;
        }
        /**
         * Only queries are served; type lookups and writes do nothing.
         */
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void openedChatShowsItsMessagesAndOlderPages() throws Exception {
        AppRun app = new AppRun();
        String[] gigi = user("gigi");
        String chatId = chatWithDemo(gigi, "Page 0");
        // Gigi posts 24 more messages, so the chat holds 25 of them, Page 0 to Page 24.
        for (int i = 1; i <= 24; i++) call("POST", "chat/message/" + gigi[0], "chatId=" + chatId + "&message=Page+" + i);
        Activity shown = openChatTab(app);
        openChat(app, shown, "Page 24");
        assertNotNull(shown(shown, "Page 24"));
        androidx.recyclerview.widget.RecyclerView list = shown.findViewById(R.id.chat_msg_recycler_view);
        // Only 20 of the 25 messages are shown when the chat opens.
        assertEquals(20, list.getAdapter().getItemCount());

        AppRun.pullToRefresh(shown.findViewById(R.id.chat_pull_refresher));
        // The older messages join the adapter's list one by one as the reply is read.
        AppRun.waitFor(() -> list.getAdapter().getItemCount() >= 26);
        assertEquals("the older page is added", 26, list.getAdapter().getItemCount());
        // Position 25 is the last index of 26 items, so scrolling there brings the oldest message
        // on screen.
        list.scrollToPosition(25);
        assertNotNull("the first message is shown", shown(shown, "Page 0"));
    }

    @Test
    public void messagesAreSentToPrivateAndGroupChats() throws Exception {
        AppRun app = new AppRun();
        String[] gigi = user("gigi"), dora = user("dora");
        String privateId = chatWithDemo(gigi, "Ping from Gigi");
        String groupId = first("\"chat\":\\{\"id\":(\\d+)", call("POST", "chat/" + gigi[0],
                "{\"friendIds\":\"[" + demo()[1] + "," + dora[1] + "]\",\"message\":\"Group hello\"}"));
        Activity shown = openChatTab(app);

        openChat(app, shown, "Ping from Gigi");
        // The message box takes most of its row, beside the profile switcher.
        layOut(shown.getWindow().getDecorView());
        View box = shown.findViewById(R.id.txt_new_chat_msg);
        // Layout gives the views real widths. The box must be more than three quarters of its
        // parent, for example over 750 pixels in a 1000-pixel row.
        assertTrue(box.getWidth() > ((View) box.getParent()).getWidth() * 3 / 4);
        EditText input = send(shown, "Pong from Demo");
        // A sent message clears the input box.
        assertEquals("", input.getText().toString());
        assertNotNull(shown(shown, "Pong from Demo"));
        // Read with gigi's token, the server's copy of the private chat holds the message too.
        assertTrue(call("GET", "chat/" + gigi[0] + "/" + privateId, null).contains("Pong from Demo"));

        // Text that is only whitespace is refused with a toast and stays in the box, unlike a
        // message that is sent.
        send(shown, "   ");
        assertEquals(shown.getString(R.string.error_nothing_entered), ShadowToast.getTextOfLatestToast());
        assertEquals("   ", input.getText().toString());

        // Sent as the pet, chosen in the profile switcher: the pet is added to the chat first.
        shown.findViewById(R.id.btn_chat_show_current_profile).performClick();
        app.settle();
        // The switcher is a framework DialogFragment and is found by its tag.
        android.app.DialogFragment switcher = (android.app.DialogFragment) shown.getFragmentManager().findFragmentByTag("PROFILE_SWITCHER");
        // Rex's entry shows text_not_in_chat. The loop climbs from that text to the direct child
        // of the switcher layout, which takes the click.
        View pet = findText(switcher.getView(), shown.getString(R.string.text_not_in_chat, "rex"));
        while (((View) pet.getParent()).getId() != R.id.layout_fragment_profile_switcher) pet = (View) pet.getParent();
        pet.performClick();
        app.settle();
        send(shown, "Woof from Rex");
        // Rex is added to the chat before the message is sent, so the server's chat is polled
        // until the text arrives.
        AppRun.waitFor(() -> call0("GET", "chat/" + gigi[0] + "/" + privateId).contains("Woof from Rex"));
        String seen = call("GET", "chat/" + gigi[0] + "/" + privateId, null);
        assertTrue(seen, seen.contains("\"userName\":\"rex\""));
        assertTrue(seen.contains("Woof from Rex"));

        // Back returns to the chat list so that the group chat can be opened.
        shown.onBackPressed();
        app.settle();
        openChat(app, shown, "Group hello");
        send(shown, "Group reply");
        assertNotNull(shown(shown, "Group reply"));
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ChatDetailFragment.class));
        // Read with dora's token, the group holds the reply.
        assertTrue(call("GET", "chat/" + dora[0] + "/" + groupId, null).contains("Group reply"));
    }

    @Test
    public void seenStaysUnderTheReadMessageWhenAnotherIsSent() throws Exception {
        AppRun app = new AppRun();
        String[] gigi = user("gigi");
        String chatId = chatWithDemo(gigi, "Are you up");
        // Demo replies over HTTP and gigi then reads the chat, so demo's "Up now" is the message
        // that carries the seen mark.
        call("POST", "chat/message/" + demo()[0], "chatId=" + chatId + "&message=Up+now");
        call("GET", "chat/" + gigi[0] + "/" + chatId, null); // gigi reads the reply
        Activity shown = openChatTab(app);
        openChat(app, shown, "Up now");
        String seen = shown.getString(R.string.text_seen);
        assertNotNull(shown(shown, seen));

        // Gigi has not read "Breakfast?", so the seen mark must stay on the earlier message and
        // not move to this one.
        send(shown, "Breakfast?");
        assertNotNull(shown(shown, "Breakfast?"));
        app.settle();
        assertNotNull("the read message is still marked", shown(shown, seen));
    }

    @Test
    public void chosenFriendGetsANewChatWithTheFirstMessage() throws Exception {
        AppRun app = new AppRun();
        String[] cleo = user("cleo"), me = demo();
        // The follows are set up in both directions before the tab loads.
        follow(me, cleo);
        follow(cleo, me);
        Activity shown = openChatTab(app);
        // The same toolbar button opens the participant chooser and then confirms the choice, so
        // one view reference is clicked three times.
        View confirm = shown.findViewById(R.id.container_toolbar_button_0);
        confirm.performClick(); // the chat tab's new-chat button
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ChatChooseParticipantsFragment.class));

        confirm.performClick();
        // Confirming with nobody chosen only shows a toast and stays on the chooser.
        assertEquals(shown.getString(R.string.error_must_choose_friends_open_chat), ShadowToast.getTextOfLatestToast());
        EditText search = shown.findViewById(R.id.edit_find_friends);
        search.setText("zz");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "zz" matches no friend, so the list comes back empty.
        assertEquals(0, ((androidx.recyclerview.widget.RecyclerView) shown.findViewById(R.id.chat_new_message_recycler_view)).getAdapter().getItemCount());
        search.setText("cl");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View friend = shown(shown, "cleo");
        assertNotNull("the friend is found", friend);
        // Clicking the row selects cleo; the confirm click after it opens the new chat.
        rowOf(friend).performClick();
        confirm.performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ChatDetailFragment.class));

        send(shown, "Hello Cleo");
        assertNotNull(shown(shown, "Hello Cleo"));
        // The new chat and its first message appear in cleo's chat list on the server.
        assertTrue("the first message created the chat", call("GET", "chats/" + cleo[0], null).contains("Hello Cleo"));
    }

    @Test
    public void membersAreAddedKickedAndLeft() throws Exception {
        AppRun app = new AppRun();
        String[] gigi = user("gigi"), dora = user("dora"), eve = user("eve"), me = demo();
        // This two-person chat is used to show that its only other member cannot be kicked.
        chatWithDemo(gigi, "Just us two");
        String groupId = first("\"chat\":\\{\"id\":(\\d+)", call("POST", "chat/" + gigi[0],
                "{\"friendIds\":\"[" + me[1] + "," + dora[1] + "]\",\"message\":\"Members meet\"}"));
        follow(me, eve);
        follow(eve, me);
        Activity shown = openChatTab(app);

        openChat(app, shown, "Just us two");
        RecyclerView messages = AppRun.view(shown, R.id.chat_msg_recycler_view);
        // The count is taken before leaving, to compare it after coming back.
        int count = messages.getAdapter().getItemCount();
        openMembers(app, shown);
        // A long click on a member asks to kick them; in a two-person chat the request is refused
        // with a toast.
        rowOf(shown(shown, "gigi")).performLongClick();
        app.settle();
        assertEquals("the last other member is not kicked", shown.getString(R.string.error_cannot_kick_last), ShadowToast.getTextOfLatestToast());

        // Back shows the chat as it was, each message once.
        shown.onBackPressed();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ChatDetailFragment.class));
        assertEquals(count, messages.getAdapter().getItemCount());
        shown.onBackPressed();
        app.settle();
        openChat(app, shown, "Members meet");
        openMembers(app, shown);
        assertNotNull(shown(shown, "dora"));
        shown.findViewById(R.id.container_toolbar_button_1).performClick(); // add members
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ChatChooseParticipantsFragment.class));
        rowOf(shown(shown, "eve")).performClick();
        // In the chooser, the first toolbar button confirms the chosen members.
        shown.findViewById(R.id.container_toolbar_button_0).performClick();
        app.settle();
        assertEquals(shown.getString(R.string.toast_friends_added), ShadowToast.getTextOfLatestToast());
        assertTrue(AppContainerActivity.isCurrentFragmentClass(ChatMembersListFragment.class));
        assertNotNull("the added member is listed", shown(shown, "eve"));
        // Eve's token now reaches the group on the server.
        assertTrue(call("GET", "chat/" + eve[0] + "/" + groupId, null).contains("Members meet"));

        rowOf(shown(shown, "dora")).performLongClick();
        confirmDialog(app);
        AppRun.waitFor(() -> findText(shown.getWindow().getDecorView(), "dora") == null);
        assertNull("dora is kicked", findText(shown.getWindow().getDecorView(), "dora"));
        // When a kicked member reads the group, the server answers "Chat not found".
        assertTrue(call("GET", "chat/" + dora[0] + "/" + groupId, null).contains("Chat not found"));

        // A long click on demo's own row leaves the chat, confirmed through the same dialog.
        rowOf(shown(shown, "demo")).performLongClick();
        confirmDialog(app);
        AppRun.waitFor(() -> findText(shown.getWindow().getDecorView(), "demo") == null);
        assertTrue("demo left", call("GET", "chat/" + me[0] + "/" + groupId, null).contains("Chat not found"));
        // Gigi, who is still a member, finds the leave notification code in the chat.
        assertTrue(call("GET", "chat/" + gigi[0] + "/" + groupId, null).contains("CHAT_NOTIF_USER_LEFT"));
    }

    @Test
    public void renamedChatShowsItsNewName() throws Exception {
        AppRun app = new AppRun();
        String[] gigi = user("gigi"), dora = user("dora");
        String groupId = first("\"chat\":\\{\"id\":(\\d+)", call("POST", "chat/" + gigi[0],
                "{\"friendIds\":\"[" + demo()[1] + "," + dora[1] + "]\",\"message\":\"Name us\"}"));
        Activity shown = openChatTab(app);
        openChat(app, shown, "Name us");
        openMembers(app, shown);
        shown.findViewById(R.id.container_toolbar_button_0).performClick(); // rename
        app.settle();
        // The rename dialog's input is filled in before its positive button is clicked.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_rename_chat_input)).setText("Dog Park");
        confirmDialog(app);
        AppRun.waitFor(() -> shown.getString(R.string.toast_chat_rename_successful).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(shown.getString(R.string.toast_chat_rename_successful), ShadowToast.getTextOfLatestToast());
        // Dora's chat list on the server shows the new name.
        assertTrue(call("GET", "chats/" + dora[0], null).contains("\"name\":\"Dog Park\""));

        // Back goes from the members list to the open chat, whose toolbar title must have changed.
        shown.onBackPressed();
        app.settle();
        assertEquals("the open chat takes the name", "Dog Park",
                ((androidx.appcompat.widget.Toolbar) shown.findViewById(R.id.container_toolbar)).getTitle().toString());
    }
}
