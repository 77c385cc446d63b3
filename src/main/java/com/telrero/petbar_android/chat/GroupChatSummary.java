/*
 * Summary of a group chat for a chat list. It is filled from JSON through Gson annotations or from
 * the full constructor, and it is parcelable for passing into the chat detail screen. Its static
 * view holder binds a group or a private summary into the same row: the unread count goes in the
 * title, the last message is bold while unread, and the row also shows the profile image and
 * relative time. A click opens ChatDetailFragment for that chat. Member names are not parceled and
 * come back as an empty list.
 */
package com.telrero.petbar_android.chat;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.adapters.ChatSummaryAdapter;
import com.telrero.petbar_android.fragments.ChatDetailFragment;
import com.telrero.petbar_android.util.DateUtils;
import com.telrero.petbar_android.view.ProfileImageView;

import java.util.ArrayList;

public final class GroupChatSummary extends ChatListItem {

    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("chatName")
    @Expose
    private String chatName;

    @SerializedName("participantCount")
    @Expose
    private Integer participantCount;

    @SerializedName("lastMessage")
    @Expose
    private String lastMessage;

    @SerializedName("lastMessageSent")
    @Expose
    private String lastMessageSent;

    @SerializedName("profilePictureUrl")
    @Expose
    private String profilePictureUrl;

    @SerializedName("unreadCount")
    @Expose
    private int unreadCount;

    /**
     * Not mapped from JSON; only the full constructor fills it, otherwise it stays empty.
     */
    private ArrayList<String> memberNames;

    /**
     * Unboxes id, so this call throws on a summary that has no id.
     */
    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getChatName() {
        return chatName;
    }

    public ArrayList<String> getMemberNames() {
        return memberNames;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getLastMessageSent() {
        return lastMessageSent;
    }

    public String getProfilePictureUrl() {
        return profilePictureUrl;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * Gson uses this no-arg constructor when one is present, so memberNames starts as an empty
     * list rather than null.
     */
    public GroupChatSummary() {
        memberNames = new ArrayList<>();
    }

    public GroupChatSummary(Integer id, String chatName, int participantCount, String lastMessage, String lastMessageSent, String profilePictureUrl, int unreadCount, ArrayList<String> memberNames) {
        super();
        this.id = id;
        this.chatName = chatName;
        this.participantCount = participantCount;
        this.lastMessage = lastMessage;
        this.lastMessageSent = lastMessageSent;
        this.profilePictureUrl = profilePictureUrl;
        this.unreadCount = unreadCount;
        this.memberNames = memberNames;
    }

    @Override
    public void setChatName(String name)
    {
        chatName = name;
    }

    /**
     * Static, so one holder class can serve both summary types without an enclosing instance.
     */
    public static class GroupChatViewHolder extends RecyclerView.ViewHolder {
        public ProfileImageView profileImage;
        public TextView nameView;
        public TextView lastMessageView;
        public TextView dateView;
        public View view;

        public GroupChatViewHolder(View v) {
            super(v);
            view = v;
            profileImage = v.findViewById(R.id.item_friend_profile_image);
            nameView = view.findViewById(R.id.item_chatsum_username);
            lastMessageView = view.findViewById(R.id.item_last_message);
            dateView = view.findViewById(R.id.item_date_posted);
        }

        /**
         * Example: 3 unread messages in a chat named "Pets" give the title "(3) Pets" and a bold
         * last message.
         */
        public void bind(AppContainerActivity activity, GroupChatSummary chat) {
            String chatName = chat.getChatName();
            if (chat.getUnreadCount() > 0) {
                chatName = "(" + chat.getUnreadCount() + ") " + chatName;
                lastMessageView.setTypeface(ResourcesCompat.getFont(activity, R.font.quicksand_bold));
            } else {
                lastMessageView.setTypeface(ResourcesCompat.getFont(activity, R.font.quicksand));
            }

            nameView.setText(chatName);
            // After a parcel round trip, memberNames is empty when it reaches formatNotification.
            lastMessageView.setText(ChatSummaryAdapter.formatNotification(chat.getLastMessage(), chat.getMemberNames(), true));
            profileImage.loadProfileImage(chat.getProfilePictureUrl(), 1, false);
            dateView.setText(DateUtils.INSTANCE.formatTimeAgo(activity.getResources(), chat.getLastMessageSent(), ""));
            // The lambda captures chat, so each rebind replaces the listener with one for the new
            // chat.
            view.setOnClickListener(view -> openChat(activity, chat));
        }

        /**
         * Has the same body as the group overload. It is separate because the two summary types
         * share no getters beyond the id and name in ChatListItem.
         */
        public void bind(AppContainerActivity activity, PrivateChatSummary chat) {
            String chatName = chat.getChatName();
            if (chat.getUnreadCount() > 0) {
                chatName = "(" + chat.getUnreadCount() + ") " + chatName;
                lastMessageView.setTypeface(ResourcesCompat.getFont(activity, R.font.quicksand_bold));
            } else {
                lastMessageView.setTypeface(ResourcesCompat.getFont(activity, R.font.quicksand));
            }

            nameView.setText(chatName);
            lastMessageView.setText(ChatSummaryAdapter.formatNotification(chat.getLastMessage(), chat.getMemberNames(), true));
            profileImage.loadProfileImage(chat.getProfilePictureUrl(), 1, false);
            dateView.setText(DateUtils.INSTANCE.formatTimeAgo(activity.getResources(), chat.getLastMessageSent(), ""));
            view.setOnClickListener(view -> openChat(activity, chat));
        }

        /**
         * Takes ChatListItem so both summary types reach the detail fragment the same way.
         */
        private static void openChat(AppContainerActivity activity, ChatListItem chat) {
            activity.showFragment(ChatDetailFragment.Companion.newInstance(chat));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor; memberNames is left out.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeValue(id);
        parcel.writeValue(chatName);
        parcel.writeValue(participantCount);
        parcel.writeValue(lastMessage);
        parcel.writeValue(lastMessageSent);
        parcel.writeValue(profilePictureUrl);
        parcel.writeValue(unreadCount);
    }

    private GroupChatSummary(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        chatName = (String) in.readValue(String.class.getClassLoader());
        participantCount = (Integer) in.readValue(Integer.class.getClassLoader());
        lastMessage = (String) in.readValue(String.class.getClassLoader());
        lastMessageSent = (String) in.readValue(String.class.getClassLoader());
        profilePictureUrl = (String) in.readValue(String.class.getClassLoader());
        // unreadCount was written boxed, so it reads back as an Integer and unboxes into the int
        // field.
        unreadCount = (Integer) in.readValue(Integer.class.getClassLoader());
        memberNames = new ArrayList<>();
    }

    /**
     * Typed as ChatListItem so callers can work with either summary kind through the base type,
     * while createFromParcel still builds a GroupChatSummary.
     */
    public static final Parcelable.Creator<ChatListItem> CREATOR = new Parcelable.Creator<ChatListItem>() {
        @Override
        public GroupChatSummary createFromParcel(Parcel in) {
            return new GroupChatSummary(in);
        }

        @Override
        public ChatListItem[] newArray(int i) {
            return new ChatListItem[i];
        }
    };
}
