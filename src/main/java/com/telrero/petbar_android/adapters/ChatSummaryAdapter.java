/*
 * Shows chat summaries in a RecyclerView and turns coded chat notification keys into readable
 * sentences. Every row uses one view type, fixed at construction, and one holder class inflated
 * from the chat_summary layout. Binding then picks the bind overload by whether the item is a
 * group or a private summary. formatNotification is static and is also used by the message list to
 * render notification rows.
 */
package com.telrero.petbar_android.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.chat.ChatListItem;
import com.telrero.petbar_android.chat.GroupChatSummary;
import com.telrero.petbar_android.chat.PrivateChatSummary;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class ChatSummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ChatListItem> items;
    private int viewType;
    private AppContainerActivity activity;

    public ChatSummaryAdapter(List<ChatListItem> data, AppContainerActivity activity, int viewType) {
        this.items = data;
        this.viewType = viewType;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the constructor's view type for every position; onCreateViewHolder ignores it
        // and always builds the same holder.
        return viewType;
    }

    private RecyclerView.ViewHolder inflateSummaryHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_summary, parent, false);
        return new GroupChatSummary.GroupChatViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int vt) {
        return inflateSummaryHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        try {
            ChatListItem summary = items.get(index);
            // Class.cast throws if the holder is not a GroupChatViewHolder, and that exception,
            // like one from a bind call, is caught below and only logged. Items that are neither
            // summary type are left unbound and keep whatever the recycled holder last showed.
            RecyclerView.ViewHolder typeMatch = GroupChatSummary.GroupChatViewHolder.class.cast(holder);
            if (summary instanceof GroupChatSummary) {
                ((GroupChatSummary.GroupChatViewHolder)typeMatch).bind(activity, (GroupChatSummary)summary);
            } else if (summary instanceof PrivateChatSummary) {
                ((GroupChatSummary.GroupChatViewHolder)typeMatch).bind(activity, (PrivateChatSummary)summary);
            }
        } catch (Exception e) {
            Logger.logWithPriority(Log.INFO, "INFO", "Error "+e.toString());
        }
    }

    /**
     * Formats a chat notification message and adds the appropriate dynamic elements.
     * @param message   The raw notification message.
     * @param elements  A list of dynamic elements that go with the notification.
     * @param ellipsize If true, the resulting message is ellipsized to a length of 30
     * @return The formatted message.
     */
    public static String formatNotification(String message, ArrayList<String> elements, boolean ellipsize) {
        // Maps the key to a template index. A key not listed leaves index at -1, so the second
        // switch matches nothing and the raw message is returned, ellipsized if asked. A null
        // message throws NullPointerException from the string switch.
        int index = -1;
        switch (message) {
            case "CHAT_NOTIF_CREATED_ROOM":
                index = 0;
                break;
            case "CHAT_NOTIF_KICKED_USERS":
                index = 1;
                break;
            case "CHAT_NOTIF_ADDED_USERS":
                index = 2;
                break;
            case "CHAT_NOTIF_USER_LEFT":
                index = 3;
                break;
            case "CHAT_NOTIF_USER_RENAME":
                index = 4;
                break;
            case "CHAT_NOTIF_USER_RESET_NAME":
                index = 5;
                break;
        }
        // Templates read elements by position, so elements needs two entries for created, kicked,
        // added and rename, and one entry for left and reset; fewer throws
        // IndexOutOfBoundsException. Example: CHAT_NOTIF_KICKED_USERS with elements A and B gives
        // "A kicked B from the chat".
        switch (index) {
            case 0:
                message = elements.get(0)+" created a chat with "+elements.get(1);
                break;
            case 1:
                message = elements.get(0)+" kicked "+elements.get(1)+" from the chat";
                break;
            case 2:
                message = elements.get(0)+" added "+elements.get(1)+" to the chat";
                break;
            case 3:
                message = elements.get(0)+" left the chat";
                break;
            case 4:
                message = elements.get(0)+" changed the chat name to "+elements.get(1);
                break;
            case 5:
                message = elements.get(0)+" reset the chat name";
                break;
        }
        return ellipsize ? LayoutHelper.ellipsize(message, 30) : message;
    }
}
