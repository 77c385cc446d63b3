/*
 * A post's full data as Gson reads it through the SerializedName/Expose fields. The counters are
 * boxed Integers, so a field missing from the JSON stays null rather than 0. The object can be
 * sent as a Parcelable: writeToParcel writes thirteen fields, and the Parcel constructor reads
 * them back in exactly that order, using readValue for single values and readArrayList for the two
 * lists. It also implements Serializable, keyed by a fixed serialVersionUID.
 */
package com.telrero.petbar_android.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class OriginalPost implements Serializable, Parcelable {

    /**
     * Java serialization compares this value when reading, so changing it makes previously
     * serialized objects fail to load.
     */
    private static final long serialVersionUID = -2870715016093572836L;
    /**
     * Android uses this to rebuild instances from a parcel; newArray only allocates an array of
     * nulls of the requested size.
     */
    public final static Parcelable.Creator<OriginalPost> CREATOR = new Creator<OriginalPost>() {

        @SuppressWarnings({
                "unchecked"
        })
        public OriginalPost createFromParcel(Parcel in) {
            return new OriginalPost(in);
        }

        public OriginalPost[] newArray(int size) {
            return (new OriginalPost[size]);
        }

    };
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("timePosted")
    @Expose
    private String timePosted;
    @SerializedName("previewImageUrl")
    @Expose
    private String previewImageUrl;
    @SerializedName("postedBy")
    @Expose
    private Profile postedBy;
    /**
     * Starts null, so a post whose JSON has no comments key returns null from getComments, not an
     * empty list.
     */
    @SerializedName("comments")
    @Expose
    private List<Comment> comments = null;
    @SerializedName("views")
    @Expose
    private Integer views;
    @SerializedName("likes")
    @Expose
    private Integer likes;
    @SerializedName("dislikes")
    @Expose
    private Integer dislikes;
    /**
     * The elements are untyped, so whatever Gson builds for each JSON entry is kept as it is.
     */
    @SerializedName("tagUsers")
    @Expose
    private List<Object> tagUsers = null;
    @SerializedName("video")
    @Expose
    private Video video;

    /**
     * Each read must match writeToParcel's order. readValue returns null for a value that was
     * written as null, and the boxed fields can hold that null.
     */
    @SuppressWarnings("unchecked")
    protected OriginalPost(Parcel in) {
        this.id = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.type = ((String) in.readValue((String.class.getClassLoader())));
        this.title = ((String) in.readValue((String.class.getClassLoader())));
        this.description = ((String) in.readValue((String.class.getClassLoader())));
        this.timePosted = ((String) in.readValue((String.class.getClassLoader())));
        this.previewImageUrl = ((String) in.readValue((String.class.getClassLoader())));
        this.postedBy = ((Profile) in.readValue((Profile.class.getClassLoader())));
        // the list fields start out null, so a new list is read rather than filled in
        this.comments = in.readArrayList((Comment.class.getClassLoader()));
        this.views = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.likes = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.dislikes = ((Integer) in.readValue((Integer.class.getClassLoader())));
        // With the Object class loader, each element comes back as the type writeValue recorded
        // for it when it was written.
        this.tagUsers = in.readArrayList((Object.class.getClassLoader()));
        this.video = ((Video) in.readValue((Video.class.getClassLoader())));
    }

    /**
     * Stores every argument as given, including list references and nulls.
     */
    public OriginalPost(Integer id, String type, String title, String description, String timePosted, String previewImageUrl, Profile postedBy, List<Comment> comments, Integer views, Integer likes, Integer dislikes, List<Object> tagUsers, Video video) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.description = description;
        this.timePosted = timePosted;
        this.previewImageUrl = previewImageUrl;
        this.postedBy = postedBy;
        this.comments = comments;
        this.views = views;
        this.likes = likes;
        this.dislikes = dislikes;
        this.tagUsers = tagUsers;
        this.video = video;
    }

    /**
     * Leaves every field null, for code that fills the object through setters.
     */
    public OriginalPost() {
    }

    public List<Comment> getComments() {
        return comments;
    }

    public String getDescription() {
        return description;
    }

    public Integer getDislikes() {
        return dislikes;
    }

    public Integer getId() {
        return id;
    }

    public Integer getLikes() {
        return likes;
    }

    public Profile getPostedBy() {
        return postedBy;
    }

    public String getPreviewImageUrl() {
        return previewImageUrl;
    }

    public List<Object> getTagUsers() {
        return tagUsers;
    }

    public String getTimePosted() {
        return timePosted;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public Video getVideo() {
        return video;
    }

    public Integer getViews() {
        return views;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDislikes(Integer dislikes) {
        this.dislikes = dislikes;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setLikes(Integer likes) {
        this.likes = likes;
    }

    public void setPostedBy(Profile postedBy) {
        this.postedBy = postedBy;
    }

    public void setPreviewImageUrl(String previewImageUrl) {
        this.previewImageUrl = previewImageUrl;
    }

    public void setTagUsers(List<Object> tagUsers) {
        this.tagUsers = tagUsers;
    }

    public void setTimePosted(String timePosted) {
        this.timePosted = timePosted;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public void setViews(Integer views) {
        this.views = views;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format the Parcel constructor depends on, so a new field must go
        // at the same position in both methods.
        dest.writeValue(id);
        dest.writeValue(type);
        dest.writeValue(title);
        dest.writeValue(description);
        dest.writeValue(timePosted);
        dest.writeValue(previewImageUrl);
        // writeValue needs postedBy to be a type that Parcel can write, such as a Parcelable or
        // Serializable, and throws at runtime otherwise.
        dest.writeValue(postedBy);
        // writeList writes a null list as a null marker, and readArrayList then returns null, so a
        // null comments list survives the round trip.
        dest.writeList(comments);
        dest.writeValue(views);
        dest.writeValue(likes);
        dest.writeValue(dislikes);
        dest.writeList(tagUsers);
        dest.writeValue(video);
    }

}
