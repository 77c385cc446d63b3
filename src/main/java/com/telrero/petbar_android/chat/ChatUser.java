/*
 * Holds a chat participant. Gson fills it from the JSON keys id, accountId, username,
 * profilePicture and lastRead, and it can also pass between Android components as a Parcel or
 * through Java serialization. Parcel writes and reads share one fixed order, so a field added on
 * one side must be added at the same position on the other.
 */
package com.telrero.petbar_android.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChatUser implements Serializable, Parcelable {
    @SerializedName("id")
    @Expose
    private Integer userId;
    @SerializedName("accountId")
    @Expose
    private Integer accountId;
    @SerializedName("username")
    @Expose
    private String username;
    @SerializedName("profilePicture")
    @Expose
    private String profilePicture;
    /**
     * Kept as a primitive int, so a JSON payload without lastRead leaves it at 0. The getter boxes
     * it into an Integer.
     */
    @SerializedName("lastRead")
    @Expose
    private int lastRead;

    public Integer getAccountId() {
        return accountId;
    }

    public Integer getUserId() {
        return userId;
    }

    public Integer getLastRead() {
        return lastRead;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public String getUsername() {
        return username;
    }

    public static final Creator<ChatUser> CREATOR = new Creator<ChatUser>() {
        @Override
        public ChatUser createFromParcel(Parcel source) {
            return new ChatUser(source);
        }

        @Override
        public ChatUser[] newArray(int size) {
            return new ChatUser[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(userId);
        dest.writeValue(accountId);
        dest.writeValue(username);
        dest.writeValue(profilePicture);
        // The int is boxed on write, which lets the constructor read it back with the same
        // readValue call used for the other Integer fields.
        dest.writeValue(lastRead);
    }

    private ChatUser(Parcel in) {
        userId = (Integer) in.readValue(Integer.class.getClassLoader());
        accountId = (Integer) in.readValue(Integer.class.getClassLoader());
        username = (String) in.readValue(String.class.getClassLoader());
        profilePicture = (String) in.readValue(String.class.getClassLoader());
        // Cast to Integer, then unboxed into the primitive field.
        lastRead = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public void setAccountId(Integer i) {
        this.accountId = i;
    }

    public void setUserId(Integer i) {
        this.userId = i;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setLastRead(int lastRead) {
        this.lastRead = lastRead;
    }

    public ChatUser() {
    }

    public ChatUser(Integer userId, String username, String profilePicture, int lastRead) {
        this.userId = userId;
        // This constructor takes no account id and always stores -1 instead of leaving it null.
        this.accountId = -1;
        this.username = username;
        this.profilePicture = profilePicture;
        this.lastRead = lastRead;
    }

    @Override
    public int describeContents() {
        return 0;
    }


}
