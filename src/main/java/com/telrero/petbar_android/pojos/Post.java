/*
 * A feed post as Moshi reads it through the Json-annotated fields; a share wraps another Post in
 * originalPost. When a wrapped post is present, likes, dislikes, reaction and the sticker flag are
 * read and written on it, so a share shows and updates the counts of the post it shares; the
 * NoDefer setters bypass this. The video, and for shares the image photo tags, also fall back to
 * the wrapped post. The Parcel constructor reads twenty fields in the same order writeToParcel
 * writes them.
 */
package com.telrero.petbar_android.pojos;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.telrero.petbar_android.R;
import com.telrero.petbar_android.util.UploadablePhotoTag;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Post implements Serializable, Parcelable {
    /**
     * Marks commentCount as not yet known, so getCommentCount uses the size of the loaded comment
     * list instead.
     */
    private static final int INT_UNINITIALISED =-1;
    private static final long serialVersionUID = 7586295624751315652L;
    public final static Parcelable.Creator<Post> CREATOR = new Creator<Post>() {


        @SuppressWarnings({
                "unchecked"
        })
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        public Post[] newArray(int size) {
            return (new Post[size]);
        }

    };

    @Json(name = "id")
    private int id;

    @Json(name= "type")
    protected String type;

    @Json(name= "title")
    private String title;

    @Json(name= "description")
    private String description;

    @Json(name = "timePosted")
    private String timePosted;

    @Json(name="previewImageUrl")
    private String previewImageUrl;

    @Json(name = "image")
    private Image image;

    @Json(name= "postedBy")
    private Profile postedBy;

    @Json(name = "comments")
    private List<Comment> comments = new ArrayList<>();

    /**
     * Starts at the sentinel, so JSON without commentCount leaves the count to be derived from the
     * comments.
     */
    @Json(name = "commentCount")
    private int commentCount = INT_UNINITIALISED;

    @Json(name = "views")
    private int views;

    @Json(name = "likes")
    private int likes;

    @Json(name = "dislikes")
    private int dislikes;

    @Json(name = "reaction")
    private int reaction;

    @Json(name = "photoTags")
    private List<UploadablePhotoTag> photoTags = new ArrayList<>();

    /**
     * Non-null for a share; the deferring getters and setters below go through it.
     */
    @Json(name = "originalPost")
    private Post originalPost;

    @Json(name = "video")
    private Video video;

    @Json(name = "hasStickers")
    private boolean hasStickers;

    @Json(name = "petbarTvOrder")
    private int petbarTvOrder;

    @Json(name="quiz")
    private QuizPostSummary quiz;

    /**
     * readList appends into the comments and photoTags lists made by the field initializers, so
     * both start empty here.
     */
    protected Post(Parcel in) {
        this();
        this.id = ((int) in.readInt());
        this.type = ((String) in.readString());
        this.title = ((String) in.readString());
        this.description = ((String) in.readString());
        this.timePosted = ((String) in.readString());
        this.previewImageUrl = ((String) in.readString());
        this.image = in.readParcelable(Image.class.getClassLoader());
        this.postedBy = in.readParcelable(Profile.class.getClassLoader());
        in.readList(this.comments, Comment.class.getClassLoader());
        this.commentCount = ((int) in.readInt());
        this.views = ((int) in.readInt());
        this.likes = ((int) in.readInt());
        this.dislikes = ((int) in.readInt());
        this.reaction = ((int) in.readInt());
        in.readList(this.photoTags, Object.class.getClassLoader());
        // The nested post is rebuilt through this same CREATOR, so a share is restored together
        // with the post it wraps. readParcelable yields null where null was written.
        this.originalPost = in.readParcelable(Post.class.getClassLoader());
        this.video = (Video)in.readParcelable(Video.class.getClassLoader());
        // hasStickers was written with writeValue, so it comes back as a Boolean and is unboxed.
        this.hasStickers = (boolean)in.readValue(Boolean.class.getClassLoader());
        this.petbarTvOrder = (int)in.readInt();
        this.quiz = (QuizPostSummary)in.readParcelable(QuizPostSummary.class.getClassLoader());
    }

    /**
     * commentCount is not a parameter, so it keeps the sentinel and is derived from the comments
     * on first read. petbarTvOrder and quiz keep their defaults.
     */
    public Post(int id, String type, String title, String description
            , String timePosted, String previewImageUrl, Image image, Profile postedBy, List<Comment> comments
            , int views, int likes, int dislikes, int reaction, List<UploadablePhotoTag> photoTags, Post originalPost, Video video, boolean hasStickers) {
        this();
        this.id = id;
        this.type=type;
        this.title=title;
        this.description = description;
        this.timePosted = timePosted;
        this.previewImageUrl = previewImageUrl;
        this.image = image;
        this.postedBy = postedBy;
        this.comments = comments;
        this.views = views;
        this.likes = likes;
        this.dislikes = dislikes;
        this.reaction = reaction;
        this.photoTags = photoTags;
        this.originalPost = originalPost;
        this.video = video;
        this.hasStickers = hasStickers;
    }

    public Post() {
    }

    /**
     * Returns the count abbreviated with a "k" or "M" suffix.
     */
    public static String getAbbreviatedCount(int count) {
        // For example, 999 gives "999" and 1234 gives "1.2k". The digit after the point is the
        // truncated hundreds, so 1999 gives "1.9k". 12345 gives "12k" and 2500000 gives "2M".
        // Negative values fall into the first branch and print unchanged. Locale.ENGLISH keeps the
        // output in ASCII digits whatever the device language.
        if (count < 1000) {
            return String.format(Locale.ENGLISH, "%d", count);
        } else if (count < 10000) {
            return String.format(Locale.ENGLISH, "%d.%dk", count / 1000, count % 1000 / 100);
        } else if (count < 1000000) {
            return String.format(Locale.ENGLISH, "%dk", count / 1000);
        } else {
            return String.format(Locale.ENGLISH, "%dM", count / 1000000);
        }
    }

    /**
     * Returns max(number of loaded comments, commentCount field)
     */
    public int getCommentCount() {
        // Also stores the result. For example, commentCount 3 with 5 comments loaded returns 5 and
        // keeps 5, while commentCount 10 with 5 loaded stays 10.
        if(commentCount==-1 || commentCount<comments.size()) {
            commentCount=comments.size();
        }
        return commentCount;
    }

    public List<Comment> getComments()
    {
        return comments;
    }

    public String getDescription() {
        return description;
    }

    public int getDislikes()
    {
        // For a share, this is the shared post's count, not the share's own.
        return originalPost != null ? originalPost.dislikes : dislikes;
    }

    public boolean getHasStickers() {
        return originalPost != null ? originalPost.hasStickers : hasStickers;
    }

    public int getId() {
        return id;
    }

    public Image getImage() {
        return image;
    }

    public int getLikes()
    {
        return originalPost != null ? originalPost.likes : likes;
    }

    public Post getOriginalPost() {
        return originalPost;
    }

    public int getPetbarTvOrder() {
        return petbarTvOrder;
    }

    /**
     * Reads tags from Image objects, not from this post's own photoTags field. When this post has
     * no image, the original post's image is used only if the type is "share"; otherwise the
     * result is null.
     */
    public List<UploadablePhotoTag> getPhotoTagsOnPost() {
        if(image!=null) {
            return image.getPhotoTags();
        } else if (type.equals("share") && originalPost != null && originalPost.image != null) {
            return originalPost.image.getPhotoTags();
        } else {
            return null;
        }
    }

    public Profile getPostedBy() {
        return postedBy;
    }
    public String getPreviewImageUrl()
    {
        return previewImageUrl;
    }

    public QuizPostSummary getQuiz() {
        return quiz;
    }

    public int getReaction()
    {
        // A share reports the reaction stored on the post it wraps.
        return originalPost != null ? originalPost.reaction : reaction;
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

    public String getUIFriendlyType(Resources resources) {
        // Stickers take priority over the type. This reads this post's own flag, not the deferred
        // value that getHasStickers returns.
        if(hasStickers)
            return resources.getString(R.string.text_sticker_post);

        switch (type) {
            case "text":
                return resources.getString(R.string.text_status_post);
            case "image":
                return resources.getString(R.string.text_photo_post);
            default:
                // Any other type is passed as the format argument of the string resource, so the
                // raw type text is shown to the user.
                return resources.getString(R.string.text_type_post, type);
        }
    }

    public Video getVideo() {
        // The post's own video wins; a share without one shows the original post's video.
        return video!=null?video:(originalPost!=null?originalPost.video:null);
    }

    /**
     * Unlike likes, views are never taken from the wrapped post.
     */
    public int getViews() {
        return views;
    }

    public boolean hasPhotoTags() {
        List<UploadablePhotoTag> photoTags = getPhotoTagsOnPost();
        if (photoTags != null && photoTags.size() > 0) {
            return true;
        }
        return false;
    }

    public boolean isUserPost() {
        // A zero or negative id counts as not user-made whatever the type; otherwise only the four
        // listed types return true.
        if(id<=0) {
            return false;
        }

        switch (type) {
            case "text":
            case "image":
            case "video":
            case "share":
                return true;
            default:
                return false;
        }
    }

    public void setCommentCount(int commentCount)
    {
        this.commentCount = commentCount;
    }

    public void setComments(List<Comment> comments)
    {
        this.comments = comments;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDislikes(int dislikes)
    {
        // For a share, this updates the wrapped post and leaves this post's own dislikes field
        // unchanged, and getDislikes then returns the new value.
        if(originalPost != null)
            originalPost.dislikes = dislikes;
        else
            this.dislikes = dislikes;
    }

    /**
     * Sets this post's own dislikes without deferring to the original post.
     * Other callers should use setDislikes(int).
     */
    public void setDislikesNoDefer(int dislikes)
    {
        // Writes this post's own field even for a share; getDislikes will not return it while
        // originalPost is set.
        this.dislikes = dislikes;
    }

    public void setHasStickers(boolean hasStickers) {
        this.hasStickers=hasStickers;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setImage(Image image) {
        this.image = image;
    }

    public void setLikes(int likes)
    {
        // Same deferral as setDislikes: a share's like count lives on the wrapped post.
        if(originalPost != null)
            originalPost.likes = likes;
        else
            this.likes = likes;
    }

    /**
     * see setDislikesNoDefer
     */
    public void setLikesNoDefer(int likes) {
        this.likes=likes;
    }

    public void setOriginalPost(Post originalPost) {
        this.originalPost = originalPost;
    }

    public void setPetbarTvOrder(int petbarTvOrder) {
        this.petbarTvOrder = petbarTvOrder;
    }

    public void setPhotoTags(List<UploadablePhotoTag> photoTags) {
        this.photoTags = photoTags;
    }

    public void setPostedBy(Profile postedBy) {
        this.postedBy = postedBy;
    }

    public void setPreviewImageUrl(String previewImageUrl)
    {
        this.previewImageUrl=previewImageUrl;
    }

    public void setQuiz(QuizPostSummary quiz)
    {
        this.quiz = quiz;
    }

    public void setReaction(int reaction)
    {
        // Same deferral as setDislikes, applied to the reaction.
        if(originalPost != null)
            originalPost.reaction = reaction;
        else
            this.reaction = reaction;
    }

    /**
     * see setDislikesNoDefer
     */
    public void setReactionNoDefer(int reaction) {
        this.reaction = reaction;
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

    public void setViews(int views) {
        this.views = views;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format, and the Parcel constructor reads the same fields in the
        // same sequence. The raw fields are written, not the deferred values.
        dest.writeInt(id);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(timePosted);
        dest.writeString(previewImageUrl);
        dest.writeParcelable(image, 0);
        dest.writeParcelable(postedBy, 0);
        dest.writeList(comments);
        // The -1 sentinel is carried through, so a restored post still derives its count from the
        // comments.
        dest.writeInt(commentCount);
        dest.writeInt(views);
        dest.writeInt(likes);
        dest.writeInt(dislikes);
        dest.writeInt(reaction);
        dest.writeList(photoTags);
        dest.writeParcelable(originalPost, 0);
        dest.writeParcelable(video,0);
        // Written boxed with writeValue to match the readValue in the Parcel constructor.
        dest.writeValue(hasStickers);
        dest.writeInt(petbarTvOrder);
        dest.writeParcelable(quiz,0);
    }
}
