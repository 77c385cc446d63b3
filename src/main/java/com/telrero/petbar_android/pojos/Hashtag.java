/*
 * A hashtag with its post count, filled from JSON by Gson through the SerializedName/Expose fields
 * and passed between Android components as a Parcelable. The Parcel constructor reads the two
 * fields in the same order writeToParcel writes them, so both must change together.
 */
package com.telrero.petbar_android.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Hashtag implements Serializable, Parcelable {

    @SerializedName("hashtag")
    @Expose
    private String hashtag;
    @SerializedName("postCount")
    @Expose
    private int postCount;
    public final static Parcelable.Creator<Hashtag> CREATOR = new Creator<Hashtag>() {


        @SuppressWarnings({
                "unchecked"
        })
        public Hashtag createFromParcel(Parcel in) {
            return new Hashtag(in);
        }

        public Hashtag[] newArray(int size) {
            return (new Hashtag[size]);
        }

    };

    /**
     * readValue returns boxed objects, which are cast; the Integer is then unboxed into the int
     * field.
     */
    protected Hashtag(Parcel in) {
        this.hashtag = ((String) in.readValue((String.class.getClassLoader())));
        this.postCount = ((Integer) in.readValue((Integer.class.getClassLoader())));
    }

    public String getHashtag() {
        return hashtag;
    }

    public int getPostCount() {
        return postCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(hashtag);
        dest.writeValue(postCount);
    }

    /**
     * A null tag is stored as an empty string, so objects built through this constructor never
     * hold a null hashtag.
     */
    public Hashtag(String hashtag, int postCount) {
        this.hashtag = hashtag==null?"":hashtag;
        this.postCount = postCount;
    }

}
