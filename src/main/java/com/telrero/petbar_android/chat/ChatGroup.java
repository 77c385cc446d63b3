/*
 * Represents a group chat entry in the chat list. Gson fills it from the JSON keys id, name,
 * profilePicture and friendsToAdd, or it is rebuilt from a Parcel. writeToParcel and the private
 * Parcel constructor must keep the same field order, because values are read back by position.
 */
package com.telrero.petbar_android.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telrero.petbar_android.pojos.Profile;

public class ChatGroup extends ChatListItem {
    @SerializedName("id")
    @Expose
    private int profileId;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("profilePicture")
    @Expose
    private String profilePicture;
    @SerializedName("friendsToAdd")
    @Expose
    private Profile[] friendsToAdd;

    @Override
    public int getId() {
        return profileId;
    }

    @Override
    public String getChatName() {
        return name;
    }

    public Profile[] getFriendsToAdd() {
        return friendsToAdd;
    }

    /**
     * The creator is typed as ChatListItem so it can serve as a creator for the base type, but
     * each parcel it reads yields a ChatGroup.
     */
    public static final Parcelable.Creator<ChatListItem> CREATOR = new Parcelable.Creator<ChatListItem>() {
        @Override
        public ChatGroup createFromParcel(Parcel source) {
            return new ChatGroup(source);
        }

        @Override
        public ChatListItem[] newArray(int size) {
            return new ChatListItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(profileId);
        dest.writeValue(name);
        dest.writeValue(profilePicture);
        // Written last as a typed array of Profile, so the constructor reads it last using
        // Profile.CREATOR.
        dest.writeTypedArray(friendsToAdd, 0);
    }

    private ChatGroup(Parcel in) {
        // readValue returns a boxed Integer, which the cast unboxes. The read order of id, name,
        // picture and friends mirrors writeToParcel.
        profileId = (int) in.readValue(Integer.class.getClassLoader());
        name = (String) in.readValue(String.class.getClassLoader());
        profilePicture = (String) in.readValue(String.class.getClassLoader());
        friendsToAdd = in.createTypedArray(Profile.CREATOR);
    }

    public void setId(int id) {
        this.profileId = id;
    }

    @Override
    public void setChatName(String chatName) {
        this.name = chatName;
    }

    public void setFriendsToAdd(Profile[] friendsToAdd){
        this.friendsToAdd = friendsToAdd;
    }

    public ChatGroup() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
