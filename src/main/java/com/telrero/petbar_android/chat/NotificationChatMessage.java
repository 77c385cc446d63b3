/*
 * Represents a system notice shown inside a chat's message list, with an id, a message text and a
 * list of extra strings. It reports sender -1 and view type 3. createViewHolder inflates the
 * chat_message_notification layout into a NotificationViewHolder, which exposes the text view for
 * binding. Only the id and message travel through a Parcel; extras are rebuilt empty.
 */
package com.telrero.petbar_android.chat;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telrero.petbar_android.R;

import java.util.ArrayList;

public class NotificationChatMessage extends ChatItem {

    @SerializedName("id")
    @Expose
    private Integer notificationId;
    @SerializedName("message")
    @Expose
    private String message;
    private ArrayList<String> extras;

    @Override
    public int getId() {
        // Unboxes notificationId, so this throws a NullPointerException when no id was set.
        return notificationId;
    }

    @Override
    public int getSenderId() {
        return -1;
    }

    public ArrayList<String> getExtras() {
        return extras;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int getViewType() {
        return 3;
    }

    public static final Parcelable.Creator<NotificationChatMessage> CREATOR = new Parcelable.Creator<NotificationChatMessage>() {
        @Override
        public NotificationChatMessage createFromParcel(Parcel source) {
            return new NotificationChatMessage(source);
        }

        @Override
        public NotificationChatMessage[] newArray(int size) {
            return new NotificationChatMessage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(notificationId);
        dest.writeValue(message);
    }

    private NotificationChatMessage(Parcel in) {
        notificationId = (Integer) in.readValue(Integer.class.getClassLoader());
        message = (String) in.readValue(String.class.getClassLoader());

        // Extras are not written to the parcel, so an unparcelled notice always starts with an
        // empty list.
        extras = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        // Inflated with attachToRoot false because RecyclerView attaches the item view itself. The
        // parent is used only for its context and layout parameters.
        View vg = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_message_notification, parent, false);

        return new NotificationViewHolder(vg);
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder
    {
        public TextView messageText;
        public View rootView;

        NotificationViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            messageText = itemView.findViewById(R.id.item_notification_text);
        }
    }

    public NotificationChatMessage() {
        extras = new ArrayList<>();
    }

    public NotificationChatMessage(Integer messageId, String msg, ArrayList<String> extras) {
        notificationId = messageId;
        message = msg;
        this.extras = extras;
    }
}
