/*
 * Common parcelable base for chat list summaries, which requires an id and a chat name that can be
 * read and set.
 */
package com.telrero.petbar_android.chat;

import android.os.Parcelable;

import java.io.Serializable;

public abstract class ChatListItem implements Serializable, Parcelable
{
    public abstract int getId();
    public abstract String getChatName();
    public abstract void setChatName(String name);
}
