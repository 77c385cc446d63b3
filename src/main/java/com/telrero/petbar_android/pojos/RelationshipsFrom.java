/*
 * Holds a friend and a follow relationship value as nullable Integers, read from JSON through Gson
 * annotations and passed as a Parcel or serialized. writeValue and readValue keep a null value as
 * null across the parcel, which writeInt could not. Both the write side and the read side handle
 * friendRelationship first.
 */
package com.telrero.petbar_android.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RelationshipsFrom implements Serializable, Parcelable 
{
    private static final long        serialVersionUID     = -9040956182678469110L;

    @Expose
    @SerializedName("friendRelationship")
    private Integer friendRelationship;
    @Expose
    @SerializedName("followRelationship")
    private Integer followRelationship;

    /**
     * Leaves both relationship values null.
     */
    public RelationshipsFrom()
    {

    }

    public RelationshipsFrom( Integer friendRelationship, Integer followRelationship )
    {
        this.friendRelationship = friendRelationship;
        this.followRelationship = followRelationship;
    }

    protected RelationshipsFrom( Parcel in )
    {
        this.friendRelationship = (Integer) in.readValue( Integer.class.getClassLoader() );
        this.followRelationship = (Integer) in.readValue( Integer.class.getClassLoader() );
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeValue(friendRelationship);
        dest.writeValue(followRelationship);
    }

    public static final Parcelable.Creator<RelationshipsFrom> CREATOR = new Parcelable.Creator<RelationshipsFrom>()
    {
        @Override
        public RelationshipsFrom createFromParcel( Parcel source )
        {
            return new RelationshipsFrom(source);
        }

        @Override
        public RelationshipsFrom[] newArray( int size )
        {
            return new RelationshipsFrom[size];
        }
    };

    /**
     * May return null, and unboxing it into an int without a check would throw.
     */
    public Integer getFollowRelationship()
    {
        return followRelationship;
    }

    public Integer getFriendRelationship()
    {
        return friendRelationship;
    }

    public void setFollowRelationship( Integer followRelationship )
    {
        this.followRelationship = followRelationship;
    }

    public void setFriendRelationship( Integer friendRelationship )
    {
        this.friendRelationship = friendRelationship;
    }
}
