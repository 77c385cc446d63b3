/*
 * Summary of a one-to-one chat with the same fields, parcel layout and accessors as the group
 * summary. It is drawn by the group view holder's PrivateChatSummary overload. Its JSON key for
 * the name is the lowercase "chatname", unlike the group summary's "chatName", so the same JSON
 * does not fill the name in both types.
 */
package com.telrero.petbar_android.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PrivateChatSummary  extends ChatListItem {
    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("chatname")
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
     * Not in the JSON or the parcel; only the full constructor fills it.
     */
    private ArrayList<String> memberNames;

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
     * Gson uses this constructor when one is present, so memberNames starts as an empty list
     * rather than null.
     */
    public PrivateChatSummary() {
        memberNames = new ArrayList<>();
    }

    public PrivateChatSummary(Integer id, String chatName, int participantCount, String lastMessage, String lastMessageSent, String profilePictureUrl, int unreadCount, ArrayList<String> memberNames) {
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

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor below; memberNames is not written.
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

    private PrivateChatSummary(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        chatName = (String) in.readValue(String.class.getClassLoader());
        participantCount = (Integer) in.readValue(String.class.getClassLoader());
        lastMessage = (String) in.readValue(String.class.getClassLoader());
        lastMessageSent = (String) in.readValue(String.class.getClassLoader());
        profilePictureUrl = (String) in.readValue(String.class.getClassLoader());
        unreadCount = (Integer) in.readValue(Integer.class.getClassLoader());
        // Restored objects therefore always have an empty member list.
        memberNames = new ArrayList<>();
    }

    /**
     * Typed as ChatListItem to match the base type, while createFromParcel still returns a
     * PrivateChatSummary.
     */
    public static final Parcelable.Creator<ChatListItem> CREATOR = new Parcelable.Creator<ChatListItem>() {
        @Override
        public PrivateChatSummary createFromParcel(Parcel in) {
            return new PrivateChatSummary(in);
        }

        @Override
        public ChatListItem[] newArray(int i) {
            return new ChatListItem[i];
        }
    };
}
