/*
 * Comment is a model of a posted comment: id, text, a posting time kept as a string, and the
 * author's Profile. It maps to JSON through Gson's @Expose/@SerializedName annotations and moves
 * between Android components through Parcelable, with Serializable as an alternative.
 */
package com.telrero.petbar_android.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Comment implements Serializable, Parcelable
{

    public Comment() {
    }

    /**
     * Values are stored as given; no argument is checked for null.
     */
    public Comment(Integer id, String comment, String timePosted, Profile postedBy) {
        super();
        this.id = id;
        this.comment = comment;
        this.timePosted = timePosted;
        this.postedBy = postedBy;
    }

    /**
     * Fields must be read in the same order writeToParcel writes them: id, comment, timePosted,
     * postedBy. Reordering either side corrupts every field that follows.
     */
    protected Comment(Parcel in) {
        this.id = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.comment = ((String) in.readValue((String.class.getClassLoader())));
        this.timePosted = ((String) in.readValue((String.class.getClassLoader())));
        this.postedBy = ((Profile) in.readValue((Profile.class.getClassLoader())));
    }

    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("comment")
    private String comment;
    @Expose
    @SerializedName("timePosted")
    private String timePosted;
    @Expose
    @SerializedName("postedBy")
    private Profile postedBy;
    /**
     * The Serializable version id. Changing it makes previously serialized instances fail to
     * deserialize.
     */
    private final static long serialVersionUID = -4623619039338569521L;

    public String getComment() {
        return comment;
    }

    public Integer getId() {
        return id;
    }

    public Profile getPostedBy() {
        return postedBy;
    }

    public String getTimePosted() {
        return timePosted;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setPostedBy(Profile postedBy) {
        this.postedBy = postedBy;
    }

    public void setTimePosted(String timePosted) {
        this.timePosted = timePosted;
    }

    /**
     * writeValue records a type tag with each value, so null fields round-trip. postedBy must be a
     * type Parcel.writeValue accepts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(comment);
        dest.writeValue(timePosted);
        dest.writeValue(postedBy);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable contract requires this static CREATOR to rebuild instances through the Parcel
     * constructor.
     */
    public final static Creator<Comment> CREATOR = new Creator<Comment>() {

        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return (new Comment[size]);
        }

    }
                                                   ;
}
